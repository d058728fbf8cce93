/*
 * Checks the rules beneath the game one by one: sine and cosine over degrees, scaled by 10000, the
 * integer square root, box overlap and edge bits, stored records, the ranking sort, wave spawning,
 * the enemy slot table and an aimed enemy shot. Most tests call the static helpers of GameData and
 * GameScreen, or methods on the objects, directly. Only the wave test advances the game by frames,
 * through Phone.play, and the shot test calls update itself.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules that the jobs rest on. */
public class RulesTest {
    static BattleScreen screen;

    @BeforeClass
    public static void startPhone() throws Exception {
        // Starts the shared game that the record, ranking, wave and spawn tests work on.
        screen = Phone.start();
    }

    @Test
    public void sineAndCosineHoldTheirSignInEachQuadrantAndFoldWholeTurns() {
        // sin 30 is 5000, 150 keeps the sign, 210 and 330 give -5000, and 390, -30, 360 and -720
        // show whole turns folded out in both directions.
        assertEquals(5000, GameData.sin(30));
        assertEquals(5000, GameData.sin(150));
        assertEquals(-5000, GameData.sin(210));
        assertEquals(-5000, GameData.sin(330));
        assertEquals(5000, GameData.sin(390));
        assertEquals(-5000, GameData.sin(-30));
        assertEquals(0, GameData.sin(360));
        assertEquals(0, GameData.sin(-720));
        // Cosine uses the same scale: 60 gives 5000, 120 and 240 give -5000, 720 folds to 0 and
        // gives 10000, and -60 gives the same as 60.
        assertEquals(5000, GameData.cos(60));
        assertEquals(-5000, GameData.cos(120));
        assertEquals(-5000, GameData.cos(240));
        assertEquals(5000, GameData.cos(300));
        assertEquals(10000, GameData.cos(720));
        assertEquals(5000, GameData.cos(-60));
    }

    @Test
    public void integerSquareRootRoundsDownAcrossTheWholeField() {
        // Results round down, so 10 gives 3, and a negative input gives 0.
        assertEquals(0, GameScreen.isqrt(0));
        assertEquals(3, GameScreen.isqrt(10));
        assertEquals(4, GameScreen.isqrt(16));
        // corner to corner of the 24000 by 32000 field
        assertEquals(40000, GameScreen.isqrt(24000 * 24000 + 32000 * 32000));
        assertEquals(0, GameScreen.isqrt(-5));
    }

    @Test
    public void boxesCollideOnlyWhenTheyOverlapAndEachEdgeBitTestsItsEdge() {
        // Type-2 bullets 999 apart in x overlap, but 1000 apart they do not, so touching edges
        // don't count as a hit.
        Bullet a = new Bullet(5000, 5000, (byte) 2, (byte) 1, 0, 0, false);
        Bullet b = new Bullet(5999, 5000, (byte) 2, (byte) 1, 0, 0, false);
        assertTrue(a.collidesWith(b));
        b.x = 6000;
        assertFalse(a.collidesWith(b));

        // x -501 sets only the left bit and 24001 the right, y -501 the top and 32501 the bottom,
        // and an OR of the other bits tests false.
        a.x = -501;
        assertTrue(a.touchesEdge(GameObject.EDGE_LEFT));
        assertFalse(a.touchesEdge(GameObject.EDGE_TOP | GameObject.EDGE_BOTTOM | GameObject.EDGE_RIGHT));
        a.x = 24001;
        assertTrue(a.touchesEdge(GameObject.EDGE_RIGHT));
        assertFalse(a.touchesEdge(GameObject.EDGE_LEFT));
        a.x = 5000;
        a.y = -501;
        assertTrue(a.touchesEdge(GameObject.EDGE_TOP));
        a.y = 32501;
        assertTrue(a.touchesEdge(GameObject.EDGE_BOTTOM));
        assertFalse(a.touchesEdge(GameObject.EDGE_TOP));
    }

    @Test
    public void recordsAreWrittenReadBackReplacedAndAbsentOnesAreNull() {
        // A write replaces the record, writing null leaves the last bytes {9} in place, and a name
        // never written reads as null.
        GameData.transferRecord(false, new byte[] {1, 2, 3}, "test");
        assertArrayEquals(new byte[] {1, 2, 3}, GameData.transferRecord(true, null, "test"));
        GameData.transferRecord(false, new byte[] {9}, "test");
        GameData.transferRecord(false, null, "test");
        assertArrayEquals(new byte[] {9}, GameData.transferRecord(true, null, "test"));
        assertNull(GameData.transferRecord(true, null, "never written"));
    }

    @Test
    public void rankingsSortDescendingWithTiesAndKeepNamesWithScores() {
        // Six entries with ties. sortRankings(0, 5) takes inclusive bounds, sorting all six
        // descending, and each name still starts with its score, so names move with their scores.
        screen.rankNames = new String[] {"5a", "9a", "5b", "1a", "9b", "5c"};
        screen.rankScores = new int[] {5, 9, 5, 1, 9, 5};
        screen.sortRankings(0, 5);
        assertArrayEquals(new int[] {9, 9, 5, 5, 5, 1}, screen.rankScores);
        for (int i = 0; i < 6; i++) {
            assertTrue(screen.rankNames[i].startsWith(String.valueOf(screen.rankScores[i])));
        }
    }

    @Test
    public void aWaveWaitsItsDelayThenSpawnsAGroupAtItsIntervalUpToItsCount() {
        Phone.play();
        // mission 1 opens with 15 small enemies, 10 frames in, one every 15 frames
        assertEquals(15, screen.waveTotal);
        // One interval of 15 frames brings out one more enemy, and 225 frames more bring the total
        // to 15 with spawning stopped.
        int spawned = screen.spawnedCount;
        Phone.frames(15);
        assertEquals(spawned + 1, screen.spawnedCount);
        Phone.frames(15 * 15);
        assertEquals(15, screen.spawnedCount);
        assertFalse(screen.waveSpawning);
    }

    @Test
    public void spawningFillsTheFirstFreeSlotAndDropsWhenAllAreTaken() {
        Phone.clearField();
        // Twenty-one spawns into the cleared table fill its 20 slots and drop the last. Type -1
        // becomes a type from 0 to 3, as the loop over every slot checks.
        for (int i = 0; i < 21; i++) {
            GameScreen.spawnEnemy(0, (byte) -1);
        }
        assertEquals(20, GameScreen.enemyCount);
        // Freeing slot 3 and lowering the count sends the next spawn to slot 3, the first free
        // one.
        GameScreen.enemies[3] = null;
        GameScreen.enemyCount--;
        GameScreen.spawnEnemy(0, (byte) 2);
        assertEquals(2, GameScreen.enemies[3].type);
        for (int i = 0; i < GameScreen.enemies.length; i++) {
            assertTrue(GameScreen.enemies[i].type >= 0 && GameScreen.enemies[i].type <= 3);
        }
        // Empties the table again so later tests start clear.
        Phone.clearField();
    }

    @Test
    public void anEnemysAimedShotFliesAtItsPatternsSpeedToThePlayerAndHurtsIt() {
        // Pixel (172, 216) puts the player at (17200, 21600) in hundredths, the point the offsets
        // below are measured from.
        Enemy player = new Enemy(172, 216);
        GameScreen.player = player;
        player.hitTimer = 0;
        GameScreen.dashTimer = 0;
        // type 4 fires pattern 1, bullet type 0 with 3 attack at 6 px an update, from its mount
        // at (-2800, 3600): (23200, 13600), 6000 right of and 8000 above the player
        Enemy enemy = new Enemy(10, (byte) 4);
        // Speed 600 along a 6000 by 8000 offset of length 10000 gives -600 * 6000 / 10000 = -360
        // and 600 * 8000 / 10000 = 480.
        Bullet shot = GameScreen.enemyShots[enemy.spawnPatternShot(1, 1, -1)];
        assertEquals(-360, shot.velocityX);
        assertEquals(480, shot.velocityY);
        int hitPoints = player.hitPoints;
        // Within 20 updates the shot reaches the player, turns to state 2 and takes off the
        // pattern's 3 attack.
        for (int i = 0; i < 20 && shot.state == 1; i++) {
            shot.update();
        }
        assertEquals(2, shot.state);
        assertEquals(hitPoints - 3, player.hitPoints);

        // Angle 90 at speed 500 moves straight down the screen, since sin 90 is 10000 and cos 90
        // is 0.
        Bullet down = new Bullet(10000, 10000, (byte) 0, (byte) 3, 500, 90, false);
        assertEquals(0, down.velocityX);
        assertEquals(500, down.velocityY);
    }
}
