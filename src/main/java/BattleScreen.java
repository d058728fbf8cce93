import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Gameplay screen.
 *
 * <p>Loads the gameplay sprites, runs the per-frame update of the player,
 * enemies, bullets and items, and draws the scrolling background layers,
 * the depth-sorted actors, the burst and hurt effects and the HUD. It also
 * draws the loading, mission intro, pause, win and game-over screens.</p>
 */
public class BattleScreen extends GameScreen {

    // ── Constants ────────────────────────────────────────────────────────────

    /** Number of scrolling background layers. */
    private static final int BACKGROUND_LAYERS          = 3;
    /** Frame count cycled through by the burst path animation. */
    private static final int MAX_BURST_FRAMES           = 5;
    /** Number of burst sprite slots. */
    private static final int MAX_BURST_VARIANTS         = 10;

    // ── Sprites — enemies ────────────────────────────────────────────────────

    AnimatedSprite[] enemySprites                   = new AnimatedSprite[10];

    // ── Sprites — player ─────────────────────────────────────────────────────

    AnimatedSprite   playerSprite;          // normal player sprite (role.png)
    AnimatedSprite   playerFlashSprite;     // player sprite shown on alternate frames while hit (superrole.png)
    AnimatedSprite   bombSprite;            // player sprite while a bomb dash is running
    AnimatedSprite   bombShadowSprite;      // trail images drawn during a bomb dash

    // ── Sprites — bullets, items, flashes ────────────────────────────────────

    AnimatedSprite   bipSprite;             // bip.png decoration drawn beside enemy type 8
    AnimatedSprite[] enemyBulletSprites;    // enemy and boss bullet sprites
    AnimatedSprite[] powerupSprites;        // hp and score item icons
    AnimatedSprite[] gunFlashSprites; 
    // gunFlashSprites[0] = rfb, gunFlashSprites[1] = rfs, gunFlashSprites[2] = rse0

    // ── Sprites — explosion / burst effects ─────────────────────────────────

    AnimatedSprite[] burstSprites;          // enemy-death burst sprites
    // burst[0]=burst (5 frames), burst[1]=burst00, burst[2]=burst01,
    // burst[3]=burst1, burst[4]=burst2, burst[5]=burst3,
    // burst[6]=burst4, burst[7]=burst5, burst[8]=burst6

    // ── Sprites — HUD number strip ───────────────────────────────────────────

    AnimatedSprite   livesNumberSprite; 

    // ── HUD images ───────────────────────────────────────────────────────────

    Image hudFrameImage;       // bottom HUD bar frame (hpframe.png)
    Image playerIconImage;     // top-left lives panel (life.png)

    Image chargeBarImage;      // charge meter fill (b.png)
    Image healthBarImage;      // health bar fill (blood.png)

    // ── Layout state ─────────────────────────────────────────────────────────

    /** Background layer positions and scroll speeds ({@code [layer][x, y, speed]}). */

    int[][] layerPositions = new int[BACKGROUND_LAYERS][3];

    /** If {@code true}, the top layer is drawn over the actors; otherwise it is drawn under them. */
    boolean overlayOnTop = false;

    // ── Wave spawning state ──────────────────────────────────────────────────

    /** Delay before the current wave starts spawning; counts down to 0. */

    short waveDelay          = 0;
    /** Number of enemies spawned so far in the current wave. */
    byte          spawnedCount       = 0;
    /** Whether the current wave still has enemies left to spawn. */
    boolean       waveSpawning       = true;

    /** Current wave index into {@code waveData}. */
    byte          waveIndex          = 0;
    /** Whether an up key is held while flying. */
    boolean       rising             = false;

    /** Total enemies in the current wave's spawn data. */
    byte          waveTotal          = 0;

    /** Number of entries (header plus enemy groups) in the current wave. */
    byte          waveEntries        = 0;

    /** Per enemy group of the current wave:
     *  {@code [group][0]=ticksUntilNextSpawn, [1]=spawnInterval, [2]=spawnsSoFar}. */
    byte[][]      groupTimers        = null;

    /** Frames to wait after the last wave before the player flies off. */
    byte          exitDelay          = 30;

    /** Frames left on the mission intro, game-over and win screens; each starts at 40. */
    byte          screenTimer;
    /** Step of the loading screen, one sprite batch per frame. */
    byte          loadingStep;
    /** Lives left in the current game. */
    byte          lives;

    // ── Constructor ───────────────────────────────────────────────────────────

    public BattleScreen(GameMIDlet owner) {
        super(owner);
        // The array sizes match the loaders: three bullet sprites, five item icons, three flash
        // sprites.
        enemyBulletSprites  = new AnimatedSprite[3];
        powerupSprites      = new AnimatedSprite[5];
        gunFlashSprites        = new AnimatedSprite[3];
        burstSprites        = new AnimatedSprite[MAX_BURST_VARIANTS];
        layerPositions      = new int[BACKGROUND_LAYERS][3];
        overlayOnTop = false;
        waveDelay          = 0;
        waveIndex          = 0;
        waveSpawning       = true;
        groupTimers        = null;
        spawnedCount       = 0;
        waveTotal          = 0;
        waveEntries        = 0;
        rising             = false;
        exitDelay          = 30;
    }

    /**
     * Draws the background layers; the top layer is drawn here only when it
     * does not overlay the actors.
     */
    public void drawBackground(Graphics g) {
        drawScrollLayer(g, 0);
        drawScrollLayer(g, 1);
        // An overlay layer is drawn later in paintGame, above the actors.
        if (!overlayOnTop) drawScrollLayer(g, 2);
    }

    /**
     * Draws the generic burst sprite at a set of offset positions, each one
     * a frame further in the animation.
     *
     * @param g        graphics context
     * @param offsets  pixel offsets of each burst
     * @param frame    current animation frame index
     * @param worldX   screen x origin
     * @param worldY   screen y origin
     */
    private void drawBurstPath(Graphics g, int[][] offsets, int frame, int worldX, int worldY) {
        for (int i = 0; i < offsets.length; i++) {
            // The modulo must equal the frame count of burst.png. Each burst is one frame ahead of
            // the previous one: with frame 3 and five offsets, the frames are 3, 4, 0, 1, 2.
            burstSprites[0].drawFrameAt((frame + i) % MAX_BURST_FRAMES, g,
                    worldX + offsets[i][0], worldY + offsets[i][1]);
        }
    }

    /**
     * Draws one hurt sprite at the given offset from an actor, with the frame
     * chosen by the actor's remaining hit timer.
     *
     * @param g         graphics context
     * @param hitSprite index of the hurt sprite
     * @param dx        horizontal pixel offset added to the actor's x
     * @param dy        vertical pixel offset added to the actor's y
     * @param v         the actor that was hit
     */
    private void drawHurtEffect(Graphics g, int hitSprite, int dx, int dy, Enemy v) {
        // The frame rises as hitTimer counts down. It stays in 0..frames-1 only while
        // hitTimer is between 1 and the sprite's frame count.
        hurtSprites[hitSprite].drawFrameAt(
                hurtSprites[hitSprite].frames - v.hitTimer,
                g, v.x / 100 + dx, v.y / 100 + dy);
    }

    /**
     * Draws all active enemy bullets, stopping once the active count is reached.
     * Each bullet is positioned using its world coordinates divided by 100.
     */
    public void drawEnemyBullets(Graphics g) {
        byte drawnShots = 0;
        for (int i = 0; i < this.enemyShots.length; i++) {
            if (this.enemyShots[i] != null) {
                switch (this.enemyShots[i].type) {
                    case 2:
                        // The bullet type indexes enemyBulletSprites directly, so bullet types
                        // must stay within 0–2.
                        this.enemyShots[i].draw(g, enemyBulletSprites[this.enemyShots[i].type]);
                        if (this.enemyShots[i].state == 1)
                            gunFlashSprites[2].draw(g, this.enemyShots[i].x / 100 + 12, this.enemyShots[i].y / 100 - 5);
                        break;
                    default:
                        this.enemyShots[i].draw(g, enemyBulletSprites[this.enemyShots[i].type]);
                        break;
                }
                drawnShots++;
            }
            // The scan stops after enemyShotCount shots have been drawn. That counter must equal
            // the number of non-null slots, or later shots are skipped.
            if (drawnShots >= this.enemyShotCount) break;
        }
    }

    /**
     * Draws the death burst animation of one actor and advances it.
     * <ul>
     *   <li>types 0–1: burst1 animation with burst00 falling below it</li>
     *   <li>type 2: burst2 and burst01 moving right</li>
     *   <li>type 3: burst3 and burst01 falling</li>
     *   <li>types 4–6: one burst sprite moving right</li>
     *   <li>types 7–9: blinking body with a ring of generic bursts for 40 frames</li>
     *   <li>other types: the generic burst animation played once</li>
     * </ul>
     * The actor's state is set to 5 when the animation is over.
     *
     * @param g  graphics context
     * @param v  the actor in its burst animation
     */
    public void drawBurstEffect(Graphics g, Enemy v) {
        switch (v.type) {
            case 0: case 1:
                burstSprites[3].drawFrameAt(v.burstFrame % burstSprites[3].frames, g, v.x / 100, v.y / 100);
                burstSprites[1].draw(g, v.x / 100, v.y / 100 + 20 + v.burstOffset);
                // The falling piece moves 7 px per frame. For an enemy at y 100 px, 100 + 20 + 7k
                // passes 340 after 32 frames, and the actor is then marked state 5 for removal.
                if (v.y / 100 + 20 + v.burstOffset > 340) v.state = 5;
                v.burstFrame++;
                v.burstOffset += 7;
                break;

            case 2:
                burstSprites[4].draw(g, v.x / 100 + v.burstOffset, v.y / 100);
                burstSprites[2].draw(g, v.x / 100 + v.burstOffset, v.y / 100 + 28);
                // This piece moves right, but the end test adds the offset to y. An actor at y 100
                // px ends after 33 frames.
                if (v.y / 100 + v.burstOffset > 260) v.state = 5;
                v.burstFrame++;
                v.burstOffset += 5;
                break;

            case 3:
                burstSprites[5].draw(g, v.x / 100, v.y / 100 + v.burstOffset);
                burstSprites[2].draw(g, v.x / 100, v.y / 100 + 28 + v.burstOffset);
                if (v.y / 100 + v.burstOffset > 340) v.state = 5;
                v.burstFrame++;
                v.burstOffset += 7;
                break;

            case 4: case 5: case 6:
                // types 4–6 use burst sprites 6–8
                burstSprites[v.type + 2].draw(g, v.x / 100 + v.burstOffset, v.y / 100);
                if (v.y / 100 + v.burstOffset > 340) v.state = 5;
                v.burstFrame++;
                v.burstOffset += 5;
                break;

            case 7: {
                if (v.burstFrame % 2 == 0) v.draw(g, enemySprites[v.type]);
                int burstOffsets[][] = { { -17, -3 }, {  2,  0 }, 
                	                  {-25, 17 }, { 25, 21 }, 
                	                  {-16, 33 }, { -4, 47 }, { 22, 45 } };
                drawBurstPath(g, burstOffsets, v.burstFrame, v.x / 100, v.y / 100);
                v.burstFrame++;
                // The body is drawn only on even steps, so it blinks for the 40 frames before
                // removal.
                if (v.burstFrame == 40) v.state = 5;
                break;
            }

            case 8: {
                if (v.burstFrame % 2 == 0) v.draw(g, enemySprites[v.type]);
                int burstOffsets[][] = { { -17, -3 }, { 2, 0 }, 
                                   { -25, 17 }, { 25, 21 }, 
                                   { -16, 33 } };
                drawBurstPath(g, burstOffsets, v.burstFrame, v.x / 100, v.y / 100);
                v.burstFrame++;
                if (v.burstFrame == 40) v.state = 5;
                break;
            }

            case 9: {
                if (v.burstFrame % 2 == 0) v.draw(g, enemySprites[v.type]);
                int burstOffsets[][] = { { -2, -46 }, { 2, 0 }, 
                                    {21, 19 }, { 37, -18 }, {27, -40 } };
                drawBurstPath(g, burstOffsets, v.burstFrame, v.x / 100, v.y / 100);
                v.burstFrame++;
                if (v.burstFrame == 40) v.state = 5;
                break;
            }

            default:
                // generic: play the burst sprite once through all of its frames
                burstSprites[0].drawFrameAt(v.burstFrame, g, v.x / 100, v.y / 100);
                v.burstFrame++;
                // The generic burst ends after one pass through its frames.
                if (v.burstFrame == burstSprites[0].frames) v.state = 5;
                break;
        }
    }

    /**
     * Draws the background layers only.
     */
    private void drawSceneLayers(Graphics g) {
        drawBackground(g);
    }

    /**
     * Draws the enemy in slot i with its type-specific decorations.
     * Enemies in their burst state are delegated to drawBurstEffect;
     * all others are drawn with their sprite, extra sprites for some types
     * and hurt sparks while their hit timer runs.
     */
    public void drawEnemyAt(Graphics g, int i) {
        if (this.enemies[i] == null) return;

        if (this.enemies[i].state == 4) {
            // An enemy in its burst does not get hurt sparks, because its drawing ends here.
            drawBurstEffect(g, this.enemies[i]);
            return;
        }

        switch (this.enemies[i].type) {
            case 0:
            case 1:
                this.enemies[i].draw(g, enemySprites[this.enemies[i].type]);
                gunFlashSprites[2].draw(g, this.enemies[i].x / 100 + 11,
                                       this.enemies[i].y / 100 + 16 + this.bobOffset);
                break;

            case 7: {
                // more damage sprites appear as hp drops
                this.enemies[i].draw(g, enemySprites[this.enemies[i].type]);
                // The damage sprites add up as hp falls: at hp 45, both the below-80 and the
                // below-50 sprites are drawn. hp 0 draws none.
                if (this.enemies[i].hitPoints > 0 && this.enemies[i].hitPoints < 80)
                    hurtSprites[1].draw(g, this.enemies[i].x / 100,      this.enemies[i].y / 100 + 4);
                if (this.enemies[i].hitPoints > 0 && this.enemies[i].hitPoints < 50)
                    hurtSprites[1].draw(g, this.enemies[i].x / 100 + 12, this.enemies[i].y / 100 + 15);
                if (this.enemies[i].hitPoints > 0 && this.enemies[i].hitPoints < 20)
                    hurtSprites[1].draw(g, this.enemies[i].x / 100 - 10, this.enemies[i].y / 100 + 40);
                break;
            }

            case 8: {
                // one bip sprite behind the body, one in front, then damage sprites
                bipSprite.draw(g, this.enemies[i].x / 100,      this.enemies[i].y / 100 - 18 + this.bobOffset);
                this.enemies[i].draw(g, enemySprites[this.enemies[i].type]);
                bipSprite.draw(g, this.enemies[i].x / 100 + 19, this.enemies[i].y / 100 - 16 + this.bobOffset);
                if (this.enemies[i].hitPoints > 0 && this.enemies[i].hitPoints < 100) hurtSprites[1].draw(g, this.enemies[i].x / 100 + 17, this.enemies[i].y / 100 - 4);
                if (this.enemies[i].hitPoints > 0 && this.enemies[i].hitPoints < 70) hurtSprites[1].draw(g, this.enemies[i].x / 100 - 13, this.enemies[i].y / 100 + 44);
                if (this.enemies[i].hitPoints > 0 && this.enemies[i].hitPoints < 40) hurtSprites[1].draw(g, this.enemies[i].x / 100 - 17, this.enemies[i].y / 100 + 11);
                if (this.enemies[i].hitPoints > 0 && this.enemies[i].hitPoints < 20) hurtSprites[1].draw(g, this.enemies[i].x / 100 + 16, this.enemies[i].y / 100 + 37);
                break;
            }

            case 9: {
                this.enemies[i].draw(g, enemySprites[this.enemies[i].type]);
                if (this.enemies[i].hitPoints > 0 && this.enemies[i].hitPoints < 110)  hurtSprites[1].draw(g, this.enemies[i].x / 100 + 23, this.enemies[i].y / 100 + 14);
                if (this.enemies[i].hitPoints > 0 && this.enemies[i].hitPoints < 80)  hurtSprites[1].draw(g, this.enemies[i].x / 100 + 26, this.enemies[i].y / 100 - 40);
                if (this.enemies[i].hitPoints > 0 && this.enemies[i].hitPoints < 50) hurtSprites[1].draw(g, this.enemies[i].x / 100 - 10, this.enemies[i].y / 100 - 11);
                if (this.enemies[i].hitPoints > 0 && this.enemies[i].hitPoints < 20)  hurtSprites[1].draw(g, this.enemies[i].x / 100 + 40, this.enemies[i].y / 100 - 15);
                break;
            }

            default:
                this.enemies[i].draw(g, enemySprites[this.enemies[i].type]);
                break;
        }

        // overlay damage sparks if the enemy recently took a hit
        if (this.enemies[i].hitTimer > 0) {
            drawDamageSparks(g, this.enemies[i]);
        }
    }

    // ── Game over screen ──────────────────────────────────────────────────────

    /**
     * Shows the game-over image. Once the timer has run out, a key press
     * returns to the menu, or to the name entry if the score beats the
     * lowest high score.
     */
    private void drawGameOver(Graphics g) {
        // The image is drawn only on the first frame of the timer. Later frames draw over it and
        // do not repaint it.
        if (this.screenTimer == 40) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            if (this.endImage == null) this.endImage = loadImage("/gameover.png");
            if (this.endImage != null) g.drawImage(this.endImage, 120, 10, Graphics.TOP | Graphics.HCENTER);
        }
        if (this.screenTimer > 0) this.screenTimer--;
        if (this.screenTimer == 0 && this.keyPressedBits != 0) {
            GameScreen.mission = 0;
            // The score is compared with ranking entry 4. Only a higher score leads to the name
            // entry.
            if (this.score > this.rankScores[4]) setState((byte)15);
            else                              setState((byte)4);
            this.menuIndex = GameData.MENU_START;
            // endImage is shared by the game-over and win screens. Clearing it makes each screen
            // load its own image, and the reset timer makes the next timed screen start fresh.
            this.endImage    = null;
            this.screenTimer = 40;
        } else if (this.screenTimer == 1) {
            g.setColor(0x00ff0000);
            g.drawString(GameData.getString(GameData.STR_PRESS_ANY_KEY), 120, 190, Graphics.TOP | Graphics.HCENTER);
        }
    }

    // ── Per-frame game frame ─────────────────────────────────────────────────

    /**
     * Runs one gameplay frame: key handling, enemy, bullet, player and item
     * updates, then draws the background, items, depth-sorted actors, enemy
     * bullets, the overlay layer and the HUD.
     */
    public void paintGame(Graphics g) {
        if (handleKeys()) return;

        updateEnemies();
        updateBullets();
        if (updatePlayerState()) return;
        updateItems();

        drawBackground(g);
        drawItems(g);
        drawDepthSorted(g);
        drawEnemyBullets(g);
        if (overlayOnTop) {
            g.setClip(0, 0, 240, 320);
            drawScrollLayer(g, 2);
        }
        drawHud(g);
    }

    // ── Hurt sparks ──────────────────────────────────────────────────────────

    /**
     * Draws the hurt sparks of a hit actor and counts down its hit timer.
     * <p>Types 7–8 and type 9 get four extra randomly placed hurt sprites;
     * type 9 also gets the hurt6 sprite.
     *
     * @param g  graphics context
     * @param v  actor that was hit
     */
    public void drawDamageSparks(Graphics g, Enemy v) {
        switch (v.type) {
            case 7:
            case 8:
                drawHurtEffect(g, GameScreen.randomInt(2, 5), GameScreen.randomInt(-40, -20), GameScreen.randomInt(65, 45), v);
                drawHurtEffect(g, GameScreen.randomInt(2, 5), GameScreen.randomInt(-5, 10),   GameScreen.randomInt(65, 50), v);
                drawHurtEffect(g, GameScreen.randomInt(2, 5), GameScreen.randomInt(35, 20),   GameScreen.randomInt(60, 45), v);
                drawHurtEffect(g, GameScreen.randomInt(2, 5), GameScreen.randomInt(-20, -35), GameScreen.randomInt(10, 25), v);
                break;
            case 9:
                drawHurtEffect(g, GameScreen.randomInt(2, 5), GameScreen.randomInt(-22, 0),  GameScreen.randomInt(-23, -5), v);
                drawHurtEffect(g, GameScreen.randomInt(2, 5), GameScreen.randomInt(-8, -2),  GameScreen.randomInt(21, 27),  v);
                drawHurtEffect(g, GameScreen.randomInt(2, 5), GameScreen.randomInt(20, 40),  GameScreen.randomInt(-25, 0),  v);
                drawHurtEffect(g, GameScreen.randomInt(2, 5), GameScreen.randomInt(13, 30),  GameScreen.randomInt(25, 45),  v);
                hurtSprites[6].draw(g, v.x / 100 - 6, v.y / 100 + 1);
                break;
            default: break;
        }
        // The hit timer counts down here, once per drawn frame, so an enemy's sparks last as many
        // frames as its hitTimer.
        hurtSprites[0].drawFrameAt(hurtSprites[0].frames - v.hitTimer, g, v.x / 100, v.y / 100);
        v.hitTimer--;
    }

    // ── Items ────────────────────────────────────────────────────────────────

    /**
     * Draws all active items, stopping once the active count is reached.
     */
    public void drawItems(Graphics g) {
        byte alive = 0;
        for (int i = 0; i < this.items.length; i++) {
            if (this.items[i] != null) {
                // The item type indexes powerupSprites directly, so item types must stay within
                // 0–4.
                this.items[i].draw(g, powerupSprites[this.items[i].type]);
                alive++;
            }
            if (alive >= this.itemCount) break;
        }
    }

    // ── Loading screen ───────────────────────────────────────────────────────

    /**
     * Loads one sprite batch per frame and draws a loading bar.
     * <p>When loading has finished ({@code this.loadingDone}), resets the progress
     * counter, initializes the player and switches to the mission intro (state 7).
     */
    private void drawLoading(Graphics g) {
        if (this.loadingDone) {
            this.loadingStep = 0;
            initPlayer();
            this.screenTimer = 40;
            setStateByte((byte)7);
            return;
        }
        // Steps 3 and 9–11 load nothing and only advance the bar. Step 12 sets loadingDone, and
        // the switch to the intro happens on the next frame.
        loadSprites(this.loadingStep++);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        if (!this.loadingDone) {
            g.setColor(0x0098A0C8);
            // The bar width stops growing after step 10: progress 10 gives 10 * 10 + 46 = 146 px.
            // The two rects, offset by one pixel, give the bar rounded ends.
            g.fillRect(15, 295, (this.loadingStep > 10 ? 10 : this.loadingStep) * 10 + 46, 4);
            g.fillRect(14, 296, (this.loadingStep > 10 ? 10 : this.loadingStep) * 10 + 48, 2);
        	drawOutlinedText(g, "LOADING", 22, 169, 0x00f8f8f8,  0x0098A0C8, 20);
        }
    }

    // ── Scrolling background layer ───────────────────────────────────────────

    /**
     * Draws one background layer. A scrolling layer is moved left by its
     * speed while scrolling is enabled, wraps back to zero after a full
     * screen width, and is drawn a second time to its right so it loops.
     *
     * @param idx  layer index
     */
    public void drawScrollLayer(Graphics g, int idx) {
        if (this.layerImages[idx] == null) return;

        if (this.layerPositions[idx][2] == 0) {
            // static layer
            g.drawImage(this.layerImages[idx], this.layerPositions[idx][0], this.layerPositions[idx][1], 0x14);
        } else {
            // scrolling is cleared during a dash, which holds scrolling layers in place.
            if (this.scrolling) {
                this.layerPositions[idx][0] = this.layerPositions[idx][0] - this.layerPositions[idx][2];
                // The wrap point and the second copy at +240 make the loop seamless only for a 240
                // px wide layer image.
                if (this.layerPositions[idx][0] <= -240) {
                    this.layerPositions[idx][0] = 0;
                }
            }
            g.drawImage(this.layerImages[idx], this.layerPositions[idx][0], this.layerPositions[idx][1], 0x14);
            // second copy on the right side for a seamless loop
            if (this.layerPositions[idx][0] < 0) {
                g.drawImage(this.layerImages[idx], this.layerPositions[idx][0] + 240, this.layerPositions[idx][1], 0x14);
            }
        }
    }

    // ── Mission intro ────────────────────────────────────────────────────────

    /**
     * Shows the "MISSION n" title for 40 frames. On the first frame the
     * layers are cleared. When the timer ends, or a key is pressed, the next
     * mission is set up and gameplay (state 5) starts.
     */
        private void drawMissionIntro(Graphics g) {
            if (this.screenTimer == 40) {
                clearLayers();
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                drawOutlinedText(g, "MISSION " + (GameScreen.mission + 1), 120, 160,
                        0xFFFFFF, 0x000000, Graphics.TOP | Graphics.HCENTER);
            }

            this.screenTimer--;

            if (this.screenTimer == 0
                    || (this.keyBits != 0 && this.keyPressedBits != 0)) {
                // mission must be incremented before resetStage, which loads the waves, layout and
                // sprites of the new mission. From level 1: mission 0, "MISSION 1" shown, then
                // mission 1 is loaded.
                GameScreen.mission++;
                resetStage();
                setStateByte((byte)5);
                this.coverImage   = null;
                this.screenTimer          = 40;
                // A fresh trail array keeps positions from the previous mission from being drawn
                // as dash trails.
                this.playerTrail = new int[6][2];
            }
        }

    // ── Pause screen ──────────────────────────────────────────────────────────

    private void drawPauseMenu(Graphics g) {
        if (this.consumeKey((byte)17)) {
            setState((byte)4);
            this.menuIndex = GameData.MENU_CONTINUE;
        } else if (this.consumeKey((byte)18)) {
            setState((byte)5);
        }
        // Keys are cleared so a menu or resume press is not seen again by the next screen.
        this.clearInput();

        g.setColor(0x00FFFFFF);
        g.fillRect(80, 62, 80, 24);
        g.fillRect(0, 296, 240, 1);
        g.setColor(0x00bbbbbb);
        g.fillRect(0, 297, 240, 23);
        g.setColor(0x00255C01);
        // Drawing the title only on even frames makes it blink.
        if (this.frameTick % 2 == 0) g.drawString("Pause", 120, 66, Graphics.TOP | Graphics.HCENTER);
        g.setColor(0);
        g.drawString("Return", 0, 316, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString("Continue", 240, 316, Graphics.BOTTOM | Graphics.RIGHT);
    }

    // ── Player rendering ──────────────────────────────────────────────────────

    /**
     * Draws the player.
     * <p>While a bomb dash runs the bomb sprite is shown and scrolling stops;
     * when it ends the player returns to flying. While the hit timer runs the
     * normal and flash sprites alternate. A flash sprite is then drawn beside
     * the player, its kind depending on the dash counter.
     */
    public void drawPlayer(Graphics g) {
        // dead and waiting to respawn: not drawn
        if (this.player.state == 5) return;

        // dash state: scrolling stops until the dash counter runs out
        if (this.player.state == 0) {
            this.scrolling = false;
            if (this.dashTimer <= 0) {
                this.player.state = 2;
                this.scrolling = true;
            }
        }

        // Any positive dash counter forces state 0 here, after updatePlayerState has already run.
        // The dash movement therefore starts on the frame after the key press.
        if (this.dashTimer > 0) {
            this.player.state = 0;
            this.player.draw(g, bombSprite);
        } else if (this.player.hitTimer == 0) {
            if (this.player.state == 4) {
                drawBurstEffect(g, this.player);
            } else {
                this.player.draw(g, playerSprite);
            }
        } else {
            // hit timer running: alternate between normal and flash sprite each frame
            if (this.player.hitTimer % 2 == 0) this.player.draw(g, playerSprite);
            else                 this.player.draw(g, playerFlashSprite);
        }

        if (this.player.state <= 3) {
            // During the first half of a dash the larger rfb flash is drawn 21 px left of the
            // player. Otherwise the rfs flash is drawn 15 px left.
            gunFlashSprites[this.dashTimer >= 10 ? 0 : 1].draw(g,
                                      this.player.x / 100 - (this.dashTimer >= 10 ? 21 : 15),
                                      this.player.y / 100 - 3);
        }
    }

    // ── HUD rendering ────────────────────────────────────────────────────────

    /**
     * Draws the HUD: frame, lives panel, score, health bar, charge meter and
     * lives count.
     * <p>The health bar is 2 pixels wide per hp point. A blinking border is
     * drawn around the charge meter when it is full.
     *
     * @param g  graphics context
     */
    public void drawHud(Graphics g) {
        // The hp bar is revealed by clipping, 2 px per hp point: hp 25 shows 50 px of blood.png.
        int hpLen    = this.player.hitPoints * 2;

        g.setClip(0, 0, 240, 320);

        g.drawImage(hudFrameImage , 0, 316, 36);
        g.drawImage(playerIconImage, 0, 0, 20);

        // score
        drawOutlinedText(g,"" + this.score , 229, 7, 0x00ffff00, 0x00ff0000, Graphics.RIGHT | Graphics.TOP);

        // blinking border around the full charge meter
        if (this.dashCharge == 50) {
            g.setColor(this.frameTick % 2 == 0 ? 0x00ffff00 : 0x00ff0000);
            g.fillRect(26, 309, 50, 1); // top
            g.fillRect(25, 310, 1, 1);  // top-left corner
            g.fillRect(24, 311, 2, 1);  // far-left corner
            g.fillRect(25, 313, 1, 1);  // bottom-left corner
            g.fillRect(26, 314, 50, 1); // bottom
            g.fillRect(76, 310, 1, 1);  // top-right corner
            g.fillRect(77, 311, 2, 1);  // far-right corner
            g.fillRect(76, 313, 1, 1);  // bottom-right corner
        }

        // health bar fill (clipped to the hp bar area)
        g.setClip(26, 299, hpLen, 2);
        g.drawImage(healthBarImage, 26, 299, 20);

        // The charge meter reveals one pixel of b.png per charge point, so 50 is a full bar.
        g.setClip(26, 311, this.dashCharge, 2);
        g.drawImage(chargeBarImage, 26, 311, 20);

        // lives count
        livesNumberSprite     .drawFrameAt(this.lives - 1, g, 34, 5);
    }

    // ── Depth-sorted drawing (player + enemies) ───────────────────────────────

    /**
     * Builds a list of (entry, y) for all active enemies plus the three dash
     * trail images and the player, sorts it ascending by y so that actors
     * lower on screen are drawn on top, then draws each entry.
     * <p>Trail entries (101–103) are drawn only during a bomb dash.
     */
    public void drawDepthSorted(Graphics g) {
        // Entry codes 100–103 mark the player and trail images, so enemy slot indices must stay
        // below 100 or they would be drawn as the player or a trail.
        int[][]  order       = new int[this.enemyCount + 4][2]; // {entry, y}
        int idx = 0;
        for (byte i = 0; i < this.enemies.length; i++) {
            if (this.enemies[i] != null) {
                order[idx][0] = i;
                order[idx][1] = this.enemies[i].y;
                idx++;
            }
            if (idx >= this.enemyCount) break;
        }

        // trail entries use recorded player positions
        order[this.enemyCount][0]     = 101;
        order[this.enemyCount][1]     = this.playerTrail[0][1];
        order[this.enemyCount + 1][0] = 102;
        order[this.enemyCount + 1][1] = this.playerTrail[2][1];
        order[this.enemyCount + 2][0] = 103;
        order[this.enemyCount + 2][1] = this.playerTrail[4][1];

        order[this.enemyCount + 3][0] = 100;
        order[this.enemyCount + 3][1] = this.player.y;

        // bubble sort ascending by y so larger y is rendered later (on top)
        for (int i = order.length - 1; i > 0; i--) {
            for (int j = 0; j < i; j++) {
                if (order[j][1] > order[j + 1][1]) {
                    int tj = order[j][1];         order[j][1] = order[j + 1][1];         order[j + 1][1] = tj;
                    int tt = order[j][0]; order[j][0] = order[j + 1][0]; order[j + 1][0] = tt;
                }
            }
        }

        for (int i = 0; i < order.length; i++) {
            switch (order[i][0]) {
                case 100:
                    drawPlayer(g);
                    break;
                case 101: case 102: case 103: {
                    // trail image + flash at a recorded position
                    if (this.player.state == 0 && this.playerTrail[(order[i][0] - 101) * 2][1] != 0) {
                        bombShadowSprite.draw(g, this.playerTrail[(order[i][0] - 101) * 2][0] / 100,
                                          this.playerTrail[(order[i][0] - 101) * 2][1] / 100);
                        gunFlashSprites[this.dashTimer >= 5 ? 0 : 1].draw(g,
                                                  this.playerTrail[(order[i][0] - 101) * 2][0] / 100
                                                    - (this.dashTimer >= 5 ? 21 : 15),
                                                  this.playerTrail[(order[i][0] - 101) * 2][1] / 100 - 3);
                    }
                    break;
                }
                default:
                    drawEnemyAt(g, order[i][0]);
                    break;
            }
        }
    }

    // ── Win screen (state 12) ─────────────────────────────────────────────────

    /**
     * Shows the win image. Once the timer has run out, a key press returns
     * to the menu (state 4), or to the name entry (state 15) if the score
     * beats the lowest high score.
     *
     * @param g  graphics context
     */
    private void drawWin(Graphics g) {
        if (this.screenTimer == 40) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            if (this.endImage == null) this.endImage = loadImage("/win.png");
            if (this.endImage != null) g.drawImage(this.endImage, 120, 10, Graphics.TOP | Graphics.HCENTER);
        }
        if (this.screenTimer > 0) this.screenTimer--;
        // Key presses made while the timer still runs are ignored.
        if (this.screenTimer == 0 && this.keyPressedBits != 0) {
            GameScreen.mission = 0;
            if (this.score > this.rankScores[4]) setState((byte)15);
            else                              setState((byte)4);
            this.menuIndex = GameData.MENU_START;
            this.endImage    = null;
            this.screenTimer = 40;
        } else if (this.screenTimer == 1) {
            g.setColor(0x00ff0000);
            g.drawString(GameData.getString(GameData.STR_PRESS_ANY_KEY), 120, 190, Graphics.TOP | Graphics.HCENTER);
        }
    }

    // ── Mission sprite loading ────────────────────────────────────────────────

    /**
     * Loads the enemy sprites that only the current mission uses, after
     * releasing those of the previous mission.
     */
    private void loadStageSprites() {
        // Slots 7 and 8 are reused: missions 4 and 5 put other images into the slots of missions 1
        // and 2. An enemy type 7–9 may only appear in a mission that loads its sprite.
        this.enemySprites[7] = this.enemySprites[8] = this.enemySprites[9] = null;
        bipSprite            = null;

        switch (GameScreen.mission) {
            case 1:
                this.enemySprites[7] = new AnimatedSprite("/enemy7.png", 1, 40, 15);
                break;

            case 2:
            	this.enemySprites[8] = new AnimatedSprite("/enemy8.png", 1, 37, 18);
            	bipSprite            = new AnimatedSprite("/bip.png", 3, 0, 0);
                break;

            case 3:
            	this.enemySprites[9] = new AnimatedSprite("/enemy9.png", 1, 12, 66);
            	// hurt6 is loaded only for this mission, and only type 9 sparks draw it.
            	hurtSprites[6]       = new AnimatedSprite("/hurt6.png", 1, 4, 4);
                break;

            case 4:
            	this.enemySprites[7] = new AnimatedSprite("/enemy10.png", 1, 40, 15);
                break;

            case 5:
            	this.enemySprites[8] = new AnimatedSprite("/enemy11.png", 1, 37, 18);
            	bipSprite            = new AnimatedSprite("/bip.png", 3, 0, 0);
                break;
        }
    }

    // ── Mission layout loading ────────────────────────────────────────────────

    /**
     * Reads the layer positions and scroll speeds of the current mission from
     * GameData and then loads the layer images.
     * <p>Layout per mission (7 values):
     * {@code [overlay, y1, speed1, y2, speed2, y3, speed3]}.
     */
    private void loadStageLayout() {
        // mission is 1-based during play, so mission 1 reads LEVEL_TABLE row 0.
        this.overlayOnTop = GameData.LEVEL_TABLE[GameScreen.mission - 1][0] == 1;

        this.layerPositions[0][0] = 0;
        this.layerPositions[0][1] = GameData.LEVEL_TABLE[GameScreen.mission - 1][1];
        this.layerPositions[0][2] = GameData.LEVEL_TABLE[GameScreen.mission - 1][2];

        this.layerPositions[1][0] = 0;
        this.layerPositions[1][1] = GameData.LEVEL_TABLE[GameScreen.mission - 1][3];
        this.layerPositions[1][2] = GameData.LEVEL_TABLE[GameScreen.mission - 1][4];

        this.layerPositions[2][0] = 0;
        this.layerPositions[2][1] = GameData.LEVEL_TABLE[GameScreen.mission - 1][5];
        this.layerPositions[2][2] = GameData.LEVEL_TABLE[GameScreen.mission - 1][6];

        this.loadLayers();
    }

    // ── Player position history ───────────────────────────────────────────────

    /**
     * Shifts the recorded player positions by one slot and stores the
     * player's current position (×100) in the last slot. These positions
     * are used for the dash trail images.
     */
        private void recordPlayerTrail() {
            // Slot 0 ends up holding the oldest position and the last slot the newest one. With 6
            // slots, the trail uses every other position, counting back from the newest.
            for (int i = 0; i < this.playerTrail.length; i++) {
                if (i < this.playerTrail.length - 1) {
                    this.playerTrail[i][0] = this.playerTrail[i + 1][0];
                    this.playerTrail[i][1] = this.playerTrail[i + 1][1];
                } else {
                    this.playerTrail[i][0] = this.player.x;
                    this.playerTrail[i][1] = this.player.y;
                }
            }
        }

    // ── Mission reset ─────────────────────────────────────────────────────────

    /**
     * Resets the gameplay state for the current mission: the player is placed
     * off the left edge in the entry state (3), counters are zeroed, all
     * entity slots are cleared, and the wave data, layout and sprites of the
     * mission are loaded.
     */
    private void resetStage() {
        // A hit timer of 20 makes the player alternate sprites for its first 20 frames.
        this.player.hitTimer = 20;
        this.player.x = -2000; // off-screen left (×100)
        this.player.y = 16000; // (×100)
        this.gameOver   = false;
        this.itemCount = 0;
        this.enemyCount = 0;
        this.enemyShotCount    = 0;
        this.playerShotCount     = 0;

        this.waveIndex           = 0;
        this.exitDelay     = 15;
        GameData.knockback           = false;
        GameData.knockbackTimer        = 0;

        this.player.state = 3;
        this.dashTimer    = 0;

        // clear all entity slots
        for (int i = 0; i < this.enemies.length;    i++) this.enemies[i]    = null;
        for (int i = 0; i < this.enemyShots.length;  i++) this.enemyShots[i]  = null;
        for (int i = 0; i < this.playerShots.length;   i++) this.playerShots[i]   = null;
        for (int i = 0; i < this.items.length; i++) this.items[i] = null;

        // wave data of the mission: [wave][0] header, [wave][group] enemy group
        this.waveData = GameData.getLevelData(GameScreen.mission);

        // find the largest wave to size the groupTimers array
        byte longestWave = 0;
        for (int i = 0; i < this.waveData.length; i++) {
            if (this.waveData[i].length > longestWave) {
                longestWave = (byte)this.waveData[i].length;
            }
        }
        // One row per entry of the longest wave lets every wave index its groups directly.
        this.groupTimers = new byte[longestWave][3];

        loadWave(this.waveIndex);
        loadStageLayout();
        loadStageSprites();
    }

    /**
     * Prepares the spawn counters for the given wave: the number of groups,
     * the total enemy count, the start delay and the per-group timers.
     * @param waveIdx the wave number in waveData to load
     */
    private void loadWave(byte waveIdx) {
        this.waveSpawning      = true;
        this.spawnedCount    = 0;
        this.waveEntries = (byte)this.waveData[waveIdx].length;

        this.waveTotal = 0;
        // Row 0 of a wave is its header and holds the start delay in [0][0]. Group rows start at
        // index 1, which is why index 0 of groupTimers is never used.
        for (int i = 1; i < this.waveEntries; i++) {
            // The wave's enemy total is summed into a byte, so one wave may hold at most 127
            // enemies.
            this.waveTotal += this.waveData[waveIdx][i][1];
        }
        this.waveDelay = (short)this.waveData[waveIdx][0][0];

        for (int i = 1; i < this.waveEntries; i++) {
            if (this.waveData[waveIdx][i].length == 4) {
                // The optional fourth value delays a group's first spawn in tens of frames; 2
                // gives 20 frames. The result is cast to byte, so the value must stay at or below
                // 12.
                this.groupTimers[i][0] = (byte)(this.waveData[waveIdx][i][3] * 10);
            } else {
                this.groupTimers[i][0] = 0;
            }
            this.groupTimers[i][1] = GameScreen.pickDelay(this.waveData[waveIdx][i][2], this.waveData[waveIdx][i][0]);
            this.groupTimers[i][2] = 0;
        }
    }

    // ── Sprite loading ────────────────────────────────────────────────────────

    /**
     * Called once per frame during the loading screen (state 2) and loads
     * the sprite batch of the given step. Step 12 marks loading as finished.
     */
    private void loadSprites(int stepNo) {
        switch (stepNo) {
            case 0: // player sprites
                playerSprite      = new AnimatedSprite("/role.png", 2, 12, 11);
                playerFlashSprite = new AnimatedSprite("/superrole.png", 2, 12, 11);
                bombShadowSprite  = new AnimatedSprite("/rolebombshadow.png", 1, 12, 11);
                bombSprite        = new AnimatedSprite("/rolebomb.png", 1, 12, 11);
                break;

            case 1: // enemy sprites 0–3
            	enemySprites[0] = new AnimatedSprite("/enemy0.png", 1, 29, 14);
            	enemySprites[1] = new AnimatedSprite("/enemy1.png", 1, 29, 14);
            	enemySprites[2] = new AnimatedSprite("/enemy2.png", 1, 22, 17);
            	enemySprites[3] = new AnimatedSprite("/enemy3.png", 1, 22, 17);
                break;

            case 2: // enemy sprites 4–6
            	enemySprites[4] = new AnimatedSprite("/enemy4.png", 1, 28, 21);
            	enemySprites[5] = new AnimatedSprite("/enemy5.png", 1, 28, 19);
            	enemySprites[6] = new AnimatedSprite("/enemy6.png", 1, 24, 4);
                break;

            case 4: // enemy and boss bullets
            	enemyBulletSprites[0] = new AnimatedSprite("/enemy_bullet0.png", 4, 4, 4);
            	enemyBulletSprites[1] = new AnimatedSprite("/boss_bullet0.png", 4, 20, 5);
            	enemyBulletSprites[2] = new AnimatedSprite("/boss_bullet1.png", 1, 12, 5);
                break;

            case 5: // flash sprites
            	gunFlashSprites[0] = new AnimatedSprite("/rfb.png", 2, 0, 0);
            	gunFlashSprites[1] = new AnimatedSprite("/rfs.png", 2, 0, 0);
            	gunFlashSprites[2] = new AnimatedSprite("/rse0.png", 2, 0, 0);
                break;

            case 6: // item icons
            	powerupSprites[0] = new AnimatedSprite("/addbighp.png", 2, 14, 12);
            	powerupSprites[1] = new AnimatedSprite("/addsmallhp.png", 2, 8, 7);
            	powerupSprites[2] = new AnimatedSprite("/addbigscore.png", 2, 6, 12);
            	powerupSprites[3] = new AnimatedSprite("/addmiddlescore.png", 2, 6, 9);
            	powerupSprites[4] = new AnimatedSprite("/addsmallscore.png", 2, 6, 7);
                break;

            case 7: // burst sprites + HUD images
            	burstSprites[0] = new AnimatedSprite("/burst.png", 5, 13, 17);   // generic 5-frame burst
            	burstSprites[1] = new AnimatedSprite("/burst00.png", 1, 14, 17);
            	burstSprites[2] = new AnimatedSprite("/burst01.png", 1, 16, 21);
            	burstSprites[3] = new AnimatedSprite("/burst1.png", 2, 26, 22);
            	burstSprites[4] = new AnimatedSprite("/burst2.png", 1, 27, 26);
            	burstSprites[5] = new AnimatedSprite("/burst3.png", 1, 13, 27);
            	burstSprites[6] = new AnimatedSprite("/burst4.png", 1, 28, 21);
            	burstSprites[7] = new AnimatedSprite("/burst5.png", 1, 28, 19);
            	burstSprites[8] = new AnimatedSprite("/burst6.png", 1, 24, 4);

            	hudFrameImage   = loadImage("/hpframe.png");
            	playerIconImage = loadImage("/life.png");
            	livesNumberSprite  = new AnimatedSprite("/num.png", 5, 0, 0);
            	chargeBarImage = loadImage("/b.png");
            	healthBarImage     = loadImage("/blood.png");

                break;

            case 8: // hurt effects
            	hurtSprites[0] = new AnimatedSprite("/hurt0.png", 4, 14, 15);
            	hurtSprites[1] = new AnimatedSprite("/hurt1.png", 4, 6, 13);
            	hurtSprites[2] = new AnimatedSprite("/hurt2.png", 4, 7, 7);
            	hurtSprites[3] = new AnimatedSprite("/hurt3.png", 4, 4, 4);
            	hurtSprites[4] = new AnimatedSprite("/hurt4.png", 4, 4, 4);
            	hurtSprites[5] = new AnimatedSprite("/hurt5.png", 4, 4, 4);
                break;

            case 12: // all assets loaded
                this.loadingDone = true;
                break;

            default:
                break;
        }
    }

    // ── New game initialization ───────────────────────────────────────────────

    /**
     * Starts a new game: creates the player off the left edge, sets the
     * lives, clears the score and selects the starting mission.
     */
    private void initPlayer() {
        this.gameRunning = true;
        this.player = new Enemy(-20, 160);
        this.lives = 5;
        this.score  = 0;
        this.bobOffset = 0;

        // mission is one below the chosen level here. The mission intro adds one before the
        // mission is loaded.
        GameScreen.mission = (byte)(GameData.level - 1);
    }

    // ── Key handling ──────────────────────────────────────────────────────────

    /**
     * Handles the menu and pause keys and starts a bomb dash while flying.
     *
     * @return {@code true} if a screen change was triggered and the rest of
     *         the frame should be skipped
     */
    public boolean handleKeys() {
        if (this.keyPressedBits == 0) return false;

        // Key 17 returns to the menu and key 18 opens the pause screen. Both skip the rest of the
        // frame.
        if (this.consumeKeyPair((byte)17)) {
            setState((byte)4);
            this.menuIndex = GameData.MENU_START;
            return true;
        } else if (this.consumeKeyPair((byte)18)) {
            setState((byte)17);
            return true;
        } else if (this.player.state == 2 && this.consumeKeyPair((byte)6)) {
            // A dash needs an idle counter and a stored bomb. Zeroing dashCharge makes the meter
            // refill for 50 flying frames before storedDashes is set again.
            if (this.dashTimer == 0 && this.storedDashes > 0) {
                this.dashTimer = 20;
                this.storedDashes--;
                this.dashCharge = 0;
            }
        }
        return false;
    }

    // ── Screen dispatch ───────────────────────────────────────────────────────

    @Override
    public void paint(Graphics g) {
        try {
            g.setClip(0, 0, 240, 320);
            g.setFont(this.smallFont);
            
            switch (getScreenState()) {
                case 5:  paintGame(g);       break;
                case 6:  drawSceneLayers(g);     break;
                case 2:  drawLoading(g);      break;
                case 16: drawGameOver(g); break;
                case 3:   drawLogo(g);           break;
                case 17: drawPauseMenu(g);      break;
                case 7:  drawMissionIntro(g);          break;
                case 12: drawWin(g); break;
                case 4:   drawMenu(g);  break;
                case 11: drawCover(g);           break;
                case 9: drawDifficultyOption(g);           break;
                case 8: showHelp();  break;
                case 14:  drawRanking(g);      break;
                case 15: drawNameEntry(g);       break;
	            default: break;
            }

        } catch (Exception exception) {
            // errors during a frame are ignored
        } finally {
            // The key is cleared after every frame, even when the frame fails, so a press acts on
            // one frame only.
            this.keyPressedBits = 0;
        }

    	// On displays larger than 240×320, the area outside the game field is filled grey every
    	// frame.
    	g.setColor(0x00888888);
        g.setClip(0, 0, getWidth(), getHeight());
        g.fillRect(240, 0, getWidth() - 240, getHeight());
        g.fillRect(0, 320, 240, getHeight() - 320);
    }

    // ── Bullet updates ───────────────────────────────────────────────────────

    /**
     * Advances both bullet lists one frame.
     * <p>Dead entries (state==0) are set to null and the live counter
     * decremented so later scans can stop early.
     */
    public void updateBullets() {
        byte alive = 0;
        for (int i = 0; i < this.playerShots.length; i++) {
            if (this.playerShots[i] != null) {
                this.playerShots[i].update();
                if (this.playerShots[i].state == 0) {
                    this.playerShots[i] = null;
                    // The live count drops as the entry is removed, so the early break compares
                    // with the bullets still alive.
                    this.playerShotCount--;
                } else {
                    alive++;
                }
            }
            if (alive >= this.playerShotCount) break;
        }

        alive = 0;
        for (int i = 0; i < this.enemyShots.length; i++) {
            if (this.enemyShots[i] != null) {
                this.enemyShots[i].update();
                if (this.enemyShots[i].state == 0) {
                    this.enemyShots[i] = null;
                    this.enemyShotCount--;
                } else {
                    alive++;
                }
            }
            if (alive >= this.enemyShotCount) break;
        }
    }

    // ── Enemy + wave spawning update ─────────────────────────────────────────

    /**
     * Advances all active enemies one frame and drives the wave spawner:
     * <ul>
     *   <li>enemies whose burst is over (state 5) are removed; when the last
     *       one of a fully spawned wave is gone, the next wave is loaded</li>
     *   <li>while the start delay runs, no enemies spawn</li>
     *   <li>afterwards each group spawns an enemy whenever its timer reaches 0,
     *       until the wave's enemy total has been spawned</li>
     *   <li>after the last wave, a short delay passes and the player
     *       switches from flying (2) to leaving (3)</li>
     * </ul>
     */
    public void updateEnemies() {
        byte alive = 0;
        for (int i = 0; i < this.enemies.length; i++) {
            if (this.enemies[i] != null) {
                this.enemies[i].update();
                if (this.enemies[i].state == 5) {
                    this.enemies[i] = null;
                    this.enemyCount--;
                    // The next wave is loaded only when an enemy is removed. A wave must therefore
                    // spawn at least one enemy, or the wave index never advances.
                    if (this.enemyCount == 0 && this.waveSpawning == false) {
                        // wave cleared and fully spawned: go to next wave
                        this.waveIndex++;
                        if (this.waveIndex < this.waveData.length) {
                            loadWave(this.waveIndex);
                        }
                    }
                } else {
                    alive++;
                }
            }
            if (alive >= this.enemyCount) break;
        }
        // While the start delay runs, group timers do not tick.
        if (this.waveSpawning) {
            if (this.waveDelay == 0) {
                for (int i = 1; i < this.waveEntries; i++) {
                    if (this.groupTimers[i][0] != 0) {
                        this.groupTimers[i][0]--;
                    } else {
                        // Each group keeps three values: [0] counts down to the next spawn, [1] is
                        // the interval it is reloaded with, and [2] counts spawns against the
                        // group's total in wave row [1].
                        if (this.groupTimers[i][2] < this.waveData[this.waveIndex][i][1]) {
                            this.groupTimers[i][0] = this.groupTimers[i][1];
                            this.groupTimers[i][2]++;
                            this.spawnedCount++;
                            GameScreen.spawnEnemy(this.waveData[this.waveIndex][i][0], this.waveData[this.waveIndex][i][2]);
                        }
                    }
                }
                // Spawning stops when the enemies spawned reach the wave total. Removals after
                // that can advance the wave.
                if (this.spawnedCount >= this.waveTotal) {
                    // every enemy in this wave has been spawned
                	this.waveSpawning = false;
                }
            } else {
                this.waveDelay--;
            }

        }
        // waveIndex equals the wave count only after the last wave is cleared. From then on the
        // delay runs down and the player is switched to leaving once it is back in flying state.
        if (this.waveIndex == this.waveData.length) {
            if (this.exitDelay == 0) {
                if (this.player.state == 2) this.player.state = 3;
            } else {
                this.exitDelay--;
            }
        }

    }

    /**
     * Advances all active items one frame.
     * <p>Dead items (state==0) are set to null and itemCount decremented
     * so the item scans can stop early.
     */
    public void updateItems() {
        byte alive = 0;
        for (int i = 0; i < this.items.length; i++) {
            if (this.items[i] != null) {
                this.items[i].update();
                if (this.items[i].state == 0) {
                    this.items[i] = null;
                    this.itemCount--;
                } else {
                    alive++;
                }
            }
            if (alive >= this.itemCount) break;
        }

    }

    // ── Player logic (state machine) ──────────────────────────────────────────

    /**
     * Per-frame player state machine:
     * <ol>
     *   <li>Records the player position for the dash trail</li>
     *   <li>Counts down the fire delay and the hit timer</li>
     *   <li>State-specific logic:
     *     <ul>
     *       <li>0 (bomb dash): moves right, then left, while the dash counter
     *           runs down; keeps firing</li>
     *       <li>2 (flying): fills the charge meter, moves up while an up key
     *           is held and down otherwise; keeps firing</li>
     *       <li>3 (entering/leaving): moves right; enters flying after the
     *           entry, or ends the mission once off the right edge</li>
     *       <li>5 (dead): after the death delay, loses a life and respawns or
     *           shows the game over screen</li>
     *     </ul>
     *   </li>
     * </ol>
     * @return {@code true} if a screen change was triggered this frame
     */
    public boolean updatePlayerState() {
        recordPlayerTrail();

        boolean screenChanged = false;

        if (this.fireCooldown        > 0) this.fireCooldown--;
        if (this.player.hitTimer > 0) this.player.hitTimer--;

        switch (this.player.state) {

            case 0: // bomb dash
                if (this.dashTimer > 0) {
                    // decrementDashTimer runs before the direction test. A dash started at 20
                    // therefore sees 19..10 (10 frames right) and 9..0 (10 frames left). At 1400
                    // per frame that is 140 px out and 140 px back, so the player ends where the
                    // dash began.
                    decrementDashTimer();
                    if (this.dashTimer >= 10) this.player.x += 1400; // move right
                    else{
                    	this.player.x -= 1400; // move back left
                    }
                }
                // Firing continues during a dash at the same rate as in flight.
                if (this.fireCooldown <= 0) {
                    this.player.fire();
                    this.fireCooldown = this.fireInterval;
                }
                break;

            case 2: // flying under player control
                // storedDashes is set to 1, not incremented, so at most one dash is ever stored by
                // this path.
                if (this.dashCharge < 50) this.dashCharge++;
                else           this.storedDashes = 1;

                // Either of keys 14 and 5 counts as up.
                if (!this.consumeKey((byte)14) && !this.consumeKey((byte)5)) {
                    this.rising = false;
                } else {
                    this.rising = true;
                }

                if (this.rising) {
                    // Up keys move the player up until y is at or below 2000 (20 px). Otherwise it
                    // sinks until 30000 (300 px).
                    if (this.player.y > 2000) this.player.y -= this.player.velocityX;
                } else if (this.player.y < 30000) {
                    this.player.y += this.player.velocityX;
                }

                if (this.fireCooldown <= 0) {
                    this.player.fire();
                    this.fireCooldown = this.fireInterval;
                }
                break;

            case 3: // entering or leaving the mission
                if (this.dashTimer > 0) {
                    this.dashTimer--;
                }
                if (this.gameOver)                           this.gameOver = false;
                this.player.x += 500;

                // exitDelay also tells entry from exit. It is nonzero while the player flies in at
                // mission start, and reaches 0 only after the last wave, so state 3 means "leave"
                // only when it is 0.
                if (this.exitDelay == 0) {
                    // all waves done: leave past the right edge, then next mission or win screen
                    if (this.player.x > 26000) {
                        // The intro state increments mission before loading, so stopping below
                        // finalLevel continues with the next mission.
                        setStateByte(GameScreen.mission < GameData.finalLevel ? (byte)7 : (byte)12);
                        screenChanged = true;
                    }
                    break;
                }
                // Entering from x -2000 at 500 per frame passes 4000 after 13 frames, and control
                // is then handed to the player.
                if (this.player.x > 4000) this.player.state = 2;
                break;

            case 5: // dead
                this.respawnDelay--;
                // The life is taken only when the death delay reaches 0. Zero lives go to the
                // game-over state, and the respawned player is not created.
                if (this.respawnDelay == 0) {
                    this.lives--;
                    if (this.lives == 0) {
                        setStateByte((byte)16);
                        this.menuIndex = GameData.MENU_START;
                        screenChanged = true;
                        break;
                    }
                    this.player = null;
                    // A new player object starts with fresh fields at (-20, 160).
                    this.player = new Enemy(-20, 160);
                }
                break;

            default:
                break;
        }


        // A true result makes paintGame skip the effect update and all drawing for this frame,
        // because the screen state has changed.
        return screenChanged;
    }
    
    
    /**
     * Counts the dash counter dashTimer down by one.
     */
    public void decrementDashTimer() {
		  this.dashTimer--;
	  }
}
