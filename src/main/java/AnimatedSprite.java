import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws frames from a single image whose frames are stacked vertically. Offsets are stored as
 * bytes, so they must stay within -128..127.
 */
public class AnimatedSprite {

    private byte offsetX;
    private byte offsetY;
    private Image image;
    public short frameWidth;
    public short frameHeight;
    public boolean looping;
    public byte frames;
    public byte frameCount;
    public byte columns;

    /**
     * frames are stacked vertically; frame height is the image height divided by frames
     */
    public AnimatedSprite(String image, int frames,
            int offsetX, int offsetY) {
        // frames must be positive, since the image height is divided by it.
        loadImage(image, frames, offsetX, offsetY);
        frameWidth = (short) this.image.getWidth();
        frameHeight = (short) (this.image.getHeight() / frames);
    }

    /**
     * frame size given explicitly
     */
    public AnimatedSprite(String image, int frames,
            int offsetX, int offsetY, int frameWidth, int frameHeight) {
        loadImage(image, frames, offsetX, offsetY);
        this.frameWidth = (short) frameWidth;
        this.frameHeight = (short) frameHeight;
    }

    public AnimatedSprite(String image, int frames, int offsetX, int offsetY, boolean looping, int frameCount,
            int columns) {
        // loadImage resets looping to false, so looping is assigned after it.
        loadImage(image, frames, offsetX, offsetY);
        this.looping = looping;
        this.frameCount = (byte) frameCount;
        this.columns = (byte) columns;
        frameWidth = (short) this.image.getWidth();
        frameHeight = (short) (this.image.getHeight() / frames);
    }

    /**
     * draw animation frame at {x,y}
     */
    public void drawFrameAt(int frameIndex, Graphics g, int xc, int yc) {
        g.setClip(xc - offsetX, yc - offsetY, frameWidth, frameHeight);
        // Anchor 20 is TOP|LEFT. The strip is shifted up so the wanted frame falls inside the
        // clip: with frameHeight 16, frame 2 is drawn 32 pixels higher. The clip stays set on g
        // after return.
        g.drawImage(image, xc - offsetX, yc - offsetY - frameIndex * frameHeight, 20);
    }

    /**
     * draw animation at {x,y}
     */
    public void draw(Graphics g, int xc, int yc) {
        g.setClip(xc - offsetX, yc - offsetY, frameWidth, frameHeight);
        switch (frames) {
            case 1:
                g.drawImage(image, xc - offsetX, yc - offsetY, 20);
                break;
            default:
                // Advances one frame per GameScreen.frameTick, cycling through the frames.
                g.drawImage(image, xc - offsetX, yc - offsetY - (GameScreen.frameTick % frames) * frameHeight, 20);
                break;
        }
    }

    /**
     * draw animation at {x,y}, advancing one frame every given number of ticks
     */
    public void drawAnimated(Graphics g, int xc, int yc, int times) {
        g.setClip(xc - offsetX, yc - offsetY, frameWidth, frameHeight);
        switch (frames) {
            case 1:
                g.drawImage(image, xc - offsetX, yc - offsetY, 20);
                break;
            default:
                // times must be nonzero. With times 3 and frames 4, ticks 0..2 show frame 0
                // and ticks 3..5 show frame 1, and tick 12 returns to frame 0.
                g.drawImage(image, xc - offsetX, yc - offsetY - ((GameScreen.frameTick / times) % frames) * frameHeight, 20);
                break;
        }
    }

    /**
     * load image and set offsets
     */
    private void loadImage(String image, int frames, int offsetX, int offsetY) {
        this.image = GameScreen.loadImage(image);
        this.offsetX = (byte) offsetX;
        this.offsetY = (byte) offsetY;
        this.frames = (byte) frames;
        looping = false;
    }
}
