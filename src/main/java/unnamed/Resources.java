/*
 * Builds, lays out, scrolls and paints data-driven menu screens for a MIDP game. loadScreenTable
 * reads every screen descriptor once from the "/mt" resource. open resets the instance and copies
 * the screen's soft-key entries and item arrays from that table. It then lets performAction edit
 * the items for that screen id, and layout measures them. In each item array, [0] is the type, [1]
 * the height and bit 1 of [2] blocks activation. handleKey moves the selection or scroll target,
 * edits sliders and dispatches commands through HG. Each frame, paintFrame, paintList and
 * paintArrows draw the screen, and updateAnimation advances static counters that all instances
 * share.
 */
package unnamed;

import game.HG;

import java.io.DataInputStream;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * One instance shows one screen at a time. Opening another screen replaces the items, and the
 * history stack keeps earlier screens for goBack. The static item-geometry fields are written by
 * paintList for each item before paintItem and its helpers read them, so they are meaningful only
 * inside that loop.
 */
public final class Resources {
    /**
     * A value of -1 means the items were not loaded from screenTable. reload then only lays out
     * the current items again instead of reopening a descriptor.
     */
    public int screenId = -1;
    /**
     * Copied from descriptor[0][0]. layout picks insets from it, with 3, 4 and 5 handled specially
     * and anything else falling to the default. paintFrame, paintList, paintArrows and
     * updateAnimation also branch on it.
     */
    public int layoutType = -1;
    /**
     * Only stored and pushed onto the history so that goBack can reopen the screen with the same
     * argument.
     */
    private int screenArg = -1;
    /**
     * Travels with the history entry and is restored by goBack; resetState does not clear it.
     */
    private Object savedState = null;

    public boolean opaque = true;
    /**
     * Sum of all item heights, recomputed by updateOffsets and compared with viewHeight to decide
     * whether the list scrolls.
     */
    private int contentHeight;

    /**
     * Margins from the screen edges. layout sets them according to layoutType, and the viewport
     * rectangle is derived from them.
     */
    public int topInset;
    public int leftInset;
    public int rightInset;
    public int bottomInset;

    /**
     * Viewport inside the insets: 4 pixels below the top inset and 3 pixels inside each side
     * inset, reaching down to the bottom inset.
     */
    private int viewTop;
    private int viewLeft;
    private int viewRight;
    private int viewBottom;
    private int viewWidth;
    public int viewHeight;

    /**
     * True while the eased scrollOffset has not yet reached scrollTarget. paintLabel then draws
     * plain text instead of the cached marquee layout.
     */
    private boolean scrolling;
    /**
     * Flags for the scroll arrows drawn by paintArrows. paintList recomputes them every frame from
     * the scroll position.
     */
    private boolean hasMoreBelow;
    private boolean hasMoreAbove;

    /**
     * Left soft key. A command of -1 means none. 4102 is the automatic "activate selection"
     * command that scrollToItem installs and removes.
     */
    public int leftLabel;
    public int leftCommand;
    public int leftCommandArg;

    /**
     * Right soft key. When a screen defines none and history exists, layout installs 4101 with
     * label 16519.
     */
    public int rightLabel;
    public int rightCommand;
    public int rightCommandArg;

    /**
     * When set, the fire key (6) dispatches this command instead of activating the selected item.
     */
    public int secondaryCommand;
    public int secondaryCommandArg;

    /**
     * Anchor points for the soft-key icons. captureScreenSize puts them at the bottom corners.
     */
    public int leftLabelY;
    public int rightLabelX;
    public int rightLabelY;

    /**
     * Index into items. resetState sets it to -1 and layout replaces -1 with the first anchor.
     */
    public int selectedIndex;
    /**
     * Content y-coordinate that should sit at the middle of the viewport. scrollToItem clamps it
     * to the range from viewHeight/2 to contentHeight - viewHeight/2.
     */
    private int scrollTarget;
    /**
     * Content y currently at the viewport middle. paintList moves it toward scrollTarget each
     * frame.
     */
    private int scrollOffset;
    public int itemCount;
    /**
     * Item arrays, of which only the first itemCount are live. The array starts with 8 slots and
     * grows by 4 when full.
     */
    private int[][] items;
    /**
     * Has itemCount + 1 entries: the top of each item plus a final entry equal to contentHeight,
     * so itemOffsets[i + 1] is always valid for a live item.
     */
    private int[] itemOffsets;
    /**
     * Per-item Object[2] of source text and wrapped lines, filled only for text item types.
     */
    private Object[] itemCache;

    /**
     * Guards layout so it runs once per open. resetState and reload clear it.
     */
    private boolean laidOut;
    /**
     * Created lazily by the first open that keeps history.
     */
    private Stack history = null;

    /**
     * Geometry of the item being painted. paintList sets these, and paintItem may shift itemLeft,
     * itemTop and itemWidth, for example to make room for a checkbox.
     */
    private static int itemLeft;
    private static int itemTop;
    private static int itemMidY;
    private static int itemWidth;
    private static int itemHeight;

    /**
     * Indexed by screen id. Row 0 of each screen holds {layoutType}; the remaining rows are item
     * or soft-key entries.
     */
    private static int[][][] screenTable = null;
    /**
     * One marquee text layout shared by all instances. cacheBuilt is cleared whenever the
     * selection, scroll position or screen changes, so the next paintLabel rebuilds it.
     */
    private static int[] scrollCache = null;
    private static boolean cacheBuilt = false;

    /**
     * Animation state shared by all screens and advanced by updateAnimation. prepareItem also
     * seeds flashCount and flashTimer when a label is selected.
     */
    private static int iconFrame = 0;
    private static int frameCountdown = 0;
    private static int blinkCountdown = 0;
    private static boolean flashOn = false;
    private static int flashTimer = 0;
    private static int flashCount = 0;
    private static boolean pulseOn = false;
    private static int pulseCountdown = 0;
    private static boolean bobUp = true;
    private static int bobFrame = 0;
    private static int bobCountdown = 0;
    private static int leftWaveX = 0;
    private static int rightWaveX = 0;
    private static int leftWaveSpan = 0;
    private static int rightWaveSpan = 0;
    private static int iconOffsetX = 0;
    private static int iconOffsetY = 0;

    /**
     * Types above 200 (201–207) are selectable rows. Types 101–109 are static content that can
     * still become a scroll anchor through isAnchor.
     */
    private static boolean isInteractive(int code) {
        if (code > 200) {
            return true;
        }
        return false;
    }

    /**
     * Loads the table only once, while screenTable is null. Any read failure prints a stack trace
     * and leaves the screens read so far in place. If the stream never opened, the close in
     * finally throws and the inner catch swallows it.
     */
    public static void loadScreenTable() {
        if (screenTable == null) {
            DataInputStream in = null;
            try {
                // Per screen: layout type, item count, then per item its length,
                // its type byte and int fields starting at index 3.
                in = new DataInputStream(Utils.openResource("/mt"));
                // The counts are signed bytes, so values above 127 would read as negative.
                byte screenCount = in.readByte();
                screenTable = new int[screenCount][][];
                for (int i = 0; i < screenCount; i++) {
                    byte layout = in.readByte();
                    byte itemCount = in.readByte();
                    // One extra row, because row 0 holds the layout type rather than an entry.
                    screenTable[i] = new int[itemCount + 1][];
                    screenTable[i][0] = new int[] {layout};
                    for (int j = 1; j <= itemCount; j++) {
                        byte size = in.readByte();
                        // Indices 1 and 2 of every entry are left at 0 here. layout later writes
                        // the height into [1], and [2] holds the flag bits tested in activateItem.
                        screenTable[i][j] = new int[size];
                        // Masked to unsigned so that type codes such as 201–207 survive the byte
                        // read.
                        screenTable[i][j][0] = in.readByte() & 0xFF;
                        // The size counts the three header slots. An entry with size 3 or less
                        // carries no int fields.
                        for (int k = 3; k < size; k++) {
                            screenTable[i][j][k] = in.readInt();
                        }
                    }
                }
            } catch (Throwable error) {
                error.printStackTrace();
            } finally {
                try {
                    in.close();
                } catch (Throwable ignored) {}
            }
        }
    }

    /**
     * Creates an empty screen with screenId -1, ready for addItem followed by layout.
     */
    public Resources() {
        this.resetState();
    }

    /**
     * Requires loadScreenTable to have run. Otherwise the table lookup throws inside open's try
     * block, and the instance stays as resetState left it.
     */
    public Resources(int screen) {
        this.open(screen, -1, false);
    }

    /**
     * Clears soft keys, insets, selection, scroll and items, and sets layoutType to 1. It leaves
     * screenId, opaque, savedState and history alone, so open and goBack can manage those
     * themselves.
     */
    private void resetState() {
        this.topInset = 0;
        this.leftInset = 0;
        this.rightInset = 0;
        this.bottomInset = 0;
        this.viewWidth = 0;
        this.viewHeight = 0;
        this.hasMoreBelow = false;
        this.hasMoreAbove = false;
        this.leftLabel = 0;
        this.leftCommand = -1;
        this.rightLabel = 0;
        this.rightCommand = -1;
        this.secondaryCommand = -1;
        this.leftCommandArg = -1;
        this.rightCommandArg = -1;
        this.secondaryCommandArg = -1;
        captureScreenSize(this);
        this.selectedIndex = -1;
        this.scrollTarget = 0;
        this.scrollOffset = 0;
        this.layoutType = 1;
        this.laidOut = false;
        this.itemCount = 0;
        this.items = new int[8][];
        // cacheBuilt is static, so resetting any instance forces the shared marquee cache to be
        // rebuilt.
        cacheBuilt = false;
    }

    /**
     * Runs only when laidOut is false. The order matters: caches are allocated before text is
     * wrapped, insets before the viewport, the viewport before text wrapping, heights before
     * offsets, and offsets before the anchor and scroll target are computed.
     */
    public final void layout(boolean force) {
        if (!this.laidOut) {
            // Both arrays are sized to the item count at this moment. They must be allocated
            // before cacheText writes entries or updateOffsets fills offsets.
            this.itemCache = new Object[this.itemCount];
            this.itemOffsets = new int[this.itemCount + 1];
            this.contentHeight = 0;
            captureScreenSize(this);

            switch (this.layoutType) {
                case 3:
                    // A centred dialog: twice the frame-border width on each side and a quarter of
                    // the screen height above and below, drawn without an opaque background.
                    this.leftInset = this.rightInset = Utils.scaledWidth(113) * 2;
                    this.topInset = this.bottomInset = Utils.screenHeight / 4;
                    this.opaque = false;
                    break;
                case 4:
                    this.leftInset = this.rightInset = Utils.scaledWidth(113);
                    this.topInset = Utils.screenHeight / 4;
                    this.bottomInset = Utils.screenHeight / 4;
                    this.opaque = true;
                    break;
                case 5:
                    this.topInset = Utils.screenHeight / 10;
                    this.bottomInset = this.topInset;
                    // Left and right insets and opaque keep whatever values they already
                    // hold; after resetState the insets are 0.
                    break;
                default:
                    // Default layout: a centred column as wide as scaledWidth(13). For example, a
                    // 240-wide screen and a width of 180 give insets of 30 each.
                    this.leftInset = this.rightInset = (Utils.screenWidth - Utils.scaledWidth(13)) >> 1;
                    this.topInset = Utils.scaledHeight(12) + Utils.scaledHeight(13);
                    if (Utils.isSheetLoaded(1) || Utils.isSheetLoaded(3)) {
                        this.bottomInset = Utils.scaledHeight(1);
                        this.opaque = true;
                    } else {
                        this.bottomInset = Utils.scaledHeight(151);
                        this.opaque = true;
                    }
                    break;
            }

            // Example: topInset 40, leftInset 20, rightInset 20 on a 240×320 screen give viewTop
            // 44, viewLeft 23, viewRight 217, viewWidth 194, and viewHeight 276 when bottomInset
            // is 0.
            this.viewTop = this.topInset + 4;
            this.viewLeft = this.leftInset + 3;
            this.viewRight = Utils.screenWidth - this.rightInset - 3;
            this.viewBottom = Utils.screenHeight - this.bottomInset;
            this.viewWidth = this.viewRight - this.viewLeft;
            this.viewHeight = this.viewBottom - this.viewTop;

            for (int i = 0; i < this.itemCount; i++) {
                int[] item = this.items[i];

                // item[1] receives the height of each item
                switch (item[0]) {
                    // Plain text rows are wrapped to the viewport width in font 1. For example, 3
                    // wrapped lines with a font height of 14 give a height of 42.
                    case 101:
                    case 102:
                        this.itemCache[i] = this.cacheText(i, Utils.getText(item[3]));
                        item[1] = cacheLines(this.itemCache[i]).length *
                                Utils.fontHeight(1);
                        break;
                    // The text comes from HG.describeKeys(item[5], item[3]) rather than from the
                    // string table, and is then wrapped like the plain text rows.
                    case 103:
                        this.itemCache[i] = this.cacheText(i,
                                HG.describeKeys(item[5], item[3]));
                        item[1] = cacheLines(this.itemCache[i]).length *
                                Utils.fontHeight(1);
                        break;
                    // Text from string id item[5] under a picture. scaledHeight(item[3]) reserves
                    // the picture's height, matching the amount paintItem moves itemTop down
                    // before drawing the lines.
                    case 104:
                        this.itemCache[i] = this.cacheWrappedText(i,
                                Utils.getText(item[5]), 1, this.viewWidth);
                        item[1] = cacheLines(this.itemCache[i]).length *
                                Utils.fontHeight(1) + Utils.scaledHeight(item[3]);
                        break;
                    case 105:
                        item[1] = Utils.scaledHeight(item[3]);
                        break;
                    // Height of the tallest of up to three sprites, whose ids are at 3, 5 and 7. A
                    // zero id at 5 or 7 is skipped.
                    case 106: {
                        item[1] = Utils.scaledHeight(item[3]);
                        if (item[5] > 0) {
                            item[1] = Math.max(item[1],
                                    Utils.scaledHeight(item[5]));
                        }
                        if (item[7] > 0) {
                            item[1] = Math.max(item[1],
                                    Utils.scaledHeight(item[7]));
                        }
                        break;
                    }
                    // Fixed height matching the 18-pixel slots that paintItem draws for this type.
                    case 107:
                        item[1] = 18;
                        break;
                    // Media 43 is drawn in paintItem as four copies arranged in a diamond, hence
                    // twice the frame height. Media 41 is drawn over bitmap 25, hence that
                    // bitmap's height. Other media stack an optional second frame.
                    case 108: {
                        int mediaId = item[3];
                        int frame = item[4];
                        int altFrame = item[5];
                        if (mediaId == 43) {
                            item[1] = (Utils.frameHeight(mediaId, frame) << 1) +
                                    Math.abs(Utils.globalFrameProperty(frame, 5)) +
                                    Math.abs(Utils.sheetProperty(mediaId, 6));
                        } else if (mediaId == 41) {
                            item[1] = Utils.scaledHeight(25);
                        } else {
                            item[1] = Utils.frameHeight(mediaId, frame) +
                                    (altFrame > 0 ? Utils.frameHeight(mediaId, altFrame) :
                                            0) +
                                    Math.abs(Utils.globalFrameProperty(frame, 5)) +
                                    Math.abs(Utils.sheetProperty(mediaId, 6));
                        }
                        break;
                    }
                    // Spacer whose pixel height is stored directly in item[3].
                    case 109:
                        item[1] = item[3];
                        break;
                    // The row must fit both the font-2 label and the selection-arrow sprite 165.
                    case 201:
                    case 203:
                        item[1] = Math.max(Utils.fontHeight(2),
                                Utils.scaledHeight(165));
                        break;
                    // The status of slot item[5] decides the row: status 0 sets item[6] to 1 and
                    // command item[4] to 2, and any other status gives command -1. activateItem
                    // passes item[4] to HG.handleCommand, and paintItem colours the row from
                    // item[6].
                    case 202:
                        item[1] = Math.max(Utils.fontHeight(2),
                                Utils.scaledHeight(165));
                        if (GameScreen.statusOf(item[5]) == 0) {
                            item[6] = 1;
                            item[4] = 2;
                        } else {
                            item[4] = -1;
                        }
                        break;
                    // Option row. item[6] holds its on/off state, loaded from save byte item[5]
                    // unless that slot is -1.
                    case 205:
                        item[1] = Utils.fontHeight(2);
                        if (item[5] != -1) {
                            item[6] = HG.readSaveByte(item[5]);
                        }
                        break;
                    // Slider on two text rows. [3] is the minimum, [4] the maximum, [5] the
                    // current value read from save slot [6], [8] the step and [9] the step count.
                    // Whichever of [8] and [9] is 0 is derived from the other: for example, 0..100
                    // with step 10 gives 10 steps.
                    case 206:
                        item[1] = Utils.fontHeight(2);
                        item[1] = item[1] + Utils.fontHeight(2);
                        item[5] = HG.readSaveByte(item[6]);
                        if (item[9] == 0) {
                            item[9] = (item[4] - item[3]) / item[8];
                        } else {
                            item[8] = (item[4] - item[3]) / item[9];
                        }
                        break;
                    // Picker row: item[5] is an index from 0 to item[4], changed by the left and
                    // right keys.
                    case 207:
                        item[1] = Utils.scaledHeight(104);
                        break;
                }
            }

            // The back command is added only when the descriptor set no right key and there is a
            // screen to return to.
            if (this.rightCommand == -1) {
                boolean hasBack = (this.history != null) && (this.history.size() > 0);
                if (hasBack) {
                    this.rightCommand = 4101;
                    this.rightLabel = 16519;
                }
            }

            // Needs the heights computed above. It also sets contentHeight, which the overflow
            // test and anchor search below read.
            this.updateOffsets();
            if (this.contentHeight > this.viewHeight) {
                this.hasMoreBelow = true;
                this.hasMoreAbove = false;
            }

            // After open this is always -1, so the first anchor is selected. An instance built by
            // addItem calls could set the selection beforehand.
            if (this.selectedIndex == -1) {
                this.selectedIndex = this.findAnchorIndex();
            }

            // scrollToItem computes the target. Copying it into scrollOffset makes the first frame
            // start there without easing.
            this.scrollToItem(this.selectedIndex, -1);
            this.scrollOffset = this.scrollTarget;
            this.laidOut = true;
        }
    }

    /**
     * Rebuilds the screen while keeping the user's place. Reopening resets the selection, so the
     * previous selection is restored through scrollToItem, which clamps it to the valid anchors.
     * The raw offset is then put back so the view does not jump. The force argument is not passed
     * on.
     */
    public final void reload(boolean force) {
        int previousSelection = this.selectedIndex;
        int previousOffset = this.scrollOffset;

        if (this.screenId == -1) {
            this.laidOut = false;
            this.layout(false);
        } else {
            // Opened without history so that a reload does not push a duplicate entry.
            this.open(this.screenId, -1, false);
        }

        this.scrollToItem(previousSelection, -1);
        this.scrollOffset = previousOffset;
    }

    public final void openHome() {
        // Screen 39, opened without pushing history.
        this.open(39, -1, false);
    }

    public final void navigateTo(int screenId, int screenArg) {
        // Keeps history, so goBack can return to the current screen.
        this.open(screenId, screenArg, true);
    }

    /**
     * Steps, in order: push the old screen when history is wanted, reset, apply the descriptor,
     * let performAction edit items, then lay out. Any exception stops the sequence where it
     * happened. Items are shared by reference with screenTable, so values that layout and the keys
     * write into them persist the next time the same screen opens.
     */
    public final void open(int screenId, int screenArg, boolean keepHistory) {
        try {
            int previousScreen = this.screenId;
            // Nothing is pushed when no screen was open yet.
            if (keepHistory && previousScreen != -1) {
                if (this.history == null) {
                    this.history = new Stack();
                }

                this.history.push(new Object[] {
                        new Integer(this.screenId),
                        new Integer(this.screenArg),
                        new Integer(this.selectedIndex),
                        this.savedState
                });
            }

            this.resetState();
            this.screenId = screenId;
            this.screenArg = screenArg;

            if (screenId != -1) {
                int[][] descriptor = screenTable[screenId];
                if (descriptor != null) {
                    this.layoutType = descriptor[0][0];
                    for (int i = 1; i < descriptor.length; i++) {
                        int[] entry;
                        entry = descriptor[i];

                        // Types of 100 and above are items. Below that, 1 sets the left soft key
                        // and 2 the right one, with the command in [3] and the label in [4]; other
                        // codes are ignored.
                        if (entry[0] >= 100) {
                            this.addItem(entry);
                        } else {
                            switch (entry[0]) {
                                case 1:
                                    this.leftCommand = entry[3];
                                    this.leftLabel = entry[4];
                                    break;
                                case 2:
                                    this.rightCommand = entry[3];
                                    this.rightLabel = entry[4];
                                    break;
                            }
                        }
                    }
                }
            }

            // Runs before layout so that inserted or removed items are measured and offset.
            performAction(this, screenId);
            this.layout(false);
        } catch (Exception ignored) {
            // A failure leaves the screen as far as it was built.
        }
    }

    /**
     * Restores the previous screen with the selection and savedState it had. It opens without
     * history so the popped entry is not pushed again, and it snaps the offset to the target so
     * the view does not ease into place. With no history, control returns to HG.popScreen.
     */
    public final void goBack() {
        if (this.history != null && this.history.size() > 0) {
            Object[] prev = (Object[]) this.history.pop();
            this.open(((Integer) prev[0]).intValue(),
                    ((Integer) prev[1]).intValue(), false);
            this.scrollToItem(((Integer) prev[2]).intValue(), -1);
            this.savedState = prev[3];
            this.scrollOffset = this.scrollTarget;
        } else {
            HG.popScreen();
        }
    }

    /**
     * Index and field are range-checked, so per-screen tweaks for item positions a descriptor
     * lacks do nothing instead of throwing.
     */
    private void setItemField(int index, int field, int value) {
        if (index < 0 || index >= this.items.length) {
            return;
        }
        if (field < 0 || field >= this.items[index].length) {
            return;
        }
        this.items[index][field] = value;
    }

    /**
     * Grows the array by 4 slots when it is full, for example from 8 to 12, then appends.
     */
    public final void addItem(int[] item) {
        if (this.itemCount >= this.items.length) {
            int[][] expanded = new int[this.items.length + 4][];
            System.arraycopy(this.items, 0, expanded, 0, this.items.length);
            this.items = expanded;
        }
        this.items[this.itemCount++] = item;
    }

    /**
     * Shifts the items from index onward up by one. Example: A,B,C with X inserted at 1 gives
     * count 4, then i=3 copies C and i=2 copies B, giving A,X,B,C. An index equal to itemCount
     * appends.
     */
    public final void insertItem(int[] item, int index) {
        if (this.itemCount >= this.items.length) {
            int[][] expanded = new int[this.items.length + 4][];
            System.arraycopy(this.items, 0, expanded, 0, this.items.length);
            this.items = expanded;
        }

        ++this.itemCount;
        int i = this.itemCount;
        while (--i > index) {
            this.items[i] = this.items[i - 1];
        }
        this.items[index] = item;
    }

    /**
     * Shifts the later items down one place. Removing several positions must therefore go from
     * high to low, as performAction does for screen 40.
     */
    private void removeItem(int index) {
        this.itemCount--;
        while (index < this.itemCount) {
            this.items[index] = this.items[index + 1];
            ++index;
        }
    }

    /**
     * Returns the live array, so changes the caller makes affect layout and painting.
     */
    public final int[] getItem(int index) {
        return this.items[index];
    }

    /**
     * Wraps to the full viewport width.
     */
    private Object cacheText(int index, String text) {
        return this.cacheWrappedText(index, text, 1, this.viewWidth);
    }

    // Cache entry: [0] the source text, [1] its wrapped lines.
    private Object cacheWrappedText(int index, String text, int fontId,
                                    int width) {
        Object[] entry = null;
        if (this.itemCache[index] == null) {
            entry = new Object[2];
        } else {
            entry = (Object[]) this.itemCache[index];
        }

        // No text at all produces zero lines, so layout gives the row a height of 0.
        if (text == null && entry[0] == null) {
            entry[0] = null;
            entry[1] = new String[0];
            return entry;
        }

        if (entry[0] != null) {
            entry[1] = Utils.wrapText((String) entry[0], Utils.fontOf(1), width);
        } else {
            entry[0] = text;
            entry[1] = Utils.wrapText(text, Utils.fontOf(1), width);
        }

        return entry;
    }

    /**
     * Returns null for rows that never cached text.
     */
    private String[] getItemLines(int index) {
        if (this.itemCache[index] == null) {
            return null;
        }
        return ((String[]) ((Object[]) this.itemCache[index])[1]);
    }

    /**
     * Same as getItemLines but works on a cache entry directly, as layout does right after
     * creating one.
     */
    private static String[] cacheLines(Object text) {
        if (text == null) {
            return null;
        }
        return ((String[]) ((Object[]) text)[1]);
    }

    /**
     * A row can take the selection if it is selectable, or if it is taller than a third of the
     * viewport while the content overflows. The second case lets long text blocks stop the
     * scrolling. For example, with viewHeight 240, non-selectable rows taller than 80 become
     * anchors.
     */
    private boolean isAnchor(int index) {
        return isInteractive(this.items[index][0]) ||
                (this.items[index][1] > this.viewHeight / 3 &&
                        this.contentHeight > this.viewHeight);
    }

    /**
     * Returns the first row that is an anchor or at which the running height passes a third of the
     * viewport, or 0 when none does. Example: heights 30,30,30 with viewHeight 240 and
     * contentHeight 300 give sums 30, 60, 90, and 90 > 80 returns index 2.
     */
    private int findAnchorIndex() {
        int accumulated = 0;
        for (int i = 0; i < this.itemCount; i++) {
            accumulated += this.items[i][1];
            if (this.isAnchor(i) ||
                    (accumulated > this.viewHeight / 3 &&
                            this.contentHeight > this.viewHeight)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Moves the selection to index and recomputes scrollTarget. keyCode 2 marks an upward move,
     * and -1 means no key. The index is clamped between the first anchor from the top and the last
     * anchor found scanning from the bottom, so wrap targets such as 0 or itemCount-1 land on
     * reachable rows.
     */
    private void scrollToItem(int index, int keyCode) {
        // A negative index passes this test and is raised to minIndex below; an index past the end
        // is ignored.
        if (this.itemCount <= 0 || index >= this.itemCount) {
            return;
        }

        int minIndex = this.findAnchorIndex();
        int maxIndex = this.itemCount - 1;
        int accumulated = 0;

        for (int i = this.itemCount - 1; i >= 0; i--) {
            accumulated += this.items[i][1];
            if (this.isAnchor(i) ||
                    (accumulated > this.viewHeight / 3 &&
                            this.contentHeight > this.viewHeight)) {
                maxIndex = i;
                break;
            }
        }

        int targetIndex = index;
        if (targetIndex < minIndex) {
            targetIndex = minIndex;
        }
        if (targetIndex >= maxIndex) {
            targetIndex = maxIndex;
        }

        // Reads the old selection before overwriting it. It must be a valid index, which layout
        // guarantees by choosing an anchor first.
        int[] previousItem = this.items[this.selectedIndex];
        int[] targetItem = this.items[targetIndex];
        int previousType = previousItem[0];
        int targetType = targetItem[0];
        int previousSelected = this.selectedIndex;

        this.selectedIndex = targetIndex;

        // The left soft key becomes "activate" (4102, label 16518) on selectable rows and is
        // removed again on static rows. Screen-defined left commands are left untouched.
        if (this.leftCommand == -1 && isInteractive(targetType)) {
            this.leftCommand = 4102;
            this.leftLabel = 16518;
        } else if (this.leftCommand == 4102 &&
                !isInteractive(targetType)) {
            this.leftCommand = -1;
        }

        // Lets prepareItem restart the label flash for the newly selected row.
        prepareItem(previousType, previousItem, false);
        prepareItem(targetType, targetItem, true);
        this.updateOffsets();

        // Example: a selectable target at offset 100 with height 40 gives a target of 120,
        // centring the row. If neither row is selectable, the target is left as it was.
        if (isInteractive(targetType)) {
            this.scrollTarget = this.itemOffsets[targetIndex] +
                    targetItem[1] / 2;
        } else if (isInteractive(previousType)) {
            // Moving from a selectable row to a static one puts the static row's top at the
            // middle. Moving up from the row just below puts its bottom there instead.
            this.scrollTarget = this.itemOffsets[targetIndex];
            if (previousSelected == targetIndex + 1 && keyCode == 2) {
                this.scrollTarget += targetItem[1];
            }
        }

        // Example: contentHeight 500 and viewHeight 200 restrict the target to 100..400. When the
        // content is shorter than the view, such as 150 against 200, the second clamp wins and the
        // target becomes 100.
        if (this.scrollTarget > this.contentHeight - this.viewHeight / 2) {
            this.scrollTarget = this.contentHeight - this.viewHeight / 2;
        }
        if (this.scrollTarget < this.viewHeight / 2) {
            this.scrollTarget = this.viewHeight / 2;
        }

        cacheBuilt = false;
    }

    /**
     * Returns whether the key press was consumed. Rows with bit 1 of [2] set swallow the press
     * without acting. Types 201–203 send their command [4] and argument [5] to HG. Any other type
     * goes to runItemAction, which returns false.
     */
    private boolean activateItem(int index) {
        int[] item = this.items[index];
        if ((item[2] & 1) != 0) {
            return true;
        }

        switch (item[0]) {
            case 205: {
                // Group 0 toggles; other groups behave as radio buttons.
                int group = item[4];
                if (group == 0) {
                    item[6] = 1 - item[6];
                    runItemAction(item[0], item);
                } else if (item[6] == 0) {
                    for (int i = 0; i < this.itemCount; i++) {
                        int[] other = this.items[i];
                        if (i != index && other[0] == 205 &&
                                other[4] == group) {
                            other[6] = 0;
                            runItemAction(item[0], other);
                        }
                    }
                    item[6] = 1;
                    runItemAction(item[0], item);
                }
                break;
            }
            case 201:
            case 202:
            case 203:
                HG.handleCommand(item[4], item[5]);
                break;
            default:
                return runItemAction(item[0], item);
        }
        return true;
    }

    /**
     * Null slots are skipped and get no offset. The final entry closes the table with the total
     * height.
     */
    private void updateOffsets() {
        this.contentHeight = 0;
        for (int i = 0; i < this.itemCount; i++) {
            int[] item = this.items[i];
            if (item != null) {
                this.itemOffsets[i] = this.contentHeight;
                this.contentHeight += item[1];
            }
        }
        this.itemOffsets[this.itemCount] = this.contentHeight;
    }

    /**
     * Returns whether the key was consumed. The selected row sees the key first: key 3 decreases
     * and key 4 increases a slider or picker. Otherwise 2 moves up, 5 moves down, 6 activates, and
     * 7 and 8 run the left and right soft keys. While blocked is true, selection jumps and
     * activation are suppressed.
     */
    public final boolean handleKey(int key, boolean blocked, boolean held) {
        boolean consumed = false;
        // With no items there is no selected item, and only the soft keys act.
        int selectedType = this.itemCount == 0 ? 0 : this.items[this.selectedIndex][0];
        int[] selectedItem = this.itemCount == 0 ? null : this.items[this.selectedIndex];

        switch (selectedType) {
            case 206:
                switch (key) {
                    // Lowers the value by one step, starting from the saved byte and stopping at
                    // the minimum. Example: saved 40, step 10, minimum 0 gives 30.
                    case 3: {
                        int slot = selectedItem[6];
                        int nextValue = HG.readSaveByte(slot) -
                                selectedItem[8];
                        if (nextValue < selectedItem[3]) {
                            nextValue = selectedItem[3];
                        }
                        selectedItem[5] = nextValue;

                        // Slot 4 pairs with slot 5, and every other slot pairs with 4. The first
                        // partner slider found is reset to its minimum and saved before this
                        // slider's value is written.
                        int pairSlot = 4;
                        if (selectedItem[6] == 4) {
                            pairSlot = 5;
                        }

                        for (int i = 0; i < this.itemCount; i++) {
                            int[] linked = this.items[i];
                            if (linked[0] == 206 &&
                                    linked[6] == pairSlot) {
                                HG.writeSaveByte(linked[6], linked[3]);
                                linked[5] = linked[3];
                                break;
                            }
                        }

                        HG.writeSaveByte(selectedItem[6], nextValue);
                        if (selectedItem[6] == 4) {
                            // The preview for slot 4 uses a random value from Utils.randomRange(2,
                            // 7) while a map exists, and 0 otherwise. Other slots stop the current
                            // sound and preview with 30.
                            if (GameState.map != null) {
                                Utils.previewSound(selectedItem[6],
                                        Utils.randomRange(2, 7));
                            } else {
                                Utils.previewSound(selectedItem[6], 0);
                            }
                        } else {
                            Utils.stopSound();
                            Utils.previewSound(selectedItem[6], 30);
                        }
                        consumed = true;
                        break;
                    }
                    // Mirror of the decrease: adds one step and stops at the maximum item[4].
                    case 4: {
                        int slot = selectedItem[6];
                        int nextValue = HG.readSaveByte(slot) +
                                selectedItem[8];
                        if (nextValue > selectedItem[4]) {
                            nextValue = selectedItem[4];
                        }
                        selectedItem[5] = nextValue;

                        int pairSlot = 4;
                        if (selectedItem[6] == 4) {
                            pairSlot = 5;
                        }

                        for (int i = 0; i < this.itemCount; i++) {
                            int[] linked = this.items[i];
                            if (linked[0] == 206 &&
                                    linked[6] == pairSlot) {
                                HG.writeSaveByte(linked[6], linked[3]);
                                linked[5] = linked[3];
                                break;
                            }
                        }

                        HG.writeSaveByte(selectedItem[6], nextValue);
                        if (selectedItem[6] == 4) {
                            if (GameState.map != null) {
                                Utils.previewSound(selectedItem[6],
                                        Utils.randomRange(2, 7));
                            } else {
                                Utils.previewSound(selectedItem[6], 0);
                            }
                        } else {
                            Utils.stopSound();
                            Utils.previewSound(selectedItem[6], 30);
                        }
                        consumed = true;
                        break;
                    }
                }
                break;
            case 207:
                switch (key) {
                    case 3: {
                        // The picker index stops at 0 and at item[4] rather than wrapping.
                        if (--selectedItem[5] < 0) {
                            selectedItem[5] = 0;
                        }
                        consumed = true;
                        break;
                    }
                    case 4: {
                        if (++selectedItem[5] > selectedItem[4]) {
                            selectedItem[5] = selectedItem[4];
                        }
                        consumed = true;
                        break;
                    }
                }
                break;
        }

        if (!consumed) {
            switch (key) {
                // On a selectable row, jumps to the nearest anchor above. If there is none, or it
                // lies before the first anchor, the selection wraps to the last row, which
                // scrollToItem clamps to the last anchor. Example: from index 0 the candidate is
                // -1, so it wraps.
                case 2:
                    cacheBuilt = false;
                    if (this.itemCount == 0) {
                        break;
                    }
                    if (isInteractive(this.items[this.selectedIndex][0])) {
                        if (!blocked) {
                            int candidate = this.selectedIndex - 1;
                            // Nearest selectable item above, index 0 included.
                            for (int i = this.selectedIndex - 1;
                                 i >= 0; i--) {
                                if (this.isAnchor(i)) {
                                    candidate = i;
                                    break;
                                }
                            }
                            if (candidate < 0 ||
                                    candidate < this.findAnchorIndex()) {
                                candidate = this.itemCount - 1;
                            }
                            this.scrollToItem(candidate, key);
                            return true;
                        }
                        break;
                    }

                    // On a static row, the view scrolls up 16 pixels. When the whole content fits,
                    // it is pinned to the middle instead.
                    this.scrollTarget -= 16;
                    if (this.viewHeight > this.contentHeight) {
                        this.scrollTarget = this.viewHeight / 2;
                        return true;
                    }
                    // Example: target 120 with the row starting at 110 becomes 104, which is below
                    // 110, so the previous row is selected. At the first anchor the view is pinned
                    // to the top instead.
                    if (this.scrollTarget <
                            this.itemOffsets[this.selectedIndex] ||
                            this.scrollTarget < this.viewHeight / 2) {
                        if (this.selectedIndex > 0 &&
                                this.selectedIndex >
                                        this.findAnchorIndex()) {
                            this.scrollToItem(this.selectedIndex - 1, key);
                        } else {
                            this.scrollTarget = this.viewHeight / 2;
                        }
                    }
                    break;
                case 5:
                    cacheBuilt = false;
                    if (this.itemCount == 0) {
                        break;
                    }
                    if (isInteractive(this.items[this.selectedIndex][0])) {
                        if (!blocked) {
                            // Nearest anchor below. Running past the end wraps to row 0, which
                            // scrollToItem raises to the first anchor.
                            int candidate = this.selectedIndex + 1;
                            for (int i = this.selectedIndex + 1;
                                 i < this.itemCount; i++) {
                                if (this.isAnchor(i)) {
                                    candidate = i;
                                    break;
                                }
                            }
                            if (candidate >= this.itemCount) {
                                candidate = 0;
                            }
                            this.scrollToItem(candidate, key);
                            return true;
                        }
                        break;
                    }

                    this.scrollTarget += 16;
                    if (this.viewHeight > this.contentHeight) {
                        this.scrollTarget = this.viewHeight / 2;
                        return true;
                    }
                    // Passing the next row's top or the bottom limit selects the next row. On the
                    // last row the target is pinned to the bottom limit.
                    if (this.scrollTarget >=
                            this.itemOffsets[this.selectedIndex + 1] ||
                            this.scrollTarget >
                                    this.contentHeight - this.viewHeight / 2) {
                        if (this.selectedIndex < this.itemCount - 1) {
                            this.scrollToItem(this.selectedIndex + 1, key);
                        } else {
                            this.scrollTarget = this.contentHeight -
                                    this.viewHeight / 2;
                        }
                    }
                    break;
                case 6:
                    // The secondary command takes priority over activating the selected row.
                    if (this.secondaryCommand != -1 && !blocked) {
                        HG.handleCommand(this.secondaryCommand,
                                this.secondaryCommandArg);
                        consumed = true;
                    } else if (this.itemCount != 0 && !blocked) {
                        consumed = this.activateItem(this.selectedIndex);
                    }
                    break;
                case 7:
                    // With the automatic command, the left key activates the selection unless
                    // blocked. The key counts as consumed even when no left command exists.
                    if (this.leftCommand == 4102) {
                        if (!blocked) {
                            this.activateItem(this.selectedIndex);
                        }
                    } else if (this.leftCommand != -1) {
                        HG.handleCommand(this.leftCommand,
                                this.leftCommandArg);
                    }
                    consumed = true;
                    break;
                case 8:
                    // The right command is sent even when it is -1, and the key is always reported
                    // as consumed.
                    HG.handleCommand(this.rightCommand,
                            this.rightCommandArg);
                    consumed = true;
                    break;
            }
        }

        return consumed;
    }

    /**
     * Draws a font-2 label inside the current item geometry. When the label fits, bit 1 of flags
     * moves x to the item's centre. A label wider than the item is drawn from itemLeft with flag
     * bits 1, 4 and 8 cleared and bit 4 set.
     */
    private void paintLabel(Graphics g, String text, int flags, int color1,
                            int color2, boolean marquee) {
        // The selected label of the current screen is drawn from a cached scrolling layout.
        if (marquee && !this.scrolling &&
                HG.currentScreen() == this) {
            // Built once per invalidation and reused every frame until the selection, scroll or
            // screen changes.
            if (!cacheBuilt) {
                cacheBuilt = true;
                scrollCache = Utils.layoutText(scrollCache, text, itemLeft,
                        itemMidY, itemWidth, itemHeight, flags, color1, color2);
            }
            Utils.drawLayout(g, scrollCache, text, 2);
            Utils.resetClip(g);
            return;
        }

        g.setClip(itemLeft, this.viewTop, itemWidth, this.viewHeight);
        if (Utils.measureText(text, Utils.fontOf(2)) < itemWidth) {
            Utils.drawText(g, itemLeft + ((flags & 1) != 0 ? itemWidth / 2 : 0),
                    itemMidY, text, 2, flags, 1, color1, color2);
        } else {
            Utils.drawText(g, itemLeft, itemMidY, text, 2, (flags & ~13) | 4, 1,
                    color1, color2);
        }
    }

    /**
     * Draws one line in font 2 with anchor 17, centred on the viewport midpoint. The array form
     * lets the loop step by the font-2 line height.
     */
    private void paintCenteredLine(Graphics g, String text, int fontId,
                                   int anchor, int align, int color1,
                                   int color2, int y) {
        String[] lines = new String[] {text};
        int centerX = (this.viewLeft + this.viewRight) / 2;

        for (int i = 0; i < lines.length; i++) {
            Utils.drawText(g, centerX, y + i * Utils.fontHeight(2), lines[i], 2, 17,
                    1, color1, color2);
        }
    }

    /**
     * Draws wrapped font-1 lines from itemTop. Bit 1 of anchor centres x in the viewport, and bit
     * 8 puts it at viewRight. Lines ending above viewTop are skipped, and drawing stops once a
     * line starts below viewBottom. Example: lineHeight 14, itemTop 30, viewTop 40: the first line
     * ends at 44, so it is drawn and clipped.
     */
    private void paintLines(Graphics g, String[] lines, int fontId, int anchor,
                            int style, int color, int leading) {
        int lineHeight = Utils.fontHeight(1);
        int x = itemLeft;
        int y = itemTop;

        if ((anchor & 1) != 0) {
            x = (this.viewLeft + this.viewRight) / 2;
        } else if ((anchor & 8) != 0) {
            x = this.viewRight;
        }

        // Keeps the caller's horizontal clip but limits drawing vertically to the viewport.
        g.setClip(g.getClipX(), this.viewTop, g.getClipWidth(), this.viewHeight);
        for (int i = 0; i < lines.length; i++) {
            if (y + lineHeight > this.viewTop) {
                Utils.drawText(g, x, y, lines[i], 1, anchor, 0, color, 0);
            }

            y += lineHeight;
            if (y > this.viewBottom) {
                break;
            }
        }
    }

    /**
     * Advances the shared animations by one tick. Layout 2 slides the corner icon out 2 pixels per
     * tick, layouts 3 and 4 freeze everything, and the other layouts slide it back. Waves follow
     * HG.elapsedTime over 6500 and 6000 periods. The blink and bob counters count down and pick
     * random intervals when they expire.
     */
    public static void updateAnimation(Resources state) {
        if (state == null) {
            return;
        }

        if (state.layoutType == 2) {
            if (Utils.isSheetLoaded(6)) {
                int target = Utils.scaledWidth(8) - state.leftInset;
                if (iconOffsetX < target) {
                    // The vertical offset follows the horizontal one, so the icon moves
                    // diagonally.
                    iconOffsetY = iconOffsetX += 2;
                }
            }
        } else if (state.layoutType == 3 || state.layoutType == 4) {
            return;
        }

        if (!Utils.isSheetLoaded(6)) {
            return;
        }

        if (state.layoutType != 2) {
            int target = Utils.scaledWidth(8) - state.leftInset;
            if (iconOffsetX > 0 && target > 0) {
                iconOffsetY = iconOffsetX -= 2;
            }
        }

        leftWaveSpan = Utils.screenWidth + Utils.scaledWidth(10);
        rightWaveSpan = Utils.screenWidth + Utils.scaledWidth(11);
        leftWaveX = Utils.screenWidth -
                Utils.computeWave(0, 0, leftWaveSpan,
                        HG.elapsedTime % 6500, 6500);
        rightWaveX = Utils.screenWidth -
                Utils.computeWave(0, 0, rightWaveSpan,
                        HG.elapsedTime % 6000, 6000);

        int frames = Utils.sheetProperty(8, 2);
        // The icon frame advances every 3–5 ticks until blinkCountdown runs out. A pause of 5–10
        // is then chosen, and frameCountdown -1 makes the next tick advance at once.
        if (blinkCountdown >= 0) {
            if (--frameCountdown <= 0) {
                --blinkCountdown;
                frameCountdown = Utils.randomRange(3, 5);
                if (++iconFrame >= frames) {
                    iconFrame = 0;
                }
            }
        } else {
            blinkCountdown = Utils.randomRange(5, 10);
            frameCountdown = -1;
        }

        flashOn = false;
        // prepareItem sets flashCount to the label length. It drops by one every 5–15 ticks, and
        // the flash is on while the count is odd, so it settles off once the count reaches 0.
        if (flashCount > 0) {
            if (--flashTimer <= 0) {
                flashTimer = Utils.randomRange(5, 15);
                --flashCount;
            }
            if (flashCount % 2 == 0) {
                flashOn = false;
            } else {
                flashOn = true;
            }
        }

        // Toggles every 30–60 ticks. While it is off, each bob step moves 3 frames instead of 1.
        if (--pulseCountdown <= 0) {
            pulseCountdown = Utils.randomRange(30, 60);
            pulseOn = !pulseOn;
        }

        if (--bobCountdown <= 0) {
            // Intervals alternate between a short 7–15 and a long 120–180 ticks. The frame
            // advances by 1, or by 3 while the pulse is off, and wraps by subtracting
            // sheetProperty(5, 2).
            bobCountdown = bobUp ? Utils.randomRange(7, 15) : Utils.randomRange(120, 180);
            bobUp = !bobUp;
            if (!pulseOn) {
                bobFrame += 2;
            }
            if (++bobFrame >= Utils.sheetProperty(5, 2)) {
                bobFrame -= Utils.sheetProperty(5, 2);
            }
        }
    }

    /**
     * Per-screen edits applied after the descriptor items are loaded and before layout.
     * GameScreen.update runs first for every screen. The indices used here are positions in the
     * list as it stands at each step.
     */
    private static void performAction(Resources state, int screenId) {
        GameScreen.update(state);

        switch (screenId) {
            case 39:
                if (Utils.soundOn) {
                    // Item 1 gets field 3 set to 50 and command 16433 only while sound is on.
                    state.setItemField(1, 3, 50);
                    state.setItemField(1, 4, 16433);
                }
                Utils.playMusic(0);
                return;
            case 40:
                // Item 2 goes first. Items 1 and 0 are removed later in descending order, so each
                // removal leaves the lower indices unchanged.
                state.removeItem(2);

                if (Utils.hasRecord(1)) {
                    // Item 0's command depends on whether record 1 exists. Without the record, the
                    // slots are also reset.
                    state.setItemField(0, 4, 16428);
                } else {
                    state.setItemField(0, 4, 7);
                    GameState.resetSlots();
                }

                if (Utils.hasRecord(3)) {
                    state.setItemField(1, 4, 16427);
                } else {
                    state.setItemField(1, 4, 16431);
                }

                if (Utils.soundOn && Utils.musicTimer <= 0) {
                    state.removeItem(1);
                }
                if (Utils.soundOn && Utils.sfxTimer <= 0) {
                    state.removeItem(0);
                }
                return;
            case 48: {
                // Adds one selectable row per language string. Each row is registered as text,
                // with command 15 and the row index as its argument, so activating it sends (15,
                // i) to HG.
                Vector messages = Utils.getLanguages();
                if (messages == null || messages.isEmpty()) {
                    return;
                }

                for (int i = 0; i < messages.size(); i++) {
                    state.addItem(new int[] {
                            201,
                            0,
                            0,
                            Utils.registerString((String) messages.elementAt(i),
                                    false),
                            15,
                            i
                    });
                }
                return;
            }
            case 49:
                Utils.runScreen(state, 49);
                return;
            case 50:
                Utils.runScreen(state, 50);
                return;
            case 51:
                // Item 2's command depends on sound and on the image index.
                if (Utils.soundOn) {
                    state.setItemField(2, 4, 20530);
                } else if (HG.getImageIndex() == 2) {
                    state.setItemField(2, 4, 20537);
                } else {
                    state.setItemField(2, 4, 20536);
                }

                // Item 1 is kept only while a map with a levelType other than -1 and 0 is loaded;
                // otherwise it is removed.
                if (GameState.map != null &&
                        GameState.map.levelType != -1 &&
                        GameState.map.levelType != 0) {
                    break;
                }

                state.removeItem(1);
                return;
            case 54:
                HG.backupSaveBytes();
                return;
            case 55: {
                // Insertion order matters. The first insert at 0 shifts every descriptor row down
                // one, so the later inserts at 3, 4 and 5 count that row.
                state.insertItem(new int[] {
                        101,
                        0,
                        0,
                        Utils.internString(new StringBuffer()
                                .append("(c) ")
                                .append("29-04-2009 15:52:50".substring(6, 10))
                                .toString()),
                        20
                }, 0);
                // Read from the MIDlet-Version attribute of the application descriptor or
                // manifest.
                String version = HG.instance
                        .getAppProperty("MIDlet-Version");
                state.insertItem(new int[] {
                        101,
                        0,
                        0,
                        Utils.internString(new StringBuffer()
                                .append(Utils.getText(263))
                                .append(" ")
                                .append(version)
                                .toString()),
                        20
                }, 3);
                // A type-109 spacer 10 pixels high.
                state.insertItem(new int[] {
                        109,
                        0,
                        0,
                        10
                }, 4);
                state.insertItem(new int[] {
                        101,
                        0,
                        0,
                        Utils.internString(Utils.getText(235)),
                        20
                }, 5);
                return;
            }
            default:
                return;
        }
    }

    /**
     * Places the soft-key icons at the bottom-left and bottom-right screen corners.
     */
    private static void captureScreenSize(Resources state) {
        state.leftLabelY = Utils.screenHeight;
        state.rightLabelX = Utils.screenWidth;
        state.rightLabelY = Utils.screenHeight;
    }

    /**
     * Runs commands that belong to these menus. Unknown actions do nothing.
     */
    public static void handleCommand(Resources state, int action, int arg) {
        switch (action) {
            case 8:
                GameScreen.setActive(true);
                return;
            case 10:
                Utils.clearRecord(1);
                Utils.clearRecord(2);
                GameState.resetSlots();
                HG.startLoader(4, 0, 12290);
                return;
            // Clears record 3, posts a back action, then gives whatever screen is current command
            // 16423 on the right key.
            case 11:
                Utils.clearRecord(3);
                HG.postBack();
                HG.currentScreen().rightCommand = 16423;
                HG.currentScreen().rightLabel = 16519;
                return;
            case 12:
                GameState.startNewGame();
                GameState.load(3);
                HG.handleCommand(2, -2);
                return;
            case 13:
                GameState.loadSettings();
                return;
            // Copies each picker's index into the TileMap setting chosen by its item[3] (0, 1 or
            // 2) before a custom map is built. Picker rows with any other item[3] are ignored.
            case 14: {
                int count = state.itemCount;
                for (int i = 0; i < count; i++) {
                    int[] item = state.items[i];
                    if (item[0] != 207) {
                        continue;
                    }
                    switch (item[3]) {
                        case 0:
                            TileMap.customSize = item[5];
                            break;
                        case 1:
                            TileMap.customWater = item[5];
                            break;
                        case 2:
                            TileMap.customForest = item[5];
                            break;
                    }
                }
                GameState.startNewGame();
                GameState.map = new TileMap(-1);
                Menu.usePlay(shop.Shop.CUSTOM_MAP);
                HG.startLoader(3, 0, 12289);
                return;
            }
            // Reopens screen 40 on the given instance without pushing history.
            case 16: {
                state.open(40, -1, false);
                return;
            }
            case 17:
                HG.startLoader(0, 0, 12288);
                return;
            case 18:
                HG.handleCommand(24577, arg);
                return;
        }
    }

    /**
     * Selecting a label row restarts the flash with a count equal to the label's length. A timer
     * of 0 makes the next tick take the first step. Example: "Play" gives 4, the first tick drops
     * it to 3, which is odd, so the flash shows.
     */
    private static void prepareItem(int type, int[] item, boolean selected) {
        switch (type) {
            case 201:
            case 202:
            case 203:
                if (selected) {
                    flashCount = Utils.getText(item[3]).length();
                    flashTimer = 0;
                }
                break;
            case 206:
                break;
        }
    }

    /**
     * Only option rows (205) act here: they save their state byte to slot item[5] and stop any
     * sound. Every call returns false.
     */
    private static boolean runItemAction(int type, int[] item) {
        switch (type) {
            case 205:
                HG.writeSaveByte(item[5], item[6]);
                Utils.stopSound();
                break;
        }
        return false;
    }

    /**
     * Layout 4 draws only the shared background, and layout 5 fills the screen white. The other
     * layouts draw a panel column framed by two lines, with decoration bitmaps, the header, tiled
     * edges and the animated corner icons.
     */
    public static void paintFrame(Graphics graphics, Resources state) {
        switch (state.layoutType) {
            case 4:
                Utils.drawBackground(graphics);
                return;
            case 5:
                Utils.fillScreen(graphics, 16777215);
                return;
        }

        int bgColor = Utils.colorOf(9);
        Utils.fillScreen(graphics, bgColor);

        int x = 0;
        int y = 0;
        int viewY = Utils.scaledHeight(12);
        // The column is the viewport plus its 3-pixel margins, and at least as wide as the header
        // plus 6. Example: viewWidth 194 gives 200.
        int width = state.viewWidth + 3 + 3;
        if (width < Utils.scaledWidth(13)) {
            width = Utils.scaledWidth(13) + 3 + 3;
        }

        graphics.setColor(Utils.colorOf(10));
        graphics.fillRect((Utils.screenWidth - width) / 2, viewY, width,
                Utils.screenHeight - viewY);
        graphics.setColor(Utils.colorOf(11));
        graphics.drawLine((Utils.screenWidth - width) / 2, viewY,
                (Utils.screenWidth - width) / 2, Utils.screenHeight);
        // Right border of the column. Example: screen 240 and width 200 put the left line at 20
        // and the right line at 219.
        graphics.drawLine(Utils.screenWidth -
                        (Utils.screenWidth - width) / 2 - 1,
                viewY,
                Utils.screenWidth -
                        (Utils.screenWidth - width) / 2 - 1,
                Utils.screenHeight);

        if (Utils.isSheetLoaded(1)) {
            x = Utils.screenWidth >> 1;
            y = Utils.screenHeight;
            Utils.drawBitmap(graphics, x, y, 9);
        }
        if (Utils.isSheetLoaded(10)) {
            Utils.drawBitmap(graphics, leftWaveX, Utils.screenHeight / 3, 10);
            Utils.drawBitmap(graphics, rightWaveX,
                    Utils.screenHeight / 5 + Utils.screenHeight / 2, 11);
        }
        if (Utils.isSheetLoaded(1)) {
            Utils.drawBitmap(graphics, 0, Utils.screenHeight, 1);
            Utils.drawBitmap(graphics, Utils.screenWidth, Utils.screenHeight, 3);
        }

        x = Utils.screenWidth >> 1;
        y = 0;
        Utils.drawBitmap(graphics, x, y, 12);
        y = viewY;
        Utils.drawBitmap(graphics, x, y, 13);

        // When the column is wider than the header, frame 16385 is tiled outward on both sides in
        // steps of its width, with end caps 16384 and 16386.
        if (width > Utils.scaledWidth(13)) {
            int diff = width - Utils.scaledWidth(13) >> 1;
            y = viewY;
            int step = Utils.frameWidth(13, 16385);
            for (int sx = state.viewLeft - 3;
                 sx < state.leftInset + diff + step; sx += step) {
                Utils.drawSprite(graphics, sx, y, 13, 16385, 6);
                Utils.drawSprite(graphics,
                        Utils.screenWidth - sx - 3 + 3, y, 13, 16385, 10);
            }
            x = state.viewLeft - 3;
            Utils.drawSprite(graphics, x, y, 13, 16384, 6);
            x += width;
            Utils.drawSprite(graphics, x, y, 13, 16386, 10);
        }

        // Uses iconOffsetX/Y, bobFrame, flashOn and iconFrame as advanced by updateAnimation.
        if (Utils.isSheetLoaded(6)) {
            int bottomY = Utils.screenHeight;
            x = Utils.screenWidth;
            Utils.drawBitmap(graphics, x, bottomY, 4);
            Utils.drawIcon(graphics, x, bottomY, 5, bobFrame);
            x = 0 - iconOffsetX;
            bottomY = Utils.screenHeight + iconOffsetY;
            Utils.drawBitmap(graphics, x, bottomY, 6);
            if (flashOn) {
                Utils.drawBitmap(graphics, x, bottomY, 7);
            }
            Utils.drawIcon(graphics, x, bottomY, 8, iconFrame);
        }
    }

    /**
     * Draws the layout's backdrop, eases the scroll and updates the arrow flags. It then walks the
     * rows from the one at the top of the view, setting the static geometry and clip for each row
     * before calling paintItem. Drawing stops after a row passes viewBottom.
     */
    public static void paintList(Graphics graphics, Resources state) {
        switch (state.layoutType) {
            case 3:
                graphics.setColor(8421504);
                Utils.fillRect(graphics, 0, 0, Utils.screenWidth, Utils.screenHeight);
                Utils.drawFrame(graphics, state.viewLeft -
                                Utils.scaledWidth(113),
                        state.viewTop -
                                Utils.scaledHeight(113),
                        state.viewWidth +
                                2 * Utils.scaledWidth(113),
                        state.viewHeight +
                                2 * Utils.scaledHeight(113),
                        113);
                break;
            case 4:
                Utils.drawScreen(graphics, state);
                break;
        }

        int[] itemValues;
        int target = state.scrollTarget;
        // Ease the scroll offset halfway towards the target each frame.
        if (state.scrollOffset - target == 1) {
            --state.scrollOffset;
        }
        if (state.scrollOffset - target == -1) {
            ++state.scrollOffset;
        }

        state.scrollOffset += (target - state.scrollOffset) / 2;
        state.scrolling = state.scrollOffset != state.scrollTarget;

        if (state.scrolling) {
            cacheBuilt = false;
        }

        state.hasMoreAbove = true;
        state.hasMoreBelow = true;
        if (state.scrollOffset <= state.viewHeight / 2) {
            state.hasMoreAbove = false;
        }

        // Places content y = scrollOffset at the viewport middle. Example: viewTop 44, viewHeight
        // 200 and offset 100 give drawY 44.
        int drawY = state.viewTop + state.viewHeight / 2 - state.scrollOffset;
        if (state.scrollOffset >= state.contentHeight - state.viewHeight / 2 ||
                state.viewHeight > state.contentHeight) {
            state.hasMoreBelow = false;
        }

        for (int i = 0; i < state.itemCount; i++) {
            itemValues = state.items[i];
            int height = itemValues[1];
            // Rows ending above the top inset are skipped, but their height still advances drawY.
            if (drawY + height > state.topInset) {
                itemLeft = state.viewLeft;
                itemTop = drawY;
                itemMidY = drawY + height / 2;
                itemWidth = state.viewWidth;
                itemHeight = height;
                graphics.setClip(itemLeft, drawY < state.viewTop ?
                        state.viewTop : drawY, itemWidth, itemHeight);
                paintItem(graphics, state, drawY, i, itemValues[0],
                        (itemValues[2] & 1) == 0,
                        state.selectedIndex == i, itemValues);
            }

            drawY += height;
            if (drawY > state.viewBottom) {
                break;
            }
        }

        graphics.setClip(0, 0, Utils.screenWidth, Utils.screenHeight);
    }

    /**
     * Layout 4 delegates to its own overlay. The others draw the scroll arrows (sprite 165, frames
     * 2 and 0) at bottom centre, and the soft-key icons from sheet 151 indexed by their labels.
     */
    public static void paintArrows(Graphics graphics, Resources state) {
        Utils.resetClip(graphics);

        switch (state.layoutType) {
            case 4:
                Utils.drawScreenOverlay(graphics, state);
                break;
            default:
                if (state.hasMoreBelow) {
                    Utils.drawSprite(graphics, Utils.screenWidth / 2 + 2,
                            Utils.screenHeight, 165, 2, 36);
                }
                if (state.hasMoreAbove) {
                    Utils.drawSprite(graphics, Utils.screenWidth / 2 - 2,
                            Utils.screenHeight, 165, 0, 40);
                }
                if (state.leftCommand != -1) {
                    Utils.drawIcon(graphics, 0, state.leftLabelY, 151,
                            state.leftLabel);
                }
                if (state.rightCommand != -1) {
                    Utils.drawIcon(graphics, state.rightLabelX,
                            state.rightLabelY, 151, state.rightLabel);
                }
                break;
        }
    }

    /**
     * Draws one row by type, using the geometry paintList stored. Some types shift itemLeft,
     * itemTop or itemWidth before drawing their text.
     */
    private static void paintItem(Graphics graphics, Resources state, int y,
                                  int index, int type, boolean interactable,
                                  boolean selected, int[] item) {
        graphics.setClip(graphics.getClipX(), state.viewTop,
                graphics.getClipWidth(), state.viewHeight);

        switch (type) {
            case 101:
            case 103:
                state.paintLines(graphics, state.getItemLines(index),
                        1, item[4], 0, Utils.colorOf(15), 0);
                break;
            case 102:
                state.paintLines(graphics, state.getItemLines(index),
                        1, item[4], 0, 0, 0);
                break;
            // The picture is drawn top-centred at y. itemTop then moves down by the same
            // scaledHeight(mediaId) that layout reserved, and the lines are centred below it.
            case 104: {
                int mediaId = item[3];
                int frame = item[4];
                itemLeft += state.viewWidth - state.viewLeft >> 1;
                Utils.drawSprite(graphics,
                        (state.viewLeft + state.viewRight) / 2,
                        y, mediaId, frame, 17);
                itemTop += Utils.scaledHeight(mediaId);
                state.paintLines(graphics, state.getItemLines(index),
                        1, 17, 0, Utils.colorOf(15), 0);
                break;
            }
            case 105:
                Utils.drawIcon(graphics, state.viewLeft, y, item[3], item[4]);
                break;
            case 106: {
                // Up to three sprites (id, frame pairs from index 3) drawn right to left.
                int center = state.viewLeft + (state.viewWidth >> 1);
                int totalWidth = 0;
                // When item[9] is at least 1, sprites are spaced by their scaled width plus 2 and
                // the group is centred. Otherwise totalWidth stays 0 and every sprite is drawn at
                // the centre.
                if (item[9] >= 1) {
                    for (int i = 3; --i >= 0;) {
                        if (item[3 + (i << 1)] > 0) {
                            totalWidth += Utils.scaledWidth(item[3 +
                                    (i << 1)]) + 2;
                        }
                    }
                }

                int rightEdge = center + (totalWidth >> 1);
                int anchor = 16 | 4;
                for (int i = 3; --i >= 0;) {
                    if (item[3 + (i << 1)] <= 0) {
                        continue;
                    }
                    if (item[9] >= 1) {
                        rightEdge -= Utils.scaledWidth(item[3 + (i << 1)]) + 2;
                    }
                    Utils.drawSprite(graphics, rightEdge, y,
                            item[3 + (i << 1)], item[4 + (i << 1)], anchor);
                }
                break;
            }
            // Up to three 18-pixel slots centred in the view. Example: with two slots, totalWidth
            // is 36, so they are drawn at center and center-18.
            case 107: {
                int center = state.viewLeft + (state.viewWidth >> 1);
                int totalWidth = 0;
                for (int i = 3; --i >= 0;) {
                    if (item[3 + (i << 1)] > 0) {
                        totalWidth += 18;
                    }
                }

                int rightEdge = center + (totalWidth >> 1);
                for (int i = 3; --i >= 0;) {
                    if (item[3 + (i << 1)] <= 0) {
                        continue;
                    }
                    rightEdge = rightEdge - 18;
                    if (item[3 + (i << 1)] == 1048576 ||
                            item[3 + (i << 1)] == 983040) {
                        int offset = item[4 + (i << 1)] == 16487 ? -18 : 0;
                        GameScreen.drawSlotWithLabel(graphics, rightEdge + offset, y,
                                item[3 + (i << 1)], false,
                                item[4 + (i << 1)],
                                item[4 + (i << 1)] == 16487);
                        if (item[4 + (i << 1)] == 16487) {
                            GameScreen.drawSlotOverlay(graphics, rightEdge + 9, y,
                                    1048577, 2, interactable, 18);
                        }
                    } else {
                        GameScreen.drawSlot(graphics, rightEdge, y,
                                item[3 + (i << 1)] | 1, false);
                    }
                }
                break;
            }
            case 108: {
                int mediaId = item[3];
                int frame = item[4];
                int altFrame = item[5];
                int centerX = state.viewLeft + (state.viewWidth >> 1);
                int centerY = y + item[1];

                // A second frame shifts the pair upward and sideways so both fit, with media 47
                // shifted the opposite way.
                if (altFrame > 0) {
                    centerY -= 16;
                    if (mediaId == 47) {
                        centerX += 16;
                    } else {
                        centerY -= 10;
                        centerX -= 16;
                    }
                }

                if (mediaId == 43) {
                    Utils.drawIcon(graphics,
                            centerX + (Utils.scaledWidth(43) >> 1),
                            centerY - (Utils.scaledHeight(43) >> 1), mediaId, frame);
                    Utils.drawIcon(graphics,
                            centerX - (Utils.scaledWidth(43) >> 1),
                            centerY - (Utils.scaledHeight(43) >> 1), mediaId, frame);
                    Utils.drawIcon(graphics, centerX,
                            centerY - Utils.scaledHeight(43), mediaId, frame);
                    Utils.drawIcon(graphics, centerX, centerY, mediaId, frame);
                    Utils.drawIcon(graphics,
                            centerX + (Utils.scaledWidth(43) >> 1),
                            centerY - (Utils.scaledHeight(43) >> 1), 44, 16441);
                    Utils.drawIcon(graphics,
                            centerX - (Utils.scaledWidth(43) >> 1),
                            centerY - (Utils.scaledHeight(43) >> 1), 44, 16440);
                    Utils.drawIcon(graphics, centerX,
                            centerY - Utils.scaledHeight(43), 44, 16439);
                    Utils.drawIcon(graphics, centerX, centerY, 44, 16442);
                } else if (mediaId == 41) {
                    Utils.drawBitmap(graphics, centerX, centerY, 25);
                    Utils.drawIcon(graphics, centerX, centerY, mediaId, frame);
                } else {
                    Utils.drawIcon(graphics, centerX, centerY, mediaId, frame);
                    if (item[5] > 0) {
                        centerY += 16;
                        Utils.drawIcon(graphics, centerX + (mediaId == 47 ? -32 : 32),
                                centerY, mediaId, altFrame);
                    }
                }
                break;
            }
            // Option rows draw a checkbox sprite, frame 0 when on and 1 when off, then the text
            // after it. Selected 201 and 203 rows narrow the text by the arrow width on both
            // sides.
            case 201:
            case 203:
            case 205: {
                int prefix = 0;
                if (type == 205) {
                    prefix = Utils.scaledWidth(151);
                    Utils.drawSprite(graphics, itemLeft, itemMidY, 0,
                            item[6] == 0 ? 1 : 0, 6);
                    itemLeft += prefix + 5;
                    itemWidth -= prefix + 5;
                } else if (selected) {
                    prefix = Utils.scaledWidth(165);
                    itemLeft += prefix;
                    itemWidth -= prefix << 1;
                }

                int color1;
                int color2;
                if (interactable) {
                    if (selected) {
                        if (type == 203) {
                            color1 = Utils.colorOf(7);
                            color2 = Utils.colorOf(8);
                        } else {
                            color1 = Utils.colorOf(16);
                            color2 = Utils.colorOf(17);
                        }
                    } else if (type == 203) {
                        color1 = Utils.colorOf(5);
                        color2 = Utils.colorOf(6);
                    } else {
                        color1 = Utils.colorOf(12);
                        color2 = Utils.colorOf(13);
                    }
                } else {
                    color1 = Utils.colorOf(12);
                    color2 = Utils.colorOf(13);
                }

                // Flags 3 centre the label for 201 and 203, while option rows use 6. Only the
                // selected row gets the marquee path.
                state.paintLabel(graphics, Utils.getText(item[3]),
                        type != 205 ? 3 : 6, color1, color2, selected);

                if (selected) {
                    int textWidth = Utils.measureText(Utils.getText(item[3]),
                            Utils.fontOf(2));
                    int halfWidth = textWidth / 2;
                    // The arrows hug the text, but stay inside the item when the text is wider
                    // than it.
                    if (halfWidth > itemWidth / 2) {
                        halfWidth = itemWidth / 2 - 2;
                    }
                    // Changes every 90 units of elapsed time and cycles 0–4, so the arrows step
                    // inward and then jump back.
                    int pulse = HG.elapsedTime / 90 % 5;
                    int arrowOffsetY = (item[1] - Utils.frameHeight(165, 3)) >> 1;
                    if (type != 205) {
                        Utils.drawSprite(graphics,
                                itemLeft + itemWidth / 2 - halfWidth - 5 + pulse,
                                y + arrowOffsetY, 165, 1, 24);
                        Utils.drawSprite(graphics,
                                itemLeft + itemWidth / 2 + halfWidth + 5 - pulse,
                                y + arrowOffsetY, 165, 3, 20);
                    }
                }
                break;
            }
            case 202: {
                int c1;
                // Rows whose item[6] is set use colour 37. They switch to 34 once slot item[5] is
                // marked used, and other rows use 35. A selected row uses the highlight colours
                // instead.
                c1 = item[6] > 0 ? Utils.colorOf(37) : Utils.colorOf(35);
                c1 = (item[6] > 0 && GameState.slotUsed[item[5]]) ? Utils.colorOf(34) : c1;
                state.paintLabel(graphics, Utils.getText(item[3]), 6,
                        selected ? Utils.colorOf(16) : c1,
                        selected ? Utils.colorOf(17) : 16777215,
                        selected);
                break;
            }
            case 206: {
                // The percentage is relative to the maximum, not to the range. Example: value 30
                // with maximum 50 gives 60%, and a 10-step bar then fills 60*10/100 = 6 segments.
                int progress = item[5] * 100 / item[4];
                itemMidY = y;
                int fontId = 2;
                int alignFlags = 1;
                int color1 = Utils.colorOf(selected ? 16 : 12);
                int color2 = Utils.colorOf(selected ? 17 : 13);

                state.paintCenteredLine(graphics,
                        new StringBuffer()
                                .append(String.valueOf(progress))
                                .append("%")
                                .toString(),
                        fontId, 17, alignFlags, color1, color2, itemMidY);
                itemTop += Utils.fontHeight(2);

                int barX = Utils.scaledWidth(165);
                GameScreen.drawTimer(graphics, state.viewLeft + barX, itemTop,
                        0 | progress *
                                item[9] / 100, item[9], selected,
                        state.viewWidth - (barX << 1));

                // The left and right arrows appear only while the value can still move in that
                // direction.
                if (selected) {
                    if (item[5] > item[3]) {
                        Utils.drawSprite(graphics, state.viewLeft,
                                itemTop, 165, 1, 20);
                    }
                    if (item[5] < item[4]) {
                        Utils.drawSprite(graphics,
                                state.viewLeft + state.viewWidth,
                                itemTop, 165, 3, 24);
                    }
                }
                break;
            }
            case 207: {
                int thumbSize = Utils.scaledWidth(item[8]);
                Utils.drawBitmap(graphics, state.viewLeft, itemTop, item[8]);
                Utils.drawBitmap(graphics, state.viewLeft, itemTop, item[6]);
                Utils.drawSprite(graphics, state.viewRight, itemTop,
                        item[9], 0, 24);
                Utils.drawSprite(graphics, state.viewRight, itemTop,
                        item[7], 0, 24);

                // item[3] selects the bar icon; the picker index item[5] and its limit item[4] set
                // the fill.
                int barIcon = 0;
                switch (item[3]) {
                    case 0:
                        barIcon = 0;
                        break;
                    case 1:
                        barIcon = 524288;
                        break;
                    case 2:
                        barIcon = 1245184;
                        break;
                }

                GameScreen.drawTimer(graphics, state.viewLeft + thumbSize + 2,
                        itemTop, barIcon | item[5],
                        item[4], selected,
                        state.viewWidth - (thumbSize << 1) - 4);
                break;
            }
        }
    }

    /**
     * An 8-byte default settings block with bytes 1 and 6 set to 1 and every other byte 0.
     */
    public static byte[] createDefaultSettings() {
        byte[] seed = new byte[8];
        seed[6] = 1;
        seed[7] = 0;
        seed[1] = 1;
        seed[2] = 0;
        seed[0] = 0;
        return seed;
    }
}
