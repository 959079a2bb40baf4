package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * The game's canvas: it loads the resources, runs the update loop, paints the shown frame and
 * hands keys and taps to Sprite, which calls back here for what the game decides.
 */
public class GameCanvas extends Canvas implements Runnable
{
	/** The loop may run; false once ended. */
	public volatile boolean running = true;
	/** The loop's thread. */
	public Thread thread;
	/** Sprite's state is static: the loop, input and painting take turns on this lock. */
	public final Object lock = new Object();
	/** 0 until loading has run. */
	public int state;
	public int screenWidth;
	public int screenHeight;
	/** The left and right soft-key labels. */
	public char[] leftLabel;
	public char[] rightLabel;
	private boolean paused;
	/** The frame that the update tick runs. */
	private short[] shown;
	/** The sprite that image nodes show. */
	private Sprite sprite;

	public GameCanvas()
	{
		setFullScreenMode(true);
	}

	public void run()
	{
		Sprite.setHandler(this);
		Sprite.setSequence(new int[] {0, 1, 2, 3, 4, 5, 6});
		try
		{
			while (running)
			{
				synchronized (lock)
				{
					while (paused && running)
					{
						lock.wait();
					}
					if (state == 0)
					{
						Sprite.runSequence();
					}
					// the labels are laid out before the redraw that loading or input asked for
					if (state != 0 && shown != null)
					{
						Sprite.updateNode(shown, 0);
						Sprite.refreshMenuTexts();
					}
					if (Sprite.takeRedrawFlag())
					{
						repaint();
					}
				}
				// updateNode counts 65 ms a call
				Thread.sleep(65);
			}
		}
		catch (InterruptedException e)
		{
		}
	}

	/**
	 * Ends the loop; unconditional is true when the platform ends the MIDlet, otherwise the
	 * MIDlet tells the platform that it has ended.
	 */
	public void end(boolean unconditional)
	{
		synchronized (lock)
		{
			running = false;
			lock.notifyAll();
		}
		if (!unconditional)
		{
			BaseMidlet.instance.notifyDestroyed();
		}
	}

	public void pause()
	{
		synchronized (lock)
		{
			paused = true;
		}
	}

	public void resume()
	{
		synchronized (lock)
		{
			paused = false;
			lock.notifyAll();
		}
	}

	/** The loading steps, run by Sprite.runSequence. */
	public void handleAction(int step)
	{
		switch (step)
		{
			case 0:
				Sprite.loadFont(new int[] {0, 1, 2, 3}, "/font");
				break;
			case 1:
				screenWidth = getWidth();
				screenHeight = getHeight();
				// the soft-key labels use font slot 3
				Sprite.init(this, this, this, Sprite.findFont(3), 0);
				break;
			case 2:
				// timer 0 paces the pointer's moves
				Sprite.initTimers(1);
				break;
			case 3:
				Sprite.loadCharTable(0, "/texts.bin");
				break;
			case 4:
				Sprite.loadEntries("/frames.bin");
				break;
			case 5:
				sprite = Sprite.loadSprite("/ball.bin", "/ball.png,/ball_mask.png");
				break;
			case 6:
				Sprite.selectFrame(Sprite.frameBase);
				state = 1;
				break;
		}
	}

	protected void paint(Graphics g)
	{
		synchronized (lock)
		{
			g.setColor(0xffffff);
			g.fillRect(0, 0, getWidth(), getHeight());
			if (state != 0)
			{
				Sprite.drawAll(g);
			}
		}
	}

	protected void keyPressed(int keyCode)
	{
		synchronized (lock)
		{
			if (state == 0)
			{
				return;
			}
			switch (keyCode)
			{
				case -6:
					Sprite.runActions(0);
					break;
				case -7:
					Sprite.runActions(2);
					break;
				case -1:
					Sprite.handleKey(13);
					break;
				case -2:
					Sprite.handleKey(15);
					break;
				case -5:
					Sprite.handleKey(16);
					break;
				case -8:
					Sprite.handleKey(12);
					break;
				case KEY_STAR:
					Sprite.handleKey(10);
					break;
				case KEY_POUND:
					Sprite.handleKey(11);
					break;
				default:
					if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
					{
						Sprite.handleKey(keyCode - KEY_NUM0);
					}
			}
			Sprite.markDirty();
		}
	}

	protected void pointerPressed(int x, int y)
	{
		pointer(x, y, 0);
	}

	protected void pointerDragged(int x, int y)
	{
		pointer(x, y, 2);
	}

	protected void pointerReleased(int x, int y)
	{
		pointer(x, y, 1);
	}

	private void pointer(int x, int y, int phase)
	{
		synchronized (lock)
		{
			if (state != 0)
			{
				Sprite.handlePointer(new int[] {x, y, 1, 1}, (short) phase);
				Sprite.markDirty();
			}
		}
	}

	/**
	 * Stacks a container's children from its top, each as high as its content. A windowed
	 * container shows a window of them and keeps 15 pixels above and below it for the scroll
	 * marks, as Sprite's painting puts the window 15 down.
	 */
	public int layoutNode(short[] frame, int node, int width, int height, int maxHeight)
	{
		boolean windowed = Sprite.isWindowed(frame, node);
		int y = 0;
		for (int k = 0; k < frame[node + 26]; k++)
		{
			int child = Sprite.getLinkIndex(frame, node, k);
			Sprite.setOrigin(frame, child, 0, y);
			y += Sprite.layoutItem(frame, child, width, 0, windowed ? maxHeight - 30 : maxHeight - y);
		}
		y = Math.max(y, height);
		if (windowed)
		{
			y = Math.min(y, maxHeight - 30);
		}
		Sprite.setSize(frame, node, width, y);
		return windowed ? y + 30 : y;
	}

	/** The scroll marks: g's origin is where Sprite put them for the node's kind. */
	public void drawScrollMarks(short[] frame, int node, Graphics g, boolean up, boolean down)
	{
		g.setColor(0);
		if (up)
		{
			g.fillTriangle(0, -12, -5, -4, 5, -4);
		}
		if (down)
		{
			int bottom = frame[node + 6];
			g.fillTriangle(0, bottom + 12, -5, bottom + 4, 5, bottom + 4);
		}
	}

	/** Kind 1 puts the scroll marks at the centre, above and below the node. */
	public static boolean centresScrollMarks(int kind)
	{
		return kind == 1;
	}

	/** Kind 2 gets a border. */
	public static boolean hasBorder(int kind)
	{
		return kind == 2;
	}

	/** Image nodes show the game's sprite. */
	public void prepareNode(short[] data, int node)
	{
		if (data[node] == 4)
		{
			Sprite.setImageSprite(data, node, sprite);
		}
	}

	public void onFrameSelected(int id)
	{
		Sprite.markDirty();
	}

	public void onFrameApplying(int id)
	{
		shown = null;
	}

	public void onFrameShown(int id, short[] data)
	{
		shown = data;
		Sprite.setFocus(Sprite.findFocusable(data, 0, -1, 1, 9));
		Sprite.markDirty();
	}

	public void playSound(short[] data, int node)
	{
		AlertType.CONFIRMATION.playSound(Display.getDisplay(BaseMidlet.instance));
		Sprite.markDirty();
	}

	/** A focused edit field is drawn again each tick, so that its cursor blinks. */
	public void updateFocused(short[] data, int node)
	{
		if (Sprite.hasTag(data, node, 25))
		{
			Sprite.markDirty();
		}
	}

	/** Soft-key action -1 ends the program. */
	public void runSoftKeyAction(short[] data, int node, int side)
	{
		end(false);
	}
}
