/*
 * A projectile fired into GameScreen's shot pools. The constructor sets its hitbox by type and its
 * velocity from an angle, or by homing on the player. update moves it and tests for hits, and draw
 * shows either the bullet or its hit animation. state 1 is in flight, 2 plays the hit animation
 * and 0 means finished; attackNearestEnemy and attackPlayer switch it to 2, which stops update
 * from doing more. Lock-on bullets test against the enemies array, and the others test against the
 * player.
 */
import javax.microedition.lcdui.Graphics;

public class Bullet extends GameObject {
    public byte hurtSprite;
    public short angle;
    public byte frameIndex = 0;
    public boolean seeksTarget;

    /**
     * Coordinates and speed are in hundredths of a pixel. Types 0 to 11 get fixed half sizes. Any
     * other type keeps halfWidth and halfHeight at 0, so it overlaps a target only within that
     * target's own half size.
     */
    public Bullet(int startX, int startY, byte bulletType, byte dmg, int speed, int targetAngle, boolean lockOn) {
        this.x = startX;
        this.y = startY;
        this.seeksTarget = lockOn;
        this.state = 1;
        // angle is -1 for a player-aimed shot; the hit strength goes into attackPower.
        this.angle = (short) targetAngle;
        setVelocityFromAngle(targetAngle, speed);
        this.attackPower = dmg;
        this.type = bulletType;
        this.hurtSprite = 0;
        switch (bulletType) {
            case 0:
                this.halfWidth = 200;
                this.halfHeight = 200;
                return;
            case 1:
                this.halfWidth = 200;
                this.halfHeight = 200;
                return;
            case 2:
                this.halfWidth = 500;
                this.halfHeight = 500;
                return;
            case 3:
                this.halfWidth = 500;
                this.halfHeight = 200;
                return;
            case 4:
                this.halfWidth = 1400;
                this.halfHeight = 700;
                return;
            case 5:
                this.halfWidth = 1000;
                this.halfHeight = 1600;
                return;
            case 6:
                this.halfWidth = 1500;
                this.halfHeight = 1800;
                return;
            case 7:
                this.halfWidth = 1800;
                this.halfHeight = 1900;
                return;
            case 8:
                this.halfWidth = 2200;
                this.halfHeight = 900;
                return;
            case 9:
                this.halfWidth = 2600;
                this.halfHeight = 1300;
                return;
            case 10:
                this.halfWidth = 2700;
                this.halfHeight = 1700;
                return;
            case 11:
                this.halfWidth = 2600;
                this.halfHeight = 4600;
                return;
            default:
                return;
        }
    }

    @Override
    public void draw(Graphics g, AnimatedSprite display) {
        switch (this.state) {
            case 1:
                // Position is divided by 100 to get pixels, e.g. x 12345 draws at column 123.
                display.draw(g, this.x / 100, this.y / 100);
                return;
            case 2:
                // State 2 plays the hit animation one frame per draw, starting at frame 0 because
                // of the post-increment. The bullet is cleared once frameIndex reaches the sprite's
                // frames.
                GameScreen.hurtSprites[this.hurtSprite].drawFrameAt(this.frameIndex++, g, this.x / 100, this.y / 100);
                if (this.frameIndex == GameScreen.hurtSprites[this.hurtSprite].frames) {
                    this.state = 0;
                    return;
                }
                return;
            default:
                return;
        }
    }

    // An angle of -1 aims the bullet at the player instead of a fixed direction.
    private void setVelocityFromAngle(int targetAngle, int speed) {
        if (targetAngle == -1) {
            super.homeToward(speed, GameScreen.player);
        } else {
            // Each product is divided by 10000 with truncation toward zero, so a component whose
            // product is smaller than 10000 becomes 0.
            this.velocityX = (short) ((speed * GameData.cos(targetAngle)) / 10000);
            this.velocityY = (short) ((speed * GameData.sin(targetAngle)) / 10000);
        }
    }

    /**
     * Stops after enemyCount non-null slots have been checked, so enemyCount must match the filled
     * slots. The first live enemy hit takes the damage and the bullet switches to its hit
     * animation.
     */
    public boolean attackNearestEnemy() {
        byte count = 0;
        for (int i = 0; i < GameScreen.enemies.length; i++) {
            if (GameScreen.enemies[i] != null) {
                if (GameScreen.enemies[i].state == 1 && collidesWith(GameScreen.enemies[i])) {
                    this.state = 2;
                    GameScreen.damageEnemy(GameScreen.enemies[i], this.attackPower);
                    if (GameScreen.enemies[i].type >= 7 && !GameData.knockback) {
                        // Hitting an enemy of type 7 or above starts a 20-update knockback unless
                        // one is already running; unit scripts 21 and 22 in Enemy read these
                        // GameData fields and count them down.
                        GameData.knockback = true;
                        GameData.knockbackTimer = 20;
                    }
                    return true;
                }
                count++;
            }
            // This check also runs after null slots, so with enemyCount 0 the loop ends after slot
            // 0.
            if (count >= GameScreen.enemyCount) {
                return false;
            }
        }
        return false;
    }

    public boolean attackPlayer() {
        // Player states 4 and 5 are never hit, and the bullet keeps flying.
        if (GameScreen.player.state == 5 || GameScreen.player.state == 4) {
            return false;
        }
        if (collidesWith(GameScreen.player)) {
            this.state = 2;
            // The bullet is still used up when hitTimer is nonzero; only the damage is
            // skipped.
            if (GameScreen.player.hitTimer == 0) {
                GameScreen.damagePlayer(this.attackPower);
            }
            return true;
        }
        return false;
    }

    @Override
    public void update() {
        if (this.state != 1) {
            return;
        }
        // Only types 0 to 2 move; types 3 and up stay where they were spawned.
        if (this.type < 3) {
            this.x += this.velocityX;
            this.y += this.velocityY;
        }
        if (this.seeksTarget) {
            attackNearestEnemy();
        } else {
            attackPlayer();
        }
        // Types 3 and up last a single update: state goes to 0 here, even right after a hit has
        // set it to 2.
        if (this.type >= 3) {
            this.state = 0;
        } else if (isOutOfBounds()) {
            this.state = 0;
        }
    }
}
