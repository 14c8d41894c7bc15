/*
 * Lays out a string as wrapped lines inside a fixed box and draws one scrollable page of them. The
 * constructor records each line's start index and length. draw() renders the visible page from
 * topLine with a proportional scroll bar and a bevelled frame. up() and down() move topLine one
 * line at a time.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextBox {

    private String str;
    private short lenList[];
    private short startList[];
    private int nLine;
    private Font font;
    private int topLine;
    private int lineh;
    private int nh;
    private int x;
    private int y;
    private int w;
    private int h;

    public TextBox(Font font, String txt, int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        // Ten pixels on the right are kept for the 8-wide scroll bar that draw() places at x + w +
        // 1.
        w -= 10;
        this.w = w;
        this.h = h;

        str = txt;
        this.font = font;

        int defLineLen = w / font.charWidth('国');
        defLineLen = 1;
        int len = str.length();
        short i = 0;
        // Initial capacity is 1.5 slots per character. When it fills, the loop below grows both
        // arrays to nLine + 64.
        lenList = new short[len / defLineLen * 3 / 2];
        startList = new short[len / defLineLen * 3 / 2];
        char c = 0;
        while (i < len - 4) {
            if (nLine >= lenList.length) {
                short[] newLenList = new short[nLine + 64];
                for (int j = 0; j < nLine; j++) {
                    newLenList[j] = lenList[j];
                }
                lenList = newLenList;

                short[] newStartList = new short[nLine + 64];
                for (int j = 0; j < nLine; j++) {
                    newStartList[j] = startList[j];
                }
                startList = newStartList;
            }
            startList[nLine] = i;
            c = 0;
            int l = 1;
            // Adds characters while the run still fits in width w, stopping on a break character.
            // Example: at "ab\n", l reaches 3 on '\n', and l-- leaves 2, so the line is "ab".
            while (l < len - i - 1 && font.substringWidth(str, i, l) <= w) {
                c = str.charAt(i + l - 1);
                if (c == '\r' || c == '\n') {
                    break;
                }
                l++;
            }
            l--;
            if (l >= len - i) {
                break;
            }
            // A width-limited line resumes right after its last character. A line ended by a break
            // also skips the break.
            if (c != '\r' && c != '\n') {
                i += l;
                lenList[nLine] = (short) l;
            } else {
                lenList[nLine] = (short) l;
                // A following \r\n or \n\r pair counts as one break and skips two characters. Two
                // identical breaks such as "\n\n" skip only one, so the second yields an empty
                // line.
                if ((str.charAt(i + l + 1) != '\r' && str.charAt(i + l + 1) != '\n') || (c == str.charAt(i + l + 1))) {
                    i = (short) (i + l + 1);
                } else {
                    i = (short) (i + l + 2);
                }
            }
            nLine++;
        }
        lineh = font.getHeight() + 2;
        // Number of lines visible per page, forced to at least 1 so a short box still shows a
        // line.
        nh = h / lineh;
        if (nh < 1) {
            nh = 1;
        }
    }

    public void draw(Graphics g, int color) {
        g.setFont(font);
        int top = y;
        g.setColor(color);
        for (int i = 0; i < nh && i + topLine < nLine; i++) {
            g.drawSubstring(str, startList[topLine + i], lenList[topLine + i], x + 1, top, Graphics.LEFT | Graphics.TOP);
            top += lineh;
        }
        
        g.setColor(0xc0c0ff);
        g.fillRect(x + w + 1, y, 8, h);
        int na = nLine - nh;
        g.setColor(0x4040ff);
        if (na <= 0) {
            g.fillRect(x + w + 1, y, 8, h);
        } else {
            // Thumb offset and height are scaled to the line count. Example: nLine 20, nh 5, h
            // 100, topLine 3 gives ty = y + 15 and th = 25.
            int ty = y + topLine * h / nLine;
            int th = nh * h / nLine;
            g.fillRect(x + w + 1, ty, 8, th);
        }
        
        // Grey top and left edges with white bottom and right edges give the box a sunken look.
        g.setColor(0x7f7f7f);
        g.drawLine(x, y, x, y + h);
        g.drawLine(x, y, x + w, y);
        g.setColor(0xffffff);
        g.drawLine(x + w, y + h - 1, x, y + h - 1);
        g.drawLine(x + w, y + h, x + w, y);
    }

    public void up() {
        if (topLine > 0) {
            topLine--;
        }
    }

    public void down() {
        // topLine stops at nLine - nh, so the last page stays full. When the text fits one page,
        // it never scrolls.
        if (topLine < nLine - nh) {
            topLine++;
        }
    }
}
