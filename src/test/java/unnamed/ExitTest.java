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
		Phone.canvas.B.join(2000);
		assertFalse(Phone.canvas.A);
		assertFalse(Phone.canvas.B.isAlive());
	}
}
