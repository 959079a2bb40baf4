package unnamed;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the real MIDlet once in this JVM on MicroEmulator's headless device, and works its
 * canvas as the phone would: keys, taps and a painted screen.
 */
final class Phone
{
	static final int SELECT = -5, UP = -1, DOWN = -2, LEFT_SOFT = -6, RIGHT_SOFT = -7, CLEAR = -8;
	static GameCanvas canvas;

	private Phone()
	{
	}

	static synchronized GameCanvas start() throws InterruptedException
	{
		if (canvas == null)
		{
			Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "com.ixtatec.wmc.WMC"});
			for (int n = 0; n < 200 && (BaseMidlet.canvas == null || BaseMidlet.canvas.state == 0); n++)
			{
				Thread.sleep(50);
			}
			canvas = BaseMidlet.canvas;
		}
		return canvas;
	}

	/** Back to the first frame, as the program shows it after loading. */
	static void menu() throws InterruptedException
	{
		start();
		synchronized (canvas.lock)
		{
			Sprite.selectFrame(Sprite.frameBase);
		}
	}

	static void keys(int... codes)
	{
		for (int code : codes)
		{
			canvas.keyPressed(code);
		}
	}

	static void tap(int x, int y)
	{
		canvas.pointerPressed(x, y);
		canvas.pointerReleased(x, y);
	}

	/** The screen after the next tick has laid out the labels. */
	static int[] screen() throws InterruptedException
	{
		Thread.sleep(150);
		Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
		canvas.paint(image.getGraphics());
		int[] rgb = new int[image.getWidth() * image.getHeight()];
		image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		return rgb;
	}

	static int pixel(int[] screen, int x, int y)
	{
		return screen[y * canvas.getWidth() + x] & 0xffffff;
	}

	/** Whether any pixel in the box is darker than mid grey: ink of the font or a mark. */
	static boolean ink(int[] screen, int x, int y, int width, int height)
	{
		for (int row = y; row < y + height; row++)
		{
			for (int column = x; column < x + width; column++)
			{
				int rgb = pixel(screen, column, row);
				if ((rgb >> 16 & 255) + (rgb >> 8 & 255) + (rgb & 255) < 384)
				{
					return true;
				}
			}
		}
		return false;
	}

	static String text(char[] chars)
	{
		return chars == null ? null : new String(chars);
	}
}
