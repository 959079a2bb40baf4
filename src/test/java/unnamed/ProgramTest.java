/*
 * Checks the menu that shows after loading, with its soft-key labels and painted layout, and
 * checks that pausing holds the loop thread until the MIDlet starts again.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class ProgramTest
{
	@Before
	public void menu() throws InterruptedException
	{
		Phone.menu();
	}

	@Test
	public void startShowsTheMenuWithItsLabels() throws InterruptedException
	{
		assertEquals(1, Sprite.getCurrentId());
		assertEquals("Select", Phone.text(Phone.canvas.leftLabel));
		assertEquals("Exit", Phone.text(Phone.canvas.rightLabel));
		int[] screen = Phone.screen();
		// the ball's panel at the top, the first item below it
		assertEquals(0x3050a0, Phone.pixel(screen, 88, 20));
		assertTrue(Phone.ink(screen, 0, 146, 80, 14));
	}

	@Test
	public void pauseHoldsTheLoopAndResumeGoesOn() throws InterruptedException
	{
		BaseMidlet.instance.pauseApp();
		Thread.sleep(200);
		// Thread.sleep reports TIMED_WAITING, so WAITING means the loop is parked in lock.wait.
		// The 200 ms allow several 65 ms ticks.
		assertEquals(Thread.State.WAITING, Phone.canvas.thread.getState());
		BaseMidlet.instance.startApp();
		Thread.sleep(200);
		assertNotEquals(Thread.State.WAITING, Phone.canvas.thread.getState());
		assertEquals(1, Sprite.getCurrentId());
	}
}
