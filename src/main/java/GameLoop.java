/**
 * Runs GameCanvas.loadLevel on its own thread, which the constructor creates and startThread
 * launches.
 */
public final class GameLoop implements Runnable
{
    public Thread thread;

    public final void run()
    {
        GameCanvas.loadLevel();
    }

    public GameLoop()
    {
        // The thread runs this object's run once started.
        thread = new Thread(this);
    }

    public final void startThread()
    {
        try
        {
            thread.start();
        }
        catch (Throwable throwable)
        {
        }
    }
}
