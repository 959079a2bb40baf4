/*
 * Loads packed sprite, font and string-table resources, and runs a screen UI whose nodes live as
 * fixed-offset records inside short arrays. A Sprite instance is one of three things: an image
 * (parts[0] is an Image), a loaded sprite (parts holds the short[] frame data, a values array and
 * the child image Sprites), or a font wrapper whose parts[0] is the Object[] that loadFont built.
 * The static side keeps the screen in currentData. selectFrame or loadFrame installs a node array,
 * prepareNodes and layoutItem fill in positions and sizes, and paintItem, updateNode, handleKey
 * and handlePointer then read and change it. Objects a short can't hold, such as labels, line
 * arrays, fonts and images, go into objectTable, and each node keeps only their index. init has to
 * run first: it sets the canvases used for layout and callbacks and, through resetAll, creates
 * objectTable, which loadEntries and layout already write to.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {
    public static String[] strings;
    public static String[][] stringTables;
    public static int[][][] frameData;
    public static int[] offsets;
    public static int[] sizes;
    public static int[][][] colorTables;
    public static int[][] colors;
    /**
     * Receives each queued action of sequence through handleAction while runSequence works through
     * the queue.
     */
    private static GameCanvas handler;
    /**
     * Id of the frame most recently applied. handlePointer treats 0 specially: it skips
     * hit-testing and keeps a tapped soft key in pendingSoftKey instead of running its actions.
     */
    private static int activeId;
    /**
     * One Object[] per successful loadFont call. findFont scans them in load order, so when two
     * fonts list the same slot the one loaded first wins.
     */
    private static Vector fonts;
    /**
     * Image Sprites by resource name, kept across loadSprite calls so that sprites sharing an
     * image decode it once.
     */
    private static Hashtable cache;
    private static int sequenceIndex;
    /**
     * Two characters per language, taken as a pair by language index when loadCharTable builds a
     * file name.
     */
    private static char[] languageCodes;
    private static GameCanvas display;
    /**
     * Running totals of the per-slot string counts read by loadCharTable. Slot s owns text ids
     * from baseIndexes[s] up to, but not including, baseIndexes[s + 1].
     */
    private static int[] baseIndexes;
    private static char[][][] charTable;
    /**
     * -1 means no language was chosen, and loadCharTable then uses the codes of language 0.
     */
    private static int language = -1;
    private static GameCanvas scrollPainter;
    /**
     * Bit 1 reserves a 27-pixel soft-key bar at the bottom and bit 2 one at the top, for
     * containers with flag 0x20. init sets only bit 1.
     */
    private static int softKeyBars;
    private static int[][] cache2;
    /**
     * The unedited node array of the frame picked by selectFrame. loadFrame leaves it as it was.
     */
    public static short[] activeFrame;
    /**
     * Node arrays from loadEntries, where frame id f sits at index f - frameBase.
     */
    static short[][] frames;
    static int frameBase;
    public static int[][] animCounts;
    public static short[][][] frameData2;
    public static int[][][][] animations;
    public static int[][] clipRects;
    /**
     * The node array of the frame on screen. Focus, key, pointer, update and paint code all work
     * on it, using node offsets as indexes.
     */
    private static short[] currentData;
    private static boolean needsRedraw;
    private static Random random;
    private static Vector objectTable;
    /**
     * Action ids handed to runSequence, which clears this once every action has run.
     */
    private static int[] sequence;
    /**
     * Cursor blink countdown for the edit field. updateNode takes 65 off per call, and setFocus
     * and the key code reset it to 500. From 500 the eighth call goes below zero (500 - 8 * 65 =
     * -20) and flips the phase.
     */
    private static int animTimer;
    private static int[][] colorPalette;
    private static char[][] charPages;
    private static GameCanvas context;
    private static boolean blinkState;
    private static GameCanvas assets;
    /**
     * Offset of the focused node in currentData. applyFrame resets it to -1 for each new frame.
     */
    private static int activeIndex;
    private static Sprite baseFont;
    private static int lineHeight;
    private static int marginX;
    private static int marginY;
    /**
     * The label arrays last laid out. refreshMenuTexts compares them by reference, so a changed
     * label must be a new array to be picked up.
     */
    private static char[] leftMenuText;
    private static char[] rightMenuText;
    private static int[][] rows;
    /**
     * Text-node records of 30 shorts for the two soft-key labels. layoutSoftKeys positions them
     * and drawSoftKeys draws them.
     */
    private static short[] leftData;
    private static short[] rightData;
    private static int[][] cells;
    /**
     * Side of a soft key tapped while activeId is 0 (0 left, 2 right), or -1. takePendingSoftKey
     * hands it out once.
     */
    private static int pendingSoftKey;
    /**
     * Per-timer start times from currentTimeTicks. A nonzero delays entry is the time the timer
     * stopped, so getElapsed then gives the fixed span; 0 means the timer still runs.
     */
    public static long[] frameTimes;
    public static long[] delays;
    /**
     * drawFrame reads index 1 as a frame number, and setFlag12 writes index 12. readPixels
     * replaces the whole array.
     */
    public int pixels[];
    /**
     * Its shape depends on the constructor: one Image for an image Sprite; frame data, values and
     * child image Sprites for a loaded sprite; and the loadFont array for a font wrapper.
     */
    public Object parts[];
    public static String[] names;
    public static String[][] nameTables;
    public static int[][][] layoutTables;
    public static int[] values;
    public static int[][][] offsetTables;
    public static int[][] valueTables;
    public static short[][][] shortTables;
    public static int[][][][] nestedTables;
    public static int[][] rangeTables;
    private static int lastKey;
    private static Vector entries;
    /**
     * Edit-field state: -1 when no field is being edited, 0 when the text is full and no cursor
     * shows, and 3 and 4 for the on and off phases of the blinking cursor (3 ^ 7 = 4 and 4 ^ 7 =
     * 3).
     */
    private static int mode;
    private static GameCanvas secondaryDisplay;
    /**
     * Pointer gesture state: 0 idle, 1 pressed on a soft key, 2 tracking focus under the finger, 3
     * drag-scrolling hitNode.
     */
    private static int touchState;
    private static int lastTouchY;
    /**
     * The node hit by the press, or for states 2 and 3 the container found above it.
     */
    private static int hitNode;
    static short[][] dataBlocks;
    static int baseIndex;
    public int[] frameOffsets;

    /**
     * Class.getResourceAsStream on String's class resolves a relative name against that class's
     * package, so resource names need a leading '/' to be found from the root of the resources.
     */
    public static DataInputStream openStream(String name) {
        InputStream in = name.getClass().getResourceAsStream(name);
        return new DataInputStream(in);
    }

    /**
     * Builds a loaded sprite from a binary description and a comma-separated list of image
     * resources, whose order gives the image ids that module records use. Returns null when the
     * description can't be opened or read fully. Images that fail to load stay null in the array.
     */
    public static Sprite loadSprite(String file, String imageList) {
        if (cache == null) {
            cache = new Hashtable();
        }

        // count the comma-separated image names
        int count = 0;
        if (imageList != null && imageList.length() != 0) {
            int comma = -1;
            // A non-empty list has one more name than it has commas, so "a,b,c" gives count 3. A
            // null or empty list gives no names, and images stays null.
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
            // Each name runs from start to the next comma, or to the end for the last name; start
            // then moves past the comma.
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
                // Any name containing "mask" is taken as the alpha mask of the name just before
                // it, so a mask name needs a colour image listed ahead of it.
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
                                // Keeps the colour image's RGB and takes alpha from the low (blue)
                                // byte of the mask pixel, so a mask pixel 0xFF404040 gives alpha
                                // 0x40. The mask must be at least as large as the colour image,
                                // because both reads use the colour image's size.
                                rgb[p] = rgb[p] & 0xffffff | (alpha[p] & 0xff) << 24;
                            }
                            image = Image.createRGBImage(rgb, width, height, true);
                        } catch (Exception e) {
                            e.printStackTrace();
                            image = null;
                        }
                        images[n] = new Sprite(image);
                        // The colour slot and the mask slot share one combined Sprite. It is
                        // cached under the colour name, replacing any entry there, so a later list
                        // naming that colour image gets the combined one.
                        images[n - 1] = images[n];
                        key = names[n - 1];
                    } else {
                        // A plain image is decoded from the raw resource bytes.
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
                // The first unsigned short counts the shorts after the three header shorts (part
                // count, frame count, animation count), so it sizes the whole array.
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
                // The size codes go to readValue: 0 unsigned byte, 1 unsigned short, 2 signed
                // byte, 3 signed short. Bits 0-1 give part ids, 2-3 module coordinates, 4-5 module
                // sizes, 6-7 frame ids, 8-9 frame offsets, 10-11 frame bounds, 12-13 part counts
                // and 14-15 part offsets.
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
                // Frame records (8 shorts each) start at 3, animation records (2 shorts each)
                // follow them, and module records (5 shorts each) start at partBase. Part and step
                // lists are appended after the modules, with pos as the write position.
                int partBase = 3 + frameCount * 8 + animCount * 2;
                int pos = partBase;

                // A module record is image id, source x, source y, width and height. For a colour
                // rectangle the two middle shorts hold the low and high halves of the colour.
                for (int p = 0; p < partCount; p++) {
                    int imageId = readValue(in, 0);
                    data[pos++] = (short) imageId;
                    if (imageId < 240) {
                        if (images != null && imageId < images.length && images[imageId] != null) {
                            images[imageId].getWidth();
                            images[imageId].getHeight();
                        }
                        data[pos++] = (short) readValue(in, coordSize);
                        data[pos++] = (short) readValue(in, coordSize);
                    } else {
                        // ids from 240 up are filled rectangles with a packed colour
                        int color = readValue(in, 4);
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
                // Each frame record is written in place: left offset, top offset, width, height, a
                // frame-id-sized value, an unsigned short, the start of its part list and the part
                // count. The part entries themselves go after the modules, 4 shorts each.
                for (int f = 0; f < frameCount; f++) {
                    short parts = (short) readValue(in, partsCountSize);
                    data[framePos++] = (short) readValue(in, offsetSize);
                    data[framePos++] = (short) readValue(in, offsetSize);
                    data[framePos++] = (short) readValue(in, boundsSize);
                    data[framePos++] = (short) readValue(in, boundsSize);
                    data[framePos++] = (short) readValue(in, frameIdSize);
                    data[framePos++] = (short) readValue(in, 1);
                    data[framePos++] = (short) pos;
                    data[framePos++] = parts;
                    for (short k = 0; k < parts; k++) {
                        short partId = (short) readValue(in, partIdSize);
                        data[pos++] = partId;
                        data[pos++] = (short) readValue(in, partOffsetSize);
                        data[pos++] = (short) readValue(in, partOffsetSize);
                        // Each part entry is module id, x offset, y offset and the transform
                        // turned into a drawRegion transform index.
                        short transform = (short) readValue(in, 0);
                        short imageId;
                        if (partId > 0) {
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

                // framePos has reached the end of the frame records, so animation records land
                // right after them, where getAnimationBase looks. Each step takes 3 shorts (frame
                // id, an unsigned short and a transform index), as getFrameIndex reads them.
                for (int a = 0; a < animCount; a++) {
                    short steps = (short) readValue(in, 1);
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
                // The values slot of the new sprite is left null.
                result = new Sprite(data, null, images);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            // missing or broken resource: return what was built so far
        }
        return result;
    }

    /**
     * Loads the strings of one slot from a string-table file into charTable[slot], where getChars
     * later finds them by global text id.
     */
    public static void loadCharTable(int slot, String file) {
        if (languageCodes != null) {
            int index = language != -1 ? language : 0;
            StringBuffer sb = new StringBuffer(file);
            int dotPos = file.lastIndexOf('.');
            char[] suffix = new char[]{languageCodes[index << 1], languageCodes[(index << 1) + 1]};

            // The language code goes right before the last dot: with the pair 'x','y', "text.bin"
            // becomes "textxy.bin". The name must contain a dot.
            file = sb.insert(dotPos, suffix).toString();
        }

        char[][] tempTable = null;

        try {
            DataInputStream in = openStream(file);

            try {
                // The file starts with the slot count and one short per slot giving its number of
                // strings. With counts 3 and 5, baseIndexes becomes {0, 3, 8}.
                int count = in.readUnsignedByte();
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

                // Strings of earlier slots are read and dropped, because the stream has no offsets
                // to seek to. For slot 1 in the example, the loop reads 8 strings and keeps the
                // last 5.
                for (int n = 0; n < next; ++n) {
                    // tempTable points at the table from the start, so a failure midway still
                    // stores the strings read so far, with null for the rest.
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

        // The slot array is created once, sized from the slot count of the first file loaded.
        if (charTable == null) {
            charTable = new char[baseIndexes != null ? baseIndexes.length - 1 : 0][][];
        }

        charTable[slot] = tempTable;
    }

    /**
     * Registers a bitmap font for the given font slots, from a metrics file and an image holding
     * rows of glyphs.
     */
    public static void loadFont(int[] slots, String file) {
        if (fonts == null) {
            fonts = new Vector();
        }

        String metrics = file + ".font";
        Object[] font = null;
        String imageName = file + ".png";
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
                // The metrics start with a skipped byte, then line height, letter spacing, a flags
                // byte and a signed baseline. Then come the glyph characters and one width byte
                // per glyph.
                in.readUnsignedByte();
                lineHeight = in.readUnsignedByte();
                letterSpacing = in.readUnsignedByte();
                flags = in.readUnsignedByte();
                baseline = in.readByte();
                chars = in.readUTF();
                widths = new short[chars.length() + 1];
                // One row shift per image row of glyphs, each row lineHeight pixels tall.
                pageShifts = new short[img.getHeight() / lineHeight];
                int width = img.getWidth();

                // glyph offsets; a glyph crossing the image edge continues on the next row
                for (int i = 1; i < widths.length; ++i) {
                    // widths holds running offsets into one long strip made of all image rows laid
                    // end to end. Glyph k spans widths[k] to widths[k + 1], and width is the strip
                    // offset where the current row ends.
                    widths[i] = (short) (in.readUnsignedByte() + widths[i - 1]);
                    if (widths[i] > width) {
                        // The glyph is pushed to the start of the next row, and the gap is noted
                        // for the row. With an image 100 wide, offsets 60 and 90, and a next width
                        // of 20: 110 passes 100, jump is 10, the offsets become 100 and 120, and
                        // row 0's shift is 10. When drawn, the glyph from 60 therefore ends at 100
                        // - 10 = 90, and the new glyph starts at x 0 of row 1.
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

            // Font layout: [0] int[]{lineHeight, letterSpacing, baseline, flags}, [1] glyph
            // characters, [2] offsets, [3] slots, [4] image, [5] row shifts. getLineHeight,
            // findFont and drawGlyphs read these indexes.
            font = new Object[6];
            font[5] = pageShifts;
            font[0] = new int[]{lineHeight, letterSpacing, baseline, flags};
            font[1] = chars;
            font[2] = widths;
            font[4] = img;
        } catch (Exception e) {
            // an unreadable font is not registered, so its slots fall back to the base font
            return;
        }

        font[3] = slots;
        fonts.addElement(font);
    }

    /**
     * Reads the screen descriptions: a base frame id, a frame count, and for each frame a node
     * array filled record by record until its declared length is used up.
     */
    public static void loadEntries(String file) {
        try {
            DataInputStream in = openStream(file);

            try {
                frameBase = in.read();
                int count = in.read();
                frames = new short[count][];

                for (int n = 0; n < count; ++n) {
                    int pos = 0;
                    // The first short of each frame is skipped. The second is the length of its
                    // node array in shorts.
                    in.readShort();
                    short[] stack = new short[in.readShort()];
                    frames[n] = stack;
                    // The root record at offset 0 has no parent, so upward walks through slot 9
                    // stop there.
                    stack[9] = -1;

                    do {
                        short flags = in.readShort();
                        // The first short is the packed type word stored at slot 0, followed by
                        // the kind and one byte of node flags.
                        initNode(stack, pos, flags, in.readShort(), (short) in.read());
                        stack[pos + 24] = (short) in.readByte();
                        char[] leftLabel = null;
                        byte leftAction = in.readByte();
                        // A label text id follows only for actions other than 0 (inherit from the
                        // parent) and -3 (none). Both sides then store their label and action.
                        if (leftAction != 0 && leftAction != -3) {
                            leftLabel = getChars(in.readInt());
                        }
                        char[] rightLabel = null;
                        setLeftSoftKey(stack, pos, leftLabel, leftAction);
                        byte rightAction = in.readByte();
                        if (rightAction != 0 && rightAction != -3) {
                            rightLabel = getChars(in.readInt());
                        }
                        int size = 25;
                        int shift = 0;
                        setRightSoftKey(stack, pos, rightLabel, rightAction);

                        // flags hold 3-bit type codes, read from the highest one down
                        while (flags >>> shift != 0) {
                            shift += 3;
                        }
                        shift -= 3;

                        do {
                            // Each step switches on the type word shifted down to that group, that
                            // is, the prefix so far. For an edit field with word 25 (octal 31),
                            // the first step sees 3 and reads the text part (size 30). The second
                            // sees 25 and reads the maximum length into slot 32 (size 33).
                            switch (flags >>> shift) {
                                case 1:
                                    // Type code 1 gives the record size explicitly.
                                    size = in.readShort();
                                    break;
                                case 2: {
                                    // A container reads a byte for slot 25, then its link count
                                    // and each child's offset. linkFrame also writes each child's
                                    // parent and index. The record is 30 shorts plus one per link.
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
                                    // The object slots are set to -1 first, so setText appends a
                                    // new objectTable entry instead of overwriting one.
                                    stack[pos + 29] = -1;
                                    stack[pos + 25] = -1;
                                    stack[pos + 26] = -1;
                                    setText(stack, pos, getChars(in.readInt()));
                                    setFontSlot(stack, pos, in.readShort());
                                    size = 30;
                                    break;
                                case 4:
                                    size = 27;
                                    // An image node reads its alignment word as two bytes, low
                                    // byte first.
                                    stack[pos + 26] = (short) (in.read() | in.read() << 8);
                                    stack[pos + 25] = -1;
                                    break;
                                case 25:
                                    stack[pos + 32] = (short) in.read();
                                    size = 33;
                                    break;
                                default:
                                    break;
                            }
                            shift -= 3;
                        } while (shift >= 0);

                        // Records are packed back to back, so the type-specific size decides where
                        // the next record begins.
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

    /**
     * Lays out one node within the given width and height limits and returns its height. The
     * switch uses the whole type word, so word 25 takes the edit-field branch rather than the text
     * branch.
     */
    public static int layoutItem(short[] frame, int entry, int width, int minHeight, int maxHeight) {
        switch (frame[entry]) {
            case 2: {
                int height;
                if (softKeyBars != 0 && (frame[entry + 2] & 0x20) != 0) {
                    int top = 0;
                    if ((softKeyBars & 1) != 0) {
                        maxHeight -= 27;
                    }

                    if ((softKeyBars & 2) != 0) {
                        maxHeight -= 27;
                        top += 27;
                    }

                    setOrigin(frame, entry, 0, top);
                    // Each bit of softKeyBars reserves 27 pixels, and bit 2 also moves the top
                    // down. With maxHeight 300 and both bits set, maxHeight becomes 246 and top
                    // 27. The height is the smaller of minHeight and maxHeight.
                    height = maxHeight >= minHeight ? minHeight : maxHeight;
                } else {
                    height = minHeight;
                }

                // The display lays out the container's children and returns the height. The first
                // and last shown links are then recorded in slots 27 and 28; they stay unchanged
                // if no child is shown.
                int child = display.layoutNode(frame, entry, width, height, maxHeight);
                short linkCount = frame[entry + 26];

                // remember the first and the last shown child
                for (int k = 0; k < linkCount; ++k) {
                    if (isShown(frame, getLinkIndex(frame, entry, k))) {
                        frame[entry + 27] = (short) k;
                        break;
                    }
                }

                for (int k = linkCount - 1; k >= 0; --k) {
                    if (isShown(frame, getLinkIndex(frame, entry, k))) {
                        frame[entry + 28] = (short) k;
                        break;
                    }
                }

                return child;
            }
            case 3:
                // Text nodes wrap to the width without a cursor.
                return layoutLines(frame, entry, minHeight, maxHeight, width, false, getText(frame, entry));
            case 4: {
                int body;
                if (frame[entry + 1] != 1) {
                    body = getImageSprite(frame, entry).getHeight();
                } else {
                    // Kind 1 uses the stored height; otherwise the child sprite's height is used.
                    // Either is raised to at least minHeight.
                    body = frame[entry + 5];
                }
                if (body < minHeight) {
                    body = minHeight;
                }

                setSize(frame, entry, width, body);
                return body;
            }
            case 25:
                return layoutEditField(frame, entry, width, minHeight, maxHeight);
            default:
                return 0;
        }
    }

    static void paintItem(short[] frame, int entry, Graphics g) {
        // Entries that aren't shown are skipped along with their children.
        if (isShown(frame, entry)) {
            // Each entry draws in its own coordinates. The origin is translated in and taken out
            // again at the end, and the clip saved here is restored, so each sibling starts from
            // the parent's state.
            short dx = frame[entry + 3];
            short dy = frame[entry + 4];
            g.translate(dx, dy);
            short w = frame[entry + 5];
            short h = frame[entry + 6];
            int cx = g.getClipX();
            int cy = g.getClipY();
            int cw = g.getClipWidth();
            int ch = g.getClipHeight();
            boolean wraps = wrapsAround(frame, entry);
            if (isWindowed(frame, entry)) {
                boolean centred = GameCanvas.centresScrollMarks(frame[entry + 1]);
                // Centred kinds put the scroll marks at the horizontal centre; others put them 30
                // pixels from the right edge.
                int scrollX = centred ? w / 2 : w - 30;
                int scrollY = !centred ? 15 : 0;
                g.translate(scrollX, scrollY);
                short top = frame[entry + 17];
                short visible = frame[entry + 18];
                short total = frame[entry + 19];
                // Arrows show when items lie above (top > 0) or below (top + visible < total). A
                // wrapping entry shows both.
                scrollPainter.drawScrollMarks(frame, entry, g, top > 0 || wraps, top + visible < total || wraps);
                g.translate(-scrollX, -scrollY);
            }

            switch (frame[entry]) {
                case 2: {
                    short kind = frame[entry + 1];
                    paintBackground(frame, entry, g, w, h);
                    int first;
                    short shown;
                    int yc;
                    if (isWindowed(frame, entry)) {
                        // findNodeAt uses the same offset. With h 200 and 150 used, half the free
                        // space is 25. A first child at y 60 then gives yc = 25 - 60 + 15 = -20,
                        // so that child is drawn at y 40.
                        int freeSpace = h - frame[entry + 29];
                        // The first shown child is the scroll position plus the first shown link.
                        first = frame[entry + 17] + frame[entry + 27];
                        shown = frame[entry + 18];
                        yc = freeSpace / 2 - frame[getLinkIndex(frame, entry, first) + 4] + 15;
                    } else {
                        shown = frame[entry + 26];
                        yc = 0;
                        first = 0;
                    }

                    if (GameCanvas.hasBorder(kind)) {
                        paintFrame(frame, entry, g, w, h);
                    }

                    g.translate(0, yc);
                    // A windowed container paints only the children in its window; any other
                    // container paints every link.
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
                    Sprite sprite = getImageSprite(frame, entry);
                    short autoFormat = frame[entry + 26];
                    int startX = 0;
                    // LEFT places the sprite at the left, HCENTER centres it, anything else
                    // places it at the right. TOP, VCENTER or anything else pick the row the same
                    // way.
                    int alignX = autoFormat & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT);
                    if (alignX != Graphics.LEFT) {
                        startX = w - sprite.getWidth();
                        if (alignX == Graphics.HCENTER) {
                            startX /= 2;
                        }
                    }

                    int alignY = autoFormat & (Graphics.TOP | Graphics.VCENTER | Graphics.BOTTOM);
                    int sprY = 0;
                    if (alignY != Graphics.TOP) {
                        sprY = h - sprite.getHeight();
                        if (alignY == Graphics.VCENTER) {
                            sprY /= 2;
                        }
                    }

                    // tile horizontally and/or vertically when requested
                    boolean tileX = (autoFormat & 0x100) != 0;
                    // Tiling first moves the start left past the edge so the tiles cover the whole
                    // width. Width 100, a sprite 30 wide and HCENTER give startX 35, then 5, then
                    // -25, so tiles are drawn at -25, 5, 35, 65 and 95.
                    if (tileX) {
                        while (startX > 0) {
                            startX -= sprite.getWidth();
                        }
                    }

                    boolean tileY = (autoFormat & 0x200) != 0;
                    if (tileY) {
                        while (sprY > 0) {
                            sprY -= sprite.getHeight();
                        }
                    }

                    int sprX = startX;
                    while (true) {
                        sprite.drawAt(g, sprX, sprY);
                        // Steps along the row until it passes the width. Then it moves down a row
                        // if vertical tiling is on, or stops.
                        if (tileX) {
                            sprX += sprite.getWidth();
                            if (sprX < w) {
                                continue;
                            }
                        }
                        if (!tileY) {
                            break;
                        }
                        sprY += sprite.getHeight();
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

            g.setClip(cx, cy, cw, ch);
            g.translate(-dx, -dy);
        }
    }

    /**
     * Returns true when the key is left for the parent. After the shared fire handling, keys 15
     * and 13 scroll the text by one line, because scrollNode treats an even amount as a number of
     * lines.
     */
    public static boolean handleTextKey(short[] data, int node, int key)
    {
        boolean passed = handleEvent(data, node, key);

        if (passed)
        {
            if (key == 15 || key == 13)
            {
                // Shift binds looser than subtraction, so the argument is (key - 14) << 1: 2 for
                // key 15 and -2 for key 13. With the flag set, these two keys report true only
                // when the scroll did not happen.
                return !scrollNode(data, node, key - 14 << 1);
            }
        }

        return passed;
    }

    public static boolean hasTag(short[] data, int node, int tag)
    {
        // This compares the whole remaining value, not the low three bits. It is true only when
        // tag equals data[node] shifted right by a multiple of three, so 93 matches 93, 11 and 1.
        // A negative short sign-extends, but the unsigned shift still reaches zero within eleven
        // steps.
        for (int n = data[node]; n != 0; n >>>= 3)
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

        // Returns 0 to max inclusive, so max 5 gives 0 to 5. The 24-bit mask keeps the value
        // non-negative before the modulo. max -1 returns 0.
        return max + 1 != 0 ? (random.nextInt() & 0xffffff) % (max + 1) : 0;
    }

    Sprite(short[] frames, int[] values, Sprite[] children)
    {
        this(frames, values, children, false);
    }

    /**
     * Returns -1 until initTimers has run, the fixed span of a stopped timer, or the time since
     * startTimer for a running one.
     */
    public static long getElapsed(int index)
    {
        if (delays != null)
        {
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
        // Restarts the timer and marks it as running.
        frameTimes[index] = currentTimeTicks();
        delays[index] = 0;
    }

    public static void buildShadeTable()
    {
        // Builds 64 shade levels, each a 20x20 grid of ARGB cells with white rings whose alpha
        // fades with the radius. Cells that no ring touches stay 0.
        colorPalette = new int[64][400];

        for (int level = 0; level < 64; level++)
        {
            // Level 63 gives base 63 * 255 / 64 = 251, and step is base / 10 in 20.12 fixed point,
            // so alpha drops by about a tenth of base per ring. Radius 9 of level 63 gets 251 -
            // 225 = 26.
            int base = (level * 255) / 64;
            int step = (base << 12) / 10;

            for (int radius = 0; radius < 10; radius++)
            {
                int alpha = base - ((radius * step) >> 12);

                // Plot a ring of the given radius into a 20x20 cell grid
                for (int angle = 0; angle < 25735; angle += 201)
                {
                    // The angle covers one whole turn in 129 steps of 201. A radius of at most 9
                    // keeps px and py between 1 and 19, inside the 20-cell rows.
                    int px = 10 + ((radius * sine(angle)) >> 12);
                    int py = 10 + ((radius * cosine(angle)) >> 12);
                    int cell = px + py * 20;
                    colorPalette[level][cell] = ((alpha & 255) << 24) | 0xffffff;
                }
            }
        }
    }

    /**
     * Reads a length-prefixed list packed into a string: the char at offset is the count, and each
     * following char is one value from 0 to 65535.
     */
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
                // So char 32768 becomes -1 and char 40000 becomes -7233.
                value = 32767 - value;
            }

            values[n] = (short)value;
        }

        return values;
    }

    public static int getMaxWidth(char[][] lines, Sprite font)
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

    /**
     * count is a size code, not a byte count: 0 unsigned byte, 1 unsigned short, 2 signed byte, 3
     * signed short, 4 int. Any other code reads nothing and gives 0.
     */
    public static int readValue(DataInputStream stream, int count) throws IOException
    {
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

    /**
     * Maps a single transform bit to the MIDP drawRegion transform constant. Bits 2, 4 and 8
     * rotate by 90, 180 and 270 (5, 3, 6), and 16 mirrors (2). Bits 32, 64 and 128 mirror and
     * rotate by 90, 180 and 270 (7, 1, 4). Any other value, combined bits included, gives 0: no
     * transform.
     */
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

        return 0;
    }

    /**
     * Returns the array only when frame i has a part with module id j; findItemIndex also writes
     * that part's values into it. The array needs at least 4 entries.
     */
    public int[] checkRange(int array[], int i, int j)
    {
        return findItemIndex(array, i, j, 0) >= 0 ? array : null;
    }

    private void setFlag12(boolean flag)
    {
        pixels[12] = flag ? 1 : 0;
    }

    public static void drawSoftKeys(Graphics g)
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

    /**
     * Picks up the labels that context holds now. Only a changed array is measured again, and both
     * labels are then placed in the corners again because their sizes may have changed.
     */
    public static void refreshMenuTexts()
    {
        char[] left = context.leftLabel;
        if (left != leftMenuText)
        {
            leftMenuText = left;
            setTextLines(leftData, 0, new char[][]{left});
        }

        char[] right = context.rightLabel;
        if (right != rightMenuText)
        {
            rightMenuText = right;
            setTextLines(rightData, 0, new char[][]{right});
        }

        layoutSoftKeys();
    }

    /**
     * Works through the queued actions across several calls. Once the index is past the end, the
     * next call clears the queue.
     */
    public static void runSequence()
    {
        if (sequence != null)
        {
            if (sequenceIndex < sequence.length)
            {
                long start = System.currentTimeMillis();

                // Run queued actions for at most 100 ms per call
                do
                {
                    // sequenceIndex is the read position in sequence. At least one action runs
                    // per call even past the 100 ms budget, and the next call resumes where this
                    // one stopped.
                    handler.handleAction(sequence[sequenceIndex]);
                }
                while (++sequenceIndex < sequence.length && System.currentTimeMillis() - start < 100);

                return;
            }

            sequence = null;
        }
    }

    /**
     * Uses the current game's fixedTime when it is not -1, so timers can run on a held time;
     * otherwise it uses the wall clock.
     */
    public static long currentTimeTicks()
    {
        long time = Game.current.fixedTime;
        if (time == -1)
        {
            return System.currentTimeMillis();
        }

        return time;
    }

    /**
     * Counts as one page while no pages are loaded.
     */
    public static int getPageCount()
    {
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

    public static int takePendingSoftKey()
    {
        // A value of -1 means no soft key is pending. Reading it clears it, so each soft key is
        // delivered once.
        int softKey = pendingSoftKey;
        pendingSoftKey = -1;
        return softKey;
    }

    public static boolean takeRedrawFlag()
    {
        boolean redraw = needsRedraw;
        needsRedraw = false;
        return redraw;
    }

    public Sprite getParent()
    {
        return (Sprite)parts[1];
    }

    public short[] getFrameData()
    {
        return (short[])parts[0];
    }

    private Image getImage()
    {
        return (Image)parts[0];
    }

    private Sprite[] getChildren()
    {
        return (Sprite[])parts[2];
    }

    /**
     * Valid only on a font wrapper from findFont, or a baseFont built the same way: parts[0] is
     * the loadFont array, whose metrics start with the line height.
     */
    public int getLineHeight()
    {
        return ((int[])((Object[])parts[0])[0])[0];
    }

    private int getLetterSpacing()
    {
        return ((int[])((Object[])parts[0])[0])[1];
    }

    private static void drawRgbPixels(Graphics g, Object pixels, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha)
    {
        g.drawRGB((int[])pixels, offset, scanlength, x, y, width, height, processAlpha);
    }

    public void drawGlyphsAt(Graphics g, char[] chars, int offset, int length, int tx, int ty, int anchor)
    {
        drawGlyphs(g, chars, offset, length, tx, ty, anchor);
    }

    public void drawFrame(Graphics g, int x, int y, int transform, int anchor)
    {
        getParent().drawPart(g, pixels[1], -1, x, y, transform, anchor);
    }

    public void drawString(Graphics g, String s, int tx, int ty, int anchor)
    {
        char[] chars = s.toCharArray();
        drawGlyphsAt(g, chars, 0, chars.length, tx, ty, anchor);
    }

    /**
     * Returns the frame's width, as drawPart does.
     */
    public int drawFrameAt(Graphics graphics, int frame, int x, int y, int anchor)
    {
        return drawPart(graphics, frame, -1, x, y, 0, anchor);
    }

    public static int getPartBase(short[] data)
    {
        // The part records follow a 3-short header, 8 shorts per frame (data[1]) and 2 per
        // animation (data[2]). data[1] = 2 and data[2] = 3 give 3 + 16 + 6 = 25.
        return 3 + (data[1] << 3) + (data[2] << 1);
    }

    /**
     * Animation records start right after the 8-short frame records, so with 2 frames they begin
     * at 3 + 16 = 19.
     */
    private static int getAnimationBase(short[] data)
    {
        return 3 + (data[1] << 3);
    }

    public static void drawAll(Graphics g)
    {
        paintItem(currentData, 0, g);
        drawSoftKeys(g);
    }

    /**
     * Node slot 25 holds the object-table index of an image node's sprite, slot 7 its background,
     * slot 29 a text node's own font and slot 26 its text.
     */
    public static Sprite getImageSprite(short[] data, int offset)
    {
        return (Sprite)getObject(data[offset + 25]);
    }

    public static Sprite getBackground(short[] data, int offset)
    {
        return (Sprite)getObject(data[offset + 7]);
    }

    private static Sprite getOwnFont(short[] data, int offset)
    {
        return (Sprite)getObject(data[offset + 29]);
    }

    public static char[] getText(short[] data, int offset)
    {
        return (char[])getObject(data[offset + 26]);
    }

    private static char[][] getLines(short[] data, int offset)
    {
        // Slot 25 also backs getImageSprite and setImageSprite. Which type it holds depends on how
        // the entry was initialised.
        return (char[][])getObject(data[offset + 25]);
    }

    private void setImage(Image image)
    {
        parts = new Object[1];
        parts[0] = image;
    }

    /**
     * parts gets the frame data, values and child images in that order. getFrameData and
     * getChildren read indexes 0 and 2.
     */
    Sprite(short[] frames, int[] values, Sprite[] children, boolean flag)
    {
        this(3);
        parts[0] = frames;
        parts[1] = values;
        parts[2] = children;
    }

    public static void linkFrame(short[] data, int source, int index, int dest)
    {
        // The forward link sits at source+30+index, and the back link stores the source and index
        // in slots 9 and 10 of dest. All offsets must fit in a short.
        data[source + 30 + index] = (short)dest;
        data[dest + 9] = (short)source;
        data[dest + 10] = (short)index;
    }

    public static void setSize(short[] data, int offset, int width, int height)
    {
        data[offset + 5] = (short)width;
        data[offset + 6] = (short)height;
    }

    public static void setOrigin(short[] data, int offset, int x, int y)
    {
        data[offset + 3] = (short)x;
        data[offset + 4] = (short)y;
    }

    /**
     * Reuses the label's object slot when it already has one, so relabelling does not grow
     * objectTable. A null label with no slot stays -1.
     */
    public static void setRightSoftKey(short[] data, int offset, char[] label, int action)
    {
        data[offset + 22] = storeObject(label, data[offset + 22]);
        data[offset + 23] = (short)action;
    }

    public static void setLeftSoftKey(short[] data, int offset, char[] label, int action)
    {
        data[offset + 20] = storeObject(label, data[offset + 20]);
        data[offset + 21] = (short)action;
    }

    public static void setImageSprite(short[] data, int offset, Sprite sprite)
    {
        data[offset + 25] = storeObject(sprite, data[offset + 25]);
    }

    public static void initImageNode(short[] data, int offset, int type, int kind, int flags)
    {
        initNode(data, offset, type, kind, flags);
        // This variant marks slot 26 with 3, while the text node marks slot 27 instead.
        data[offset + 25] = -1;
        data[offset + 26] = 3;
    }

    public static void initTextNode(short[] data, int offset, int type, int kind, int flags)
    {
        initNode(data, offset, type, kind, flags);
        data[offset + 25] = -1;
        data[offset + 26] = -1;
        data[offset + 27] = 3;
        data[offset + 29] = -1;
    }

    public static void initFrame(short[] data, int offset, int anchor, int width, int height, int x, int y)
    {
        initNode(data, offset, 2, width, height);
        data[offset + 25] = (short)x;
        data[offset + 26] = (short)y;
    }

    /**
     * Slot 27 picks a registered font through findFont when the node has no font of its own in
     * slot 29.
     */
    public static void setFontSlot(short[] data, int offset, int slot)
    {
        data[offset + 27] = (short)slot;
    }

    public static void setFireAction(short[] data, int offset, int action)
    {
        data[offset + 24] = (short)action;
    }

    /**
     * Slots 17 to 19 hold a windowed node's first item, the number of items shown, and the total.
     */
    public static void setWindowFirst(short[] data, int offset, int first)
    {
        data[offset + 17] = (short)first;
    }

    public static void setWindowShown(short[] data, int offset, int shown)
    {
        data[offset + 18] = (short)shown;
    }

    public static void setWindowTotal(short[] data, int offset, int total)
    {
        data[offset + 19] = (short)total;
    }

    /**
     * Returns the offset of the container's index-th child record.
     */
    public static int getLinkIndex(short[] data, int offset, int index)
    {
        return data[offset + 30 + index];
    }

    public static void setSequence(int[] actions)
    {
        Sprite.sequence = actions;
        sequenceIndex = 0;
    }

    public static void setHandler(GameCanvas handler)
    {
        Sprite.handler = handler;
    }

    public Sprite()
    {
    }

    public static void setLanguage(int index)
    {
        language = index;
    }

    /**
     * Until this runs, getElapsed reports -1 and handlePointer does not throttle drags.
     */
    public static void initTimers(int count)
    {
        frameTimes = new long[count];
        delays = new long[count];
    }

    public Sprite(int count)
    {
        parts = new Object[count];
    }

    public Sprite(Image image)
    {
        this();
        setImage(image);
    }

    public Sprite(byte[] bytes)
    {
        this();
        setImage(Image.createImage(bytes, 0, bytes.length));
    }

    /**
     * Reads the second short of the given animation record, which loadSprite filled with the step
     * count. With 2 frames, animation 1 is read at 19 + 2 + 1 = 22.
     */
    public int getFrameValue(int offset)
    {
        short[] data = getFrameData();
        return data[getAnimationBase(data) + (offset << 1) + 1];
    }

    /**
     * Reads slot 5 of the given frame record (the unsigned short loadSprite read just before the
     * part list) with bit 17 set on top.
     */
    public int getAttribute(int offset)
    {
        return getFrameData()[3 + (offset << 3) + 5] | 0x20000;
    }

    /**
     * 20.12 multiply through a long, so the product can't overflow before the shift. 8192 (2.0)
     * times 6144 (1.5) gives 12288 (3.0).
     */
    public static int mulFixed(int a, int b)
    {
        return (int)(((long)a * b) >> 12);
    }

    /**
     * Shifts left by 24 and, after dividing, right by 12, which keeps 12 fraction bits: 8192 /
     * 4096 gives 8192 (2.0 / 1.0 = 2.0). b must not be 0.
     */
    public static int divFixed(int a, int b)
    {
        return (int)(((long)a << 24) / b >> 12);
    }

    /**
     * Takes whole turns of 25734 off value. 30000 divides to about 1.166 turns, which truncates to
     * 4096 (one turn), leaving 30000 - 25734 = 4266.
     */
    private static int modFixed(int value, int divisor)
    {
        return value - mulFixed(divFixed(value, 25734) >> 12 << 12, 25734);
    }

    /**
     * Looks up the given step of animation mode. Offset 0 gives the step's frame id, 1 its
     * unsigned short and 2 its transform index.
     */
    public int getFrameIndex(int mode, int anchor, int offset)
    {
        short[] data = getFrameData();
        return data[data[getAnimationBase(data) + (mode << 1)] + anchor * 3 + offset];
    }

    public void drawImageAt(Graphics g, int x, int y)
    {
        g.drawImage(getImage(), x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * A soft-key record holds its screen position in slots 3 and 4. The text is drawn translated
     * there, at the record's own size.
     */
    private static void drawWithOffset(Graphics g, short[] data)
    {
        short sx = data[3];
        short sy = data[4];
        g.translate(sx, sy);
        short cx = data[5];
        short cy = data[6];
        drawEntry(data, 0, g, cx, cy);
        g.translate(-sx, -sy);
    }

    /**
     * Int value index takes slots 11 + index and 12 + index, high half first. Index 0 is the
     * background colour that paintBackground reads.
     */
    public static void setIntValue(short[] data, int offset, int value, int index)
    {
        data[offset + index + 11] = (short)(value >> 16);
        data[offset + index + 12] = (short)value;
    }

    public static void setRect(short[] data, int offset, int x, int y, int width, int height)
    {
        data[offset + 3] = (short)x;
        data[offset + 4] = (short)y;
        data[offset + 5] = (short)width;
        data[offset + 6] = (short)height;
    }

    /**
     * Applies data as given, without copying it, and leaves activeFrame unchanged.
     */
    public static void loadFrame(int frameId, short[] data)
    {
        leaveFrame();
        applyFrame(frameId, data);
    }

    public static void selectFrame(int frameId)
    {
        display.onFrameSelected(frameId);
        leaveFrame();
        short[] src = frames[frameId - frameBase];
        // The entry is copied so that layout and prepareNodes edits leave the frames entry
        // untouched. activeFrame keeps the unedited source.
        short[] data = new short[src.length];
        Sprite.activeFrame = src;
        System.arraycopy(src, 0, data, 0, src.length);
        applyFrame(frameId, data);
    }

    private static void applyFrame(int frameId, short[] data)
    {
        display.onFrameApplying(frameId);
        // currentData must be set before layout, and onFrameShown only sees the data after layoutItem
        // has filled it. activeIndex restarts at -1 for each frame.
        currentData = data;
        activeId = frameId;
        prepareNodes(data, 0);
        activeIndex = -1;
        layoutItem(data, 0, context.screenWidth, context.screenHeight, context.screenHeight);
        display.onFrameShown(frameId, data);
    }

    /**
     * Side 0 reads the left label and action slots (20, 21), and side 2 the right ones (22, 23).
     */
    private static void updateSoftKeyLabels()
    {
        context.leftLabel = findActionText(0);
        context.rightLabel = findActionText(2);
    }

    static void resetAll()
    {
        // Starts a fresh object table, so object slots are only meaningful in node arrays set up
        // after this call. The two font references below take the first two slots.
        objectTable = new Vector();
        leftMenuText = null;
        rightMenuText = null;
        // initTextNode writes up to slot 29, so 30 shorts is the minimum size.
        leftData = new short[30];
        initTextNode(leftData, 0, 3, 0, 3);
        setFontRef(leftData, 0, baseFont);
        rightData = new short[30];
        initTextNode(rightData, 0, 3, 0, 3);
        setFontRef(rightData, 0, baseFont);
        setLabelMargins(2, 2);
    }

    public static void reset()
    {
        leaveFrame();
        frames = null;
        resetAll();
    }

    /**
     * Drops the shade table; buildShadeTable builds it again.
     */
    public static void clearCache()
    {
        colorPalette = null;
    }

    public static void markDirty()
    {
        needsRedraw = true;
    }

    /**
     * -1 marks "no object" in slots 7, 8, 20 and 22, so later stores append. Other slots, such as
     * 24, keep whatever the array held.
     */
    public static void initNode(short[] data, int offset, int type, int kind, int flags)
    {
        data[offset] = (short)type;
        data[offset + 1] = (short)kind;
        data[offset + 20] = -1;
        data[offset + 22] = -1;
        data[offset + 2] = (short)flags;
        data[offset + 7] = -1;
        data[offset + 8] = -1;
    }

    /**
     * Lays the node out again at its current width and height. It is used when an edit field's
     * text or cursor changes.
     */
    private static void relayoutNode(short[] data, int offset)
    {
        short y = data[offset + 6];
        layoutItem(data, offset, data[offset + 5], y, y);
    }

    public static void setLabelMargins(int x, int y)
    {
        marginX = x;
        marginY = y;
        layoutSoftKeys();
    }

    /**
     * Measuring is drawGlyphs with no Graphics.
     */
    public int measureText(char[] chars, int offset, int length)
    {
        return drawGlyphs(null, chars, offset, length, 0, 0, 0);
    }

    public static int getIntValue(short[] data, int offset, int index)
    {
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

    public static int getLanguage()
    {
        return language;
    }

    public static char[] getCharPage(int index)
    {
        return charPages[index];
    }

    private int[] readPixels(int x, int y, int width, int height)
    {
        pixels = new int[width * height];
        getImage().getRGB(pixels, 0, width, x, y, width, height);
        return pixels;
    }

    /**
     * Returns null when the image can't be created, instead of throwing.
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

    public static void init(GameCanvas handler, GameCanvas display, GameCanvas scrollPainter, Sprite baseFont, int totalFrames)
    {
        context = handler;
        Sprite.display = display;
        Sprite.scrollPainter = scrollPainter;
        // baseFont must be set before resetAll, which attaches it to both menu sprites. Its
        // parts[0] must be an Object[] holding an int[] of metrics.
        Sprite.baseFont = baseFont;
        lineHeight = baseFont.getLineHeight();
        softKeyBars = 1;
        resetAll();
        pendingSoftKey = -1;
    }

    /**
     * Moves focus to focusIndex and starts or ends edit-field editing. It then walks up through
     * the containers and scrolls each windowed one so the path to the focused node stays inside
     * its window.
     */
    public static void setFocus(int focusIndex) {
        short[] data = currentData;
        int previous = activeIndex;
        // mode is set to -1 before the relayout so that layoutEditField drops the cursor from the
        // field being left.
        if (previous != -1 && hasTag(data, previous, 25)) {
            int previousMode = mode;
            mode = -1;
            if (previousMode == 3) {
                relayoutNode(data, previous);
            }
        }
        if (mode == -1 && focusIndex != -1 && hasTag(data, focusIndex, 25)) {
            lastKey = -1;
            // A field already at its maximum length (slot 32) gets no cursor.
            if (getText(data, focusIndex).length >= data[focusIndex + 32]) {
                mode = 0;
            } else {
                mode = 3;
                animTimer = 500;
                relayoutNode(data, focusIndex);
            }
        }
        display.playSound(currentData, focusIndex);
        activeIndex = focusIndex;
        currentData[activeIndex + 2] |= 4;
        int node = activeIndex;
        if (node != -1) {
            short[] nodes = currentData;
            int next;
            // For a focused container the walk starts at the container itself, with offset 0 as
            // the child it came from. Otherwise it starts at the node's parent.
            if (!hasTag(nodes, node, 2)) {
                next = nodes[node + 9];
            } else {
                next = node;
                node = 0;
            }
            // walk from the focused node up through its containers and scroll each one so the child stays visible
            while (true) {
                int child = node;
                node = next;
                if (node == -1) {
                    break;
                }
                if (isWindowed(nodes, node)) {
                    // selected is the child's index among this container's links (slot 10).
                    short selected = nodes[child + 10];
                    int first = nodes[node + 17];
                    short viewHeight = nodes[node + 6];
                    boolean update = true;
                    int usedHeight = 0;
                    short count = nodes[node + 26];
                    short visible = nodes[node + 18];
                    int last;
                    // A window that is already set up scrolls by items. An unset one (visible 0)
                    // is built around the selected item by height.
                    if (visible != 0) {
                        int pos;
                        // pos becomes the first shown item at or after the window start.
                        for (pos = first; !isShown(nodes, getLinkIndex(nodes, node, pos)); pos++) {}
                        // The selection is at or before the first visible shown item. first steps
                        // back to a shown item before the selection, or to 0, and the window is
                        // then filled forward by item heights.
                        if (selected <= pos) {
                            int start;
                            while (true) {
                                if (first <= 0) {
                                    start = first;
                                    break;
                                }
                                if (first < selected && isShown(nodes, getLinkIndex(nodes, node, first))) {
                                    start = first;
                                    break;
                                }
                                first--;
                            }
                            while (true) {
                                short height = nodes[getLinkIndex(nodes, node, start) + 6];
                                if (usedHeight + height > viewHeight) {
                                    break;
                                }
                                start++;
                                usedHeight += height;
                            }
                            last = start - 1;
                        } else {
                            last = first + visible - 1;
                            // When the selection is at or past the window's last item, last moves
                            // forward to a shown item after the selection, or to the final link,
                            // and the window is then filled backwards from there.
                            if (selected >= last) {
                                int end;
                                while (true) {
                                    if (last >= count - 1) {
                                        end = last;
                                        break;
                                    }
                                    if (last > selected && isShown(nodes, getLinkIndex(nodes, node, last))) {
                                        end = last;
                                        break;
                                    }
                                    last++;
                                }
                                while (true) {
                                    short height = nodes[getLinkIndex(nodes, node, end) + 6];
                                    if (usedHeight + height > viewHeight) {
                                        break;
                                    }
                                    usedHeight += height;
                                    end--;
                                }
                                first = end + 1;
                            } else {
                                // A selection inside the window needs no scrolling.
                                update = false;
                            }
                        }
                    } else {
                        // max bounds the distance from the selected item to either end of the
                        // links.
                        int max = Math.max(count - selected, selected);
                        short top = nodes[child + 4];
                        int bottom = top + nodes[child + 6];
                        last = selected;
                        first = selected;
                        // offsets alternate 1, -1, 2, -2, ... around the selected item
                        for (int offset = 1; offset <= max; offset = -offset + (offset >>> 31)) {
                            // Positive offsets grow the window downward while the items below
                            // still fit in viewHeight, and negative offsets grow it upward the
                            // same way; a step that doesn't fit leaves first unchanged. With 5
                            // links and selected 1, max is 4 and the offsets run 1, -1, 2, -2, 3,
                            // -3, 4, -4.
                            int index = selected + offset;
                            if (index >= 0 && index < count) {
                                int item = getLinkIndex(nodes, node, index);
                                short itemTop = nodes[item + 4];
                                if (offset > 0) {
                                    short itemHeight = nodes[item + 6];
                                    if (itemTop + itemHeight - top > viewHeight) {
                                        index = first;
                                    } else {
                                        last = index;
                                        index = first;
                                        bottom = itemTop + itemHeight;
                                    }
                                } else if (bottom - itemTop <= viewHeight) {
                                    top = itemTop;
                                } else {
                                    index = first;
                                }
                            } else {
                                index = first;
                            }
                            first = index;
                        }
                        usedHeight = bottom - top;
                    }
                    if (update) {
                        // Slot 29 keeps the used height, which paintItem and findNodeAt use to
                        // centre the window's contents.
                        nodes[node + 29] = (short) usedHeight;
                        setWindowFirst(nodes, node, first);
                        setWindowShown(nodes, node, last - first + 1);
                        setWindowTotal(nodes, node, count);
                    }
                }
                next = nodes[node + 9];
            }
        }
        updateSoftKeyLabels();
    }

    /**
     * Offers the key to the focused node and then to each ancestor in turn, until one consumes it.
     * Returns true when no node consumed it. A node's type word is handled from its full value
     * down, so an edit field (25) gets the edit-field handling first and the text handling (3)
     * next.
     */
    public static boolean handleKey(int key) {
        short[] data = currentData;
        int index = activeIndex;
        int parent = -1;
        while (true) {
            int node = index;
            int type = data[node];
            boolean handled;
            do {
                switch (type) {
                    case 2:
                        handled = handleEvent(data, node, key);
                        // Keys 15 and 13 move by +1 and -1.
                        if (handled && (key == 15 || key == 13)) {
                            int direction = key - 14;
                            // A focusable container keeps the focus and only scrolls its window by
                            // one shown item, as long as the window can still move within the
                            // shown range in slots 27 to 28.
                            if (isFocusable(data, node)) {
                                if (isWindowed(data, node)) {
                                    short first = data[node + 17];
                                    short visible = data[node + 18];
                                    short base = data[node + 27];
                                    int range = data[node + 28] - base + 1;
                                    if (first + direction >= 0 && first + direction + visible <= range) {
                                        short viewHeight = data[node + 6];
                                        int usedHeight = 0;
                                        int start = first + base;
                                        int shown;
                                        if (direction == 1) {
                                            // Scrolling forward brings in the next shown item
                                            // after the window. The start is then pulled back
                                            // while the span from an item's top to that bottom
                                            // still fits in the view height.
                                            int end = start + visible - 1;
                                            int item;
                                            do {
                                                end++;
                                                item = getLinkIndex(data, node, end);
                                            } while (!isShown(data, item));
                                            int bottom = data[item + 4] + data[item + 6];
                                            int pos = end;
                                            while (true) {
                                                short top = data[getLinkIndex(data, node, pos) + 4];
                                                if (bottom - top > viewHeight) {
                                                    break;
                                                }
                                                usedHeight = bottom - top;
                                                pos--;
                                            }
                                            start = pos + 1;
                                            shown = end - start + 1;
                                        } else {
                                            int item;
                                            // Scrolling back moves the start to the previous
                                            // shown item. The window is then filled forward while
                                            // it fits.
                                            do {
                                                start--;
                                                item = getLinkIndex(data, node, start);
                                            } while (!isShown(data, item));
                                            short top = data[item + 4];
                                            int pos = start;
                                            while (true) {
                                                int posItem = getLinkIndex(data, node, pos);
                                                int bottom = data[posItem + 4] + data[posItem + 6];
                                                if (bottom - top > viewHeight) {
                                                    break;
                                                }
                                                pos++;
                                                usedHeight = bottom - top;
                                            }
                                            shown = pos - start;
                                        }
                                        data[node + 29] = (short) usedHeight;
                                        setWindowFirst(data, node, start - base);
                                        setWindowShown(data, node, shown);
                                        handled = false;
                                    }
                                }
                                break;
                            }
                            // parent is the record the walk came up from, and its slot 10 is its
                            // index here, so the search starts at the next child in the direction
                            // of travel. Mask 9 asks for a node that is both focusable (1) and
                            // shown (8).
                            int target = findFocusable(data, node, data[parent + 10], direction, 9);
                            // A wrapping container searches again from its far end.
                            if (target == -1 && wrapsAround(data, node)) {
                                target = findFocusable(data, node, -1, direction, 9);
                            }
                            if (target != -1) {
                                handled = false;
                                setFocus(target);
                            }
                        }
                        break;
                    case 3:
                        handled = handleTextKey(data, node, key);
                        break;
                    case 4:
                        handled = handleEvent(data, node, key);
                        break;
                    case 25:
                        {
                            char[] text = getText(data, node);
                            handled = true;
                            boolean changed = false;
                            // Key 10 flips blinkState. Key 12 on non-empty text deletes the last
                            // character, turns the cursor on and lays the field out again. Both
                            // keys are consumed.
                            if (key != 10) {
                                if (key != 12) {
                                    if (key >= 0 && key <= 11) {
                                        if (lastKey == key && mode == 1) {
                                            // always throws NullPointerException
                                            int length = ((Object[]) null).length;
                                            handled = false;
                                            break;
                                        }
                                        if (text.length < data[node + 32]) {
                                            lastKey = key;
                                            resizeChars(text, 1);
                                            // always throws NullPointerException
                                            int length = ((Object[]) null).length;
                                            handled = false;
                                            break;
                                        }
                                        // A key that would add a character to a full field ends
                                        // editing without a cursor and is consumed.
                                        mode = 0;
                                        handled = false;
                                    }
                                } else if (text.length > 0) {
                                    text = resizeChars(text, -1);
                                    changed = true;
                                    mode = 3;
                                    animTimer = 500;
                                    handled = false;
                                }
                            } else {
                                handled = false;
                                blinkState = !blinkState;
                                if (mode == 1) {
                                    // always throws NullPointerException
                                    int length = ((Object[]) null).length;
                                    handled = false;
                                    break;
                                }
                            }
                            setText(data, node, text);
                            if (changed) {
                                relayoutNode(data, node);
                            }
                            if (handled) {
                                handled = handleTextKey(data, node, key);
                            }
                            break;
                        }
                    default:
                        handled = false;
                        break;
                }
                // Moves to the next shorter type prefix: 25 becomes 3, and 3 becomes 0, which ends
                // the loop.
                type >>>= 3;
            } while (type != 0 && handled);
            // An unconsumed key moves up to the parent. The node just left is remembered as parent
            // for the focus search.
            index = data[node + 9];
            if (!handled || index == -1) {
                return handled;
            }
            parent = node;
        }
    }

    /**
     * Finds the deepest node under a point given in screen coordinates, descending from node.
     */
    private static int findNodeAt(int x, int y, int node) {
        short[] data = currentData;
        // Subtracts the origins of node and all its ancestors, which gives coordinates local to
        // node.
        for (int ancestor = node; ancestor != -1; ancestor = data[ancestor + 9]) {
            x -= data[ancestor + 3];
            y -= data[ancestor + 4];
        }
        int result = -1;
        do {
            int found;
            if (hasTag(data, node, 2)) {
                short height = data[node + 6];
                int first;
                short visible;
                int offsetY;
                if (isWindowed(data, node)) {
                    int free = height - data[node + 29];
                    first = data[node + 17] + data[node + 27];
                    visible = data[node + 18];
                    offsetY = free / 2 - data[getLinkIndex(data, node, first) + 4] + 15;
                } else {
                    visible = data[node + 26];
                    first = 0;
                    offsetY = 0;
                }
                // Children are tested from the last shown back, so where boxes overlap, the one
                // painted last wins. Each box reaches 15 pixels below the child's height.
                int pos = first + visible - 1;
                int localY = y - offsetY;
                int child;
                while (true) {
                    if (pos < first) {
                        child = -1;
                        break;
                    }
                    child = getLinkIndex(data, node, pos);
                    if (x >= data[child + 3] && localY >= data[child + 4] && x < data[child + 3] + data[child + 5]
                            && localY < data[child + 4] + data[child + 6] + 15) {
                        break;
                    }
                    pos--;
                }
                // A hit child becomes the new node, with the coordinates made local to it, and
                // result stays -1 so the loop goes on. A miss, or a node that is not a container,
                // ends the loop with that node.
                if (child != -1) {
                    found = result;
                    x -= data[child + 3];
                    y -= data[child + 4];
                    node = child;
                } else {
                    found = node;
                }
            } else {
                found = node;
            }
            result = found;
        } while (result == -1);
        return result;
    }

    /**
     * Scrolls a windowed text node and reports whether it moved. An odd amount pages by the window
     * size times the amount; an even one moves by half the amount in lines. With 4 of 10 lines
     * shown and first 5, amount 1 sets first to min(9, 6) = 6. The switch uses the whole type
     * word, so an edit field (25) takes the default branch.
     */
    public static boolean scrollNode(short[] data, int node, int amount) {
        if (amount != 0 && isWindowed(data, node)) {
            boolean scrolled;
            switch (data[node]) {
                case 2:
                    scrolled = false;
                    break;
                case 3:
                    {
                        int first = data[node + 17];
                        short visible = data[node + 18];
                        int length = getLines(data, node).length;
                        scrolled = false;
                        int step;
                        if ((amount & 1) != 0) {
                            step = visible * amount;
                        } else {
                            step = amount >> 1;
                        }
                        if (step > 0) {
                            if (first + visible < length) {
                                scrolled = true;
                                first = Math.min(first + step, length - visible);
                            }
                        } else if (first > 0) {
                            scrolled = true;
                            first = Math.max(first + step, 0);
                        }
                        setWindowFirst(data, node, first);
                        break;
                    }
                case 4:
                    scrolled = false;
                    break;
                default:
                    scrolled = false;
                    break;
            }
            if (scrolled) {
                updateSoftKeyLabels();
            }
            return scrolled;
        }
        return false;
    }

    /**
     * Depth-first search for the first node in direction order whose flags match mask. Children
     * come before the container itself. A container with no children, one that is not shown, or
     * one without flag 2 returns -1 without testing itself.
     */
    public static int findFocusable(short[] data, int node, int from, int direction, int mask) {
        int found = -1;
        if (hasTag(data, node, 2)) {
            short count = data[node + 26];
            if (count == 0 || !isShown(data, node)) {
                return -1;
            }
            if ((data[node + 2] & 2) == 0) {
                return -1;
            }
            int pos;
            if (from == -1) {
                if (direction != 1) {
                    pos = count - 1;
                } else {
                    pos = 0;
                }
            } else {
                pos = from + direction;
            }
            if (direction != 1) {
                // Going backwards, -1 becomes the end sentinel instead of the child count.
                count = -1;
            }
            // pos steps by direction until it reaches the sentinel or a child's subtree yields a
            // node.
            for (; pos != count && found == -1; found = findFocusable(data, getLinkIndex(data, node, pos), -1, direction, mask), pos += direction) {}
        }
        if (found == -1) {
            short flags = data[node + 2];
            // high half: flags that must be clear, low half: flags that must be set
            int excluded = mask >>> 16;
            int required = mask & 0xffff;
            // For example, (0x10 << 16) | 9 asks for a node that is focusable and shown but not
            // windowed.
            if (required == (required & flags) && (flags & excluded) == 0) {
                return node;
            }
        }
        return found;
    }

    /**
     * Searches frame's part list from part i for module id, writing the part's x and y offsets and
     * the module's width and height into out[0] to out[3]. Returns the part index, or -1.
     */
    public int findItemIndex(int[] out, int frame, int id, int i) {
        short[] frameData = getFrameData();
        int frameOffset = 3 + (frame << 3);
        short first = frameData[frameOffset + 6];
        short count = frameData[frameOffset + 7];
        while (i < count) {
            int item = first + (i << 2);
            short itemId = frameData[item];
            if (itemId != id) {
                i++;
                continue;
            }
            out[0] = frameData[item + 1];
            out[1] = frameData[item + 2];
            int module = getPartBase(frameData) + itemId * 5;
            out[2] = frameData[module + 3];
            out[3] = frameData[module + 4];
            return i;
        }
        return -1;
    }

    public void paintNode(Graphics graphics, int frame, int item, Sprite sprite, int x, int y, int anchor) {
        if (frame >= 0 && item >= 0) {
            short[] frameData = getFrameData();
            // Part entries are 4 shorts, starting from the list start in slot 6 of the frame
            // record.
            int entry = frameData[3 + (frame << 3) + 6] + (item << 2);
            short id = frameData[entry];
            // Ids of -16384 and below draw frame 0 of sprite. Ids from -16383 to -2 draw frame -2 -
            // id, so id -5 draws frame 3. Ids of -1 and above draw nothing.
            if (id <= -2) {
                if (id <= -16384) {
                    if (sprite != null) {
                        sprite.drawFrame(graphics, x + frameData[entry + 1], y + frameData[entry + 2], 0, anchor);
                        return;
                    }
                } else {
                    drawFrameAt(graphics, -2 - id, x + frameData[entry + 1], y + frameData[entry + 2], anchor);
                }
            }
        }
    }

    /**
     * Runs once per tick over a subtree. It advances the focused edit field's cursor blink, gives
     * every focused, shown node its display update, then recurses into container children. A node
     * that isn't shown is skipped together with its children.
     */
    static void updateNode(short[] data, int node) {
        if (isShown(data, node)) {
            if ((data[node + 2] & 4) != 0) {
                if (hasTag(data, node, 25) && activeIndex == node && mode > 0 && (animTimer -= 65) < 0) {
                    // In the on and off phases the cursor just toggles. Any other positive mode is
                    // checked for room again and becomes cursor on, or no cursor when the field is
                    // full.
                    if (mode != 3 && mode != 4) {
                        if (getText(data, node).length < data[node + 32]) {
                            mode = 3;
                            animTimer = 500;
                        } else {
                            mode = 0;
                        }
                    } else {
                        mode ^= 7;
                        animTimer = 500;
                    }
                    relayoutNode(data, node);
                }
                // Every focused, shown node receives updateFocused, whatever its type.
                display.updateFocused(data, node);
            }
            if (hasTag(data, node, 2)) {
                int end = node + 30 + data[node + 26];
                for (int i = node + 30; i < end; i++) {
                    updateNode(data, data[i]);
                }
            }
        }
    }

    private static void prepareNodes(short[] data, int node) {
        // The node is prepared before its children.
        display.prepareNode(data, node);
        if (hasTag(data, node, 2)) {
            int end = node + 30 + data[node + 26];
            for (int i = node + 30; i < end; i++) {
                prepareNodes(data, data[i]);
            }
        }
    }

    /**
     * Handles a touch given as a rectangle (x, y, width, height) and hit-tests its centre. Phase 0
     * is a press, which then runs the drag step too; 2 is a drag and 1 a release.
     */
    public static void handlePointer(int[] rect, short phase) {
        int x = rect[0] + (rect[2] >> 1);
        int y = rect[1] + (rect[3] >> 1);
        if (phase == 0) {
            boolean onSoftKey;
            // A press counts as a soft-key press only when a label exists and the rectangle
            // overlaps one of the two label boxes.
            if (leftMenuText == null && rightMenuText == null) {
                onSoftKey = false;
            } else if (!intersects(rect, leftData[3], leftData[4], leftData[5], leftData[6]) && !intersects(rect, rightData[3], rightData[4], rightData[5], rightData[6])) {
                onSoftKey = false;
            } else {
                onSoftKey = true;
            }
            if (!onSoftKey) {
                // Windowed leaf nodes and windowed focusable containers start drag-scrolling (state
                // 3). A non-focusable container starts focus-tracking (state 2). With activeId 0,
                // nothing is hit-tested.
                if (activeId != 0) {
                    hitNode = findNodeAt(x, y, 0);
                    if (isWindowed(currentData, hitNode) && !hasTag(currentData, hitNode, 2)) {
                        touchState = 3;
                        lastTouchY = y;
                    } else {
                        do {
                            if (hasTag(currentData, hitNode, 2)) {
                                if (!isFocusable(currentData, hitNode)) {
                                    touchState = 2;
                                    break;
                                }
                                if (isWindowed(currentData, hitNode)) {
                                    touchState = 3;
                                    lastTouchY = y;
                                    break;
                                }
                            }
                        } while ((hitNode = currentData[hitNode + 9]) != -1);
                    }
                }
            } else {
                touchState = 1;
            }
            phase = 2;
        }
        if (phase != 2) {
            if (phase == 1) {
                if (touchState == 1) {
                    // On release, value 0 of both label records is reset to 0, which
                    // paintBackground reads as no fill, so the labels draw without a background
                    // colour.
                    setIntValue(leftData, 0, 0, 0);
                    setIntValue(rightData, 0, 0, 0);
                    int softKey;
                    if (!intersects(rect, leftData[3], leftData[4], leftData[5], leftData[6])) {
                        if (!intersects(rect, rightData[3], rightData[4], rightData[5], rightData[6])) {
                            softKey = -1;
                        } else {
                            softKey = 2;
                        }
                    } else {
                        softKey = 0;
                    }
                    if (softKey != -1) {
                        // While activeId is 0 the tap is only recorded for takePendingSoftKey.
                        // Otherwise the side's actions run at once.
                        if (activeId == 0) {
                            pendingSoftKey = softKey;
                        } else {
                            runActions(softKey);
                        }
                    }
                } else if (touchState == 2 && findNodeAt(x, y, hitNode) == activeIndex) {
                    // A release that lands on the focused node counts as the fire key.
                    handleKey(16);
                }
                touchState = 0;
                return;
            }
        } else if (touchState != 1) {
            if (touchState == 2) {
                // Dragging is throttled to one step per 100 ticks of timer 0, or not throttled
                // when initTimers has not run. startTimer restarts the throttle.
                if (getElapsed(0) == -1 || getElapsed(0) > 100) {
                    int target = findNodeAt(x, y, hitNode);
                    if (activeIndex != target && isFocusable(currentData, target)) {
                        setFocus(target);
                    }
                    if (getElapsed(0) != -1) {
                        startTimer(0);
                        return;
                    }
                }
            } else if (touchState == 3 && (getElapsed(0) == -1 || getElapsed(0) > 100)) {
                // Every 10 pixels of vertical movement scroll one line, since scrollNode reads an
                // even amount as lines. Moving from 100 to 125 gives 2 lines forward, and
                // lastTouchY becomes 125, dropping the 5-pixel remainder.
                int steps = (y - lastTouchY) / 10;
                if (steps != 0) {
                    lastTouchY = y;
                    scrollNode(currentData, hitNode, steps * 2);
                }
                if (getElapsed(0) != -1) {
                    startTimer(0);
                }
            }
        }
    }

    /**
     * Runs the soft-key action for side 0 (left) or 2 (right), starting at the focused node and
     * moving to the parent while the action is 0. -5 pages the window if it can, -3 stops with
     * nothing run, -2 sends the fire key, -1 asks the display, and any other value opens that
     * frame. Returns true only when no action ran.
     */
    static boolean runActions(int side) {
        boolean proceed = true;
        short[] data = currentData;
        int node = activeIndex;
        do {
            short action = data[node + (side + 21)];
            switch (action) {
                case -5:
                    if (scrollNode(data, activeIndex, 1)) {
                        updateSoftKeyLabels();
                        proceed = false;
                        break;
                    }
                    // falls through
                case 0:
                    node = data[node + 9];
                    break;
                case -3:
                    node = -1;
                    break;
                case -2:
                    {
                        proceed = false;
                        handleKey(16);
                        break;
                    }
                case -1:
                    {
                        proceed = false;
                        display.runSoftKeyAction(data, node, side);
                        break;
                    }
                default:
                    proceed = false;
                    selectFrame(action);
                    break;
            }
        } while (node != -1 && proceed);
        return proceed;
    }

    /**
     * Finds the label that soft key would show, walking up from the focused node the same way
     * runActions does.
     */
    private static char[] findActionText(int side) {
        int node = activeIndex;
        short[] data = currentData;
        for (; node != -1; node = data[node + 9]) {
            short action = data[node + (side + 21)];
            // A -5 action counts as absent when the node isn't windowed or its window already
            // reaches data[node + 19], so no label shows when paging is impossible.
            if (action == -5 && (!isWindowed(data, node) || data[node + 17] + data[node + 18] >= data[node + 19])) {
                action = 0;
            }
            if (action != 0) {
                return (char[]) getObject(data[node + (side + 20)]);
            }
        }
        return null;
    }

    static short storeObject(Object object, int slot) {
        // -1 is no slot yet: the object is appended, unless there is nothing to store.
        if (slot == -1) {
            if (object == null) {
                return -1;
            }
            slot = objectTable.size();
            objectTable.addElement(object);
        } else {
            objectTable.setElementAt(object, slot);
        }
        return (short) slot;
    }

    static Object getObject(int slot) {
        return slot != -1 ? objectTable.elementAt(slot) : null;
    }

    /**
     * Node flag bits in slot 2: 1 focusable, 2 needed for findFocusable to search a container, 4
     * set by setFocus, 8 shown, 0x10 windowed, 0x20 soft-key bars reserved, 0x40 wrap-around.
     */
    public static boolean isFocusable(short[] data, int node) {
        return (data[node + 2] & 1) != 0;
    }

    public static boolean isShown(short[] data, int node) {
        return (data[node + 2] & 8) != 0;
    }

    public static boolean isWindowed(short[] data, int node) {
        return (data[node + 2] & 0x10) != 0;
    }

    public static boolean wrapsAround(short[] data, int node) {
        return (data[node + 2] & 0x40) != 0;
    }

    /**
     * The key handling every node shares: fire runs the frame whose id the node keeps at slot 24
     * and consumes the key. Anything else passes on.
     */
    static boolean handleEvent(short[] data, int node, int key) {
        if (key == 16 && data[node + 24] != 0) {
            selectFrame(data[node + 24]);
            return false;
        }
        return true;
    }

    /**
     * Overlap test with exclusive right and bottom edges, so boxes that only touch don't
     * intersect.
     */
    static boolean intersects(int[] rect, int x, int y, int width, int height) {
        return rect[0] < x + width && x < rect[0] + rect[2] && rect[1] < y + height && y < rect[1] + rect[3];
    }

    /**
     * Copies into an array that is change longer, truncating when change is negative. "abc" with
     * -1 gives "ab"; with +1 it gives "abc" followed by a 0 char.
     */
    static char[] resizeChars(char[] chars, int change) {
        char[] resized = new char[chars.length + change];
        System.arraycopy(chars, 0, resized, 0, Math.min(chars.length, resized.length));
        return resized;
    }

    public static void setText(short[] data, int offset, char[] chars) {
        data[offset + 26] = storeObject(chars, data[offset + 26]);
    }

    public static void setFontRef(short[] data, int offset, Sprite font) {
        data[offset + 29] = storeObject(font, data[offset + 29]);
    }

    /**
     * A text id counts over all slots: slot s holds ids baseIndexes[s] up to baseIndexes[s + 1].
     */
    public static char[] getChars(int id) {
        int slot = 0;
        // With baseIndexes {0, 3, 8}, id 5 stops at slot 1 and reads entry 5 - 3 = 2 of that slot.
        while (id >= baseIndexes[slot + 1]) {
            slot++;
        }
        return charTable[slot][id - baseIndexes[slot]];
    }

    static byte[] readBytes(String name) throws IOException {
        DataInputStream in = openStream(name);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int count; (count = in.read(buffer)) > 0;) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /** Angles and results are 20.12 fixed point: a whole turn is 25734 and 1.0 is 4096. */
    public static int sine(int angle) {
        return (int) (Math.sin(angle / 4096.0) * 4096);
    }

    public static int cosine(int angle) {
        return (int) (Math.cos(angle / 4096.0) * 4096);
    }

    /** The frame being left takes its edit mode and touch state with it. */
    static void leaveFrame() {
        mode = -1;
        touchState = 0;
    }

    /**
     * The font registered by loadFont for a font slot, as a Sprite whose parts[0] is the font;
     * the base font when no font has the slot.
     */
    public static Sprite findFont(int slot) {
        for (int n = 0; n < fonts.size(); n++) {
            Object[] font = (Object[]) fonts.elementAt(n);
            int[] slots = (int[]) font[3];
            for (int k = 0; k < slots.length; k++) {
                if (slots[k] == slot) {
                    // Each call makes a new wrapper that holds the shared font array.
                    Sprite sprite = new Sprite(1);
                    sprite.parts[0] = font;
                    return sprite;
                }
            }
        }
        return baseFont;
    }

    /** A text node draws with its own font at slot 29, else with the font of its slot 27. */
    private static Sprite getFont(short[] data, int offset) {
        Sprite font = getOwnFont(data, offset);
        return font != null ? font : findFont(data[offset + 27]);
    }

    /**
     * Draws with this bitmap font and returns the width; a null Graphics only measures. Glyph k
     * spans offsets k to k + 1 of the strip that loadFont laid over the image's rows, less the
     * row shift where the next glyph was moved to the next row.
     */
    public int drawGlyphs(Graphics g, char[] chars, int offset, int length, int x, int y, int anchor) {
        Object[] font = (Object[]) parts[0];
        String glyphs = (String) font[1];
        short[] offsets = (short[]) font[2];
        Image image = (Image) font[4];
        short[] rowShifts = (short[]) font[5];
        int imageWidth = image.getWidth();
        int lineHeight = getLineHeight();
        if (g != null) {
            // only a centred or right anchor needs the width before drawing
            if ((anchor & (Graphics.HCENTER | Graphics.RIGHT)) != 0) {
                int width = drawGlyphs(null, chars, offset, length, 0, 0, 0);
                x -= (anchor & Graphics.HCENTER) != 0 ? width / 2 : width;
            }
            // Vertical anchors use the line height, or the baseline metric for BASELINE.
            y -= (anchor & Graphics.VCENTER) != 0 ? lineHeight / 2 : (anchor & Graphics.BOTTOM) != 0 ? lineHeight
                    : (anchor & Graphics.BASELINE) != 0 ? ((int[]) font[0])[2] : 0;
        }
        int advance = 0;
        for (int n = offset; n < offset + length; n++) {
            // Characters missing from the font's glyph string are skipped without any advance.
            int glyph = glyphs.indexOf(chars[n]);
            if (glyph == -1) {
                continue;
            }
            int start = offsets[glyph];
            int end = offsets[glyph + 1];
            int row = start / imageWidth;
            if (end / imageWidth != row) {
                end -= rowShifts[row];
            }
            if (g != null && end > start) {
                g.drawRegion(image, start - row * imageWidth, row * lineHeight, end - start, lineHeight, 0, x + advance, y,
                        Graphics.TOP | Graphics.LEFT);
            }
            // Letter spacing follows every drawn glyph, the last one included, so measured widths
            // include a trailing gap.
            advance += end - start + getLetterSpacing();
        }
        return advance;
    }

    /**
     * Stores a text node's lines and sizes it to them. A soft key without a label comes as one
     * null line and keeps no width, so that a tap cannot hit it.
     */
    static void setTextLines(short[] data, int offset, char[][] lines) {
        data[offset + 25] = storeObject(lines, data[offset + 25]);
        Sprite font = getFont(data, offset);
        setSize(data, offset, lines[0] != null ? getMaxWidth(lines, font) : 0, lines.length * font.getLineHeight());
    }

    /**
     * Wraps text to the width with the node's font, at spaces where a word would cross the edge
     * and at each '\n'; the cursor is a '|' after the text. A windowed node shows the lines that
     * fit in maxHeight. Returns the height, at least minHeight.
     */
    static int layoutLines(short[] frame, int entry, int minHeight, int maxHeight, int width, boolean cursor, char[] text) {
        Sprite font = getFont(frame, entry);
        if (cursor) {
            text = resizeChars(text, 1);
            text[text.length - 1] = '|';
        }
        Vector lines = new Vector();
        int start = 0;
        do {
            int end = start;
            int space = -1;
            // A line always takes its first character, even one wider than width, so the loop
            // can't stall. Each further character is kept while the line up to and including it
            // still fits.
            while (end < text.length && text[end] != '\n'
                    && (end == start || font.drawGlyphs(null, text, start, end - start + 1, 0, 0, 0) <= width)) {
                if (text[end] == ' ') {
                    space = end;
                }
                end++;
            }
            int next = end;
            // A break at '\n' or a space drops that character. A break inside a word goes back to
            // the last space seen; with no space, the word is cut where it stopped fitting. If "ab
            // c" is too wide, "ab cd" splits into "ab" and "cd".
            if (end < text.length) {
                if (text[end] == '\n' || text[end] == ' ') {
                    next = end + 1;
                } else if (space != -1) {
                    end = space;
                    next = space + 1;
                }
            }
            char[] line = new char[end - start];
            System.arraycopy(text, start, line, 0, line.length);
            lines.addElement(line);
            start = next;
        } while (start < text.length);
        char[][] wrapped = new char[lines.size()][];
        lines.copyInto(wrapped);
        setTextLines(frame, entry, wrapped);
        int lineHeight = font.getLineHeight();
        int shown = wrapped.length;
        if (isWindowed(frame, entry)) {
            // A windowed node shows at least one line and at most as many as fit. 10 lines of
            // height 12 in maxHeight 50 show 4, and first is clamped to at most 6 so the window
            // stays full.
            shown = Math.max(1, Math.min(shown, maxHeight / lineHeight));
            setWindowFirst(frame, entry, Math.min(frame[entry + 17], wrapped.length - shown));
            setWindowShown(frame, entry, shown);
            setWindowTotal(frame, entry, wrapped.length);
        }
        int height = Math.max(shown * lineHeight, minHeight);
        setSize(frame, entry, width, height);
        return height;
    }

    /**
     * An edit field is laid out with its cursor while the cursor is on. Only the field being
     * edited has a mode (setFocus sets it before the field becomes activeIndex), and 3 is its
     * cursor's on phase.
     */
    static int layoutEditField(short[] frame, int entry, int width, int minHeight, int maxHeight) {
        return layoutLines(frame, entry, minHeight, maxHeight, width, mode == 3, getText(frame, entry));
    }

    static void drawEntry(short[] data, int offset, Graphics g, int width, int height) {
        paintBackground(data, offset, g, width, height);
        char[][] lines = getLines(data, offset);
        Sprite font = getFont(data, offset);
        int first = 0;
        int shown = lines.length;
        // A windowed node draws only its window, starting at line first.
        if (isWindowed(data, offset)) {
            first = data[offset + 17];
            shown = data[offset + 18];
        }
        for (int n = 0; n < shown; n++) {
            char[] line = lines[first + n];
            font.drawGlyphs(g, line, 0, line.length, 0, n * font.getLineHeight(), Graphics.TOP | Graphics.LEFT);
        }
    }

    /** The soft-key labels sit in the bottom corners, marginX and marginY in from the edges. */
    static void layoutSoftKeys() {
        int bottom = context.screenHeight - marginY;
        setRect(leftData, 0, marginX, bottom - leftData[6], leftData[5], leftData[6]);
        setRect(rightData, 0, context.screenWidth - marginX - rightData[5], bottom - rightData[6], rightData[5], rightData[6]);
    }

    /** The colour of value 0, the sprite at slot 7, and the highlight of the focused node. */
    static void paintBackground(short[] data, int offset, Graphics g, int width, int height) {
        int color = getIntValue(data, offset, 0);
        // 0 means no fill, so black must be given with a nonzero top byte, which setColor ignores.
        if (color != 0) {
            g.setColor(color);
            g.fillRect(0, 0, width, height);
        }
        Sprite background = getBackground(data, offset);
        if (background != null) {
            background.drawAt(g, 0, 0);
        }
        if (data == currentData && offset == activeIndex) {
            // inset by a pixel, so that a border around the node stays in sight
            g.setColor(0xb0c8f0);
            g.fillRect(1, 1, width - 2, height - 2);
        }
    }

    static void paintFrame(short[] data, int offset, Graphics g, int width, int height) {
        g.setColor(0);
        // Width and height less one keep the one-pixel outline inside the node's box.
        g.drawRect(0, 0, width - 1, height - 1);
    }

    /**
     * Draws a frame of a loaded sprite (every caller passes step -1: the frame itself), with the
     * anchor applied to the frame's box (record slots 0 to 3: left, top, width, height). Each
     * part is a module of one of the images, drawn with its Sprite.TRANS_* index, or a filled
     * rectangle of the module's colour for image ids from 240. Returns the width.
     */
    public int drawPart(Graphics g, int frame, int step, int x, int y, int transform, int anchor) {
        short[] data = getFrameData();
        int record = 3 + (frame << 3);
        int width = data[record + 2];
        int height = data[record + 3];
        // With left offset 2, width 30 and HCENTER, x 100 becomes 100 - (2 + 15) = 83.
        x -= data[record] + ((anchor & Graphics.HCENTER) != 0 ? width / 2 : (anchor & Graphics.RIGHT) != 0 ? width : 0);
        y -= data[record + 1] + ((anchor & Graphics.VCENTER) != 0 ? height / 2 : (anchor & Graphics.BOTTOM) != 0 ? height : 0);
        int end = data[record + 6] + (data[record + 7] << 2);
        for (int part = data[record + 6]; part < end; part += 4) {
            int module = getPartBase(data) + data[part] * 5;
            int imageId = data[module];
            int moduleWidth = data[module + 3];
            int moduleHeight = data[module + 4];
            // The source image is the child Sprite with that image id, cut to the module's
            // rectangle.
            if (imageId < 240) {
                g.drawRegion(getChildren()[imageId].getImage(), data[module + 1], data[module + 2], moduleWidth, moduleHeight,
                        data[part + 3], x + data[part + 1], y + data[part + 2], Graphics.TOP | Graphics.LEFT);
            } else {
                // drawRGB with processAlpha uses the colour's top byte as alpha, so a colour whose
                // top byte is 0 draws nothing visible.
                int[] rect = new int[moduleWidth * moduleHeight];
                int color = data[module + 1] & 0xffff | data[module + 2] << 16;
                for (int n = 0; n < rect.length; n++) {
                    rect[n] = color;
                }
                drawRgbPixels(g, rect, 0, moduleWidth, x + data[part + 1], y + data[part + 2], moduleWidth, moduleHeight, true);
            }
        }
        return width;
    }

    /** An image Sprite's size, or that of frame 0 of a loaded sprite. */
    public int getWidth() {
        // Array slots 5 and 6 are frame 0's width and height.
        return parts[0] instanceof Image ? getImageWidth() : getFrameData()[3 + 2];
    }

    public int getHeight() {
        return parts[0] instanceof Image ? getImageHeight() : getFrameData()[3 + 3];
    }

    public void drawAt(Graphics g, int x, int y) {
        // A loaded sprite draws frame 0 anchored at its top-left.
        if (parts[0] instanceof Image) {
            drawImageAt(g, x, y);
        } else {
            drawPart(g, 0, -1, x, y, 0, Graphics.TOP | Graphics.LEFT);
        }
    }
}
