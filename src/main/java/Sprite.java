/**
 * Type, position, animation and state of one monster.
 */
public final class Sprite {

    /** Monster type, position and animation. */
    public int type, posX, posY, anim;
    public int state = 1;
    public int frame = 0;

    public int direction = 2;

    public int stateTimer = 0;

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
    public Sprite(int type, int posX, int posY, int anim) {
        this.type = type;
        this.posX = posX;
        this.posY = posY;
        this.anim = anim;
    }

    /**
     * Sets the four speeds in one call.
     */
    public final void setSpeeds(int left, int right, int down, int up) {
        // Arguments map in order to speedLeft, speedRight, speedDown and speedUp, so the defaults span -3 to 3 on
        // both axes.
        this.speedLeft = left;
        this.speedRight = right;
        this.speedDown = down;
        this.speedUp = up;
    }
}
