/**
 * A background loop on its own thread, started by the constructor, that polls a GameConnection
 * about every 100 ms. It runs while the thread field still points at the running thread, so stop
 * or an exception ends it after the current pass. An exception also sets the connection to
 * STATE_ERROR and closes it.
 */
final class UpdateThread implements Runnable
{
    private Thread thread;
    
    private GameConnection owner;
    
    public UpdateThread(GameConnection owner)
    {
        this.owner = owner;
        thread = new Thread(this);
        thread.start();
    }

    /** Ends the loop after the current poll. */
    final void stop()
    {
        thread = null;
    }

    public final void run()
    {
        Thread self = Thread.currentThread();
        while (self == thread)
        {
            try
            {
                UiUtil.nowMillis();
                
                GameConnection.pollOnce(owner);
                
                // Stamped after each poll, so it marks the end of the last completed poll.
                owner.lastPollTime = UiUtil.nowMillis();
                
                synchronized (this)
                {
                    // No code here calls notify, so this acts as a 100 ms sleep.
                    this.wait(100L);
                }
                Thread.yield();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                owner.state = GameConnection.STATE_ERROR;
                thread = null;
                owner.close();
            }
        }
    }
}
