/**
 * Public data record for a non-player character, with no logic of its own: type, position, image,
 * frame, state and facing, general and special attack values with their reach, and per-direction
 * movement steps that default to -3 for left and up and 3 for right and down. Two constructors set
 * type, position and image, one also the attack values. setAddValued replaces all four steps at
 * once and setbickTime the timer, which starts at 30. The aureole reference stays null until
 * assigned.
 */
public class NPC {

    //类型
    public int npcType;
    //坐标
    public int npcX, npcY;
    //图片
    public int imageID;
    public int state = 1;
    //按帧分（动作帧）
    public int frameNo;
    public int flip = 2;
    public int actCyc = 0;
    /**
     * 攻击类型
     */
    public int geneHitPower = 10;
    public int geneHitAreaX = 45;
    public int espeHitPower = 0;
    public int espeHitAreaX = 0;
    public int espeHitAreaY = 0;
    public int leftAddX = -3;
    public int rightAddX = 3;
    public int downAddY = 3;
    public int upAddY = -3;
    public int acrossX;
    public int acrossY;
    public int preImage = 1;
    public boolean activity;
    public boolean bicker;
    public int bickTime = 30;
    public Aureole aureole = null;
    public int fadd = 0;

    public NPC() {
    }

    public NPC(int npcType, int npcX, int npcY, int imageID) {
        this.npcType = npcType;
        this.npcX = npcX;
        this.npcY = npcY;
        this.imageID = imageID;
    }

    public NPC(int npcType, int npcX, int npcY, int geneHitPower, int espeHitPower, int geneHitAreaX, int espeHitAreaX, int espeHitAreaY, int imageID) {
        this.npcType = npcType;
        this.npcX = npcX;
        this.npcY = npcY;
        this.geneHitPower = geneHitPower;
        this.espeHitPower = espeHitPower;
        this.geneHitAreaX = geneHitAreaX;
        this.espeHitAreaX = espeHitAreaX;
        this.espeHitAreaY = espeHitAreaY;
        this.imageID = imageID;
    }

    public void setAddValued(int leftAddX, int rightAddX, int downAddY, int upAddY) {
        this.leftAddX = leftAddX;
        this.rightAddX = rightAddX;
        this.downAddY = downAddY;
        this.upAddY = upAddY;
    }

    public void setbickTime(int bicktime) {
        bickTime = bicktime;
    }
}
