/*
 * Checks painting, text layout and fonts on the running MIDlet. Most tests return to the menu,
 * drive keys through Phone, then read pixels from a painted frame, either for ink or for exact
 * colours. The others call Sprite's layout, placement and glyph methods directly, holding the
 * canvas lock where the update loop could touch Sprite's static state at the same time.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class PaintTest
{
	private static final int PANEL = 0x3050a0;

	@Before
	public void menu() throws InterruptedException
	{
		Phone.menu();
	}

	@Test
	public void storyShowsOnlyTheLinesOfItsWindow() throws InterruptedException
	{
		// Select opens the story; screen() sleeps a tick first, so the labels are laid out before
		// painting.
		Phone.keys(Phone.SELECT);
		int[] screen = Phone.screen();
		// the title, then 12 lines of 14 pixels
		for (int line = 0; line < 13; line++)
		{
			assertTrue("line " + line, Phone.ink(screen, 0, line * 14, 176, 14));
		}
		// The box from y 182 to 201 lies below the thirteenth line and above the soft-key labels
		// at 204, so ink there would mean a line outside the window.
		assertFalse(Phone.ink(screen, 0, 182, 70, 20));
	}

	@Test
	public void textWrapsAtSpacesWithinTheWidthAndAtNewLines() throws InterruptedException
	{
		Phone.start();
		short[] node = new short[30];
		Sprite.initTextNode(node, 0, 3, 0, 8);
		Sprite font = Sprite.findFont(3);
		// Wrapping at exactly the width of "one two" keeps those words together and pushes "three"
		// down; the newline forces "four" onto a third line: 3 lines of 14 pixels give 42.
		int width = font.measureText("one two".toCharArray(), 0, 7);
		// layoutLines works on Sprite's static state, which the loop thread also uses under this
		// lock.
		synchronized (Phone.canvas.lock)
		{
			assertEquals(3 * 14, Sprite.layoutLines(node, 0, 0, 200, width, false, "one two three\nfour".toCharArray()));
		}
		// The node's slot 25 holds the handle that getObject turns into the wrapped lines.
		char[][] lines = (char[][]) Sprite.getObject(node[25]);
		assertEquals(3, lines.length);
		assertEquals("one two", new String(lines[0]));
		assertEquals("three", new String(lines[1]));
		assertEquals("four", new String(lines[2]));
	}

	@Test
	public void softKeyLabelsSitInTheBottomCorners() throws InterruptedException
	{
		int[] screen = Phone.screen();
		// On the 176-pixel-wide screen the labels take columns 0 to 49 and 126 to 175, and the
		// middle of the bottom rows stays clear.
		assertTrue(Phone.ink(screen, 0, 204, 50, 14));
		assertTrue(Phone.ink(screen, 126, 204, 50, 14));
		assertFalse(Phone.ink(screen, 50, 194, 76, 26));
	}

	@Test
	public void focusedNodeIsHighlightedAndAWrappingListShowsBothScrollMarks() throws InterruptedException
	{
		int[] screen = Phone.screen();
		// Highlight colour at y 152 and white at 166 put the focused item's lower edge between
		// them.
		assertEquals(0xb0c8f0, Phone.pixel(screen, 150, 152));
		assertEquals(0xffffff, Phone.pixel(screen, 150, 166));
		assertTrue(Phone.ink(screen, 140, 2, 12, 10));
		assertTrue(Phone.ink(screen, 140, 181, 12, 10));
	}

	@Test
	public void spriteFrameIsDrawnFromItsImagesAndMaskCentredInItsNode() throws InterruptedException
	{
		// Down then Select opens the second item's frame, which shows the ball.
		Phone.keys(Phone.DOWN, Phone.SELECT);
		int[] screen = Phone.screen();
		// the 96 pixel panel, centred
		assertEquals(0xffffff, Phone.pixel(screen, 39, 1));
		assertEquals(PANEL, Phone.pixel(screen, 40, 1));
		assertEquals(PANEL, Phone.pixel(screen, 135, 1));
		assertEquals(0xffd040, Phone.pixel(screen, 88, 63));
		// the ball: red inside, the panel where its mask leaves the image out
		int ball = Phone.pixel(screen, 88, 28);
		// Red exceeds green by more than 50.
		assertTrue((ball >> 16) > (ball >> 8 & 255) + 50);
		assertEquals(PANEL, Phone.pixel(screen, 73, 13));
		// the lower ball is the image's left half and its mirror
		for (int x = 0; x < 16; x++)
		{
			// Columns 72+x and 103-x match for x from 0 to 15, so row 100 is symmetric about 87.5.
			assertEquals(Phone.pixel(screen, 72 + x, 100), Phone.pixel(screen, 103 - x, 100));
		}
	}

	@Test
	public void glyphsKeepTheFontFilesWidthsAcrossTheImagesRows() throws IOException
	{
		// The first five bytes are skipped unread; after the character string comes one unsigned
		// width byte per character, in the same order.
		DataInputStream in = Sprite.openStream("/font.font");
		in.skipBytes(5);
		String chars = in.readUTF();
		Sprite font = Sprite.findFont(0);
		for (int n = 0; n < chars.length(); n++)
		{
			char[] glyph = {chars.charAt(n)};
			assertEquals(chars.substring(n, n + 1), in.readUnsignedByte(), font.measureText(glyph, 0, 1));
		}
		in.close();
	}

	@Test
	public void glyphsHonourTheAnchor() throws InterruptedException
	{
		Phone.start();
		Image image = Image.createImage(100, 20);
		Graphics g = image.getGraphics();
		g.setColor(0xffffff);
		g.fillRect(0, 0, 100, 20);
		Sprite font = Sprite.findFont(0);
		// With TOP | RIGHT at x 60, the drawn glyphs must end before column 60 and start no
		// further left than 60 minus the returned width.
		int width = font.drawGlyphs(g, "Back".toCharArray(), 0, 4, 60, 0, Graphics.TOP | Graphics.RIGHT);
		int[] rgb = new int[100 * 20];
		image.getRGB(rgb, 0, 100, 0, 0, 100, 20);
		int left = 100;
		int right = 0;
		for (int n = 0; n < rgb.length; n++)
		{
			// On the white image, a blue channel below 128 counts as ink.
			if ((rgb[n] & 0xff) < 128)
			{
				left = Math.min(left, n % 100);
				right = Math.max(right, n % 100);
			}
		}
		assertTrue(right < 60 && left >= 60 - width);
	}

	@Test
	public void placementIsWrittenToTheAddressedNode()
	{
		short[] frame = new short[60];
		Sprite.setRect(frame, 30, 1, 2, 3, 4);
		Sprite.setOrigin(frame, 30, 5, 6);
		// setRect writes node + 3 to node + 6 of node 30; setOrigin then overwrites the first two.
		// Slot 3 staying 0 shows that the offsets are relative to the node.
		assertArrayEquals(new short[] {5, 6, 3, 4}, Arrays.copyOfRange(frame, 33, 37));
		assertEquals(0, frame[3]);
	}

	@Test
	public void anUnreadableFontLeavesItsSlotsToTheBaseFont()
	{
		// "/none" cannot be read, yet slot 9 then measures "Back" the same as slot 3.
		Sprite.loadFont(new int[] {9}, "/none");
		char[] chars = "Back".toCharArray();
		assertEquals(Sprite.findFont(3).measureText(chars, 0, 4), Sprite.findFont(9).measureText(chars, 0, 4));
	}

	@Test
	public void glyphsComeFromTheRangeAskedFor()
	{
		Sprite font = Sprite.findFont(0);
		char[] chars = "iiWW".toCharArray();
		char[] range = {'W', 'W'};
		assertEquals(font.measureText(range, 0, 2), font.measureText(chars, 2, 2));
		Image image = Image.createImage(40, 14);
		Image expected = Image.createImage(40, 14);
		// Offset 2 and length 2 pick "WW". Drawing them must match drawing a separate "WW" array
		// pixel for pixel.
		font.drawGlyphsAt(image.getGraphics(), chars, 2, 2, 0, 0, Graphics.TOP | Graphics.LEFT);
		font.drawGlyphsAt(expected.getGraphics(), range, 0, 2, 0, 0, Graphics.TOP | Graphics.LEFT);
		int[] rgb = new int[40 * 14];
		int[] expectedRgb = new int[40 * 14];
		image.getRGB(rgb, 0, 40, 0, 0, 40, 14);
		expected.getRGB(expectedRgb, 0, 40, 0, 0, 40, 14);
		assertArrayEquals(expectedRgb, rgb);
	}
}
