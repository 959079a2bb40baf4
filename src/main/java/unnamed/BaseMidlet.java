/*
 * Ties the MIDlet lifecycle to one GameCanvas held in static fields: the constructor stores and
 * shows it, startApp starts its thread or resumes it, and pauseApp and destroyApp pass the event
 * on to it.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public abstract class BaseMidlet extends MIDlet
{
	public static BaseMidlet instance;
	public static GameCanvas canvas;

    protected void destroyApp(boolean unconditional)
    {
		canvas.end(true);
    }

    protected void pauseApp()
    {
		canvas.pause();
    }

    protected void startApp()
    {
		GameCanvas canvas = BaseMidlet.canvas;
		// Start the canvas thread on first launch, otherwise resume it
		synchronized (canvas.lock)
		{
			// A thread is created only while none exists and running is set, so after the first
			// start later startApp calls go to resume; holding canvas.lock keeps this check and
			// the assignment together.
			if (canvas.thread == null && canvas.running)
			{
				canvas.state = 0;
				canvas.thread = new Thread(canvas);
				canvas.thread.start();
			}
			else
			{
				canvas.resume();
			}
		}
    }

	public BaseMidlet(GameCanvas canvas)
    {
		instance = this;
		BaseMidlet.canvas = canvas;

		Display.getDisplay(this).setCurrent(canvas);
    }
}
