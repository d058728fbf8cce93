/*
 * Starts the game, opens the menu (state 4), moves from START to EXIT and selects it, then checks
 * that GameMIDlet is no longer the current MIDlet.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void exitEndsTheMidlet() throws Exception {
        BattleScreen screen = Phone.start();
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet);
        screen.setState((byte) 4);
        // up from START wraps to EXIT
        Phone.press(Phone.key(Canvas.UP));
        Phone.press(Phone.SELECT);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet);
    }
}
