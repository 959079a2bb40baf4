package unnamed;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Ends the program, so it runs in a JVM of its own. */
public class ExitTest
{
	@Test
	public void exitSoftKeyEndsTheProgram() throws InterruptedException
	{
		Phone.menu();
		Phone.keys(Phone.RIGHT_SOFT);
		Phone.canvas.thread.join(2000);
		assertFalse(Phone.canvas.running);
		assertFalse(Phone.canvas.thread.isAlive());
	}
}
