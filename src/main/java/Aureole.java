/**
 * Plain record of a position, an image index that defaults to 5 and a frame counter; constructors
 * optionally set position and image.
 */
public class Aureole {
    public int aureoleX, aureoleY;
    public int imageID = 5;
    public int frameNo;

    public Aureole() {
    }

    public Aureole(int aureoleX, int aureoleY) {
        this.aureoleX = aureoleX;
        this.aureoleY = aureoleY;
    }
     public Aureole(int aureoleX, int aureoleY,int imageID) {
        this.aureoleX = aureoleX;
        this.aureoleY = aureoleY;
        this.imageID=imageID;
    }
}
