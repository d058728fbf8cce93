/*
 * Builds a unit from the per-type tables in GameObject and drives it each update with a timer
 * script chosen by unitType, which moves it and fires into the shared GameScreen.enemyShots pool
 * before testing contact with the player. loadStats and loadAttackPatterns read the tables for
 * type, so type must be set before either runs. The spawn helpers fill the first free pool slot at
 * or after a start index and return it, so shots can be chained. The pixel-coordinate constructor
 * makes a type-100 object that fires lock-on bullets into playerShots through fire(), and it is
 * left out of the forward shot and the bob.
 */
import javax.microedition.lcdui.Graphics;

public class Enemy extends GameObject {
    public byte unitType;
    /**
     * Loaded from the getSpawnData rows in order, so patternIdx n reads row n; index 0 feeds the
     * forward shots and the lock-on shots.
     */
    AttackPattern[] attackPatterns;
    /**
     * Muzzle points in hundredths, relative to the unit's position, read from the stats row after
     * its first six entries; scripts choose one by srcIdx.
     */
    public short[] xOffsets;
    public short[] yOffsets;
    public byte hitTimer;
    public short hitPoints;
    /**
     * Script clock: negative values are the entry phase, and the scripted units wrap it back to
     * the start of their cycle.
     */
    public short timer;
    public byte movementType;
    public byte baseMovement;
    public byte burstFrame;
    public int scoreValue;
    /**
     * Vertical step applied on every update by units -1 to 1, redrawn every 10 updates.
     */
    int wobbleOffset = 0;

    public Enemy(int unitType, byte enemyType) {
        this.timer = 0;
        this.unitType = (byte) unitType;
        this.type = enemyType;
        this.state = 1;
        loadStats();
        // Computed after loadStats, so the difficulty bonus counts: type 4 with 100 hit points is
        // worth 1000, or 1200 with the +20 bonus.
        this.scoreValue = this.hitPoints * 10;
        this.baseMovement = this.movementType;
        switch (unitType) {
            case -1:
            case 0:
            case 1:
                this.x = 26000;
                // The unit starts off the right edge at a random height. A start past y 16000 gets
                // a non-positive velocityY and any other start a non-negative one.
                this.y = GameScreen.randomInt(60, 260) * 100;
                if (this.y > 16000) {
                    this.velocityY = (short) GameScreen.randomInt(-200, 0);
                    return;
                } else {
                    this.velocityY = (short) GameScreen.randomInt(0, 200);
                    return;
                }
            case 10:
                // timer -20 gives 20 entry updates of moving left by 300 each, 6000 in all, before
                // the script starts.
                this.timer = -20;
                this.x = 24000 + this.halfWidth;
                this.y = 10000;
                return;
            case 21:
                // Units 21 to 23 enter from x 26000 over 20 updates at 250, 150 and 350 per
                // update, ending at x 21000, 23000 and 19000 when no knockback interrupts.
                this.timer = -20;
                this.x = 26000;
                this.y = 16000;
                return;
            case 22:
                this.timer = -20;
                this.x = 26000;
                this.y = 16000;
                return;
            case 23:
                this.timer = -20;
                this.x = 26000;
                this.y = 16000;
                return;
            default:
                return;
        }
    }

    /**
     * Takes pixel coordinates, e.g. (120, 50) becomes (12000, 5000). It also resets the shared
     * player counters and trail on GameScreen.
     */
    public Enemy(int posX, int posY) {
        this.x = posX * 100;
        this.y = posY * 100;
        this.type = 100;
        loadStats();
        // This object starts in state 3 with hitTimer 40 instead of state 1.
        this.state = 3;
        GameScreen.storedDashes = 0;
        GameScreen.dashCharge = 0;
        GameScreen.respawnDelay = 20;
        this.hitTimer = 40;
        GameScreen.fireCooldown = 0;
        GameScreen.fireInterval = 3;
        GameScreen.playerTrail = new int[6][2];
    }

    /**
     * Fills the first empty playerShots slot at or after startIdx with a lock-on bullet built from
     * pattern 0. It returns that slot, or playerShots.length when the pool is full.
     */
    private int spawnBullet(int srcIdx, int angle, int startIdx) {
        int i;
        for (i = startIdx; i < GameScreen.playerShots.length; i++) {
            if (GameScreen.playerShots[i] == null) {
                // Type, power and speed come from pattern 0, and getDefaultOffset is added to x;
                // the shot count rises only when a slot is filled.
                GameScreen.playerShots[i] = new Bullet(this.x + this.xOffsets[srcIdx] + getDefaultOffset(this.attackPatterns[0].type), this.y + this.yOffsets[srcIdx], this.attackPatterns[0].type, this.attackPatterns[0].attackPower, this.attackPatterns[0].speed, angle, true);
                GameScreen.playerShotCount++;
                break;
            }
        }
        return i;
    }

    /**
     * With null, fires eight aimed-pattern shots 45 degrees apart, from 0 to 315; otherwise it
     * fires one shot per listed angle. Each call starts its search at the slot the previous call
     * filled, which is now taken; once the pool is full the index equals its length and later
     * calls place nothing.
     */
    private void fireAtAngles(int[] angles) {
        int fireIndex = 0;
        if (angles != null) {
            for (int i = 0; i < angles.length; i++) {
                fireIndex = spawnAimedShot(angles[i], fireIndex);
            }
            return;
        }
        fireIndex = spawnAimedShot(45, spawnAimedShot(0, fireIndex));
        fireIndex = spawnAimedShot(90, fireIndex);
        fireIndex = spawnAimedShot(135, fireIndex);
        spawnAimedShot(315, spawnAimedShot(270, spawnAimedShot(225, spawnAimedShot(180, fireIndex))));
    }

    /**
     * Enemy shots go into enemyShots with lock-on off, so they test against the player. The return
     * value follows the same rules as spawnBullet and lets calls be chained.
     */
    public int spawnShot(int srcIdx, int patternIdx, int angle, int startIdx) {
        int i;
        for (i = startIdx; i < GameScreen.enemyShots.length; i++) {
            if (GameScreen.enemyShots[i] == null) {
                // getDefaultOffset is subtracted here, the opposite of spawnBullet. An angle of -1
                // makes the Bullet home on the player.
                GameScreen.enemyShots[i] = new Bullet(this.x + this.xOffsets[srcIdx] - getDefaultOffset(this.attackPatterns[patternIdx].type), this.y + this.yOffsets[srcIdx], this.attackPatterns[patternIdx].type, this.attackPatterns[patternIdx].attackPower, this.attackPatterns[patternIdx].speed, angle, false);
                GameScreen.enemyShotCount++;
                break;
            }
        }
        return i;
    }

    public int spawnPatternShot(int srcIdx, int patternIdx, int angle) {
        return spawnShot(srcIdx, patternIdx, angle, 0);
    }

    /**
     * Uses muzzle point 1 and pattern 1, so the type needs at least two of each; types 4 to 9 have
     * both.
     */
    public int spawnAimedShot(int angle, int startIdx) {
        return spawnShot(1, 1, angle, startIdx);
    }

    public int spawnShotForward(int angle) {
        return spawnShot(0, 0, angle, 0);
    }

    /**
     * The angle moves by speed for each timer step since start, e.g. startAngle 180, speed 10,
     * start 0 and timer 3 give 210 when inv is set and 150 otherwise.
     */
    public void spawnSweepShot(int startAngle, boolean inv, int speed, int start) {
        spawnShotForward(inv ? ((this.timer - start) * speed) + startAngle : startAngle - ((this.timer - start) * speed));
    }

    public void fire() {
        spawnBullet(0, 0, 0);
    }

    @Override
    public void draw(Graphics g, AnimatedSprite display) {
        // bobOffset is +1 for frame ticks 0 and 1 and -1 for ticks 2 and 3, repeating every four
        // ticks, and it is written to the shared GameScreen field.
        if ((GameScreen.frameTick / 2) % 2 == 0) {
            GameScreen.bobOffset = 1;
        } else {
            GameScreen.bobOffset = -1;
        }
        switch (this.type) {
            case 100:
                display.draw(g, this.x / 100, this.y / 100);
                return;
            default:
                display.draw(g, this.x / 100, (this.y / 100) + GameScreen.bobOffset);
                return;
        }
    }

    public void checkPlayerHit() {
        if (this.state != 1) {
            return;
        }
        if (GameScreen.player.state == 5 || GameScreen.player.state == 4) {
            return;
        }
        // The player is hurt only while hitTimer is 0, but the enemy always takes the
        // player's attackPower.
        if (collidesWith(GameScreen.player)) {
            if (GameScreen.player.hitTimer == 0) {
                GameScreen.damagePlayer(this.attackPower);
            }
            GameScreen.damageEnemy(this, GameScreen.player.attackPower);
        }
    }

    public void loadStats() {
        try {
            if (this.type == 4) {
                this.movementType = 0;
            } else {
                this.movementType = 1;
            }
            this.burstFrame = 0;
            // Row layout: half width, half height, velocityX, velocityY, attack power, hit points,
            // then x, y muzzle pairs; all are scaled by 100 except power and points.
            int[] unitData = getUnitStats(this.type);
            this.halfWidth = (short) (unitData[0] * 100);
            this.halfHeight = (short) (unitData[1] * 100);
            this.velocityX = (short) (unitData[2] * 100);
            this.velocityY = (short) (unitData[3] * 100);
            // Difficulty 0 uses the table; any other value adds 2 power and 20 points, e.g. type 7
            // goes from 4 and 300 to 6 and 320.
            if (GameScreen.difficulty == 0) {
                this.attackPower = (byte) unitData[4];
                this.hitPoints = (short) unitData[5];
            } else {
                this.attackPower = (byte) (unitData[4] + 2);
                this.hitPoints = (short) (unitData[5] + 20);
            }
            this.burstOffset = 0;
            // The pairs follow the six fixed entries; type 6 has 12 entries, so it has 3 points.
            int pointCount = (unitData.length - 6) / 2;
            this.xOffsets = new short[pointCount];
            this.yOffsets = new short[pointCount];
            for (int i = 0; i < pointCount; i++) {
                this.xOffsets[i] = (short) (unitData[6 + (i * 2)] * 100);
                this.yOffsets[i] = (short) (unitData[7 + (i * 2)] * 100);
            }
            loadAttackPatterns();
        } catch (Exception e) {
            System.out.println("Load unit data error.");
        }
    }

    public void loadAttackPatterns() {
        byte[][] patternInfo = getSpawnData(this.type);
        this.attackPatterns = new AttackPattern[patternInfo.length];
        for (int i = 0; i < patternInfo.length; i++) {
            this.attackPatterns[i] = new AttackPattern(patternInfo[i][0], patternInfo[i][1], patternInfo[i][2]);
        }
    }

    @Override
    public void update() {
        // States 4 and 5 freeze the unit: no shots, no movement and no contact test.
        if (this.state == 4 || this.state == 5) {
            return;
        }
        // Every type except 100 fires a pattern-0 shot at angle 0 from point 0 on each update,
        // before its script runs.
        switch (this.type) {
            case 100:
                break;
            default:
                spawnShotForward(0);
                break;
        }
        switch (this.unitType) {
            case -1:
            case 0:
                // Only timer 21 passes this test, so the unit fires a single shot at angle 180.
                if (this.timer > 20 && this.timer < 24 && this.attackPatterns[0].type != -1 && this.timer % 3 == 0) {
                    spawnShotForward(180);
                }
                if (this.timer % 10 == 0) {
                    this.wobbleOffset = GameScreen.randomInt(-300, 300);
                }
                this.y += this.wobbleOffset;
                // scrolling triples the leftward speed, from 100 to 300 per update.
                this.x -= GameScreen.scrolling ? 300 : 100;
                if (touchesEdge(EDGE_LEFT)) {
                    this.state = 5;
                }
                this.timer = (short) (this.timer + 1);
                break;
            case 1:
                if (this.timer > 20 && this.timer < 24 && this.attackPatterns[0].type != -1 && this.timer % 3 == 0) {
                    spawnShotForward(-1);
                }
                if (this.timer % 10 == 0) {
                    this.wobbleOffset = GameScreen.randomInt(-300, 300);
                }
                this.y += this.wobbleOffset;
                this.x -= GameScreen.scrolling ? 300 : 100;
                if (touchesEdge(EDGE_LEFT)) {
                    this.state = 5;
                }
                this.timer = (short) (this.timer + 1);
                break;
            case 10:
                if (this.timer < 0) {
                    this.x -= 300;
                } else {
                    // Every 10 updates the unit picks a speed of 200 up or down toward the
                    // player's current y and keeps it until the next pick.
                    if (this.timer % 10 == 0) {
                        if (this.y < GameScreen.player.y) {
                            this.velocityY = 200;
                        } else {
                            this.velocityY = -200;
                        }
                    }
                    this.y += this.velocityY;
                    // Fires every 12 updates according to type; other types fire nothing here.
                    // Wrapping from 120 to 0 keeps the 12-update spacing, because 0 is a multiple
                    // of 12.
                    if (this.timer % 12 == 0) {
                        switch (this.type) {
                            case 4:
                                fireAtAngles(new int[]{180, 225, 135});
                                break;
                            case 5:
                                fireAtAngles(new int[]{120, 240, 210, 150});
                                break;
                            case 6:
                                if (GameScreen.nextRandom() % 2 == 0) {
                                    fireAtAngles(new int[]{180, 225, 135});
                                    break;
                                } else {
                                    // Type 6 can instead fire two straight shots from points 2 and
                                    // 1, chained so that the second search starts at the first
                                    // shot's slot.
                                    spawnShot(1, 1, 180, spawnPatternShot(2, 1, 180));
                                    break;
                                }
                        }
                    }
                }
                this.timer = (short) (this.timer + 1);
                if (this.timer == 120) {
                    this.timer = 0;
                }
                break;
            case 21:
                // Knockback: 10 updates at +600 while knockbackTimer falls from 20 to 11, then 11
                // updates at -600 down to 0, and then knockback is cleared. The scripted pattern is
                // skipped meanwhile.
                if (GameData.knockback) {
                    if (GameData.knockbackTimer > 10) {
                        this.x += 600;
                    } else {
                        this.x -= 600;
                    }
                    if (GameData.knockbackTimer > 0) {
                        GameData.knockbackTimer--;
                        break;
                    } else {
                        GameData.knockback = false;
                        break;
                    }
                }
                // The cycle fires spreads at timer 0, 6, 12, 66, 72 and 78. It rises 300 per
                // update over 15 to 24 and 90 to 99 and falls over 35 to 44 and 55 to 64, 6000
                // each way, with straight shots every 4 updates. It then lunges left 800 per
                // update for 15 updates, 12000 in all, and back.
                if (this.timer < 0) {
                    this.x -= 250;
                } else {
                    if ((this.timer >= 0 && this.timer < 15) || (this.timer > 65 && this.timer < 80)) {
                        if (this.timer % 6 == 0) {
                            fireAtAngles(new int[]{180, 225, 135});
                        }
                    }
                    if ((this.timer >= 15 && this.timer < 25) || (this.timer >= 90 && this.timer < 100)) {
                        this.y -= 300;
                        if (this.timer % 4 == 0) {
                            spawnPatternShot(1, 2, 180);
                        }
                    }
                    if ((this.timer >= 35 && this.timer < 45) || (this.timer >= 55 && this.timer < 65)) {
                        this.y += 300;
                        if (this.timer % 4 == 0) {
                            spawnPatternShot(1, 2, 180);
                        }
                    }
                    if (this.timer >= 105 && this.timer < 120) {
                        this.x -= 800;
                    }
                    if (this.timer >= 120 && this.timer < 135) {
                        this.x += 800;
                    }
                    // At 135 the timer is set to 0 and then incremented, so later cycles start at
                    // 1 and the spread at timer 0 is not repeated.
                    if (this.timer >= 135) {
                        this.timer = 0;
                    }
                }
                this.timer = (short) (this.timer + 1);
                break;
            case 22:
                if (GameData.knockback) {
                    if (GameData.knockbackTimer > 10) {
                        this.x += 600;
                    } else {
                        this.x -= 600;
                    }
                    if (GameData.knockbackTimer > 0) {
                        GameData.knockbackTimer--;
                        break;
                    } else {
                        GameData.knockback = false;
                        break;
                    }
                }
                if (this.timer < 0) {
                    this.x -= 150;
                } else {
                    // Spreads of five fire at timer 0, 7, 14, 70 and 77. Over 15 to 24 and 90 to
                    // 99 the unit descends with a shot every 4 updates; over 35 to 44 and 55 to 64
                    // it climbs and shoots on every update. Each shot is a coin flip between a
                    // straight pattern-2 shot and an aimed pattern-1 shot.
                    if ((this.timer >= 0 && this.timer < 15) || (this.timer >= 65 && this.timer < 80)) {
                        if (this.timer % 7 == 0) {
                            fireAtAngles(new int[]{120, 240, 180, 210, 150});
                        }
                    }
                    if ((this.timer >= 15 && this.timer < 25) || (this.timer >= 90 && this.timer < 100)) {
                        this.y += 300;
                        if (this.timer % 4 == 0) {
                            if (GameScreen.nextRandom() % 2 == 0) {
                                spawnPatternShot(1, 2, 180);
                            } else {
                                spawnPatternShot(1, 1, -1);
                            }
                        }
                    }
                    if ((this.timer >= 35 && this.timer < 45) || (this.timer >= 55 && this.timer < 65)) {
                        this.y -= 300;
                        if (GameScreen.nextRandom() % 2 == 0) {
                            spawnPatternShot(1, 2, 180);
                        } else {
                            spawnPatternShot(1, 1, -1);
                        }
                    }
                    if (this.timer >= 105 && this.timer < 120) {
                        this.x -= 800;
                    }
                    if (this.timer >= 120 && this.timer < 135) {
                        this.x += 800;
                    }
                    // As with unit 21, the reset to 0 is followed by the increment, so the next
                    // cycle begins at 1.
                    if (this.timer >= 135) {
                        this.timer = 0;
                    }
                }
                this.timer = (short) (this.timer + 1);
                break;
            case 23:
                // Unit 23 has no knockback branch. Its four diagonal hops of 4 updates each move
                // 1200 per axis and cancel out over the cycle.
                if (this.timer < 0) {
                    this.x -= 350;
                } else {
                    // Three-way fans fire at timer 8 and 56; the bound timer > 0 leaves out 0.
                    if ((this.timer > 0 && this.timer < 15) || (this.timer > 50 && this.timer < 65)) {
                        if (this.timer % 8 == 0) {
                            spawnPatternShot(1, 2, 180);
                            spawnPatternShot(1, 2, 165);
                            spawnPatternShot(1, 2, 195);
                        }
                    }
                    if (this.timer > 15 && this.timer < 20) {
                        this.x -= 300;
                        this.y -= 300;
                    }
                    if (this.timer > 25 && this.timer < 30) {
                        this.x += 300;
                        this.y += 300;
                    }
                    if (this.timer > 45 && this.timer < 50) {
                        this.x -= 300;
                        this.y += 300;
                    }
                    if (this.timer > 65 && this.timer < 70) {
                        this.x += 300;
                        this.y -= 300;
                    }
                    if ((this.timer > 30 && this.timer < 45) || (this.timer > 75 && this.timer < 90)) {
                        // Pattern 3 pairs fire at timer 35, 42, 77 and 84.
                        if (this.timer % 7 == 0) {
                            spawnPatternShot(1, 3, 170);
                            spawnPatternShot(1, 3, 190);
                        }
                    }
                    // A dash of 5000 to the left over timer 91 to 100 and back over 101 to 110,
                    // with aimed shots at 92, 96, 100, 104 and 108.
                    if (this.timer > 90 && this.timer <= 100) {
                        this.x -= 500;
                        if (this.timer % 4 == 0) {
                            spawnPatternShot(1, 1, -1);
                        }
                    }
                    if (this.timer > 100 && this.timer <= 110) {
                        this.x += 500;
                        if (this.timer % 4 == 0) {
                            spawnPatternShot(1, 1, -1);
                        }
                    }
                    // Fans of five fire at 112 and 116; then the cycle resets at 120 and resumes
                    // at 1.
                    if (this.timer > 110 && this.timer < 120) {
                        if (this.timer % 4 == 0) {
                            fireAtAngles(new int[]{120, 240, 180, 210, 150});
                        }
                    }
                    if (this.timer >= 120) {
                        this.timer = 0;
                    }
                }
                this.timer = (short) (this.timer + 1);
                break;
            default:
                break;
        }
        checkPlayerHit();
    }
}
