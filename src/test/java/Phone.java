import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMIDlet once in MicroEmulator's headless host, stops its frame thread and then drives
 * its BattleScreen one frame at a time, as GameScreen.run does.
 */
class Phone {
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    static final int SELECT = -5;

    static BattleScreen screen;
    static Image image;

    static BattleScreen start() throws Exception {
        if (screen == null) {
            Headless.main(new String[] {"--appclassloader", "system", "GameMIDlet"});
            for (int i = 0; i < 1000 && screen == null; i++) {
                Object current = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
                if (current instanceof BattleScreen) {
                    screen = (BattleScreen) current;
                    screen.stopThread();
                } else {
                    Thread.sleep(5);
                }
            }
            // lets a frame that was already running finish
            Thread.sleep(300);
            image = Image.createImage(240, 320);
        }
        return screen;
    }

    static void frame() {
        GameScreen.frameTick = ++GameScreen.frameTick >= 120 ? 0 : GameScreen.frameTick;
        screen.paint(image.getGraphics());
    }

    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            frame();
        }
    }

    /** Runs frames until the screen is in the state, at most limit of them. */
    static void framesUntilState(int state, int limit) {
        for (int i = 0; i < limit && screen.getScreenState() != state; i++) {
            frame();
        }
    }

    /** A tap: the key goes down, one frame runs and the key comes up. */
    static void press(int keyCode) {
        screen.keyPressed(keyCode);
        frame();
        screen.keyReleased(keyCode);
    }

    /** Waits for the host to show a displayable of the type, which it does on its own thread. */
    static Object shown(Class type) throws InterruptedException {
        Display display = screen.midlet.display;
        for (int i = 0; i < 200 && !type.isInstance(display.getCurrent()); i++) {
            Thread.sleep(10);
        }
        return display.getCurrent();
    }

    static int key(int gameAction) {
        return screen.getKeyCode(gameAction);
    }

    /** Picks START in the menu and runs frames until the player has flown in and flies. */
    static void play() {
        screen.setState((byte) 4);
        screen.menuIndex = 1;
        press(SELECT);
        framesUntilState(5, 100);
        for (int i = 0; i < 50 && GameScreen.player.state != 2; i++) {
            frame();
        }
    }

    /** Holds the wave spawner and clears the field, so that a test places its own enemies. */
    static void clearField() {
        screen.waveDelay = 10000;
        for (int i = 0; i < GameScreen.enemies.length; i++) {
            GameScreen.enemies[i] = null;
        }
        GameScreen.enemyCount = 0;
    }
}
