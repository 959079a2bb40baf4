package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Sprite {
    public static final String[] names;
    public static final String[][] nameTables;
    public static final int[][][] layoutTables;
    public static final int[] values;
    public static final int[][][] offsetTables;
    public static final int[][] valueTables;
    public static final short[][][] shortTables;
    public static final int[][][][] nestedTables;
    public static final int[][] rangeTables;
    private static short[] currentData;
    private static int currentId;
    private static int activeId;
    private static int animTimer;
    private static Vector entries;
    private static boolean blinkState;
    private static int mode;
    private static UiDisplay display;
    private static UiDisplay secondaryDisplay;
    private static int activeIndex;
    private static char[] leftMenuText;
    private static char[] rightMenuText;
    private static short[] leftData;
    private static short[] rightData;
    private static int touchState;
    private static int lastTouchY;
    private static int[][] cache;
    private static int hitNode;
    private static int pendingDirection;
    public static long[] delays;
    static short[][] dataBlocks;
    static int baseIndex;
    public int[] frameOffsets;

    public static void setFocus(int focusIndex) {
        short[] data = currentData;
        int previous = activeIndex;
        // Leaving an edit node resets mode to -1. Only then can a newly focused edit node enter
        // mode 0 when its text has reached the limit at data[node + 32], or mode 3 otherwise.
        if (previous != -1 && hasTag(data, previous, 25)) {
            int previousMode = mode;
            mode = -1;
            if (previousMode == 3) {
                resetSprite(data, previous);
            }
        }
        if (mode == -1 && focusIndex != -1 && hasTag(data, focusIndex, 25)) {
            currentId = -1;
            if (getCharData(data, focusIndex).length >= data[focusIndex + 32]) {
                mode = 0;
            } else {
                mode = 3;
                animTimer = 500;
                resetSprite(data, focusIndex);
            }
        }
        display.playSound(currentData, focusIndex);
        activeIndex = focusIndex;
        currentData[activeIndex + 2] |= 4;
        int node = activeIndex;
        if (node != -1) {
            short[] nodes = currentData;
            int next;
            // A non-container starts the walk at its parent. A container is scrolled itself first.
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
                if (isEnabled(nodes, node)) {
                    short selected = nodes[child + 10];
                    int first = nodes[node + 17];
                    short viewHeight = nodes[node + 6];
                    boolean update = true;
                    int usedHeight = 0;
                    short count = nodes[node + 26];
                    short visible = nodes[node + 18];
                    int last;
                    if (visible != 0) {
                        int pos;
                        for (pos = first; !isLoaded(nodes, getLinkIndex(nodes, node, pos)); pos++) {}
                        // The selection is at or before the first loaded visible item. first steps
                        // back to a loaded item before the selection, or to 0, and the window is
                        // then filled forward by item heights.
                        if (selected <= pos) {
                            int start;
                            while (true) {
                                if (first <= 0) {
                                    start = first;
                                    break;
                                }
                                if (first < selected && isLoaded(nodes, getLinkIndex(nodes, node, first))) {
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
                            if (selected >= last) {
                                int end;
                                while (true) {
                                    if (last >= count - 1) {
                                        end = last;
                                        break;
                                    }
                                    if (last > selected && isLoaded(nodes, getLinkIndex(nodes, node, last))) {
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
                                update = false;
                            }
                        }
                    } else {
                        int max = Math.max(count - selected, selected);
                        short top = nodes[child + 4];
                        int bottom = top + nodes[child + 6];
                        last = selected;
                        first = selected;
                        // offsets alternate 1, -1, 2, -2, ... around the selected item
                        for (int offset = 1; offset <= max; offset = -offset + (offset >>> 31)) {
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
                        nodes[node + 29] = (short) usedHeight;
                        setFlags(nodes, node, first);
                        setAlpha(nodes, node, last - first + 1);
                        setDelay(nodes, node, count);
                    }
                }
                next = nodes[node + 9];
            }
        }
        loadDefaults();
    }

    /**
     * Offers the key to the focused node, then to each parent in turn. A handler returning false
     * consumes the key. The result is true only when every node on the chain passed it on.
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
                        if (handled && (key == 15 || key == 13)) {
                            // Key 13 gives direction -1 and key 15 gives +1.
                            int direction = key - 14;
                            // A focusable container only tries to scroll its own window and never
                            // moves focus to a sibling. If it cannot scroll, the key stays
                            // unconsumed and goes up to the parent.
                            if (isFocusable(data, node)) {
                                if (isEnabled(data, node)) {
                                    short first = data[node + 17];
                                    short visible = data[node + 18];
                                    short base = data[node + 27];
                                    int range = data[node + 28] - base + 1;
                                    // The window may move only while it stays inside the range
                                    // from data[node + 27] to data[node + 28], counted relative to
                                    // the base.
                                    if (first + direction >= 0 && first + direction + visible <= range) {
                                        short viewHeight = data[node + 6];
                                        int usedHeight = 0;
                                        int start = first + base;
                                        int shown;
                                        if (direction == 1) {
                                            // Scrolling forward brings in the next loaded item
                                            // after the window. The start is then pulled back
                                            // while the span from an item's top to that bottom
                                            // still fits in the view height.
                                            int end = start + visible - 1;
                                            int item;
                                            do {
                                                end++;
                                                item = getLinkIndex(data, node, end);
                                            } while (!isLoaded(data, item));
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
                                            // loaded item. The window is then filled forward while
                                            // it fits.
                                            do {
                                                start--;
                                                item = getLinkIndex(data, node, start);
                                            } while (!isLoaded(data, item));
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
                                        setFlags(data, node, start - base);
                                        setAlpha(data, node, shown);
                                        handled = false;
                                    }
                                }
                                break;
                            }
                            // parent is the child this key came up from, so the search starts
                            // after that child's slot. Mask 9 requires flags 1 and 8 and excludes
                            // nothing.
                            int target = findFocusable(data, node, data[parent + 10], direction, 9);
                            // A hidden container wraps around by searching again from its far end.
                            if (target == -1 && isHidden(data, node)) {
                                target = findFocusable(data, node, -1, direction, 9);
                            }
                            if (target != -1) {
                                handled = false;
                                setFocus(target);
                            }
                        }
                        break;
                    case 3:
                        handled = processKey(data, node, key);
                        break;
                    case 4:
                        handled = handleEvent(data, node, key);
                        break;
                    case 25:
                        {
                            char[] text = getCharData(data, node);
                            handled = true;
                            boolean changed = false;
                            // Key 10 toggles blinkState. Key 12 deletes the last character and
                            // restarts the 500 countdown in mode 3. Keys 0 to 11 are consumed when
                            // the text is already at its limit.
                            if (key != 10) {
                                if (key != 12) {
                                    if (key >= 0 && key <= 11) {
                                        if (currentId == key && mode == 1) {
                                            // always throws NullPointerException
                                            int length = ((Object[]) null).length;
                                            handled = false;
                                            break;
                                        }
                                        if (text.length < data[node + 32]) {
                                            currentId = key;
                                            resizeChars(text, 1);
                                            // always throws NullPointerException
                                            int length = ((Object[]) null).length;
                                            handled = false;
                                            break;
                                        }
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
                                boolean toggled;
                                if (blinkState) {
                                    toggled = false;
                                } else {
                                    toggled = true;
                                }
                                blinkState = toggled;
                                if (mode == 1) {
                                    // always throws NullPointerException
                                    int length = ((Object[]) null).length;
                                    handled = false;
                                    break;
                                }
                            }
                            setText(data, node, text);
                            if (changed) {
                                resetSprite(data, node);
                            }
                            if (handled) {
                                handled = processKey(data, node, key);
                            }
                            break;
                        }
                    default:
                        handled = false;
                        break;
                }
                // The type word holds several 3-bit tag codes; each pass shifts to the next, so 25
                // is handled as 25 and then as 3. Passes continue only while the key has not been
                // consumed.
                type >>>= 3;
            } while (type != 0 && handled);
            index = data[node + 9];
            if (!handled || index == -1) {
                return handled;
            }
            parent = node;
        }
    }

    private static int findNodeAt(int x, int y, int node) {
        short[] data = currentData;
        // Subtracts the offset of every node on the chain, the node itself included, to get
        // coordinates local to node.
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
                if (isEnabled(data, node)) {
                    int free = height - data[node + 29];
                    first = data[node + 17] + data[node + 27];
                    visible = data[node + 18];
                    // Matches the layout offset: half the free height, minus the first visible
                    // item's top, plus 15.
                    offsetY = free / 2 - data[getLinkIndex(data, node, first) + 4] + 15;
                } else {
                    visible = data[node + 26];
                    first = 0;
                    offsetY = 0;
                }
                // Children are tested from last to first, so the one drawn last wins. Each hit box
                // reaches 15 pixels below the child.
                int pos = first + visible - 1;
                int localY = y - offsetY;
                int child;
                while (true) {
                    if (pos < first) {
                        child = -1;
                        break;
                    }
                    child = getLinkIndex(data, node, pos);
                    boolean inside;
                    if (x >= data[child + 3] && localY >= data[child + 4] && x < data[child + 3] + data[child + 5]
                            && localY < data[child + 4] + data[child + 6] + 15) {
                        inside = true;
                    } else {
                        inside = false;
                    }
                    if (inside) {
                        break;
                    }
                    pos--;
                }
                // On a child hit, descent continues into that child. The loop ends at the deepest
                // node whose own children were all missed.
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

    public static boolean scrollNode(short[] data, int node, int amount) {
        if (amount != 0 && isEnabled(data, node)) {
            boolean scrolled;
            switch (data[node]) {
                case 2:
                    scrolled = false;
                    break;
                case 3:
                    {
                        int first = data[node + 17];
                        short visible = data[node + 18];
                        int length = getCharTable(data, node).length;
                        scrolled = false;
                        int step;
                        // An odd amount scrolls by pages and an even amount scrolls by items. For
                        // example, amount 1 moves one page, amount -1 moves one page back, and
                        // amount 4 moves two items.
                        if ((amount & 1) != 0) {
                            step = visible * amount;
                        } else {
                            step = amount >> 1;
                        }
                        if (step > 0) {
                            if (first + visible < length) {
                                scrolled = true;
                                // The window start is clamped to the range 0 to length - visible.
                                first = Math.min(first + step, length - visible);
                            }
                        } else if (first > 0) {
                            scrolled = true;
                            first = Math.max(first + step, 0);
                        }
                        setFlags(data, node, first);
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
                loadDefaults();
            }
            return scrolled;
        }
        return false;
    }

    /**
     * Depth-first search for the first node in direction order whose flags match mask. Children
     * come before the container itself. A container with no children, one that is not loaded, or
     * one without flag 2 returns -1 without testing itself.
     */
    public static int findFocusable(short[] data, int node, int from, int direction, int mask) {
        int found = -1;
        if (hasTag(data, node, 2)) {
            short count = data[node + 26];
            if (count == 0 || !isLoaded(data, node)) {
                return -1;
            }
            boolean focusable;
            if ((data[node + 2] & 2) == 0) {
                focusable = false;
            } else {
                focusable = true;
            }
            if (!focusable) {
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
                count = -1;
            }
            // found is computed for pos before pos advances. The scan stops at count going
            // forward, or at -1 going back.
            for (; pos != count && found == -1; found = findFocusable(data, getLinkIndex(data, node, pos), -1, direction, mask), pos += direction) {}
        }
        if (found == -1) {
            short flags = data[node + 2];
            // high half: flags that must be clear, low half: flags that must be set
            int excluded = mask >>> 16;
            int required = mask & 0xffff;
            if (required == (required & flags) && (flags & excluded) == 0) {
                return node;
            }
        }
        return found;
    }

    public int findItemIndex(int[] out, int frame, int id, int i) {
        // A frame record is 8 shorts starting at index 3. Slot 6 holds the first item offset and
        // slot 7 the item count; each item takes 4 shorts. For example, frame 2 starts at 19.
        short[] frameData = getFrameData();
        int frameOffset = 3 + (frame << 3);
        short first = frameData[frameOffset + 6];
        short count = frameData[frameOffset + 7];
        // The search starts at i, so a caller can pass the returned index + 1 to find the next
        // match.
        while (i < count) {
            int item = first + (i << 2);
            short itemId = frameData[item];
            if (itemId != id) {
                i++;
                continue;
            }
            out[0] = frameData[item + 1];
            out[1] = frameData[item + 2];
            // Module records are 5 shorts each. out receives the item's two offsets followed by
            // slots 3 and 4 of the module.
            int module = getModuleOffset(frameData) + itemId * 5;
            out[2] = frameData[module + 3];
            out[3] = frameData[module + 4];
            return i;
        }
        return -1;
    }

    public void paintNode(Graphics graphics, int frame, int item, Sprite sprite, int x, int y, int anchor) {
        if (frame >= 0 && item >= 0) {
            short[] frameData = getFrameData();
            int entry = frameData[3 + (frame << 3) + 6] + (item << 2);
            short id = frameData[entry];
            // Ids of -16384 and below draw frame 0 of sprite. Ids from -16383 to -2 draw text -2 -
            // id, so id -5 draws text 3. Ids of -1 and above draw nothing.
            if (id <= -2) {
                if (id <= -16384) {
                    if (sprite != null) {
                        sprite.drawFrame(graphics, x + frameData[entry + 1], y + frameData[entry + 2], 0, anchor);
                        return;
                    }
                } else {
                    drawTextWidth(graphics, -2 - id, x + frameData[entry + 1], y + frameData[entry + 2], anchor);
                }
            }
        }
    }

    private static void updateNode(short[] data, int node) {
        if (isLoaded(data, node)) {
            boolean focused;
            if ((data[node + 2] & 4) != 0) {
                focused = true;
            } else {
                focused = false;
            }
            if (focused) {
                // animTimer loses 65 per update and acts when it drops below 0. Modes 3 and 4 swap
                // through the XOR with 7 (3 becomes 4, 4 becomes 3). Other positive modes go to 3
                // if the text has room, otherwise to 0.
                if (hasTag(data, node, 25) && activeIndex == node && mode > 0 && (animTimer -= 65) < 0) {
                    if (mode != 3 && mode != 4) {
                        if (getCharData(data, node).length < data[node + 32]) {
                            mode = 3;
                            animTimer = 500;
                        } else {
                            mode = 0;
                        }
                    } else {
                        mode ^= 7;
                        animTimer = 500;
                    }
                    resetSprite(data, node);
                }
                // Every focused, loaded node receives handleCommand, whatever its type.
                display.handleCommand(data, node);
            }
            if (hasTag(data, node, 2)) {
                // Child links are stored from data[node + 30], with the count at data[node + 26].
                int end = node + 30 + data[node + 26];
                for (int i = node + 30; i < end; i++) {
                    updateNode(data, data[i]);
                }
            }
        }
    }

    private static void releaseNode(short[] data, int node) {
        // The node is released before its children.
        display.release(data, node);
        if (hasTag(data, node, 2)) {
            int end = node + 30 + data[node + 26];
            for (int i = node + 30; i < end; i++) {
                releaseNode(data, data[i]);
            }
        }
    }

    public static void handlePointer(int[] rect, short phase) {
        // The pointer point is the centre of rect. For example, rect {10, 20, 6, 4} gives (13,
        // 22).
        int x = rect[0] + (rect[2] >> 1);
        int y = rect[1] + (rect[3] >> 1);
        if (phase == 0) {
            boolean onSoftKey;
            if (leftMenuText == null && rightMenuText == null) {
                onSoftKey = false;
            } else if (!intersects(rect, leftData[3], leftData[4], leftData[5], leftData[6]) && !intersects(rect, rightData[3], rightData[4], rightData[5], rightData[6])) {
                onSoftKey = false;
            } else {
                onSoftKey = true;
            }
            if (!onSoftKey) {
                // Enabled leaf nodes and enabled focusable containers start drag-scrolling (state
                // 3). A non-focusable container starts focus-tracking (state 2). With activeId 0,
                // nothing is hit-tested.
                if (activeId != 0) {
                    hitNode = findNodeAt(x, y, 0);
                    if (isEnabled(currentData, hitNode) && !hasTag(currentData, hitNode, 2)) {
                        touchState = 3;
                        lastTouchY = y;
                    } else {
                        do {
                            if (hasTag(currentData, hitNode, 2)) {
                                if (!isFocusable(currentData, hitNode)) {
                                    touchState = 2;
                                    break;
                                }
                                if (isEnabled(currentData, hitNode)) {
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
            // A press is also handled as a move, so the first position is processed at once.
            phase = 2;
        }
        if (phase != 2) {
            if (phase == 1) {
                if (touchState == 1) {
                    positionNode(leftData, 0, 0, 0);
                    positionNode(rightData, 0, 0, 0);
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
                        if (activeId == 0) {
                            // While activeId is 0, the soft-key side is only stored for later.
                            pendingDirection = softKey;
                        } else {
                            runActions(softKey);
                        }
                    }
                } else if (touchState == 2 && findNodeAt(x, y, hitNode) == activeIndex) {
                    handleKey(16);
                }
                touchState = 0;
                return;
            }
        } else if (touchState != 1) {
            if (touchState == 2) {
                // Moves are throttled by timer 0. They are handled only when it reports -1 or more
                // than 100, and then the timer is restarted.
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
                // Every 10 pixels of vertical drag scroll one item, because even amounts scroll by
                // items. A 25-pixel drag gives 2 steps and amount 4. The 5 leftover pixels are
                // dropped when lastTouchY jumps to y.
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
     * side is 0 for the left soft key and 2 for the right; it selects data[node + 21 + side].
     * Returns true only if the chain ran out or an action of -3 stopped it without consuming the
     * key.
     */
    private static boolean runActions(int side) {
        boolean proceed = true;
        short[] data = currentData;
        int node = activeIndex;
        do {
            short action = data[node + (side + 21)];
            switch (action) {
                case -5:
                    // Action -5 pages the focused node forward. If nothing scrolls, the action is
                    // deferred to the parent.
                    if (scrollNode(data, activeIndex, 1)) {
                        loadDefaults();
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
                        UiDisplay nodeDisplay = display;
                        if (side != 0) {
                            char[] text = (char[]) getObject(data[node + 22]);
                        } else {
                            char[] text = (char[]) getObject(data[node + 20]);
                        }
                        nodeDisplay.showAction(data, node, side);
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

    private static char[] findActionText(int side) {
        int node = activeIndex;
        short[] data = currentData;
        for (; node != -1; node = data[node + 9]) {
            short action = data[node + (side + 21)];
            // A -5 action counts as absent when the node is disabled or its window already reaches
            // data[node + 19], so no label shows when paging is impossible.
            if (action == -5 && (!isEnabled(data, node) || data[node + 17] + data[node + 18] >= data[node + 19])) {
                action = 0;
            }
            if (action != 0) {
                // The label is read from data[node + 20 + side], the slot just before the action.
                return (char[]) getObject(data[node + (side + 20)]);
            }
        }
        return null;
    }
}
