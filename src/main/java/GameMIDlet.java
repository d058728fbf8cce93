/*
 * Entry point: startApp builds the BattleScreen, starts its thread and shows it; pauseApp stops
 * the thread; destroyApp, or any exception in startApp, ends the app through notifyDestroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {
    public Display display = null;
    private BattleScreen canvas = null;
    static final int DEFAULT_STATE = 1;

    protected void destroyApp(boolean unconditional) {
        exitGame();
    }

    public void exitGame() {
        notifyDestroyed();
    }

    protected void pauseApp() {
        this.canvas.stopThread();
    }

    protected void startApp() {
        this.display = Display.getDisplay(this);
        try {
            // The canvas is built once and reused when the app resumes after pauseApp.
            if (this.canvas == null) {
                this.canvas = new BattleScreen(this);
            }
            this.canvas.startThread();
            this.display.setCurrent(this.canvas);
        } catch (Exception e) {
            exitGame();
        }
    }
}
