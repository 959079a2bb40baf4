package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public abstract class BaseMidlet extends MIDlet
{
	public static BaseMidlet instance;
	/**
	 * Set in the constructor. Every lifecycle callback dereferences canvas, so it must be non-null
	 * before the platform calls startApp.
	 */
	public static aw canvas;

    protected void destroyApp(boolean unconditional)
    {
		canvas.c(true);
    }

    protected void pauseApp()
    {
		canvas.P();
    }

    protected void startApp()
    {
		aw canvas = BaseMidlet.canvas;
		// Start the canvas thread on first launch, otherwise resume it
		synchronized (canvas.D)
		{
			if (canvas.B == null && canvas.A)
			{
				canvas.G = 0;
				canvas.B = new Thread(canvas);
				canvas.B.start();
			}
			else
			{
				canvas.O();
			}
		}
    }

	public BaseMidlet(aw canvas)
    {
		instance = this;
		BaseMidlet.canvas = canvas;

		Display.getDisplay(this).setCurrent(canvas);
    }
}
