/*
 * Runs a MIDP full-screen canvas game framework. A thread from startThread repaints about every
 * 100 ms until stopThread. Key events are stored in two bit masks that the draw methods read
 * through consumeKey. setState switches the screen, frees or loads the images that screen needs,
 * and always clears input. The screens are the logo, cover, menu, difficulty, ranking, name entry,
 * help form and a bar transition. Static pools of enemies, shots and items are shared with the
 * damage, drop and spawn helpers. Rankings persist in the "rank" record and difficulty in the
 * "audio" record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameScreen extends Canvas implements Runnable, CommandListener {

    /**
     * Counts 0..119, one step per loop pass in run. Screens blink text by drawing only on even
     * values, so the text toggles every frame.
     */
    public static byte frameTick;
    public static int dashCharge;
    public static final byte KEY_DOWN = 13;
    public static final byte KEY_SELECT = 14;
    public static final byte KEY_UP = 10;
    public static final byte STATE_INIT = 0;
    public static final byte STATE_MENU = 1;
    public static final byte STATE_PLAY = 2;
    public static final byte STATE_PAUSE = 3;
    public static final byte STATE_RANKING = 4;
    public static final byte STATE_LOGO = 5;
    public static final byte STATE_HELP = 6;
    public static final byte STATE_OPTIONS = 7;
    public static final byte STATE_NAME_ENTRY = 8;
    public static final byte STATE_COVER = 9;
    public static final byte KEY_LEFT_ACTION = 0x10;
    public static final byte STATE_ABOUT = 0xc;
    public static final byte STATE_SPLASH = 0x11;
    public static final byte KEY_RIGHT_ACTION = 0x12;
    public static final byte KEY_FIRE = 0x13;
    public static final byte STATE_LEVEL_SELECT = 0xf;
    public static final byte STATE_SCORE = 0xb;
    public static final byte KEY_SOFT_LEFT = 10;
    public static final byte STATE_TRANSITION = 0xb;
    public static final byte STATE_AUDIO = 6;
    public static final byte SCORE_BONUS = 0x10;
    public static final byte STATE_CONFIRM = 5;
    public static final byte STATE_LOADING = 8;
    public static final byte STATE_EXIT = 15;
    public static final byte KEY_NUM_SIX = 2;
    public static final byte KEY_NUM_FOUR = 3;
    public static final byte KEY_NUM_THREE = 4;
    public static final byte STATE_DEFAULT = 0;
    public static final byte KEY_NUM_ONE = 1;
    public static final byte KEY_NUM_NINE = 9;
    public static final byte KEY_NUM_FIVE = 0x11;
    public static final byte KEY_NUM_TWO = 0xe;
    public static final byte KEY_NUM_SEVEN = 7;
    public static final byte KEY_NUM_EIGHT = 0xc;
    public static byte musicPlaying = 0;
    static byte difficulty;
    public static byte healedHitPoints;
    Font titleFont;
    public byte transitionFrames;
    public byte transitionBars;
    public static byte dashTimer = 0;
    public static byte fireCooldown;
    byte nameCursor;
    byte letterCursor;
    public static Bullet[] enemyShots;
    public static Enemy[] enemies;
    public Font smallFont;
    public static byte storedDashes;
    public static byte enemyShotCount;
    public static byte enemyCount;
    public static byte itemCount;
    public static byte playerShotCount;
    public static int score;
    public boolean gameRunning;
    protected boolean loadingDone;
    Form helpForm;
    protected Image endImage;
    private Image menuImage;
    protected Image coverImage;
    private Image splashImage;
    private Image rankImage;
    final int marginX;
    final int marginY;
    public static DamagePopup[] items;
    /**
     * Held keys, one bit each. Bits 0-9 are digits '0'-'9'. Bits 10-14 are the game actions left,
     * up, right, down and fire. Bit 15 is '*', bit 16 is '#', and bits 17, 18 and 19 are key codes
     * -6, -7 and -5.
     */
    int keyBits;
    /**
     * Set to a copy of keyBits on every press, so one press also marks every key held at that
     * moment. consumeKey clears bits here one at a time, and clearInput clears all of them.
     */
    int keyPressedBits;
    private byte pendingFlags;
    protected byte lastMenuState;
    private byte splashStep;
    public static AnimatedSprite hurtSprites[] = new AnimatedSprite[7];
    protected byte menuIndex;
    Image[] layerImages = new Image[3];
    public static byte fireInterval;
    public GameMIDlet midlet;
    /**
     * Six entries, kept beside rankScores. Only the first five are stored and shown. The sixth
     * slot receives a newly entered score before sorting.
     */
    protected String[] rankNames;
    byte pendingSetting;
    public static byte extraState = 0;
    
    public static Bullet[] playerShots;
    public static boolean gameOver=false;
    public static byte currentLevel;
    public static int[][] playerTrail = new int[6][2];
    public static Enemy player;
    private static Random random;
    public static boolean scrolling = true;
    protected int[] rankScores;
    /**
     * Identifies the live loop thread. run keeps looping only while its own thread equals this
     * field, so replacing or nulling it ends an older loop.
     */
    private volatile Thread t;
    public static byte bobOffset = 0;
    public static byte mission = 0;
    /**
     * The current screen number. setState assigns it, and hideNotify uses it to decide how to
     * suspend.
     */
    private byte screenState;
    /**
     * Three characters being entered. setState(15) creates it, and a committed name nulls it.
     */
    char[] nameBuffer;
    public byte nextState;
    public static byte[][][] waveData;
    long frameTime;
    public static byte respawnDelay;

    static {
        // Fixed pool sizes: 20 enemies, 30 player shots, 40 enemy shots and 10 items. A null slot
        // is free.
        enemies = new Enemy[20];
        playerShots = new Bullet[30];
        enemyShots = new Bullet[40];
        items = new DamagePopup[10];
        random = new Random();
    }

    /**
     * Sets up fonts and full-screen mode. It loads the saved rankings and falls back to a fixed
     * default table, then loads the stored difficulty.
     */
    public GameScreen(GameMIDlet midlet) {
        transitionFrames = 0;
        transitionBars = 1;
        gameRunning = false;
        this.midlet = null;
        screenState = 0;
        keyBits = 0;
        keyPressedBits = 0;
        splashImage = null;
        splashStep = 0;
        rankImage = null;
        menuImage = null;
        menuIndex = GameData.MENU_START;
        coverImage = null;
        endImage = null;
        lastMenuState = 0;
        rankNames = null;
        rankScores = null;
        loadingDone = false;
        pendingFlags = 0;
        titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        helpForm = null;
        marginX = 32;
        marginY = 40;
        this.midlet = midlet;
        menuIndex = GameData.MENU_START;
        setFullScreenMode(true);
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        loadingDone = false;
        // State 3 has no case in setState, so this call only sets screenState and clears input.
        setState((byte) 3);
        // False only when no "rank" record exists. Then all six default entries are filled, the
        // last one included.
        if (!loadRankings()) {
            rankNames = (new String[] {
                "AAA", "AAA", "AAA", "AAA", "AAA", "AAA"
            });
            rankScores = (new int[] {
                30000, 20000, 10000, 5000, 2000, 1000
            });
        }
        loadDifficulty();
    }

    /**
     * A kind of -1 asks for a random kind.
     */
    public static void spawnEnemy(int unitType, byte kind) {
        if (kind == -1) {
            switch (mission) {
            case 3: {
                // randomInt is inclusive, so mission 3 draws kinds 0..4 and other missions draw
                // 0..3.
                kind = (byte) randomInt(0, 4);
                break;
            }
            default: {
                kind = (byte) randomInt(0, 3);
                break;
            }
            }
            
        }
        // Uses the first free slot. When all 20 are taken the spawn is dropped and enemyCount is
        // unchanged.
        for (int slot = 0; slot < enemies.length; slot++) {
            if (enemies[slot] == null) {
                enemies[slot] = new Enemy(unitType, kind);
                enemyCount++;
                break;
            }
        }
    }

    public static void addItem(int x, int y, int type, int amount) {
        // When all 10 slots are full the item is dropped and itemCount is unchanged.
        for (int slot = 0; slot < items.length; slot++) {
            if (items[slot] == null) {
                items[slot] = new DamagePopup(x, y, type, amount);
                itemCount++;
                break;
            }
        }
    }

    public static void addScore(int points) {
        score += points;
    }

    /**
     * Each call starts a fresh thread and stores it in t. Any earlier loop then sees a different t
     * and exits after its current pass.
     */
    public synchronized void startThread() {
        t = new Thread(this);
        t.start();
    }

    /**
     * The form is dropped on Back, so showHelp rebuilds it next time.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (displayable == helpForm && command.getCommandType() == Command.BACK) {
            midlet.display.setCurrent(this);
            helpForm = null;
        }
    }

    /**
     * Draws a transition of 2-pixel black bars 16 pixels apart that shift 2 pixels per frame as
     * transitionFrames counts down from 10. Bit 0 of transitionBars draws vertical bars and bit 1
     * horizontal bars. At 0 it switches to nextState.
     */
    protected void drawTransition(Graphics graphics) {
        if (transitionFrames == 0) {
            setState(nextState);
            return;
        }
        // Resets the clip to the full 240x320 screen, because drawImageClipped leaves a narrower
        // clip behind.
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        if ((transitionBars & 1) == 1) {
            for (int index = 0; index < 11; index++) {
                // The offset grows 2 pixels per frame. At transitionFrames 7 the offset is 6, so
                // the bars are at x=6, 22, ... 166.
                graphics.fillRect((10 - transitionFrames) * 2 + 16 * index, 0, 2, 320);
            }

        }
        if ((transitionBars >> 1 & 1) == 1) {
            for (int index = 0; index < 13; index++) {
                graphics.fillRect(0, (10 - transitionFrames) * 2 + 16 * index, 240, 2);
            }

        }
        transitionFrames--;
    }

    /**
     * Any fresh key goes to state 4 and drops the cover image so it can be collected. Otherwise it
     * loads the image once and draws it with a blinking prompt.
     */
    protected void drawCover(Graphics graphics) {
        if (keyPressedBits != 0) {
            setState((byte) 4);
            coverImage = null;
            return;
        }
        if (coverImage == null) {
            coverImage = loadImage("/cover.png");
        }
        if (coverImage != null) {
            graphics.drawImage(coverImage, 0, 0, 20);
        }
        if (frameTick % 2 == 0) {
            graphics.setColor(0xff0000);
            // Anchor 17 is HCENTER|TOP, so the prompt is centred on x=120.
            graphics.drawString(GameData.getString(GameData.STR_PRESS_ANY_KEY), 120, 10, 17);
        }
    }

    /**
     * Draws the text in shadowColor at four 1-pixel offsets, then in color at the true position.
     * The main colour is drawn last so it sits on top of the outline.
     */
    public static void drawOutlinedText(Graphics graphics, String text, int x, int y, int shadowColor, int color, int anchor) {
        graphics.setColor(shadowColor);
        graphics.drawString(text, x - 1, y, anchor);
        graphics.drawString(text, x + 1, y, anchor);
        graphics.drawString(text, x, y - 1, anchor);
        graphics.drawString(text, x, y + 1, anchor);
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * Shows the width x height region of image that starts at (offsetX, offsetY) at screen point
     * (x, y). It does this by clipping to the target box and shifting the image back. With offsetX
     * 32 and x 10 the image is drawn at -22, so its column 32 lands at x=10. The clip stays set
     * after return.
     */
    public static void drawImageClipped(Graphics graphics, Image image, int offsetX, int offsetY, int width, int height, int x, int y) {
        graphics.setClip(x, y, width, height);
        graphics.drawImage(image, x - offsetX, y - offsetY, 20);
    }

    /**
     * Input is handled first. When a name was just committed the method returns early, because
     * nameBuffer is then null.
     */
    protected void drawNameEntry(Graphics graphics) {
        if (updateNameEntry()) {
            return;
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(0xff9d11);
        graphics.drawString(GameData.getString(GameData.STR_NAME), 47, 55, 20);
        for (int index = 0; index < 3; index++) {
            // The character under nameCursor is drawn only on even frames, so it blinks.
            if (index != nameCursor || frameTick % 2 == 0) {
                graphics.drawChar(nameBuffer[index], 142 + index * 15, 55, 20);
            }
        }

        // Lays out 28 choices in a 7-column grid: A-Z, then '_' and "Back". Index 9 ('J') is
        // column 2, row 1, so it is drawn at x=47+44=91, y=90+30=120.
        for (int index = 0; index < 28; index++) {
            // The selected entry is drawn white, then the orange colour is restored for the rest.
            if (index == letterCursor) {
                graphics.setColor(0xffffff);
            }
            switch (index) {
            case 26:
                graphics.drawChar('_', 47 + index % 7 * 22, 90 + index / 7 * 30, 20);
                break;

            case 27:
                graphics.drawString("Back", 41 + index % 7 * 22, 90 + index / 7 * 30, 20);
                break;

            default:
                graphics.drawChar((char) (65 + index), 47 + index % 7 * 22, 90 + index / 7 * 30, 20);
                break;
            }
            if (index == letterCursor) {
                graphics.setColor(0xff9d11);
            }
        }

        graphics.setColor(0xffff00);
        // Anchor 36 (BOTTOM|LEFT) and anchor 40 (BOTTOM|RIGHT) pin the labels to the lower
        // corners.
        graphics.drawString("Select", 12, 312, 36);
        graphics.drawString("OK", 228, 312, 40);
    }

    /**
     * splashStep counts frames. The first logo loads at step 0, the second at step 25, and at step
     * 50 the screen moves to state 11.
     */
    protected final void drawLogo(Graphics graphics) {
        // Nothing here clears input. A recorded key therefore moves the step to 25 on one frame
        // and, still set, to 50 on the next.
        if (keyPressedBits != 0 || keyBits != 0) {
            if (splashStep < 25) {
                splashStep = 25;
            } else {
                splashStep = 50;
            }
        }
        if (splashStep >= 50) {
            if (splashImage != null) {
                splashImage = null;
                System.gc();
            }
            splashStep = 0;
            setState((byte) 0xb);
            return;
        }
        // Images load only on steps 0 and 25. Other frames draw nothing here, because the
        // reference is dropped after each draw.
        switch (splashStep) {
        case 0:
             splashImage = loadImage("/logo_0.png");
            break;

        case 25:
             splashImage = loadImage("/logo_1.png");
            break;
        }
        if (splashImage != null) {
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, 240, 320);
            graphics.drawImage(splashImage, 120, 160, 3);
            splashImage = null;
        }
        splashStep++;
    }

    protected final void drawMenu(Graphics graphics) {
        if (updateMenu()) {
            return;
        }
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, 240, 320);
        graphics.drawImage(menuImage, 120, 160, 3);
        graphics.setFont(titleFont);
        // Shows the current entry's label as large yellow text outlined in red, centred on x=60
        // near the bottom.
        drawOutlinedText(graphics, GameData.getString(GameData.MENU_TEXT_IDS[menuIndex]), 60, 288+3, 0xff0000, 0xffff00, 17);
        graphics.setFont(smallFont);
    }

    protected final void drawDifficultyOption(Graphics graphics) {
        // Keys 17, 18 and fire leave to state 4.
        if (consumeKey((byte) 17) || consumeKey((byte) 18) || consumeKey((byte) 14)) {
            setState((byte) 4);
        } else {
            // Left (bit 10) sets EASY and right (bit 12) HARD. Each change is stored at once as a
            // one-byte "audio" record.
            if (consumeKey((byte) 10)) {
                difficulty = 0;
                GameData.transferRecord(false, new byte[] {
                    difficulty
                }, "audio");
            } else if (consumeKey((byte) 12)) {
                difficulty = 1;
                GameData.transferRecord(false, new byte[] {
                    difficulty
                }, "audio");
            }
            // Clears held keys so one press changes the setting only once.
            clearInput();
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            graphics.setColor(0xffff00);
            graphics.drawString(GameData.getString(GameData.STR_DIFFICULTY), 120, 120, 17);
            // The chosen difficulty is drawn white and the other grey.
            graphics.setColor(difficulty != 0 ? 0x888888 : 0xffffff);
            graphics.drawString(GameData.getString(GameData.STR_EASY), 90, 160, 17);
            graphics.setColor(difficulty != 1 ? 0x888888 : 0xffffff);
            graphics.drawString(GameData.getString(GameData.STR_HARD), 150, 160, 17);
        } 
    }

    protected void drawRanking(Graphics graphics) {
        // Keys 18, 17 and fire return to state 4. setState then reloads menu images if they are
        // missing.
        if (consumeKey((byte) 18) || consumeKey((byte) 17) || consumeKey((byte) 14)) {
            setState((byte) 4);
        } else {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            if (rankImage == null) {
                rankImage = loadImage("/rank.png");
            }
            graphics.drawImage(rankImage, 52, 50, 20);
            graphics.setColor(0xffffff);
            // Shows five rows only. The sixth entry is the slot used for a new score. Scores use
            // anchor 24 (TOP|RIGHT), so they are right-aligned at x=185.
            for (int i = 0; i < 5; i++) {
                graphics.drawString("" + (i + 1), 60, 105 + i * 25, 20);
                graphics.drawString(rankNames[i], 89, 105 + i * 25, 20);
                graphics.drawString("" + rankScores[i], 185, 105 + i * 25, 24);
            }

        }
    }

    /**
     * Subtracts the damage. At 0 or below the enemy's score is added, its state becomes 4 and its
     * drops are spawned.
     */
    public static void damageEnemy(Enemy enemy, byte amount) {
        enemy.hitPoints -= amount;
        if (enemy.hitPoints <= 0) {
            addScore(enemy.scoreValue);
            enemy.state = 4;
            dropItems(enemy);
        } else if (enemy.hitTimer == 0) {
            enemy.hitTimer = 4;
        }
    }

    /**
     * Returns 20 for unitType -1 and 15 for any other unit type.
     */
    public static byte pickDelay(int kind, int unitType) {
        int delay = 15;
        switch (unitType) {
        case -1: 
            delay += 5;
            break;
        }
        return (byte) delay;
    }

    /**
     * Spawns pickups by enemy.type through addItem, and any item is lost when the pool is full.
     * Types 2 and 3 roll for a cluster, types 4-6 drop fixed sets, and other types drop nothing.
     */
    public static void dropItems(Enemy enemy) {
        switch (enemy.type) {
        case 2:
        case 3:
            // Gives a roll of 0..9. Rolls 0 and 6-9 drop one item at the centre. Roll 5 drops one
            // type-3 item.
            switch (nextRandom() % 100 / 10) {
            case 0:
            default:
                // For type 2 the amount is 50 + 2*10 = 70. For type 3 it is 80.
                addItem(enemy.x, enemy.y, 4, 50 + enemy.type * 10);
                break;

            // Cases fall through, so roll 4 drops five items (four corners at ±900 plus the
            // centre). Roll 3 drops four, roll 2 three and roll 1 two. With roll 3 on a type-2
            // enemy, three corners and the centre each get amount 70.
            case 4:
                addItem(enemy.x - 900, enemy.y - 900, 4, 50 + enemy.type * 10);

            case 3:
                addItem(enemy.x + 900, enemy.y - 900, 4, 50 + enemy.type * 10);

            case 2:
                addItem(enemy.x - 900, enemy.y + 900, 4, 50 + enemy.type * 10);

            case 1:
                addItem(enemy.x + 900, enemy.y + 900, 4, 50 + enemy.type * 10);
                addItem(enemy.x, enemy.y, 4, 50 + enemy.type * 10);
                break;

            case 5:
                // The amount is 250 + type*100, so 450 for type 2 and 550 for type 3.
                addItem(enemy.x, enemy.y, 3, 250 + enemy.type * 100);
                break;
            }
            break;

        case 4:
            // For type 4 the amount is 250+400=650, placed 2500 units below the enemy.
            addItem(enemy.x, enemy.y + 2500, 3, 250 + enemy.type * 100);
            break;

        case 5:
            addItem(enemy.x, enemy.y + 1500, 3, 250 + enemy.type * 100);
            // Adds a type-1 item of amount 5 whose vertical place shifts by bobOffset*100.
            addItem(enemy.x - 1000, enemy.y + 2500 + bobOffset * 100, 1, 5);
            break;

        case 6:
            // A coin flip picks between two layouts. Each has a type-2 item of 500+6*200=1700 and
            // a type-0 item of 10.
            if (nextRandom() % 2 == 0) {
                addItem(enemy.x - 500, enemy.y + 500, 2, 500 + enemy.type * 200);
                addItem(enemy.x - 1000, enemy.y + 3500, 0, 10);
            } else {
                addItem(enemy.x, enemy.y + 1000, 2, 500 + enemy.type * 200);
                addItem(enemy.x - 500, enemy.y + 3000, 0, 10);
            }
            break;
        }
    }

    /**
     * The file name comes from mission, so mission 2 gives "/back2.png". Only empty slots load, so
     * clearLayers must run before a mission change.
     */
    protected void loadLayers() {
        if (layerImages[0] == null) {
            layerImages[0] = loadImage("/back" + mission + ".png");
        }
        if (layerImages[1] == null) {
            layerImages[1] = loadImage("/middle" + mission + ".png");
        }
        if (layerImages[2] == null) {
            layerImages[2] = loadImage("/front" + mission + ".png");
        }
    }

    private void loadMenuImages() {
        if (menuImage == null) {
            menuImage = loadImage("/cover.png");
        }
        if (rankImage == null) {
            rankImage = loadImage("/rank.png");
        }
    }

    /**
     * Shifting left then unsigned right clears the sign bit, giving 0..2^31-1.
     */
    public static int nextRandom() {
        return random.nextInt() << 1 >>> 1;
    }

    /**
     * Both bounds are included: randomInt(0, 3) is nextRandom() % 4 and yields 0..3. high must be
     * at least low.
     */
    public static int randomInt(int low, int high) {
        return nextRandom() % (high - low + 1) + low;
    }

    public final byte getScreenState() {
        return screenState;
    }

    /**
     * Runs when the canvas is hidden. State 5 makes the menu offer Continue, states 2 and 7 end
     * the running game, and every case returns to state 4.
     */
    protected void hideNotify() {
        if (getScreenState() == 5) {
            menuIndex = GameData.MENU_CONTINUE;
        } else if (getScreenState() == 2 || getScreenState() == 7) {
            gameRunning = false;
        }
        setState((byte) 4);
    }

    /**
     * A fresh press is reported once and then cleared from keyPressedBits. A held key keeps
     * returning true until released or until clearInput.
     */
    public boolean consumeKey(byte key) {
        if ((keyPressedBits >>> key & 1) == 1) {
            keyPressedBits &= ~(1 << key);
            return true;
        }
        if ((keyBits >>> key & 1) == 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reports only a fresh press and clears the bit from both masks, so holding the key does not
     * repeat it.
     */
    public boolean consumeKeyPair(byte key) {
        if ((keyPressedBits >>> key & 1) == 1) {
            keyPressedBits &= ~(1 << key);
            keyBits &= ~(1 << key);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sets the bit for a digit, '*', '#' or the codes -6, -7 and -5. It then adds the game-action
     * bit where one applies.
     */
    protected void keyPressed(int keyCode) {
        switch (keyCode) {
        case 42: // '*'
            keyBits |= 0x8000;
            break;

        case 48: // '0'
            keyBits |= 1;
            break;

        case 49: // '1'
            keyBits |= 2;
            break;

        case 50: // '2'
            keyBits |= 4;
            break;

        case 51: // '3'
            keyBits |= 8;
            break;

        case 52: // '4'
            keyBits |= 0x10;
            break;

        case 53: // '5'
            keyBits |= 0x20;
            break;

        case 54: // '6'
            keyBits |= 0x40;
            break;

        case 55: // '7'
            keyBits |= 0x80;
            break;

        case 56: // '8'
            keyBits |= 0x100;
            break;

        case 57: // '9'
            keyBits |= 0x200;
            break;

        case 35: // '#'
            keyBits |= 0x10000;
            break;

        case -6:
        	keyBits |= 0x20000;
            break;

        case -7:
        	keyBits |= 0x40000;
            break;

        case -5:
        	keyBits |= 0x80000;
            break;
        }
        // Codes -6, -7 and -11 skip the game-action lookup, so they never also set a direction or
        // fire bit.
        if (keyCode != -6 && keyCode != -7 && keyCode != -11) {
            switch (getGameAction(keyCode)) {
            case 6:
                keyBits |= 0x2000;
                break;

            case 1:
                keyBits |= 0x800;
                break;

            case 5:
                keyBits |= 0x1000;
                break;

            case 2:
                keyBits |= 0x400;
                break;

            case 8:
                keyBits |= 0x4000;
                break;
            }
        }
        // Snapshots all held keys as newly pressed.
        keyPressedBits = keyBits;
    }

    /**
     * Clears only the held bit. keyPressedBits is untouched, so a press not yet consumed still
     * counts after release. Each mask has one zero bit: -2 clears bit 0, and 0xffff7fff clears bit
     * 15.
     */
    protected void keyReleased(int keyCode) {
        switch (keyCode) {
        case 42: // '*'
            keyBits &= 0xffff7fff;
            break;

        case 48: // '0'
            keyBits &= -2;
            break;

        case 49: // '1'
            keyBits &= -3;
            break;

        case 50: // '2'
            keyBits &= -5;
            break;

        case 51: // '3'
            keyBits &= -9;
            break;

        case 52: // '4'
            keyBits &= 0xffffffef;
            break;

        case 53: // '5'
            keyBits &= 0xffffffdf;
            break;

        case 54: // '6'
            keyBits &= 0xffffffbf;
            break;

        case 55: // '7'
            keyBits &= 0xffffff7f;
            break;

        case 56: // '8'
            keyBits &= 0xfffffeff;
            break;

        case 57: // '9'
            keyBits &= 0xfffffdff;
            break;

        case 35: // '#'
            keyBits &= 0xfffeffff;
            break;

        case -6:
        	keyBits &= 0xfffdffff;
            break;

        case -7:
        	keyBits &= 0xfffbffff;
            break;

        case -5:
        	keyBits &= 0xfff7ffff;
            break;
        }
        if (keyCode != -6 && keyCode != -7 && keyCode != -11) {
            switch (getGameAction(keyCode)) {
            case 6:
                keyBits &= 0xffffdfff;
                break;

            case 1:
                keyBits &= 0xfffff7ff;
                break;

            case 5:
                keyBits &= 0xffffefff;
                break;

            case 2:
                keyBits &= 0xfffffbff;
                break;

            case 8:
                keyBits &= 0xffffbfff;
                break;
            }
        }
    }

    /**
     * Returns null when the resource is missing or cannot be decoded.
     */
    public static final Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Fills five name/score pairs from the "rank" record. It returns false only when that record
     * is absent, so the constructor then uses the defaults.
     */
    protected boolean loadRankings() {
        byte[] data = GameData.transferRecord(true, null, "rank");
        if (data != null) {
            rankNames = new String[6];
            rankScores = new int[6];
            try {
                ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
                DataInputStream dataStream = new DataInputStream(byteStream);
                // Reads a UTF string then an int per entry, the same format saveRankings writes,
                // for all but the last slot.
                for (int i = 0; i < rankNames.length - 1; i++) {
                    rankNames[i] = dataStream.readUTF();
                    rankScores[i] = dataStream.readInt();
                }

                byteStream.close();
                dataStream.close();
                return true;
            } catch (Exception e) {
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Acts on the highlighted menu entry.
     */
    private void handleMenuSelect() {
        switch (menuIndex) {
        // Continue works only while a game is running. It goes to state 5, which reloads the
        // current mission's layers.
        case GameData.MENU_CONTINUE:
            if (gameRunning) {
                setState((byte) 0x5);
            }
            break;

        case GameData.MENU_START:
            // A new game resets to mission 0 and clears loadingDone before entering state 2.
            mission = 0;
            loadingDone = false;
            setState((byte) 2);
            break;

        case GameData.MENU_RANK:
            setState((byte) 14);
            break;

        case GameData.MENU_OPTION:
            setState((byte) 0x9);
            break;

        case GameData.MENU_HELP:
            setState((byte) 0x8);
            break;

        case GameData.MENU_EXIT:
            // The loop thread is stopped before the midlet exits.
            stopThread();
            midlet.exitGame();
            break;
        }
    }

    /**
     * Returns true only when the selection changed state. drawMenu then skips drawing,
     * because entering play (state 2) nulls menuImage.
     */
    private boolean updateMenu() {
        if (keyPressedBits == 0) {
            return false;
        }
        boolean handled = false;
        if (consumeKey((byte) 14) || consumeKey((byte) 17)) {
            handleMenuSelect();
            // Entry 0 changes state only when gameRunning is set, so it never reports as handled.
            if (menuIndex != 0) {
                handled = true;
            }
        } else if (consumeKey((byte) 11) || consumeKey((byte) 10)) {
            menuIndex--;
            // Without gameRunning, entry 0 is skipped and the index cycles through 1..length-1.
            // With it, the index cycles through 0..length-1.
            if (gameRunning) {
                if (menuIndex < 0) {
                    menuIndex = (byte) (GameData.MENU_TEXT_IDS.length - 1);
                }
            } else if (menuIndex < 1) {
                menuIndex = (byte) (GameData.MENU_TEXT_IDS.length - 1);
            }
        } else if (consumeKey((byte) 13) || consumeKey((byte) 12)) {
            menuIndex++;
            if (gameRunning) {
                if (menuIndex == GameData.MENU_TEXT_IDS.length) {
                    menuIndex = 0;
                }
            } else if (menuIndex == GameData.MENU_TEXT_IDS.length) {
                menuIndex = 1;
            }
        }
        clearInput();
        return handled;
    }

    /**
     * Handles one key for name entry. It returns true only when the name was committed, so
     * drawNameEntry skips drawing with a null buffer.
     */
    protected boolean updateNameEntry() {
        if (keyPressedBits == 0) {
            return false;
        }
        boolean handled = false;
        // Keys 17, 19 and '5' (bit 5) pick the highlighted entry.
        if (consumeKey((byte) 17) || consumeKey((byte) 19) || consumeKey((byte) 5)) {
            switch (letterCursor) {
            case 26:
                // '_' acts as a blank character. Like a letter, it advances the cursor, but never
                // past the third position.
                nameBuffer[nameCursor] = '_';
                if (nameCursor < 2) {
                    nameCursor++;
                }
                break;

            case 27:
                // "Back" only moves the cursor left and keeps the character there.
                if (nameCursor > 0) {
                    nameCursor--;
                }
                break;

            default:
                nameBuffer[nameCursor] = (char) (letterCursor + 65);
                if (nameCursor < 2) {
                    nameCursor++;
                }
                break;
            }
        } else if (consumeKey((byte) 18)) {
            setState((byte) 14);
            rankNames[rankNames.length - 1] = String.valueOf(nameBuffer);
            rankScores[rankScores.length - 1] = score;
            saveRankings();
            nameBuffer = null;
            handled = true;
        } else if (consumeKey((byte) 10)) {
            letterCursor--;
            if (letterCursor < 0) {
                letterCursor = 27;
            }
        } else if (consumeKey((byte) 12)) {
            letterCursor++;
            if (letterCursor >= 28) {
                letterCursor = 0;
            }
        } else if (consumeKey((byte) 11)) {
            // Up and down move one grid row of 7 and wrap around 28. From index 3, up gives
            // -4+28=24. From index 25, down gives 32-28=4.
            letterCursor -= 7;
            if (letterCursor < 0) {
                letterCursor += 28;
            }
        } else if (consumeKey((byte) 13)) {
            letterCursor += 7;
            if (letterCursor >= 28) {
                letterCursor -= 28;
            }
        }
        clearInput();
        return handled;
    }

    /**
     * The player takes no damage while dashing. A surviving player gets a 9-frame hit timer.
     * Otherwise hit points are clamped at 0, the state becomes 4 and gameOver is set.
     */
    public static void damagePlayer(byte amount) {
    	// The player takes no damage while dashTimer is above 0.
    	if(dashTimer>0) return;
        player.hitPoints -= amount;
        if (player.hitPoints > 0) {
            player.hitTimer = 9;
        } else {
            player.hitPoints = 0;
            player.state = 4;
            gameOver=true;
        }
    }

    /**
     * Drops the three layer images so loadLayers reloads them, for example for another mission.
     */
    protected void clearLayers() {
        layerImages[2] = null;
        layerImages[1] = null;
        layerImages[0] = null;
    }

    private void clearMenuImages() {
        rankImage = null;
        menuImage = null;
    }

    /**
     * Clears both held and fresh key bits, so no key carries over.
     */
    public final void clearInput() {
        keyPressedBits = keyBits = 0;
    }

    /**
     * Main loop. It advances frameTick, repaints and waits for the paint when the canvas is shown,
     * then sleeps out the rest of a 100 ms frame. Any exception is ignored and the loop continues.
     */
    public void run() {
        Thread t = Thread.currentThread();
        while (t == this.t) {
            try {
                // The wrap keeps frameTick in 0..119, which fits a byte.
                frameTick = ++frameTick >= 120 ? 0 : frameTick;
                frameTime = System.currentTimeMillis();
                if (isShown()) {
                    repaint();
                    serviceRepaints();
                }
                frameTime = System.currentTimeMillis() - frameTime;
                // A 30 ms frame waits 70 ms, so a frame lasts about 100 ms. The wait is made while
                // holding this object's monitor, as wait requires.
                if (frameTime < 100L) {
                    synchronized (this) {
                        wait(100L - frameTime);
                    }
                    continue;
                }
                // A frame that took 100 ms or more does not wait. It only yields before the next
                // pass.
                Thread.yield();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Sorts all six entries by score from high to low and stores the first five, so the lowest
     * falls off. With defaults and a new 15000 in the last slot, the order becomes 30000, 20000,
     * 15000, 10000, 5000, 2000, and 2000 is not saved.
     */
    protected void saveRankings() {
        sortRankings(0, rankNames.length - 1);
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(byteStream);
            for (int i = 0; i < rankNames.length - 1; i++) {
                dataStream.writeUTF(rankNames[i]);
                dataStream.writeInt(rankScores[i]);
            }

            GameData.transferRecord(false, byteStream.toByteArray(), "rank");
            dataStream.close();
            byteStream.close();
        } catch (Exception e) {
        }
    }

    public final void setStateByte(byte state) {
        setState(state);
    }

    /**
     * Reads the difficulty from the first byte of the "audio" record, which drawDifficultyOption
     * writes.
     */
    public void loadDifficulty() {

    	byte[] data;
        data = GameData.transferRecord(true, null, "audio");
        // With no stored record, the difficulty defaults to EASY.
        if (data == null) {
            difficulty = 0;
        } else {
            difficulty = data[0];
        }
    }

    /**
     * screenState is set before the cases run. 2 frees cover images, 4 drops layers and loads menu
     * images, 5 loads mission layers, 12/16 drop layers, and 15 resets name entry. Input is always
     * cleared so no key carries into the new screen.
     */
    public final void setState(byte state) {
        screenState = state;
        switch (screenState) {
        case 2:
            clearMenuImages();
            break;

        case 4:
            clearLayers();
            loadMenuImages();
            break;

        case 5:
            clearMenuImages();
            loadLayers();
            break;

        case 12:
        case 16:
            clearLayers();
            gameRunning = false;
            break;

        case 15:
            nameBuffer = (new char[] {
                '_', '_', '_'
            });
            nameCursor = 0;
            letterCursor = 0;
            break;
        }
        clearInput();
    }

    /**
     * Builds the help form on first use. It shows the form and puts the canvas in state 4, so the
     * menu appears when Back returns to the canvas.
     */
    protected final void showHelp() {
        if (helpForm == null) {
            helpForm = new Form(GameData.getString(GameData.STR_TITLE));
            helpForm.append(GameData.getString(GameData.STR_HELP_TEXT));
            helpForm.addCommand(new Command(GameData.getString(GameData.STR_BACK), Command.BACK, 1));
            helpForm.setCommandListener(this);
        }
        midlet.display.setCurrent(helpForm);
        setState((byte) 4);
    }

    /**
     * Recursive quicksort in descending score order. The first score in the range is the pivot,
     * and each name moves with its score.
     */
    protected void sortRankings(int low, int high) {
        int left = low;
        int right = high;
        int pivot = rankScores[left];
        while (left < right) {
            // Left stops at a score not above the pivot and right at one not below it. Those pairs
            // are out of place for a high-to-low order.
            while (rankScores[left] > pivot) {
                left++;
            }
            while (rankScores[right] < pivot) {
                right--;
            }
            // Equal scores are swapped too. That keeps both indices moving, so the loop ends.
            if (left <= right) {
                int tempScore = rankScores[left];
                rankScores[left] = rankScores[right];
                rankScores[right] = tempScore;
                String tempName = rankNames[left];
                rankNames[left] = rankNames[right];
                rankNames[right] = tempName;
                left++;
                right--;
            }
        }
        // Each side is sorted only if it still holds two or more entries.
        if (right > low) {
            sortRankings(low, right);
        }
        if (left < high) {
            sortRankings(left, high);
        }
    }

    /**
     * Integer square root, built one result bit at a time from 2^15 down. remainder holds result
     * squared. isqrt(10): bit 2 is set (4 ≤ 10), then bit 1 (9 ≤ 10), so it returns 3. A negative
     * value returns 0.
     */
    public static int isqrt(int value) {
        int bit = 0x8000;
        int result = 0;
        long remainder = 0;
        for (int shift = 15; shift >= 0; shift--) {
            // This is (result+bit)^2 = result^2 + 2*result*bit + bit^2, where bit = 2^shift. It is
            // long so large values do not overflow.
            long candidate = remainder + ((long) result << shift + 1) + (bit << shift);
            if (candidate <= value) {
                result |= bit;
                remainder = candidate;
            }
            bit >>= 1;
        }

        return result;
    }

    /**
     * Nulling t ends the loop after its current pass, once any pending wait finishes.
     */
    public synchronized void stopThread() {
        t = null;
    }

}
