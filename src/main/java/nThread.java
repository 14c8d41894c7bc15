//在后台线程中加载资源
public class nThread implements Runnable {

    Thread thread = new Thread(this);
    boolean menu;

    public void run() {
        GCanvas.loadRes();
    }

    /**
     * Starts the loader thread. A failure, such as starting it twice, is swallowed.
     */
    public void load() {
        try {
            thread.start();
        } catch (Throwable e) {
        }
    }
}
