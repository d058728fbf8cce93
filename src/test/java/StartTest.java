/*
 * Checks the opening: state 3 on start, then state 11 within 60 frames, where the drawn pixel at
 * (120, 300) matches cover.png, and the '7' key then opens the menu in state 4.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {

    @Test
    public void startShowsTheSplashThenTheCoverAndAKeyOpensTheMenu() throws Exception {
        BattleScreen screen = Phone.start();
        assertEquals(3, screen.getScreenState());
        Phone.framesUntilState(11, 60);
        assertEquals(11, screen.getScreenState());
        Phone.frame();
        int[] shown = new int[1];
        int[] cover = new int[1];
        Phone.image.getRGB(shown, 0, 1, 120, 300, 1, 1);
        Image.createImage("/cover.png").getRGB(cover, 0, 1, 120, 300, 1, 1);
        assertEquals(cover[0], shown[0]);
        Phone.press('7');
        assertEquals(4, screen.getScreenState());
    }
}
