/**
 * Position, size and state of one sprite.
 */
public final class Sprite {

    /** Position and size. */
    public int x, y, width, height;
    public int scaleX = 1;
    public int originX = 0;

    public int frames = 2;

    public int frameStart = 0;

    /** Offsets set together by {@link #setHitbox(int, int, int, int)}. */
    public int bbAx = -3;
    public int bbBx = 3;
    public int bbAy = 3;
    public int bbBy = -3;

    public int direction = 1;

    public boolean visible, active;

    public int lifetime = 30;

    public Animation animation = null;

    public int state = 0;

    public Sprite() {
    }

    /**
     * The other fields keep their declared defaults.
     */
    public Sprite(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * Sets the four hitbox offsets in one call.
     */
    public final void setHitbox(int lx, int rx, int uy, int ly) {
        // Arguments map in order to bbAx, bbBx, bbAy and bbBy, so the defaults span -3 to 3 on
        // both axes.
        this.bbAx = lx;
        this.bbBx = rx;
        this.bbAy = uy;
        this.bbBy = ly;
    }
}
