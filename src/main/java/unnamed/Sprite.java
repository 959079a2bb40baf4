package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static loaders for sprite, text, font and entry data, plus layout and painting of entries stored
 * in short arrays.
 */
public class Sprite {
    public static final String[] strings;
    public static final String[][] stringTables;
    public static final int[][][] frameData;
    public static final int[] offsets;
    public static final int[] sizes;
    public static final int[][][] colorTables;
    public static final int[][] colors;
    private static GameScreen config;
    private static int activeId;
    private static Vector eventQueue;
    private static Hashtable cache;
    private static int fontIndex;
    private static char[] charBuffer;
    private static GameScreen display;
    private static int[] baseIndexes;
    private static char[][][] charTable;
    private static int currentIndex = -1;
    private static GameScreen scrollPainter;
    private static int alignFlags;
    private static int[][] cache2;
    public static short[] activeFrame;
    static short[][] actionTable;
    static int frameBase;

    public static DataInputStream openStream(String name) {
        // The name is resolved against String's class, so a name without a leading '/' is looked
        // up under java/lang.
        InputStream in = name.getClass().getResourceAsStream(name);
        return new DataInputStream(in);
    }

    public static Sprite loadSprite(String file, String imageList) {
        // count the comma-separated image names
        int count = 0;
        if (imageList != null && imageList.length() != 0) {
            int comma = -1;
            count = 1;
            while (true) {
                comma = imageList.indexOf(',', comma + 1);
                if (comma == -1) {
                    break;
                }
                count++;
            }
        }

        String[] names = new String[count];
        int start = 0;
        for (int n = 0; n < count; n++) {
            int end = imageList.indexOf(',', start);
            if (end == -1) {
                end = imageList.length();
            }
            names[n] = imageList.substring(start, end);
            start = end + 1;
        }

        Sprite[] images = names.length != 0 ? new Sprite[names.length] : null;

        for (int n = 0; n < names.length; n++) {
            try {
                String key = names[n];
                boolean isMask = names[n].indexOf("mask") != -1;
                images[n] = (Sprite) cache.get(key);
                if (images[n] == null) {
                    if (isMask) {
                        // a mask image supplies the alpha channel of the image listed before it
                        String colorName = names[n - 1];
                        String maskName = names[n];
                        Image image;
                        try {
                            Image colorImage = loadImage(colorName);
                            int width = colorImage.getWidth();
                            int height = colorImage.getHeight();
                            int[] rgb = new int[width * height];
                            colorImage.getRGB(rgb, 0, width, 0, 0, width, height);
                            Image maskImage = loadImage(maskName);
                            int[] alpha = new int[width * height];
                            maskImage.getRGB(alpha, 0, width, 0, 0, width, height);
                            for (int p = 0; p < rgb.length; p++) {
                                // Keeps the colour's RGB and takes alpha from the mask's low byte:
                                // colour 0xFF123456 with mask 0xFF808080 gives 0x80123456.
                                rgb[p] = rgb[p] & 0xffffff | (alpha[p] & 0xff) << 24;
                            }
                            image = Image.createRGBImage(rgb, width, height, true);
                        } catch (Exception e) {
                            e.printStackTrace();
                            image = null;
                        }
                        images[n] = new Sprite(image);
                        // The colour and mask entries share one sprite, cached under the colour
                        // name. A mask name must come right after its colour name in the list.
                        images[n - 1] = images[n];
                        key = names[n - 1];
                    } else {
                        byte[] rawData = readBytes(names[n]);
                        images[n] = new Sprite(rawData);
                    }
                    cache.put(key, images[n]);
                }
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("xxx=" + e);
            }
        }

        Sprite result = null;
        try {
            DataInputStream in = openStream(file);
            try {
                int[] imageFlags = null;
                // The array length is the first value plus three header slots.
                short[] data = new short[readValue(in, 1) + 3];
                if (images != null) {
                    if (images.length != 0) {
                        imageFlags = new int[images.length];
                    } else {
                        imageFlags = null;
                    }
                }

                // the header packs the byte sizes of the following fields, two bits each
                int header = readValue(in, 1);
                int partIdSize = header & 3;
                int partCount = readValue(in, partIdSize);
                data[0] = (short) partCount;
                int frameIdSize = header >>> 6 & 3;
                int frameCount = readValue(in, frameIdSize);
                data[1] = (short) frameCount;
                int coordSize = header >>> 2 & 3;
                int animCount = readValue(in, 1);
                data[2] = (short) animCount;
                int sizeSize = header >>> 4 & 3;
                // Layout of data: [0..2] counts, then 8 shorts per frame, 2 per animation, then 5
                // per part from here on. With 2 frames and 1 animation, parts start at 3 + 16 + 2
                // = 21.
                int partBase = 3 + frameCount * 8 + animCount * 2;
                int pos = partBase;

                for (int p = 0; p < partCount; p++) {
                    int imageId = readValue(in, 0);
                    data[pos++] = (short) imageId;
                    if (imageId < 240) {
                        if (images != null && imageId < images.length && images[imageId] != null) {
                            images[imageId].getWidth3();
                            images[imageId].getHeight3();
                        }
                        data[pos++] = (short) readValue(in, coordSize);
                        data[pos++] = (short) readValue(in, coordSize);
                    } else {
                        // ids from 240 up are filled rectangles with a packed colour
                        int color = readValue(in, 4);
                        // The 32-bit colour is split over two shorts: 0x00FF8040 stores 0x8040,
                        // then 0x00FF.
                        data[pos++] = (short) color;
                        data[pos++] = (short) (color >> 16);
                    }
                    data[pos++] = (short) readValue(in, sizeSize);
                    data[pos++] = (short) readValue(in, sizeSize);
                }

                int framePos = 3;
                int offsetSize = header >>> 8 & 3;
                int partsCountSize = header >>> 12 & 3;
                int partOffsetSize = header >>> 14 & 3;
                int boundsSize = header >>> 10 & 3;
                for (int f = 0; f < frameCount; f++) {
                    short parts = (short) readValue(in, partsCountSize);
                    data[framePos++] = (short) readValue(in, offsetSize);
                    data[framePos++] = (short) readValue(in, offsetSize);
                    data[framePos++] = (short) readValue(in, boundsSize);
                    data[framePos++] = (short) readValue(in, boundsSize);
                    data[framePos++] = (short) readValue(in, frameIdSize);
                    data[framePos++] = (short) readValue(in, 1);
                    // Frame record: two offsets, two bounds, an id, a byte value, then where its
                    // part list starts in data and how many parts it has. Each part takes 4
                    // shorts.
                    data[framePos++] = (short) pos;
                    data[framePos++] = parts;
                    for (short k = 0; k < parts; k++) {
                        short partId = (short) readValue(in, partIdSize);
                        data[pos++] = partId;
                        data[pos++] = (short) readValue(in, partOffsetSize);
                        data[pos++] = (short) readValue(in, partOffsetSize);
                        short transform = (short) readValue(in, 0);
                        short imageId;
                        if (partId > 0) {
                            // Each part record is 5 shorts with the image id first, so partId * 5
                            // finds it. Part 0 is treated as image 0 here.
                            imageId = data[partBase + partId * 5];
                        } else {
                            imageId = 0;
                        }
                        if (imageFlags != null && imageId < imageFlags.length) {
                            imageFlags[imageId] |= transform;
                        }
                        data[pos++] = (short) bitToIndex(transform);
                    }
                }

                for (int a = 0; a < animCount; a++) {
                    short steps = (short) readValue(in, 1);
                    // Animation record: start of its steps in data and their count. Each step
                    // takes 3 shorts.
                    data[framePos++] = (short) pos;
                    data[framePos++] = steps;
                    short k = 0;
                    while (k < steps) {
                        k++;
                        data[pos++] = (short) readValue(in, frameIdSize);
                        data[pos++] = (short) readValue(in, 1);
                        data[pos++] = (short) bitToIndex(readValue(in, 0));
                    }
                }
                result = new Sprite(data, null, images);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            // missing or broken resource: return what was built so far
        }
        return result;
    }

    public static void loadCharTable(int slot, String file) {
        if (charBuffer != null) {
            int index = currentIndex != -1 ? currentIndex : 0;
            StringBuffer sb = new StringBuffer(file);
            int dotPos = file.lastIndexOf('.');
            char[] suffix;
            if (charBuffer != null) {
                // Two characters per index are inserted before the extension: with 'e','n',
                // "text.bin" becomes "texten.bin". The file name must contain a dot.
                suffix = new char[]{charBuffer[index << 1], charBuffer[(index << 1) + 1]};
            } else {
                suffix = null;
            }

            file = sb.insert(dotPos, suffix).toString();
        }

        char[][] tempTable = null;

        try {
            DataInputStream in = openStream(file);

            try {
                int count = in.readUnsignedByte();
                // baseIndexes holds running totals with [0] = 0, so slot s covers entries base[s]
                // up to base[s+1]. Counts 3 and 5 give {0, 3, 8}, and slot 1 is entries 3 to 7.
                baseIndexes = new int[count + 1];
                int total = 0;

                for (int n = 0; n < count; ++n) {
                    total += in.readShort();
                    baseIndexes[n + 1] = total;
                }

                int idx = 0;
                int first = baseIndexes[slot];
                int next = baseIndexes[slot + 1];
                char[][] table = new char[next - first][];

                // Entries have variable length, so every entry before the slot is read and
                // dropped.
                for (int n = 0; n < next; ++n) {
                    // Assigned before each read so a table filled only in part is kept when a read
                    // fails.
                    tempTable = table;
                    String entry = in.readUTF();
                    if (entry == null) {
                        break;
                    }

                    if (n >= first) {
                        table[idx++] = entry.toCharArray();
                    }
                }
                tempTable = table;
            } finally {
                in.close();
            }
        } catch (Exception e) {
            // keep whatever was read before the failure
        }

        // Sized only once, from the first file loaded. Later slots must fit within that count.
        if (charTable == null) {
            charTable = new char[baseIndexes != null ? baseIndexes.length - 1 : 0][][];
        }

        charTable[slot] = tempTable;
    }

    public static void loadFont(int[] slots, String file) {
        if (eventQueue == null) {
            eventQueue = new Vector();
        }

        String metrics = file + ".font";
        Object[] font = null;
        String imageName = file + ".png";
        // Asks for a collection before the image is allocated.
        System.gc();
        Image img = loadImage(imageName);

        try {
            DataInputStream in = openStream(metrics);
            short[] pageShifts;
            int lineHeight;
            int letterSpacing;
            byte baseline;
            int flags;
            String chars;
            short[] widths;

            try {
                in.readUnsignedByte();
                lineHeight = in.readUnsignedByte();
                letterSpacing = in.readUnsignedByte();
                flags = in.readUnsignedByte();
                baseline = in.readByte();
                chars = in.readUTF();
                widths = new short[chars.length() + 1];
                // One shift per glyph row of the image.
                pageShifts = new short[img.getHeight() / lineHeight];
                int width = img.getWidth();

                // glyph offsets; a glyph crossing the image edge continues on the next row
                for (int i = 1; i < widths.length; ++i) {
                    // Offsets are cumulative, with widths[0] = 0. With a 100-pixel image, offsets
                    // 0 and 90, and a 20-pixel glyph, 110 overflows: both are shifted by 10 to 100
                    // and 120, so the glyph starts the next row. Row 0's shift becomes 10 and the
                    // edge moves to 200.
                    widths[i] = (short) (in.readUnsignedByte() + widths[i - 1]);
                    if (widths[i] > width) {
                        short jump = (short) (width - widths[i - 1]);
                        pageShifts[(width - 1) / img.getWidth()] = jump;
                        width += img.getWidth();
                        widths[i] += jump;
                        widths[i - 1] += jump;
                    }
                }
            } finally {
                in.close();
            }

            // Font layout: [0] metrics, [1] characters, [2] offsets, [3] slots, [4] image, [5] row
            // shifts.
            font = new Object[6];
            font[5] = pageShifts;
            font[0] = new int[]{lineHeight, letterSpacing, baseline, flags};
            font[1] = chars;
            font[2] = widths;
            font[4] = img;
        } catch (Exception e) {
            font = null;
        }

        font[3] = slots;
        eventQueue.addElement(font);
    }

    public static void loadEntries(String file) {
        try {
            DataInputStream in = openStream(file);

            try {
                frameBase = in.read();
                int count = in.read();
                actionTable = new short[count][];

                for (int n = 0; n < count; ++n) {
                    int pos = 0;
                    in.readShort();
                    short[] stack = new short[in.readShort()];
                    actionTable[n] = stack;
                    // Set before the first record is read, so a record can overwrite it.
                    stack[9] = -1;

                    do {
                        short flags = in.readShort();
                        initFrameData(stack, pos, flags, in.readShort(), (short) in.read());
                        stack[pos + 24] = (short) in.readByte();
                        char[] secondary = null;
                        byte secondaryType = in.readByte();
                        if (secondaryType != 0 && secondaryType != -3) {
                            secondary = getChars(in.readInt());
                        }
                        char[] primary = null;
                        setTextSecondary(stack, pos, secondary, secondaryType);
                        byte primaryType = in.readByte();
                        if (primaryType != 0 && primaryType != -3) {
                            primary = getChars(in.readInt());
                        }
                        int size = 25;
                        int shift = 0;
                        setTextPrimary(stack, pos, primary, primaryType);

                        // flags hold 3-bit type codes, read from the highest one down
                        while (flags >>> shift != 0) {
                            shift += 3;
                        }
                        shift -= 3;

                        do {
                            switch (flags >>> shift) {
                                case 1:
                                    size = in.readShort();
                                    break;
                                case 2: {
                                    stack[pos + 25] = (short) in.read();
                                    int links = in.read();
                                    stack[pos + 26] = (short) links;
                                    for (int k = 0; k < links; ++k) {
                                        linkFrame(stack, pos, k, in.readShort());
                                    }
                                    size = links + 30;
                                    break;
                                }
                                case 3:
                                    stack[pos + 29] = -1;
                                    stack[pos + 25] = -1;
                                    stack[pos + 26] = -1;
                                    setText(stack, pos, getChars(in.readInt()));
                                    setFrameIndex(stack, pos, in.readShort());
                                    size = 30;
                                    break;
                                case 4:
                                    size = 27;
                                    // Two bytes, low byte first: 0x34 then 0x12 gives 0x1234.
                                    stack[pos + 26] = (short) (in.read() | in.read() << 8);
                                    stack[pos + 25] = -1;
                                    break;
                                case 25:
                                    stack[pos + 30] = (short) in.read();
                                    size = 33;
                                    break;
                                default:
                                    break;
                            }
                            shift -= 3;
                        } while (shift >= 0);

                        // The size set by the last matching code is the record length; it stays 25
                        // when no code matches. The record loop ends once pos reaches the length
                        // read from the stream.
                        pos += size;
                    } while (pos < stack.length);
                }
            } finally {
                in.close();
            }
        } catch (Exception e) {
            // missing or broken resource: keep what was loaded
        }
    }

    public static int layoutItem(short[] frame, int entry, int parentY, int startY, int endY) {
        switch (frame[entry]) {
            case 2: {
                int height;
                if (alignFlags != 0 && (frame[entry + 2] & 0x20) != 0) {
                    int top = 0;
                    if ((alignFlags & 1) != 0) {
                        endY -= 27;
                    }

                    if ((alignFlags & 2) != 0) {
                        endY -= 27;
                        top += 27;
                    }

                    setOrigin(frame, entry, 0, top);
                    // Each bit of alignFlags reserves 27 pixels, and bit 2 also moves the top
                    // down. With endY 300 and both bits set, endY becomes 246 and top 27. The
                    // height is the smaller of startY and endY.
                    height = endY >= startY ? startY : endY;
                } else {
                    height = startY;
                }

                int child = display.layoutNode(frame, entry, parentY, height, endY);
                short linkCount = frame[entry + 26];

                // remember the first and the last loaded child
                for (int k = 0; k < linkCount; ++k) {
                    if (isLoaded(frame, getLinkIndex(frame, entry, k))) {
                        frame[entry + 27] = (short) k;
                        break;
                    }
                }

                for (int k = linkCount - 1; k >= 0; --k) {
                    if (isLoaded(frame, getLinkIndex(frame, entry, k))) {
                        frame[entry + 28] = (short) k;
                        break;
                    }
                }

                return child;
            }
            case 3:
                return layoutLines(frame, entry, startY, endY, parentY, false, getCharData(frame, entry));
            case 4: {
                int body;
                if (frame[entry + 1] != 1) {
                    body = getChildFrame(frame, entry).getHeight3();
                } else {
                    // Kind 1 uses the stored height; otherwise the child sprite's height is used.
                    // Either is raised to at least startY.
                    body = frame[entry + 5];
                }
                if (body < startY) {
                    body = startY;
                }

                setOffsets(frame, entry, parentY, body);
                return body;
            }
            case 25:
                return measureItem(frame, entry, parentY, startY, endY);
            default:
                return 0;
        }
    }

    static void paintItem(short[] frame, int entry, Graphics g) {
        // Entries that aren't loaded are skipped along with their children.
        if (isLoaded(frame, entry)) {
            short dx = frame[entry + 3];
            short dy = frame[entry + 4];
            g.translate(dx, dy);
            short w = frame[entry + 5];
            short h = frame[entry + 6];
            int cx = g.getClipX();
            int cy = g.getClipY();
            int cw = g.getClipWidth();
            int ch = g.getClipHeight();
            boolean hidden = isHidden(frame, entry);
            if (isEnabled(frame, entry)) {
                boolean actionKey = GameScreen.isActionKey(frame[entry + 1]);
                // Action-key entries put the indicator at the horizontal centre; others put it 30
                // pixels from the right edge.
                int scrollX = actionKey ? w / 2 : w - 30;
                int scrollY = !actionKey ? 15 : 0;
                g.translate(scrollX, scrollY);
                short top = frame[entry + 17];
                short visible = frame[entry + 18];
                short total = frame[entry + 19];
                GameScreen painter = scrollPainter;
                // Arrows show when items lie above (top > 0) or below (top + visible < total). A
                // hidden entry shows both.
                painter.drawTouchRegions(frame, entry, g, top > 0 || hidden, top + visible < total || hidden);
                g.translate(-scrollX, -scrollY);
            }

            switch (frame[entry]) {
                case 2: {
                    short kind = frame[entry + 1];
                    paintBackground(frame, entry, g, w, h);
                    int first;
                    short shown;
                    int yc;
                    if (isEnabled(frame, entry)) {
                        int freeSpace = h - frame[entry + 29];
                        // The first shown child is the scroll position plus the first loaded link.
                        first = frame[entry + 17] + frame[entry + 27];
                        shown = frame[entry + 18];
                        // Centres the shown children: half the free space, minus the first child's
                        // y, plus 15.
                        yc = freeSpace / 2 - frame[getLinkIndex(frame, entry, first) + 4] + 15;
                    } else {
                        shown = frame[entry + 26];
                        yc = 0;
                        first = 0;
                    }

                    if (GameScreen.isSpecialKey(kind)) {
                        paintFrame(frame, entry, g, w, h);
                    }

                    g.translate(0, yc);
                    for (int k = first; k < first + shown; ++k) {
                        paintItem(frame, getLinkIndex(frame, entry, k), g);
                    }
                    g.translate(0, -yc);
                    break;
                }
                case 3:
                    drawEntry(frame, entry, g, w, h);
                    break;
                case 4: {
                    paintBackground(frame, entry, g, w, h);
                    Sprite sprite = getChildFrame(frame, entry);
                    short autoFormat = frame[entry + 26];
                    int startX = 0;
                    // Mask 0xd: 4 places the sprite at the left, 1 centres it, anything else
                    // places it at the right. Mask 0x32 picks top (16), centre (2) or bottom the
                    // same way.
                    int alignX = autoFormat & 0xd;
                    if (alignX != 4) {
                        startX = w - sprite.getWidth3();
                        if (alignX == 1) {
                            startX /= 2;
                        }
                    }

                    int alignY = autoFormat & 0x32;
                    int sprY = 0;
                    if (alignY != 16) {
                        sprY = h - sprite.getHeight3();
                        if (alignY == 2) {
                            sprY /= 2;
                        }
                    }

                    // tile horizontally and/or vertically when requested
                    boolean tileX = (autoFormat & 0x100) != 0;
                    if (tileX) {
                        // Steps back until the first tile starts at or left of the edge. With w
                        // 100, a 30-pixel sprite and startX 70, it reaches -20, and tiles go at
                        // -20, 10, 40 and 70. Sprite width and height must be positive when
                        // tiling, or these loops never end.
                        while (startX > 0) {
                            startX -= sprite.getWidth3();
                        }
                    }

                    boolean tileY = (autoFormat & 0x200) != 0;
                    if (tileY) {
                        while (sprY > 0) {
                            sprY -= sprite.getHeight3();
                        }
                    }

                    int sprX = startX;
                    while (true) {
                        sprite.drawAt(g, sprX, sprY);
                        if (tileX) {
                            sprX += sprite.getWidth3();
                            if (sprX < w) {
                                continue;
                            }
                        }
                        if (!tileY) {
                            break;
                        }
                        sprY += sprite.getHeight3();
                        if (sprY >= h) {
                            break;
                        }
                        sprX = startX;
                    }
                    break;
                }
                case 25:
                    drawEntry(frame, entry, g, w, h);
                    break;
                default:
                    break;
            }

            // Restores the clip and origin so changes made while drawing this entry don't reach
            // its siblings.
            g.setClip(cx, cy, cw, ch);
            g.translate(-dx, -dy);
        }
    }
}
