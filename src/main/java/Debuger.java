/*
 * Shows a stored error or message in a full-screen text box. onErr or onMsg first fill the static
 * title and body, then show() builds the box, which takes over the display; its OK command
 * restores the previous screen and clears both fields.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

class Debuger extends javax.microedition.lcdui.TextBox implements CommandListener {

    private Command OK;
    private Displayable pre;
    private static String title;
    private static String body;

    Debuger() {
        // A null body shows the no-exception notice, and longer bodies are cut to the
        // 5000-character maximum so the text fits the box's size limit.
        super((title == null ? "" : title), (body == null ? "没有异常发生" : body.length() > 5000 ? body.substring(0, 5000) : body), 5000, 0);
        OK = new Command("确定", Command.OK, 0);
        super.addCommand(OK);
        super.setCommandListener(this);
        // Captured before setCurrent so commandAction can return to it.
        pre = Display.getDisplay(HMIDlet.instance).getCurrent();
        Display.getDisplay(HMIDlet.instance).setCurrent(this);
    }

    public void commandAction(Command command, Displayable displayable) {
        Display.getDisplay(HMIDlet.instance).setCurrent(pre);
        body = null;
        title = null;
    }

    static void onErr(Throwable error, String id) {
        if (error == null) {
            return;
        }
        body = new StringBuffer().append(error.getClass().getName()).append("\n").
                append(error.getMessage()).toString();
        title = id;
    }

    static void onMsg(String msg, String id) {
        body = msg;
        title = id;
    }

    static void show() {
        new Debuger();
    }
}
