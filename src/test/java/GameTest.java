/*
 * Drives the game's main jobs through one shared BattleScreen: the menu, starting a mission,
 * flying and firing, the dash, losing lives, clearing missions, high scores, options, help and the
 * soft keys. The screen and GameScreen's static fields carry over from one test to the next, so
 * each test first sets a known state with setState, Phone.play or Phone.clearField. Keys go in
 * through keyPressed and keyReleased, and time passes only through Phone.frame, so every check
 * sees the game after whole frames. States are checked by number as the tests use them: 4 is the
 * menu, 2 then 7 lead into play in 5, 17 is the pause, 16 follows a lost game, 15 is name entry,
 * 14 the ranking, 9 the options and 12 follows the fifth mission.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.Test;

/** The jobs of the game, each driven through the BattleScreen that GameMIDlet shows. */
public class GameTest {
    /**
     * One screen serves every test here, so whatever a test leaves behind is what the next one
     * starts from unless it resets it.
     */
    static BattleScreen screen;

    @BeforeClass
    public static void startPhone() throws Exception {
        // Phone.start starts the host only when its screen is still null and returns the same
        // screen on later calls, so this class shares the running game with the other test
        // classes.
        screen = Phone.start();
    }

    @Test
    public void menuStepsThroughItsEntriesAndSkipsContinueBeforeAGame() {
        screen.setState((byte) 4);
        // Index 1 is START, the entry Phone.play also picks.
        screen.menuIndex = 1;
        // Five DOWN presses from 1 give 2, 3, 4, 5 and then wrap to 1, so index 0 never turns up
        // in the cycle.
        byte[] seen = new byte[5];
        for (int i = 0; i < seen.length; i++) {
            Phone.press(Phone.key(Canvas.DOWN));
            seen[i] = screen.menuIndex;
        }
        assertArrayEquals(new byte[] {2, 3, 4, 5, 1}, seen);
        // UP from 1 wraps back to 5 and passes over 0 again.
        Phone.press(Phone.key(Canvas.UP));
        assertEquals(5, screen.menuIndex);
    }

    @Test
    public void startLoadsShowsMissionOneAndFliesThePlayerIn() {
        screen.setState((byte) 4);
        screen.menuIndex = 1;
        Phone.press(Phone.SELECT);
        // State 2 comes at once on select; within 30 frames state 7 follows with five lives, and
        // within 50 more play begins in mission 1.
        assertEquals(2, screen.getScreenState());
        Phone.framesUntilState(7, 30);
        assertEquals(7, screen.getScreenState());
        assertEquals(5, screen.lives);
        Phone.framesUntilState(5, 50);
        assertEquals(1, GameScreen.mission);
        // The player starts in state 3, flying in, and 15 frames later is in state 2 past x 4000,
        // which is 40 px in the hundredths that positions use.
        assertEquals(3, GameScreen.player.state);
        Phone.frames(15);
        assertEquals(2, GameScreen.player.state);
        assertTrue(GameScreen.player.x > 4000);
    }

    @Test
    public void thePlayerRisesOnFiveSinksWithoutItFiresAndPicksUpItems() throws Exception {
        Phone.play();
        Phone.clearField();
        Enemy player = GameScreen.player;
        int y = player.y;
        // Holding '5' lifts the player 600 a frame, so 5 frames lower y by 3000; after release, 5
        // frames bring it back to the starting y.
        screen.keyPressed('5');
        Phone.frames(5);
        assertEquals(y - 5 * 600, player.y);
        screen.keyReleased('5');
        Phone.frames(5);
        assertEquals(y, player.y);

        // The player is put at y 30000 and a type-0 enemy 3000 (30 px) to its right on the same
        // row, with the fire cooldown at 0; within two frames the enemy reaches state 4 and its
        // scoreValue is added to the score.
        player.y = 30000;
        GameScreen.spawnEnemy(0, (byte) 0);
        Enemy enemy = GameScreen.enemies[0];
        enemy.x = player.x + 3000;
        enemy.y = player.y;
        GameScreen.fireCooldown = 0;
        int score = GameScreen.score;
        Phone.frames(2);
        assertEquals(4, enemy.state);
        assertEquals(score + enemy.scoreValue, GameScreen.score);
        // the two-frame burst stays on screen while the wreck falls
        enemy.y = 6000;
        Phone.frames(2);
        // Reads the drawn pixel at the wreck's x in pixels and row 45, and the top-left pixel of
        // burst1.png; equal colours show the burst is drawn there.
        int[] shown = new int[1];
        int[] burst = new int[1];
        Phone.image.getRGB(shown, 0, 1, enemy.x / 100, 45, 1, 1);
        Image.createImage("/burst1.png").getRGB(burst, 0, 1, 0, 0, 1, 1);
        assertEquals(burst[0], shown[0]);

        // From 22 hit points a type-1 item worth 5 ends at 25, not 27, so the gain stops at 25; a
        // type-4 item adds its value of 70 to the score.
        player.hitPoints = 22;
        GameScreen.addItem(player.x, player.y, 1, 5);
        Phone.frame();
        assertEquals(25, player.hitPoints);
        score = GameScreen.score;
        GameScreen.addItem(player.x, player.y, 4, 70);
        Phone.frame();
        assertEquals(score + 70, GameScreen.score);
    }

    @Test
    public void sixDashesRightAndBackWhenTheMeterIsFullAndIgnoresHits() {
        Phone.play();
        Phone.clearField();
        // Runs up to 60 frames until the dash meter holds a dash.
        for (int i = 0; i < 60 && GameScreen.storedDashes == 0; i++) {
            Phone.frame();
        }
        Enemy player = GameScreen.player;
        int x = player.x;
        int hitPoints = player.hitPoints;
        // '6' starts the dash: the player moves 1400 a frame for 10 frames to x + 14000 at the
        // farthest, then comes back to its start x within the 20 frames.
        Phone.press('6');
        int farthest = x;
        for (int i = 0; i < 20; i++) {
            Phone.frame();
            farthest = Math.max(farthest, player.x);
            if (i == 10) {
                // A 5-point hit in frame 10 of the dash leaves the hit points unchanged.
                GameScreen.damagePlayer((byte) 5);
            }
        }
        assertEquals(x + 10 * 1400, farthest);
        assertEquals(x, player.x);
        assertEquals(hitPoints, player.hitPoints);
        // One more frame returns the player to state 2, normal flight.
        Phone.frame();
        assertEquals(2, player.state);
    }

    @Test
    public void aKilledPlayerCostsALifeAndTheLastLifeEndsTheGame() {
        Phone.play();
        Phone.clearField();
        Enemy first = GameScreen.player;
        // With hitTimer at 0 the hit lands, and 100 damage puts the player in state 4 at once with
        // gameOver set. After 5 frames it is in state 5, and after 20 more a life is gone and a
        // new player object flies in, in state 3.
        first.hitTimer = 0;
        GameScreen.damagePlayer((byte) 100);
        assertEquals(4, first.state);
        assertTrue(GameScreen.gameOver);
        Phone.frames(5);
        assertEquals(5, first.state);
        Phone.frames(20);
        assertEquals(4, screen.lives);
        assertNotSame(first, GameScreen.player);
        assertEquals(3, GameScreen.player.state);

        // With one life left the same hit leads to state 16 within 100 frames.
        screen.lives = 1;
        GameScreen.damagePlayer((byte) 100);
        Phone.framesUntilState(16, 100);
        assertEquals(16, screen.getScreenState());
    }

    @Test
    public void clearingTheLastWaveLeadsToTheNextMissionAndAfterFiveToTheWin() {
        Phone.play();
        // Notes the mission number at the start and each time the screen goes from state 7 to 5,
        // for up to 20000 frames or until state 12.
        StringBuilder missions = new StringBuilder().append(GameScreen.mission);
        for (int i = 0; i < 20000 && screen.getScreenState() != 12; i++) {
            // Each frame the player is refilled to 25, and every enemy in state 1 is killed with
            // 100 damage, so the waves empty quickly.
            GameScreen.player.hitPoints = 25;
            for (int e = 0; e < GameScreen.enemies.length; e++) {
                if (GameScreen.enemies[e] != null && GameScreen.enemies[e].state == 1) {
                    GameScreen.damageEnemy(GameScreen.enemies[e], (byte) 100);
                }
            }
            byte state = screen.getScreenState();
            Phone.frame();
            if (state == 7 && screen.getScreenState() == 5) {
                missions.append(GameScreen.mission);
            }
        }
        // Missions 1 to 5 in order, then state 12.
        assertEquals("12345", missions.toString());
        assertEquals(12, screen.getScreenState());
    }

    @Test
    public void aHighScoreIsNamedRankedKeptAndReadOnTheNextStart() {
        // A score of 15000 runs 40 frames in state 16; then SELECT opens name entry, state 15.
        GameScreen.score = 15000;
        screen.screenTimer = 40;
        screen.setState((byte) 16);
        Phone.frames(40);
        Phone.press(Phone.SELECT);
        assertEquals(15, screen.getScreenState());
        // RIGHT moves to the next letter and SELECT takes it: RIGHT, SELECT, SELECT, RIGHT, SELECT
        // spells BBC, and the right soft key ends entry in the ranking, state 14.
        int right = Phone.key(Canvas.RIGHT);
        Phone.press(right);
        Phone.press(Phone.SELECT);
        Phone.press(Phone.SELECT);
        Phone.press(right);
        Phone.press(Phone.SELECT);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(14, screen.getScreenState());
        assertEquals("BBC", screen.rankNames[2]);
        // 15000 falls between 20000 and 10000, so the name takes index 2.
        assertArrayEquals(new int[] {30000, 20000, 15000, 10000, 5000}, java.util.Arrays.copyOf(screen.rankScores, 5));
        // The table is saved in the "rank" record, and a new BattleScreen reads it back in its
        // constructor.
        assertNotNull(GameData.transferRecord(true, null, "rank"));

        BattleScreen next = new BattleScreen(screen.midlet);
        assertEquals("BBC", next.rankNames[2]);
        assertEquals(15000, next.rankScores[2]);

        // SELECT leaves the ranking for the menu, and menu entry 2 opens the ranking again.
        Phone.press(Phone.SELECT);
        assertEquals(4, screen.getScreenState());
        screen.menuIndex = 2;
        Phone.press(Phone.SELECT);
        assertEquals(14, screen.getScreenState());

        // 100 is below the lowest kept score of 5000, so SELECT after state 16 goes straight to
        // the menu.
        GameScreen.score = 100;
        screen.setState((byte) 16);
        Phone.frames(40);
        Phone.press(Phone.SELECT);
        assertEquals(4, screen.getScreenState());
    }

    @Test
    public void optionSetsTheDifficultyKeepsItAndHardMakesEnemiesStronger() {
        screen.setState((byte) 4);
        screen.menuIndex = 3;
        Phone.press(Phone.SELECT);
        assertEquals(9, screen.getScreenState());
        // Menu entry 3 opens the options, and RIGHT there sets the difficulty to 1.
        Phone.press(Phone.key(Canvas.RIGHT));
        assertEquals(1, GameScreen.difficulty);
        // Built at difficulty 1 and kept to compare with one built at 0.
        Enemy hard = new Enemy(0, (byte) 0);
        GameScreen.difficulty = 0;
        // Setting the field to 0 and building a new BattleScreen brings back 1, so the setting is
        // read from storage.
        new BattleScreen(screen.midlet);
        assertEquals(1, GameScreen.difficulty);

        // After LEFT the "audio" record reads {0}.
        Phone.press(Phone.key(Canvas.LEFT));
        assertArrayEquals(new byte[] {0}, GameData.transferRecord(true, null, "audio"));
        Enemy easy = new Enemy(0, (byte) 0);
        // Hard gives a type-0 enemy 2 more attack power and 20 more hit points.
        assertEquals(easy.attackPower + 2, hard.attackPower);
        assertEquals(easy.hitPoints + 20, hard.hitPoints);
        Phone.press(Phone.SELECT);
        assertEquals(4, screen.getScreenState());
    }

    @Test
    public void helpShowsTheHelpTextAndBackReturnsToTheGame() throws Exception {
        screen.setState((byte) 4);
        // Menu entry 4 shows a Form whose first item holds GameData.getString(8), and the BACK
        // command on it returns to this screen in state 4.
        screen.menuIndex = 4;
        Phone.press(Phone.SELECT);
        Phone.frame();
        Form help = (Form) Phone.shown(Form.class);
        assertEquals(GameData.getString(8), ((StringItem) help.get(0)).getText());
        screen.commandAction(new Command("BACK", Command.BACK, 1), help);
        assertSame(screen, Phone.shown(BattleScreen.class));
        assertEquals(4, screen.getScreenState());
    }

    @Test
    public void theSoftKeysOpenTheMenuAndPauseAndTheGameGoesOn() {
        Phone.play();
        Enemy player = GameScreen.player;
        // The left soft key during play opens the menu with the cursor on 1. UP reaches 0, and
        // SELECT there returns to state 5 with the same player object, so the game goes on rather
        // than restarting.
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(4, screen.getScreenState());
        assertEquals(1, screen.menuIndex);
        Phone.press(Phone.key(Canvas.UP));
        assertEquals(0, screen.menuIndex);
        Phone.press(Phone.SELECT);
        assertEquals(5, screen.getScreenState());
        assertSame(player, GameScreen.player);

        // The right soft key toggles pause (17) and back to 5; pausing and then pressing the left
        // soft key opens the menu with the cursor on 0.
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(17, screen.getScreenState());
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(5, screen.getScreenState());
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(4, screen.getScreenState());
        assertEquals(0, screen.menuIndex);
    }
}
