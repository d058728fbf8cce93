/*
 * Base class for every moving object, on a field 24000 wide and 32000 high, with a state byte
 * whose values each subclass interprets. homeToward aims a velocity at another object,
 * collidesWith tests box overlap, and touchesEdge and isOutOfBounds decide removal at the field's
 * edges. getUnitStats and getSpawnData hold the per-type tables that Enemy.loadStats reads.
 */
import javax.microedition.lcdui.Graphics;

public abstract class GameObject {
    public static final byte EDGE_LEFT = 1;
    public static final byte EDGE_TOP = 2;
    public static final byte EDGE_BOTTOM = 4;
    public static final byte EDGE_RIGHT = 8;
    // Positions, sizes and velocities are kept in hundredths of a pixel.
    int x;
    int y;
    short halfWidth;
    short halfHeight;
    short velocityX;
    short velocityY;
    byte state;
    byte type;
    byte attackPower;
    int burstOffset;

    public abstract void draw(Graphics graphics, AnimatedSprite animatedSprite);

    public abstract void update();

    /**
     * Scales the vector to the target to length launchSpeed, e.g. dx 3000, dy 4000, distance 5000
     * and speed 500 give 300 and 400. Inside the field the squared sum stays within int range, at
     * most 24000 squared plus 32000 squared, 1.6 billion. A zero distance sends the object
     * straight left.
     */
    public void homeToward(int launchSpeed, GameObject target) {
        int dx = target.x - this.x;
        int dy = target.y - this.y;
        int dist = GameScreen.isqrt((dx * dx) + (dy * dy));
        if (dist == 0) {
            this.velocityX = (short) (-launchSpeed);
            this.velocityY = 0;
            return;
        }
        this.velocityX = (short) ((launchSpeed * dx) / dist);
        this.velocityY = (short) ((launchSpeed * dy) / dist);
    }

    /**
     * Rows are read by Enemy.loadStats; any type not listed gets null.
     */
    protected int[] getUnitStats(byte unitType) {
        int[] stats = null;
        switch (unitType) {
            case 0:
            case 1:
                stats = new int[]{10, 12, 5, 5, 3, 10, -2, 25};
                break;
            case 2:
            case 3:
                stats = new int[]{15, 15, 5, 5, 3, 10, -1, 38, -15, 35};
                break;
            case 4:
                stats = new int[]{20, 14, 5, 5, 3, 100, 0, 43, -28, 36};
                break;
            case 5:
                stats = new int[]{15, 16, 5, 5, 3, 100, 5, 47, -26, 39};
                break;
            case 6:
                stats = new int[]{23, 4, 5, 5, 3, 100, 3, 15, -16, 23, -8, 29};
                break;
            case 7:
                stats = new int[]{39, 15, 5, 4, 4, 300, -7, 43, -34, 34};
                break;
            case 8:
                stats = new int[]{35, 11, 4, 5, 3, 300, -4, 31, -37, 33};
                break;
            case 9:
                stats = new int[]{11, 18, 4, 4, 1, 280, 17, -11, -4, -7};
                break;
            case 100:
                stats = new int[]{9, 8, 6, 4, 3, 25, 15, 3};
                break;
        }
        return stats;
    }

    /**
     * Unlisted types get one fallback row whose first value is -1.
     */
    protected byte[][] getSpawnData(byte unitType) {
        byte[][] attacks = null;
        switch (unitType) {
            case 0:
            case 1:
                attacks = new byte[][]{{4, 3, 7}};
                break;
            case 2:
            case 3:
                attacks = new byte[][]{{5, 3, 7}};
                break;
            case 4:
                attacks = new byte[][]{{6, 5, 7}, {0, 3, 6}};
                break;
            case 5:
                attacks = new byte[][]{{7, 5, 7}, {0, 3, 6}};
                break;
            case 6:
                attacks = new byte[][]{{8, 5, 7}, {2, 4, 10}};
                break;
            case 7:
                attacks = new byte[][]{{9, 5, 7}, {1, 4, 6}, {2, 4, 10}};
                break;
            case 8:
                attacks = new byte[][]{{10, 5, 7}, {0, 3, 9}, {2, 4, 10}};
                break;
            case 9:
                attacks = new byte[][]{{11, 5, 7}, {0, 3, 9}, {1, 4, 6}, {2, 4, 10}};
                break;
            case 100:
                attacks = new byte[][]{{3, 10, 7}};
                break;
            default:
                attacks = new byte[][]{{-1, 0, 0}};
                break;
        }
        return attacks;
    }

    /**
     * Returns 0 whatever extra is, so shot positions come from the muzzle offsets alone.
     */
    protected int getDefaultOffset(int extra) {
        return 0 * 100;
    }

    /**
     * Overlap is strict, so boxes that only touch do not collide, e.g. centres 1000 apart with
     * half widths 400 and 600 miss.
     */
    public boolean collidesWith(GameObject target) {
        int absDx = Math.abs(this.x - target.x);
        int absDy = Math.abs(this.y - target.y);
        int combinedW = this.halfWidth + target.halfWidth;
        int combinedH = this.halfHeight + target.halfHeight;
        if (absDx >= combinedW || absDy >= combinedH) {
            return false;
        }
        return true;
    }

    // edges is a bit mask of EDGE_LEFT, EDGE_TOP, EDGE_BOTTOM and EDGE_RIGHT.
    public boolean touchesEdge(int edges) {
        // The left, top and bottom tests need the whole box past the edge, but the right test uses
        // the centre, x above 24000.
        if ((edges & 1) == 1 && this.x + this.halfWidth < 0) {
            return true;
        }
        if (((edges >>> 1) & 1) == 1 && this.y + this.halfHeight < 0) {
            return true;
        }
        if (((edges >>> 2) & 1) == 1 && this.y - this.halfHeight > 32000) {
            return true;
        }
        if (((edges >>> 3) & 1) != 1 || this.x <= 24000) {
            return false;
        }
        return true;
    }

    /**
     * Same checks as touchesEdge with all four bits set, 15.
     */
    public boolean isOutOfBounds() {
        if (this.x + this.halfWidth < 0) {
            return true;
        }
        if (this.x > 24000) {
            return true;
        }
        if (this.y + this.halfHeight < 0) {
            return true;
        }
        if (this.y - this.halfHeight > 32000) {
            return true;
        }
        return false;
    }
}
