package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Renderer
{
    public static final String[] strings;
    public static final String[][] stringTables;
    public static final int[][][] frameData;
    public static final int[] sizes;
    public static final int[][][] colorTables;
    public static final int[][] animCounts;
    public static final short[][][] frameData2;
    public static final int[][][][] animations;
    public static final int[][] colors;
    public static final int[][] clipRects;
    private static Controller config;
    private static short[] currentData;
    private static boolean needsRedraw;
    private static Random random;
    private static Vector objectTable;
    private static int[] sequence;
    private static int activeId;
    private static int animTimer;
    private static Vector eventQueue;
    private static Hashtable cache;
    private static int[][] colorPalette;
    private static char[][] charPages;
    private static int fontIndex;
    private static char[] charBuffer;
    private static Controller context;
    private static boolean blinkState;
    private static Controller display;
    private static int[] baseIndexes;
    private static char[][][] charTable;
    private static int currentIndex = -1;
    private static Controller assets;
    private static int activeIndex;
    private static Renderer baseFont;
    private static int lineHeight;
    private static int alignFlags;
    private static int offsetX;
    private static int offsetY;
    private static char[] leftMenuText;
    private static char[] rightMenuText;
    private static int[][] rows;
    private static short[] leftData;
    private static short[] rightData;
    private static int[][] cells;
    private static int pendingDirection;
    public static long[] frameTimes;
    public static long[] delays;
    public static short[] activeFrame;
    static short[][] actionTable;
    static int frameBase;
    public int pixels[];
    public Object parts[];

    public static boolean isSolid(short[] node, int index, int tag)
    {
        boolean hasFlag = handleEvent(node, index, tag);

        if (hasFlag)
        {
            if (tag == 15 || tag == 13)
            {
                // Shift binds looser than subtraction, so the argument is (tag - 14) << 1: 2 for
                // tag 15 and -2 for tag 13. With the flag set, these two tags report true only
                // when the scroll did not happen.
                boolean scrolled = scrollNode(node, index, tag - 14 << 1);
                if (!scrolled)
                {
                    return true;
                }

                return false;
            }
        }

        return hasFlag;
    }

    public static boolean hasTag(short[] node, int index, int tag)
    {
        // This compares the whole remaining value, not the low three bits. It is true only when
        // tag equals node[index] shifted right by a multiple of three, so 93 matches 93, 11 and 1.
        // A negative short sign-extends, but the unsigned shift still reaches zero within eleven
        // steps.
        for (int n = node[index]; n != 0; n >>>= 3)
        {
            if (n == tag)
            {
                return true;
            }
        }

        return false;
    }

    public static int randomUpTo(int max)
    {
        if (random == null)
        {
            random = new Random(System.currentTimeMillis());
        }

        // The 24-bit mask keeps the value non-negative before the modulo, so the result is in
        // 0..max inclusive. A max of -1 returns 0 instead of dividing by zero.
        return max + 1 != 0 ? (random.nextInt() & 0xffffff) % (max + 1) : 0;
    }

    Renderer(short[] frames, int[] values, Renderer[] children)
    {
        this(frames, null, children, false);
    }

    public static long getElapsed(int index)
    {
        if (delays != null)
        {
            // A nonzero delay marks a stopped timer with a fixed span. Zero means the timer is
            // still running and is measured against the current tick. Both arrays must come from
            // initTimers, or -1 is returned.
            if (delays[index] != 0)
            {
                return delays[index] - frameTimes[index];
            }
            else
            {
                return currentTimeTicks() - frameTimes[index];
            }
        }
        else
        {
            return -1;
        }
    }

    public static void startTimer(int index)
    {
        // initTimers must have run first, or the arrays are null.
        frameTimes[index] = currentTimeTicks();
        delays[index] = 0;
    }

    public static void buildShadeTable()
    {
        colorPalette = new int[64][400];

        for (int level = 0; level < 64; level++)
        {
            // base runs 0..251 across the 64 levels, for example 32*255/64 = 127. step is base/10
            // in 12-bit fixed point, so alpha falls linearly with radius. At level 32 and radius
            // 5, alpha is 127 - ((5*52019) >> 12) = 64.
            int base = (level * 255) / 64;
            int step = (base << 12) / 10;

            for (int radius = 0; radius < 10; radius++)
            {
                int alpha = base - ((radius * step) >> 12);

                // Plot a ring of the given radius into a 20x20 cell grid
                for (int angle = 0; angle < 25735; angle += 201)
                {
                    int px = 10 + ((radius * sine(angle)) >> 12);
                    int py = 10 + ((radius * cosine(angle)) >> 12);
                    int cell = px + py * 20;
                    // The result is white with the alpha in the top byte. Larger radii are plotted
                    // later and overwrite shared cells, and cells hit by no ring stay 0, which is
                    // fully transparent.
                    colorPalette[level][cell] = ((alpha & 255) << 24) | 0xffffff;
                }
            }
        }
    }

    public static int[] readIntArray(int offset, String s)
    {
        int n = 0;
        char length = s.charAt(offset);
        int[] values = new int[length];
        offset++;

        while (n < length)
        {
            values[n] = s.charAt(offset);
            n++;
            offset++;
        }

        return values;
    }

    public static short[] readShortArray(int offset, String s)
    {
        int pos = offset + 1;
        char length = s.charAt(offset);
        short[] values = new short[length];

        for (int n = 0; n < length; n++)
        {
            int value = s.charAt(pos);
            pos++;

            // Characters above 32767 encode negative values
            if (value > 32767)
            {
                // The encoding is not two's complement: 32768 becomes -1 and 65535 becomes -32768.
                value = 32767 - value;
            }

            values[n] = (short)value;
        }

        return values;
    }

    public static int getMaxWidth(char[][] lines, Renderer font)
    {
        int max = 0;

        for (int n = 0; n < lines.length; n++)
        {
            int width = font.measureText(lines[n], 0, lines[n].length);
            if (max < width)
            {
                max = width;
            }
        }

        return max;
    }

    public static int readValue(DataInputStream stream, int count) throws IOException
    {
        // Codes 0 and 1 read unsigned and 2 and 3 read signed. Any other code except 4 returns 0
        // without consuming bytes, which leaves the stream position unchanged.
        switch (count)
        {
            case 0:
                return stream.readUnsignedByte();

            case 1:
                return stream.readUnsignedShort();

            case 4:
                return stream.readInt();

            case 2:
                return stream.readByte();

            case 3:
                return stream.readShort();

            default:
                return 0;
        }
    }

    private static int bitToIndex(int value)
    {
        switch (value)
        {
            case 128:
                return 4;

            case 64:
                return 1;

            case 32:
                return 7;

            case 2:
                return 5;

            case 4:
                return 3;

            case 8:
                return 6;

            case 16:
                return 2;
        }

        // 1, 0 and values with more than one bit set all map to 0, the same index as no match.
        return 0;
    }

    public int[] checkRange(int array[], int i, int j)
    {
        return findItemIndex(array, i, j, 0) >= 0 ? array : ((int[])(null));
    }

    private void setFlag12(boolean flag)
    {
        pixels[12] = flag ? 1 : 0;
    }

    public static void drawLayers(Graphics g)
    {
        if (leftMenuText != null)
        {
            drawWithOffset(g, leftData);
        }

        if (rightMenuText != null)
        {
            drawWithOffset(g, rightData);
        }
    }

    public static void refreshMenuTexts()
    {
        char[] left = (char[])context.titleText;
        // The texts are compared by reference. Editing the same array in place does not trigger a
        // relayout; only a new array does.
        if (left != leftMenuText)
        {
            leftMenuText = left;
            setTextLines(leftData, 0, new char[][]{left});
        }

        char[] right = (char[])context.bodyChars;
        if (right != rightMenuText)
        {
            rightMenuText = right;
            setTextLines(rightData, 0, new char[][]{right});
        }

        layoutParts();
    }

    public static void runSequence()
    {
        if (sequence != null)
        {
            if (fontIndex < sequence.length)
            {
                long start = System.currentTimeMillis();

                // Run queued actions for at most 100 ms per call
                do
                {
                    // fontIndex serves as the read position in sequence. At least one action runs
                    // per call even past the 100 ms budget, and the next call resumes where this
                    // one stopped.
                    config.handleAction(sequence[fontIndex]);
                }
                while (++fontIndex < sequence.length && System.currentTimeMillis() - start < 100);

                return;
            }

            // Only the call after the last action clears the sequence.
            sequence = null;
        }
    }

    public static long currentTimeTicks()
    {
        // A fixedTime of -1 means no fixed clock is set, so wall time is used.
        long time = Game.current.fixedTime;
        if (time == -1)
        {
            return System.currentTimeMillis();
        }

        return time;
    }

    public static int getPageCount()
    {
        // This returns 1 when no pages are loaded.
        if (charPages != null)
        {
            return charPages.length;
        }

        return 1;
    }

    public int getImageWidth()
    {
        return getImage().getWidth();
    }

    public int getImageHeight()
    {
        return getImage().getHeight();
    }

    public static int takePendingDirection()
    {
        // A value of -1 means no direction is pending. Reading it clears it, so each direction is
        // delivered once.
        int direction = pendingDirection;
        pendingDirection = -1;
        return direction;
    }

    public static boolean takeRedrawFlag()
    {
        // Reading the flag clears it, so each markDirty call yields a single redraw.
        boolean redraw = needsRedraw;
        needsRedraw = false;
        return redraw;
    }

    public Renderer getParent()
    {
        return (Renderer)parts[1];
    }

    public short[] getFrameData()
    {
        return (short[])((short[])parts[0]);
    }

    private Image getImage()
    {
        return (Image)((Image)parts[0]);
    }

    private Renderer[] getChildren()
    {
        return (Renderer[])((Renderer[])parts[2]);
    }

    public int getFrameWidth()
    {
        return ((int[])((Object[])parts[0])[0])[0];
    }

    private int getFrameHeight()
    {
        return ((int[])((Object[])parts[0])[0])[1];
    }

    private static void drawRgbPixels(Graphics g, Object pixels, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha)
    {
        g.drawRGB((int[])((int[])pixels), 0, scanlength, x, y, width, height, true);
    }

    public void drawGlyphsAt(Graphics g, char[] chars, int offset, int length, int tx, int ty, int anchor)
    {
        drawGlyphs(g, chars, 0, length, tx, ty, anchor);
    }

    public void drawFrame(Graphics g, int x, int y, int width, int height)
    {
        getParent().drawPart(g, pixels[1], -1, x, y, width, height);
    }

    public void drawString(Graphics g, String s, int tx, int ty, int anchor)
    {
        char[] chars = s.toCharArray();
        drawGlyphsAt(g, chars, 0, chars.length, tx, ty, anchor);
    }

    public int drawTextWidth(Graphics graphics, int x, int y, int width, int height)
    {
        return drawPart(graphics, x, -1, y, width, 0, height);
    }

    public static int getFrameSize(short[] node)
    {
        // The frame size is a 3-short header, 8 shorts per node[1] entry and 2 per node[2] pair.
        // node[1] = 2 and node[2] = 3 give 3 + 16 + 6 = 25.
        return 3 + (node[1] << 3) + (node[2] << 1);
    }

    private static int getPartsOffset(short[] node)
    {
        return 3 + (node[1] << 3);
    }

    public static void drawAll(Graphics g)
    {
        paintItem(currentData, 0, g);
        drawLayers(g);
    }

    public static Renderer getChildFrame(short[] data, int offset)
    {
        return (Renderer)getObject(data[offset + 25]);
    }

    public static Renderer getSubFrame(short[] data, int offset)
    {
        return (Renderer)getObject(data[offset + 7]);
    }

    private static Renderer getLinkedFrame(short[] data, int offset)
    {
        return (Renderer)getObject(data[offset + 29]);
    }

    public static char[] getCharData(short[] data, int offset)
    {
        return (char[])getObject(data[offset + 26]);
    }

    private static char[][] getCharTable(short[] data, int offset)
    {
        // Slot 25 also backs getChildFrame and setChild. Which type it holds depends on how the
        // entry was initialised.
        return (char[][])getObject(data[offset + 25]);
    }

    private void setImage(Image image)
    {
        parts = new Object[1];
        parts[0] = image;
    }

    Renderer(short[] frames, int[] values, Renderer[] children, boolean flag)
    {
        this(3);
        parts[0] = frames;
        parts[1] = values;
        parts[2] = children;
    }

    public static void linkFrame(short[] data, int source, int type, int dest)
    {
        // The forward link sits at source+30+type, and the back link stores the source and type in
        // slots 9 and 10 of dest. All offsets must fit in a short.
        data[source + 30 + type] = (short)dest;
        data[dest + 9] = (short)source;
        data[dest + 10] = (short)type;
    }

    public static void setOffsets(short[] data, int offset, int x, int y)
    {
        data[offset + 5] = (short)x;
        data[offset + 6] = (short)y;
    }

    public static void setOrigin(short[] data, int offset, int x, int y)
    {
        data[offset + 3] = 0;
        data[offset + 4] = (short)y;
    }

    public static void setTextPrimary(short[] data, int offset, char[] chars, int anchor)
    {
        data[offset + 22] = storeObject((Object)chars, data[offset + 22]);
        data[offset + 23] = (short)anchor;
    }

    public static void setTextSecondary(short[] data, int offset, char[] chars, int anchor)
    {
        data[offset + 20] = storeObject((Object)chars, data[offset + 20]);
        data[offset + 21] = (short)anchor;
    }

    public static void setChild(short[] data, int offset, Renderer child)
    {
        data[offset + 25] = storeObject(child, data[offset + 25]);
    }

    public static void initSprite(short[] data, int offset, int width, int height, int anchor)
    {
        initFrameData(data, offset, width, height, anchor);
        // This variant marks slot 26 with 3, while the text sprite marks slot 27 instead.
        data[offset + 25] = -1;
        data[offset + 26] = 3;
    }

    public static void initTextSprite(short[] data, int offset, int width, int height, int anchor)
    {
        initFrameData(data, offset, width, height, anchor);
        data[offset + 25] = -1;
        data[offset + 26] = -1;
        data[offset + 27] = 3;
        data[offset + 29] = -1;
    }

    public static void initFrame(short[] data, int offset, int anchor, int width, int height, int x, int y)
    {
        initFrameData(data, offset, 2, width, height);
        data[offset + 25] = (short)x;
        data[offset + 26] = (short)y;
    }

    public static void setFrameIndex(short[] data, int offset, int frameIndex)
    {
        data[offset + 27] = (short)frameIndex;
    }

    public static void setState(short[] data, int offset, int state)
    {
        data[offset + 24] = (short)state;
    }

    public static void setFlags(short[] data, int offset, int flags)
    {
        data[offset + 17] = (short)flags;
    }

    public static void setAlpha(short[] data, int offset, int alpha)
    {
        data[offset + 18] = (short)alpha;
    }

    public static void setDelay(short[] data, int offset, int delay)
    {
        data[offset + 19] = (short)delay;
    }

    public static int getLinkIndex(short[] data, int offset, int type)
    {
        return data[offset + 30 + type];
    }

    public static void setSequence(int[] actions)
    {
        Renderer.sequence = actions;
        // Setting a new sequence restarts it from the first action.
        fontIndex = 0;
    }

    public static void setHandler(Controller handler)
    {
        config = handler;
    }

    public Renderer()
    {
    }

    public static void setLastState(int state)
    {
        currentIndex = state;
    }

    public static void initTimers(int count)
    {
        frameTimes = new long[count];
        delays = new long[count];
    }

    public Renderer(int count)
    {
        parts = new Object[count];
    }

    public Renderer(Image image)
    {
        this();
        setImage(image);
    }

    public Renderer(byte[] bytes)
    {
        this();
        setImage(Image.createImage(bytes, 0, bytes.length));
    }

    public int getFrameValue(int offset)
    {
        short[] data = getFrameData();
        return data[getPartsOffset(data) + (offset << 1) + 1];
    }

    public int getAttribute(int offset)
    {
        // This reads the sixth short of an 8-short entry. Bit 17 is forced on, and a negative
        // short already has it set through sign extension.
        return getFrameData()[3 + (offset << 3) + 5] | 0x20000;
    }

    public static int mulFixed(int a, int b)
    {
        // The long product avoids overflow before the shift back to 20.12 fixed point. 2.0*1.5 is
        // 8192*6144 >> 12 = 12288 = 3.0.
        return (int)(((long)a * (long)b) >> 12);
    }

    public static int divFixed(int a, int b)
    {
        // This is a*4096/b in 20.12 fixed point, widened to long so the early shift cannot
        // overflow. 3.0/1.5 is (12288 << 24) / 6144 >> 12 = 8192 = 2.0. A zero b throws
        // ArithmeticException.
        return (int)(((long)a << 24) / b >> 12);
    }

    private static int modFixed(int value, int divisor)
    {
        // The shift pair drops the fractional bits of the quotient, rounding it down, so only
        // whole multiples of 25734 are removed. A negative input also ends up near the 0..25733
        // range.
        return value - mulFixed(divFixed(value, 25734) >> 12 << 12, 25734);
    }

    public int getFrameIndex(int mode, int anchor, int offset)
    {
        short[] data = getFrameData();
        // The first short of each pair is an index into the same array. Entries after it are three
        // shorts per anchor.
        return data[data[getPartsOffset(data) + (mode << 1)] + anchor * 3 + offset];
    }

    public void drawImageAt(Graphics g, int x, int y)
    {
        // The anchor 20 is Graphics.TOP | Graphics.LEFT.
        g.drawImage(getImage(), x, y, 20);
    }

    private static void drawWithOffset(Graphics g, short[] data)
    {
        short sx = data[3];
        short sy = data[4];
        // The translation is undone afterwards so that later drawing on the same Graphics is
        // unshifted.
        g.translate(sx, sy);
        short cx = data[5];
        short cy = data[6];
        drawEntry(data, 0, g, cx, cy);
        g.translate(-sx, -sy);
    }

    public static void setDims(short[] data, int offset, int value, int index)
    {
        // The high half keeps its sign, and getIntValue masks the low half, so 0x12345 is stored
        // as 1 and 0x2345. Each value uses two slots, so adjacent index values overlap.
        data[offset + index + 11] = (short)(value >> 16);
        data[offset + index + 12] = (short)value;
    }

    public static void setRect(short[] data, int offset, int x, int y, int width, int height)
    {
        data[3] = (short)x;
        data[4] = (short)y;
        data[5] = (short)width;
        data[6] = (short)height;
    }

    public static void loadFrame(int frameId, short[] data)
    {
        release();
        applyFrame(frameId, data);
    }

    public static void selectFrame(int frameId)
    {
        display.onKeyPressed(frameId);
        release();
        // frameId must lie between frameBase and frameBase plus the table length.
        short[] src = actionTable[frameId - frameBase];
        // The entry is copied so that layout and release edits leave the actionTable entry
        // untouched. activeFrame keeps the unedited source.
        short[] data = new short[src.length];
        Renderer.activeFrame = src;
        System.arraycopy(src, 0, data, 0, src.length);
        applyFrame(frameId, data);
    }

    private static void applyFrame(int frameId, short[] data)
    {
        display.onNotify(frameId);
        // currentData must be set before layout, and runAction only sees the data after layoutItem
        // has filled it. activeIndex restarts at -1 for each frame.
        currentData = data;
        activeId = frameId;
        releaseNode(data, 0);
        activeIndex = -1;
        layoutItem(data, 0, context.screenWidth, context.screenHeight, context.screenHeight);
        display.runAction(frameId, data);
    }

    private static void loadDefaults()
    {
        context.titleText = findActionText(0);
        context.bodyChars = findActionText(2);
    }

    static void resetAll()
    {
        objectTable = new Vector();
        // Clearing these forces the next refreshMenuTexts call to lay out whatever non-null arrays
        // the context then holds.
        leftMenuText = null;
        rightMenuText = null;
        // initTextSprite writes up to slot 29, so 30 shorts is the minimum size.
        leftData = new short[30];
        initTextSprite(leftData, 0, 3, 0, 3);
        setFontRef(leftData, 0, baseFont);
        rightData = new short[30];
        initTextSprite(rightData, 0, 3, 0, 3);
        setFontRef(rightData, 0, baseFont);
        setScale(2, 2);
    }

    public static void reset()
    {
        release();
        actionTable = null;
        resetAll();
    }

    public static void clearCache()
    {
        colorPalette = null;
    }

    public static void markDirty()
    {
        needsRedraw = true;
    }

    public static void initFrameData(short[] data, int offset, int width, int height, int anchor)
    {
        data[offset] = (short)width;
        data[offset + 1] = (short)height;
        // A slot value of -1 means no stored object. The text setters pass the previous slot value
        // back to storeObject, so these must be set before the first call.
        data[offset + 20] = -1;
        data[offset + 22] = -1;
        data[offset + 2] = (short)anchor;
        data[offset + 7] = -1;
        data[offset + 8] = -1;
    }

    private static void resetSprite(short[] data, int offset)
    {
        short y = data[offset + 6];
        placeItem(data, offset, data[offset + 5], y, y);
    }

    public static void setScale(int scaleX, int scaleY)
    {
        offsetX = 2;
        offsetY = 2;
        layoutParts();
    }

    public int measureText(char[] chars, int offset, int length)
    {
        return drawGlyphs(null, chars, 0, length, 0, 0, 0);
    }

    public static int getIntValue(short[] data, int offset, int index)
    {
        // The low short must be masked, because sign extension would otherwise corrupt the upper
        // bits.
        return data[offset + index + 11] << 16 | data[offset + index + 12] & 0xffff;
    }

    public static int getCurrentId()
    {
        return activeId;
    }

    public static int getLastIndex()
    {
        return activeIndex;
    }

    public static int getLastState()
    {
        return currentIndex;
    }

    public static char[] getCharPage(int index)
    {
        return charPages[index];
    }

    private int[] readPixels(int x, int y, int width, int height)
    {
        // This replaces the pixels field with a new width*height buffer, and the scanline length
        // equals width.
        pixels = new int[width * height];
        getImage().getRGB(pixels, 0, width, x, y, width, height);
        return pixels;
    }

    /**
     * Any failure, such as a missing resource or bad image data, yields null instead of an
     * exception, so callers must check the result.
     */
    public static Image loadImage(String resourceName)
    {
        try
        {
            return Image.createImage(resourceName);
        }
        catch (Exception exception)
        {
            return null;
        }
    }

    public static void init(Controller handler, Controller display, Controller assets, Renderer baseFont, int totalFrames)
    {
        context = handler;
        Renderer.display = display;
        Renderer.assets = assets;
        // baseFont must be set before resetAll, which attaches it to both menu sprites. Its
        // parts[0] must be an Object[] holding an int[] of dimensions.
        Renderer.baseFont = baseFont;
        lineHeight = baseFont.getFrameWidth();
        alignFlags = 1;
        resetAll();
        pendingDirection = -1;
    }
}
