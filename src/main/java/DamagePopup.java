/*
 * A pickup that floats on the playfield and acts when it touches the player: kinds 0 and 1 add hit
 * points, and kinds 2 to 4 add to GameScreen.score. update moves it while scrolling is set,
 * bounces other kinds off the walls a limited number of times, applies the effect through
 * applyEffectToPlayer and clears the pickup at its exit edges. Score kinds switch to state 2,
 * where draw shows the amount as text and update counts down before clearing it.
 */
import javax.microedition.lcdui.Graphics;

public class DamagePopup extends GameObject {
    int amount;
    /**
     * Bit mask passed to touchesEdge; 15 sets all four EDGE bits.
     */
    int exitEdges;
    /**
     * Wall reflections left before bouncing stops; in state 2 it is reused as the countdown of
     * text updates.
     */
    byte bounceCount = 0;

    public DamagePopup(int spawnX, int spawnY, int kind, int effectValue) {
        this.x = spawnX;
        this.y = spawnY;
        this.exitEdges = 15;
        this.state = 1;
        // A pickup spawned right of x 12000, the middle of the 24000-wide field, heads left and
        // any other heads right; the vertical direction is a coin flip on nextRandom.
        this.velocityX = spawnX > 12000 ? (short) -300 : (short) 300;
        this.velocityY = GameScreen.nextRandom() % 2 == 0 ? (short) -300 : (short) 300;
        this.bounceCount = 6;
        this.amount = effectValue;
        this.type = (byte) kind;
        // Kinds 0 to 4 drift left at 200 without bouncing. With exitEdges 1 they are removed only
        // past the left edge; other kinds use 15, all four edges.
        switch (kind) {
            case 0:
                this.halfWidth = 1400;
                this.halfHeight = 1200;
                this.velocityX = -200;
                this.velocityY = 0;
                this.bounceCount = 0;
                this.exitEdges = EDGE_LEFT;
                return;
            case 1:
                this.halfWidth = 800;
                this.halfHeight = 700;
                this.velocityX = -200;
                this.velocityY = 0;
                this.bounceCount = 0;
                this.exitEdges = EDGE_LEFT;
                return;
            case 2:
                this.halfWidth = 600;
                this.halfHeight = 1200;
                this.velocityX = -200;
                this.velocityY = 0;
                this.bounceCount = 0;
                this.exitEdges = EDGE_LEFT;
                return;
            case 3:
                this.halfWidth = 600;
                this.halfHeight = 900;
                this.velocityX = -200;
                this.velocityY = 0;
                this.bounceCount = 0;
                this.exitEdges = EDGE_LEFT;
                return;
            case 4:
                this.halfWidth = 600;
                this.halfHeight = 700;
                this.velocityX = -200;
                this.velocityY = 0;
                this.bounceCount = 0;
                this.exitEdges = EDGE_LEFT;
                return;
            default:
                return;
        }
    }

    @Override
    public void draw(Graphics g, AnimatedSprite sprite) {
        if (this.state == 2) {
            // The text is clipped to a 50 by 20 pixel box whose top-left corner is the top-left
            // corner of the hitbox.
            g.setClip((this.x - this.halfWidth) / 100, (this.y - this.halfHeight) / 100, 50, 20);
            GameScreen.drawOutlinedText(g, "" + this.amount, this.x / 100, (this.y - this.halfHeight) / 100, 16776960, 16711680, 20);
            return;
        }
        sprite.draw(g, this.x / 100, this.y / 100);
    }

    private boolean applyEffectToPlayer() {
        if (GameScreen.player.state == 5 || GameScreen.player.state == 4) {
            return false;
        }
        if (collidesWith(GameScreen.player)) {
            // Kinds above 4 match no case, so they count as collected but have no effect.
            switch (this.type) {
                case 0:
                case 1:
                    // Healing is capped at 25, e.g. 20 plus 8 gives 25. healedHitPoints is set to
                    // the new hit points.
                    GameScreen.player.hitPoints += this.amount;
                    if (GameScreen.player.hitPoints > 25) {
                        GameScreen.player.hitPoints = 25;
                    }
                    GameScreen.healedHitPoints = (byte) GameScreen.player.hitPoints;
                    break;
                case 2:
                case 3:
                case 4:
                    GameScreen.score += this.amount;
                    break;
            }
            return true;
        }
        return false;
    }

    @Override
    public void update() {
        if (this.state == 2) {
            // Starting from 10, the text stays for 10 updates: the 10th decrement reaches 0 and
            // clears it.
            this.bounceCount = (byte) (this.bounceCount - 1);
            if (this.bounceCount == 0) {
                this.state = 0;
                return;
            }
            return;
        }
        // Position changes only while scrolling is set.
        if (GameScreen.scrolling) {
            this.x += this.velocityX;
            this.y += this.velocityY;
        }
        // Each wall contact flips the matching velocity to point inward and uses up one bounce;
        // after 6 bounces the pickup can leave and the exit test clears it. Top and bottom use
        // fixed margins of 2000 and 1000 rather than halfHeight.
        if (this.bounceCount > 0) {
            if (this.x - this.halfWidth <= 0) {
                this.velocityX = (short) Math.abs(this.velocityX);
                this.bounceCount = (byte) (this.bounceCount - 1);
            }
            if (this.x + this.halfWidth >= 24000) {
                this.velocityX = (short) (-Math.abs(this.velocityX));
                this.bounceCount = (byte) (this.bounceCount - 1);
            }
            if (this.y - 2000 <= 0) {
                this.velocityY = (short) Math.abs(this.velocityY);
                this.bounceCount = (byte) (this.bounceCount - 1);
            }
            if (this.y + 1000 >= 32000) {
                this.velocityY = (short) (-Math.abs(this.velocityY));
                this.bounceCount = (byte) (this.bounceCount - 1);
            }
        }
        if (applyEffectToPlayer()) {
            // Kinds 0 and 1 vanish when collected; score kinds show their text for 10 updates.
            if (this.type == 2 || this.type == 4 || this.type == 3) {
                this.state = 2;
                this.bounceCount = 10;
            } else {
                this.state = 0;
            }
        }
        // This test runs even after a pickup, so a pickup collected while past an exit edge is
        // cleared before its text appears.
        if (touchesEdge(this.exitEdges)) {
            this.state = 0;
        }
    }
}
