import java.awt.Frame;
import java.awt.Image;

/*
 * A very simple class to show a splash window while the initialization code gets run
 */
public class SplashRunner
{

  /**
   * Shows a splash window with the given image while the startup code runs on another thread.
   *
   * @param image  the image to show
   * @param startupRunnable  the startup code
   * @param startupBuffer  the time in milliseconds the splash window stays up after the startup thread signals
   */
  public void showSplash(Image image, Runnable startupRunnable, int startupBuffer)
  {
    final SplashWindow splash;
    Frame f = new Frame();
    splash = new SplashWindow(f, image);
    splash.show();

    // The lock is held while the thread starts, so a notify made under this lock cannot come
    // before wait() releases it.
    final Object waitObject = new Object();
    synchronized (waitObject)
    {
      SignalingThread workThread = new SignalingThread(
          startupRunnable, waitObject);
      workThread.start();
      try
      {
        // An interrupt or a spurious wakeup also ends the wait.
        waitObject.wait();
      }
      catch (InterruptedException e)
      {
      }
    }
    try
    {
      java.lang.Thread.sleep(startupBuffer);
    }
    catch (InterruptedException e)
    {
    }
    splash.setVisible(false);
    splash.dispose();
    f.dispose();
  }

} // end class "SplashRunner"
