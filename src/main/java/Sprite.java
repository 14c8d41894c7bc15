/**
 * Position, size and state of one sprite.
 */
public final class Sprite {

    /** Position and size. */
    public int x, posX, posY, height;
    public int scaleX = 1;
    public int frame = 0;

    public int direction = 2;

    public int frameStart = 0;

    /** Per-step speeds set together by {@link #setSpeeds(int, int, int, int)}. */
    public int speedLeft = -3;
    public int speedRight = 3;
    public int speedDown = 3;
    public int speedUp = -3;

    public int lastAnim = 1;

    public boolean hidden, active;

    public int blinkTimer = 30;

    public Aureole deathEffect = null;

    public int probeOffset = 0;

    public Sprite() {
    }

    /**
     * The other fields keep their declared defaults.
     */
    public Sprite(int x, int posX, int posY, int height) {
        this.x = x;
        this.posX = posX;
        this.posY = posY;
        this.height = height;
    }

    /**
     * Sets the four speeds in one call.
     */
    public final void setSpeeds(int lx, int rx, int uy, int ly) {
        // Arguments map in order to speedLeft, speedRight, speedDown and speedUp, so the defaults span -3 to 3 on
        // both axes.
        this.speedLeft = lx;
        this.speedRight = rx;
        this.speedDown = uy;
        this.speedUp = ly;
    }
}
