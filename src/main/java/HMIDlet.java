/*
 * MIDlet entry point: the constructor publishes the instance for static access, startApp builds
 * the canvas once and resumes it, pauseApp pauses it, and quitApp ends the application.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class HMIDlet extends MIDlet {

    static HMIDlet instance;
    private GCanvas gCanvas;
    static Alert alert;

    public HMIDlet() {
        instance = this;
    }

    protected void startApp() {
        if (gCanvas == null) {
            try {
                gCanvas = new GCanvas();
            } catch (Throwable e) {
                // A failed canvas build is kept as an alert, which every later startApp shows
                // instead of resuming.
                alert = new Alert(" e b ", e.toString(), null, null);
            }
        }
        if (alert != null) {
            Display.getDisplay(instance).setCurrent(alert);
        } else {
            try {
                GCanvas.pause(false);
            } catch (Throwable e) {
            }
        }
    }

    protected void pauseApp() {
        GCanvas.pause(true);
    }

    protected void destroyApp(boolean flag) {
    }

    static void quitApp() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
}
