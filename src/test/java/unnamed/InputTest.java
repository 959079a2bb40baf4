package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class InputTest
{
	@Before
	public void menu() throws InterruptedException
	{
		Phone.menu();
	}

	@Test
	public void upAndDownMoveTheFocusScrollTheListAndWrap() throws InterruptedException
	{
		assertEquals(61, Sprite.getLastIndex());
		Phone.keys(Phone.DOWN, Phone.DOWN);
		assertEquals(121, Sprite.getLastIndex());
		// the window has left the ball's panel behind
		assertNotEquals(0x3050a0, Phone.pixel(Phone.screen(), 88, 20));
		Phone.keys(Phone.DOWN);
		assertEquals(61, Sprite.getLastIndex());
		assertEquals(0x3050a0, Phone.pixel(Phone.screen(), 88, 20));
		Phone.keys(Phone.UP);
		assertEquals(121, Sprite.getLastIndex());
	}

	@Test
	public void fireOpensTheFocusedNodesFrame()
	{
		Phone.keys(Phone.DOWN, Phone.SELECT);
		assertEquals(3, Sprite.getCurrentId());
	}

	@Test
	public void softKeysShowTheLabelsOfTheFocusedChainAndRunTheirActions()
	{
		// Select fires the focused item
		Phone.keys(Phone.LEFT_SOFT);
		assertEquals(2, Sprite.getCurrentId());
		assertEquals("More", Phone.text(Phone.canvas.leftLabel));
		assertEquals("Back", Phone.text(Phone.canvas.rightLabel));
		// More pages the story; at its end the label goes
		Phone.keys(Phone.LEFT_SOFT);
		assertNull(Phone.canvas.leftLabel);
		Phone.keys(Phone.RIGHT_SOFT);
		assertEquals(1, Sprite.getCurrentId());
	}

	@Test
	public void upAndDownScrollAWindowedTextByLines()
	{
		Phone.keys(Phone.SELECT);
		// More shows until the window reaches the story's end, a line a key
		int keys = 0;
		while (Phone.canvas.leftLabel != null && keys < 30)
		{
			Phone.keys(Phone.DOWN);
			keys++;
		}
		assertTrue(keys > 1 && keys < 30);
		Phone.keys(Phone.DOWN, Phone.UP);
		assertEquals("More", Phone.text(Phone.canvas.leftLabel));
		assertEquals(62, Sprite.getLastIndex());
	}

	@Test
	public void tapWorksAsTheKeyAndDragScrollsAWindowedText() throws InterruptedException
	{
		// the first tap focuses an item, which scrolls the list; a tap on the focused item fires
		Phone.tap(40, 167);
		assertEquals(91, Sprite.getLastIndex());
		Phone.tap(40, 95);
		assertEquals(3, Sprite.getCurrentId());
		// Back, bottom right
		Phone.tap(170, 211);
		assertEquals(1, Sprite.getCurrentId());
		Phone.keys(Phone.SELECT);
		Phone.canvas.pointerPressed(80, 40);
		// moves are paced by timer 0
		Thread.sleep(150);
		// ten pixels a line: 110 reach the end of the story
		Phone.canvas.pointerDragged(80, 150);
		Phone.canvas.pointerReleased(80, 150);
		assertNull(Phone.canvas.leftLabel);
	}

	@Test
	public void editFieldBlinksItsCursorAndClearDeletesItsLastCharacter() throws InterruptedException
	{
		Phone.keys(Phone.DOWN, Phone.DOWN, Phone.SELECT);
		assertEquals(93, Sprite.getLastIndex());
		boolean on = false;
		boolean off = false;
		for (int n = 0; n < 8; n++)
		{
			if (cursorShown())
			{
				on = true;
			}
			else
			{
				off = true;
			}
		}
		assertTrue(on && off);
		Phone.keys(Phone.CLEAR);
		assertEquals("Playe", Phone.text(Sprite.getText(Sprite.activeFrame, 93)));
	}

	/** Ink just after the field's text, on the field's line below the label. */
	private static boolean cursorShown() throws InterruptedException
	{
		char[] text = Sprite.getText(Sprite.activeFrame, 93);
		int end = Sprite.findFont(0).measureText(text, 0, text.length);
		return Phone.ink(Phone.screen(), end, 16, 4, 10);
	}
}
