/*
 * Runs a MIDlet whose loop, run, re-queues itself through Display.callSerially about every 30 ms.
 * Each tick it picks one state (blank, paused, loader, splash, fade, screen stack, menu or stage),
 * updates it and requests a repaint, and paint then draws that same state. Commands are ints whose
 * top four bits choose a group; handleCommand routes them to loaders, the screen stack, the menu
 * or the stage, and a finished WorkerThread hands its result command back here. Key events from
 * setKey become bits in shared masks, which updateKeyState turns once per tick into presses, holds
 * and releases per control. Settings bytes load lazily from record 0 and are saved on command.
 */
package game;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.Resources;
import unnamed.Menu;
import unnamed.Utils;
import unnamed.WorkerThread;
import unnamed.Stage;

public class HG extends MIDlet implements Runnable {

    public static HG instance;
    /**
     * Game clock in milliseconds; run adds a fixed 30 per unpaused tick rather than measuring real
     * time, and control rows store press times on this clock.
     */
    public static int elapsedTime;
    private static Canvas canvas;
    private static WorkerThread loader;
    private static boolean running;
    private static boolean paused;
    /**
     * Current loop state read by run, handleKey, handleRelease and paint: 0 stage, 1 screen stack,
     * 2 paused, 3 fade, 5 loader, 8 splash, 9 blank; -1 makes run pick a state again at once, and
     * 0, 6 and 7 are kept until something resets it to -1.
     */
    private static int state;
    /**
     * Number of the splash image being shown, -1 when no splash runs; command group 0x3000
     * overwrites it with its argument.
     */
    private static int imageIndex;
    private static Image splashImage;
    /**
     * Shared countdown: in state 8 it times each splash image, and in state 0 it fires
     * timerCommand once when it reaches zero, 0 meaning idle.
     */
    private static int timer;
    private static int timerCommand;
    /**
     * +1 while fading in, -1 while fading out, 0 when no fade is running; any non-zero value puts
     * run in state 3 and makes paintScreens draw the wipe.
     */
    private static byte fadeDirection;
    private static int fadeCommand;
    private static int fadeValue;
    private static int fadeMax;
    /**
     * Stack of open screens from index 0 up to topScreen; pushScreen grows the array by one slot
     * whenever it is full.
     */
    private static Resources[] screens;
    /**
     * Lowest stack index that gets drawn: the nearest opaque screen at or below the top, or index
     * 0.
     */
    private static byte bottomScreen;
    private static byte topScreen;
    public static boolean pauseEnabled;
    // True once the texts of the current language are loaded (set by the loaders).
    public static boolean ready;
    /**
     * Cheat digits typed while paused, four bits per digit.
     */
    private static long code;
    /**
     * Any value other than -1 forces state 9, which paints a black screen.
     */
    private static int haltCode;
    private static byte[] settings;
    private static byte[] settingsBackup;
    private long lastRunTime = System.currentTimeMillis();
    private long currentRunTime = System.currentTimeMillis();
    // Pairs of a key code and the text id of its name.
    private static int[] keyCodes;
    // Each row: action id, flags, time of the last press, then the key codes (packed into a bit mask by initControlTable).
    private static int[][] controls;
    private static int[][] helpKeys;
    public static String[] actionNames;
    public static int[][] actionKeys;
    public static String[] helpSections;
    public static int[] helpSectionFlags;
    private static int heldKeys = 0;
    private static int pressedKeys = 0;
    private static int ignoredKeys = 0;
    private static int activeControls = 0;
    private static int previousControls = 0;

    public static byte readSaveByte(final int slot) {
        if (settings == null) {
            if (Utils.hasRecord(0)) {
                try {
                    final DataInputStream stream;
                    final byte count;
                    // The record's first byte is the stored count; the array is at least 8 long so
                    // every slot below 8 can be read even when fewer bytes were saved.
                    settings = new byte[(count = (stream = Utils.openReadStream(0)).readByte()) < 8 ? 8 : count];
                    stream.read(settings, 0, count);
                } catch (Throwable t) {
                    settings = null;
                }
            }
            if (settings == null) {
                // Used when record 0 is absent or reading it threw.
                settings = Resources.createDefaultSettings();
            }
        }
        // Throws for a slot outside the array; callers use slots below 8.
        return settings[slot];
    }

    public static void writeSaveByte(final int slot, final int value) {
        if (settings == null) {
            // Loads or creates the settings array before the first write.
            readSaveByte(slot);
        }
        settings[slot] = (byte) value;
    }

    /**
     * Saves a copy that command 0x1003 restores when a settings screen is cancelled; settings must
     * already be loaded.
     */
    public static void backupSaveBytes() {
        if (settingsBackup == null) {
            settingsBackup = new byte[8];
        }
        System.arraycopy(settings, 0, settingsBackup, 0, settings.length);
    }

    public HG() {
        instance = this;
    }

    protected final void startApp() {
        if (!running) {
            running = true;
            pauseEnabled = false;
            elapsedTime = 0;
            canvas = null;
            loader = null;
            paused = false;
            state = -1;
            imageIndex = -1;
            splashImage = null;
            timer = 0;
            timerCommand = -1;
            fadeDirection = 0;
            fadeCommand = -1;
            fadeValue = 0;
            fadeMax = 0;
            screens = new Resources[2];
            bottomScreen = -1;
            topScreen = -1;
            code = 0L;
            try {
                // The canvas class is found by name; if it cannot be created or shown, the app is
                // destroyed.
                canvas = (Canvas) Class.forName("unnamed.GameCanvas").newInstance();
                Display.getDisplay(this).setCurrent(canvas);
                Utils.screenWidth = canvas.getWidth();
                Utils.screenHeight = canvas.getHeight();
                Utils.screenHeight = canvas.getHeight();
                Utils.screenWidth = canvas.getWidth();
            } catch (Exception ex) {
                this.destroyApp(true);
            }
            // The first loader's result command 6146 is run when the thread ends and opens the
            // language screen (48) or screen 53.
            startLoader(2, 0, 6146);
            // Runs the first tick directly on this call; later ticks come through callSerially.
            run();
        }
        return;
    }

    protected final void destroyApp(final boolean b) {
        running = false;
        notifyDestroyed();
    }

    public final void pauseApp() {
        setPaused(true);
    }

    /**
     * Has no effect until pauseEnabled is set; pausing also clears the cheat digits so each pause
     * starts a new code.
     */
    public static void setPaused(final boolean pause) {
        if (!pauseEnabled) {
            return;
        }
        if (paused != pause) {
            paused = pause;
            if (pause) {
                state = 2;
                Utils.onPause();
                code = 0L;
                return;
            }
            Utils.onResume();
        }
    }

    public static boolean isPaused() {
        return paused;
    }

    public static int getImageIndex() {
        return imageIndex;
    }

    public static final void postEvent(final int screenId) {
        postEvent(screenId, -1, true);
    }

    public static final void postBack() {
        // Sends screen id 47 to the top screen without keeping history.
        postEvent(47, -1, false);
    }

    /**
     * With a screen open, the top screen handles the request itself; with none, a new screen is
     * built for screenId and pushed.
     */
    private static void postEvent(final int screenId, final int screenArg, final boolean keepHistory) {
        if (topScreen != -1) {
            screens[topScreen].open(screenId, screenArg, keepHistory);
            flushKeys();
            return;
        }
        pushScreen(new Resources(screenId));
    }

    public static final void pushScreen(final Resources resources) {
        if (topScreen + 1 == screens.length) {
            final Resources[] array = new Resources[screens.length + 1];
            System.arraycopy(screens, 0, array, 0, screens.length);
            screens = array;
        }
        // bottomScreen walks down past transparent screens so paintScreens starts at the nearest
        // opaque one, e.g. top 2 transparent and 1 opaque gives bottomScreen 1.
        screens[++topScreen] = resources;
        bottomScreen = topScreen;
        while (!screens[bottomScreen].opaque && bottomScreen > 0) {
            bottomScreen--;
        }
        resources.layout(false);
        // Keys held when the screen opens are ignored so they do not act on it, and state -1 makes
        // the next tick pick the screen state.
        flushKeys();
        state = -1;
    }

    public static final boolean hasScreen() {
        if (topScreen > -1) {
            return true;
        }
        return false;
    }

    public static final Resources currentScreen() {
        Resources resources;
        if (topScreen > -1) {
            resources = screens[topScreen];
        } else {
            resources = null;
        }
        return resources;
    }

    public static final void popScreen() {
        if (topScreen > -1) {
            screens[topScreen] = null;
            topScreen--;
        }
        // Testing bottomScreen > 0 first keeps the loop from reading index -1 once the stack is
        // empty.
        bottomScreen = topScreen;
        while (bottomScreen > 0 && !screens[bottomScreen].opaque) {
            bottomScreen--;
        }
        if (topScreen > -1) {
            // The screen that is now on top is reloaded before it becomes active again.
            screens[topScreen].reload(false);
        }
        flushKeys();
        state = -1;
    }

    /**
     * The worker keeps mode and param, and result is the command run by the state 5 tick once the
     * thread has finished.
     */
    public static void startLoader(final int mode, final int param, final int result) {
        Utils.prepareLoad();
        (loader = new WorkerThread(mode, param, result)).start();
        state = -1;
    }

    public static void setLoaderStep(final int progress) {
        if (loader != null) {
            loader.progress = progress;
            // Yields so the loop thread can repaint the progress bar while loading continues.
            Thread.yield();
        }
    }

    /**
     * The top four bits pick the group and the low twelve bits are its argument, e.g. 8197 =
     * 0x2005 starts loader mode 5 with result -1. Any Throwable from a handler is swallowed; -1
     * means no command.
     */
    public static void handleCommand(final int command, final int param) {
        if (command == -1) {
            return;
        }
        final int group = command & 0xF000;
        final int argument = command & 0xFFF;
        try {
            switch (group) {
                case 4096: {
                    switch (command) {
                        case 4098: {
                            final Resources currentScreen = currentScreen();
                            // Every item of type 205 with a slot in item[5] writes its value
                            // item[6] into that settings slot.
                            int n5 = currentScreen.itemCount;
                            while (--n5 >= 0) {
                                final int[] item = currentScreen.getItem(n5);
                                if (item[0] == 205 && item[5] != -1) {
                                    writeSaveByte(item[5], item[6]);
                                }
                            }
                            Utils.applySettings();
                            Utils.reloadSettings();
                            try {
                                final DataOutputStream out = Utils.openWriteStream(0);
                                // Writes the record as a count byte of 8 followed by the first
                                // eight settings bytes, the layout readSaveByte reads back.
                                out.write(8);
                                out.write(settings, 0, 8);
                                Utils.closeStream();
                            } catch (Throwable t) {}
                            currentScreen.goBack();
                            break;
                        }
                        case 4099: {
                            // Restores the copy made by backupSaveBytes and drops it.
                            System.arraycopy(settingsBackup, 0, settings, 0, settingsBackup.length);
                            settingsBackup = null;
                            Utils.applySettings();
                            Utils.reloadSettings();
                            currentScreen().goBack();
                            break;
                        }
                        case 4100: {
                            instance.destroyApp(false);
                            break;
                        }
                        case 4101: {
                            if (topScreen != -1) {
                                screens[topScreen].goBack();
                                break;
                            }
                            break;
                        }
                        // 6145 to 6147 fall in group 0x1000 since their top four bits are 1, so
                        // they are handled in this inner switch.
                        case 6145: {
                            Stage.showSoundQuestion();
                            break;
                        }
                        case 6146: {
                            if (Utils.getLanguages() != null && Utils.getLanguages().size() > 1) {
                                pushScreen(new Resources(48));
                            } else {
                                pushScreen(new Resources(53));
                            }
                            break;
                        }
                        case 6147: {
                            try {
                                splashImage = Image.createImage("/s0.png");
                                // Starts the splash sequence; run then loads /s1.png, /s2.png and
                                // so on every 3000 ms until one is missing.
                                timer = 3000;
                                imageIndex = 0;
                            } catch (Exception ex) {}
                            break;
                        }
                    }
                    break;
                }
                case 8192: {
                    startLoader(argument, param, -1);
                    break;
                }
                case 12288: {
                    imageIndex = argument;
                    Stage.onMenuAction(argument);
                    // Clears the whole screen stack and forces a new state choice, so the next
                    // tick falls through to menu or stage.
                    int n6 = screens.length;
                    while (--n6 >= 0) {
                        screens[n6] = null;
                    }
                    bottomScreen = -1;
                    topScreen = -1;
                    state = -1;
                    break;
                }
                case 16384: {
                    postEvent(argument, param, true);
                    break;
                }
                case 20480: {
                    final Resources resources = new Resources();
                    resources.navigateTo(argument, param);
                    pushScreen(resources);
                    break;
                }
                case 24576: {
                    Menu.open(argument);
                    break;
                }
                default: {
                    // A top screen with layout type 3 is closed before the command, so the screen
                    // beneath it receives the command; the stage always sees it too.
                    if (hasScreen()) {
                        if (currentScreen().layoutType == 3) {
                            popScreen();
                        }
                        Resources.handleCommand(currentScreen(), command, param);
                    }
                    Stage.onCommand(command, param);
                    break;
                }
            }
        } catch (Throwable t2) {}
    }

    /**
     * Routes an action by the current state and returns whether it was consumed, which makes
     * updateKeyState flush keys and stop scanning.
     */
    private static boolean handleKey(final int action, final boolean repeated, final boolean held) {
        boolean handled = false;
        try {
            switch (state) {
                case 0: {
                    if (action == 1) {
                        setPaused(true);
                        handled = true;
                        break;
                    }
                    handled = Stage.handleKey(action, repeated, held);
                    break;
                }
                case 1: {
                    if (action == 1) {
                        setPaused(true);
                        handled = true;
                        break;
                    }
                    handled = screens[topScreen].handleKey(action, repeated, held);
                    break;
                }
                case 2: {
                    if (action == 1) {
                        setPaused(false);
                        handled = true;
                        break;
                    }
                    if (action >= 9 && action <= 18) {
                        // Actions 9 to 18 append the digit action - 9, e.g. actions 10 then 11
                        // give code 0x12; these leave handled false.
                        Stage.applyCheat(code = ((code << 4) | action - 9));
                        break;
                    }
                    if (action == 8) {
                        setPaused(false);
                        handled = true;
                        break;
                    }
                    break;
                }
                case 3: {
                    if (action == 0 && !held) {
                        if (fadeDirection == 1) {
                            // Skipping a fade-in fires its command at once; setting direction 0
                            // ends the fade in either direction.
                            handleCommand(fadeCommand, 0);
                        }
                        fadeDirection = 0;
                        handled = true;
                        break;
                    }
                    break;
                }
                case 8: {
                    if (action == 0) {
                        // A timer of -1 makes the next splash tick count below zero and load the
                        // following image.
                        timer = -1;
                        break;
                    }
                    break;
                }
                case 10: {
                    handled = Menu.keyPressed(action);
                    break;
                }
            }
        } catch (Throwable t) {}
        return handled;
    }

    private static boolean handleRelease(final int action) {
        boolean handled = false;
        try {
            switch (state) {
                case 0: {
                    handled = Stage.handleRelease(action);
                    break;
                }
                case 10: {
                    handled = false;
                    break;
                }
            }
        } catch (Throwable t) {}
        return handled;
    }

    public static void setScreenSize(final int width, final int height) {
        Utils.screenWidth = width;
        Utils.screenHeight = height;
    }

    public static void sleepFor(final long millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception ex) {}
    }

    public final void run() {
        try {
            this.currentRunTime = System.currentTimeMillis();
            final long elapsed;
            // Sleeps for whatever is left of the 30 ms frame since the last tick.
            if ((elapsed = this.currentRunTime - this.lastRunTime) < 30L) {
                try {
                    Thread.sleep(30L - elapsed);
                } catch (Exception ex) {}
            }
            this.lastRunTime = System.currentTimeMillis();
            selectState:
            {
                if (haltCode != -1) {
                    state = 9;
                } else if (paused) {
                    state = 2;
                } else {
                    elapsedTime += 30;
                    // States 0, 6 and 7 stay put until some call sets state -1; otherwise the
                    // first match wins: loader, splash, pause, fade, screen stack, menu, stage.
                    if (state != 0 && state != 6 && state != 7) {
                        if (loader != null) {
                            state = 5;
                        } else if (splashImage != null) {
                            if ((timer -= 30) <= 0) {
                                timer = 3000;
                                try {
                                    splashImage = Image.createImage(new StringBuffer().append("/s").append(++imageIndex).append(".png").toString());
                                } catch (Exception ex2) {
                                    splashImage = null;
                                    imageIndex = -1;
                                    // When the next splash image cannot be loaded, the splash ends
                                    // and a loader starts whose result 0x3000 clears the screens;
                                    // the break keeps state at the -1 startLoader set.
                                    startLoader(0, 0, 12288);
                                    break selectState;
                                }
                            }
                            state = 8;
                        } else if (paused) {
                            state = 2;
                        } else if (fadeDirection != 0) {
                            state = 3;
                        } else if (topScreen != -1) {
                            state = 1;
                        } else if (Menu.isActive()) {
                            state = 10;
                        } else {
                            state = 0;
                        }
                    }
                }
            }
            // Key handling runs after the state choice, so keys act on the state chosen this tick.
            updateKeyState();
            switch (state) {
                case 0: {
                    // The timer != 0 test keeps an idle timer at zero, so timerCommand fires only
                    // once per countdown.
                    if (timer != 0 && (timer -= 30) <= 0) {
                        timer = 0;
                        handleCommand(timerCommand, 0);
                    }
                    Stage.tick();
                    break;
                }
                case 1: {
                    if (hasScreen() && topScreen != -1 && topScreen < screens.length) {
                        Resources.updateAnimation(screens[topScreen]);
                        break;
                    }
                    break;
                }
                case 3: {
                    // The fade value moves one step per tick; after a fade-in passes fadeMax the
                    // command fires and a fade-out runs from 66 down to below 0.
                    fadeValue += fadeDirection;
                    if (fadeDirection == 1) {
                        if (fadeValue > fadeMax) {
                            handleCommand(fadeCommand, 0);
                            fadeCommand = -1;
                            fadeDirection = -1;
                            fadeMax = 66;
                            fadeValue = 66;
                        }
                        break;
                    }
                    if (fadeValue < 0) {
                        fadeDirection = 0;
                    }
                    break;
                }
                case 5: {
                    // Waits until the worker thread has ended before running its result command
                    // with its param.
                    if (loader != null && !loader.isAlive()) {
                        handleCommand(loader.result, loader.param);
                        setPaused(false);
                        loader = null;
                    }
                    break;
                }
            }
            Thread.yield();
        } catch (Throwable t) {}
        if (running) {
            // With state -1 the tick runs again at once, sleeping out the frame but without a
            // repaint, so a new state is chosen before anything is drawn.
            if (state != -1) {
                Display.getDisplay(this).callSerially(this);
                canvas.repaint();
            } else {
                run();
            }
        }
        return;
    }

    public static void paint(final Graphics graphics) {
        try {
            switch (state) {
                case 0:
                case 1:
                case 3:
                case 7: {
                    paintScreens(graphics);
                    break;
                }
                case 2: {
                    Stage.paintOverlay(graphics);
                    break;
                }
                case 5: {
                    if (loader != null) {
                        Stage.paintBar(graphics, loader.mode, loader.progress);
                        break;
                    }
                    break;
                }
                case 8: {
                    if (splashImage != null) {
                        Utils.fillScreen(graphics, Utils.colorOf(0 + imageIndex));
                        graphics.drawImage(splashImage, Utils.screenWidth / 2, Utils.screenHeight / 2, 3);
                        Utils.drawSplashOverlay(graphics, imageIndex);
                        break;
                    }
                    break;
                }
                case 9: {
                    Utils.fillScreen(graphics, 0);
                    break;
                }
            }
        } catch (Throwable t) {}
    }

    /**
     * Draws the bottom opaque screen's frame, or the stage when the stack is empty or has no
     * opaque screen, then every list from bottom to top, the top screen's arrows, and any fade
     * wipe over all of it.
     */
    public static void paintScreens(final Graphics graphics) {
        if (topScreen == -1) {
            Stage.paint(graphics);
        } else {
            if (screens[bottomScreen].opaque) {
                Resources.paintFrame(graphics, screens[bottomScreen]);
            } else {
                Stage.paint(graphics);
            }
            for (int i = bottomScreen; i <= topScreen; ++i) {
                Resources.paintList(graphics, screens[i]);
            }
            Resources.paintArrows(graphics, screens[topScreen]);
        }
        if (fadeDirection != 0) {
            Stage.paintWipe(graphics, 0, fadeValue);
        }
    }

    /**
     * Turns each row from action, flags, time, key codes... into four ints with a key bit mask in
     * slot 3. It must run before the first updateKeyState, and only once, since a second call
     * would read the mask as a key code. Example: {2, 3, 0, -1, 50} maps -1 to bit 2 and 50 to bit
     * 9, giving mask 516.
     */
    public static void initControlTable() {
        int length = controls.length;
        while (--length >= 0) {
            final int[] source = controls[length];
            final int[] entry = new int[4];
            controls[length] = entry;
            System.arraycopy(source, 0, entry, 0, 3);
            int length2 = source.length;
            while (--length2 >= 3) {
                entry[3] |= 1 << index(source[length2]);
            }
        }
    }

    /**
     * Checks rows from the last to the first, so for key 50 rows 11, 2 and 0 are tried in that
     * order; the first row that consumes its action flushes all keys and ends the scan for this
     * tick.
     */
    private static void updateKeyState() {
        previousControls = activeControls;
        activeControls = 0;
        heldKeys |= pressedKeys;
        if (ignoredKeys != 0) {
            // A key is dropped from held only when it is ignored and was not pressed again since
            // the last tick, so a tap within one tick is still seen held once.
            final int released = (ignoredKeys &= heldKeys) & ~pressedKeys;
            ignoredKeys &= ~released;
            heldKeys &= ~released;
        }
        pressedKeys = 0;
        final int keys = heldKeys;
        int i = controls.length;
        while (--i >= 0) {
            boolean handled = false;
            boolean active = false;
            // Bit i of previousControls is per control row; ignoredKeys holds key bits, so the
            // row's own key bits are tested there: a key pressed again counts as a new press.
            final boolean wasActive = (previousControls & 1 << i) != 0 && (ignoredKeys & controls[i][3]) == 0;
            final int[] control;
            final int flags = (control = controls[i])[1];
            // The control is active while any of its keys is held.
            if ((control[3] & keys) != 0) {
                active = true;
            }
            if (active) {
                activeControls |= 1 << i;
                if (wasActive) {
                    // Flag 0x2 lets a control report every tick it stays held, with held true
                    // marking the held state.
                    if ((flags & 0x2) != 0) {
                        handled = handleKey(control[0], false, true);
                    }
                } else {
                    boolean repeated = false;
                    final int now = elapsedTime;
                    checkRepeat:
                    {
                        if ((flags & 0x4) != 0) {
                            final int last = control[2];
                            // A second press within 500 ms counts as repeated unless another control was pressed meanwhile.
                            if (repeated = now - last <= 500) {
                                int k = controls.length;
                                do {
                                    if (--k < 0) {
                                        break checkRepeat;
                                    }
                                } while (controls[k][2] <= last || (controls[k][3] & control[3]) != 0);
                                repeated = false;
                            }
                        }
                    }
                    // Every new press records its time, which elapsedSince reads and the repeat
                    // test compares against.
                    control[2] = now;
                    if ((flags & 0x1) != 0 || repeated) {
                        handled = handleKey(control[0], repeated, false);
                    }
                }
            } else if (wasActive) {
                handled = handleRelease(control[0]);
            }
            if (handled) {
                flushKeys();
                return;
            }
        }
    }

    /**
     * Scans the code and name pairs from the end and returns the pair number, e.g. 50 sits at
     * position 18 and gives 9; an unknown code gives -1, and 1 << -1 sets bit 31, which no mask
     * from the 19-pair table contains.
     */
    private static int index(final int keyCode) {
        int i = keyCodes.length;
        do {
            i -= 2;
            if (i < 0) {
                return -1;
            }
        } while (keyCodes[i] != keyCode);
        return i >> 1;
    }

    public static void setKey(final int keyCode, final boolean pressed) {
        final int index = index(keyCode);
        if (pressed) {
            // A new press marks every other held key as ignored, so only the latest key stays held
            // after the next tick.
            flushKeys();
            pressedKeys |= 1 << index;
            return;
        }
        // A release only marks the key; updateKeyState clears it from the held mask on a later
        // tick.
        ignoredKeys |= 1 << index;
    }

    private static void flushKeys() {
        // Keys held or pressed now stop counting until they are pressed again.
        ignoredKeys |= (heldKeys | pressedKeys);
    }

    /**
     * Milliseconds on the game clock since control row n was last pressed.
     */
    public static int elapsedSince(final int n) {
        return elapsedTime - controls[n][2];
    }

    /**
     * Joins the names of help row n's keys with ", ", then adds ":", a newline, text n2 and a
     * blank line; e.g. row 2 gives the name of key text 109 followed by the text.
     */
    public static String describeKeys(final int n, final int n2) {
        StringBuffer sb = new StringBuffer();
        final int[] keys;
        final int length = (keys = helpKeys[n]).length;
        for (int i = 0; i < length; ++i) {
            sb = sb.append(Utils.getText(keys[i]));
            if (i + 1 < length) {
                sb = sb.append(',').append(' ');
            }
        }
        return sb.append(':').append('\n').append(Utils.getText(n2)).append('\n').append('\n').toString();
    }

    public static int firstKeyNameId(final int n) {
        // Reads the mask of control row 1 whatever n is, and returns the name id of its lowest set
        // bit; with the table shown, row 1 holds only key 48 at bit 7, giving keyCodes[15] = 96,
        // and an empty mask gives 0.
        final int mask = controls[1][3];
        for (int i = 0; i < 32; ++i) {
            if ((mask & 1 << i) != 0x0) {
                return keyCodes[(i << 1) + 1];
            }
        }
        return 0;
    }

    static {
        keyCodes = new int[] { -6, 108, -7, 109, -1, 95, -3, 93, -4, 94, -2, 92, -5, 91, 48, 96, 49, 97, 50, 98, 51, 99, 52, 100, 53, 101, 54, 102, 55, 103, 56, 104, 57, 105, 42, 107, 35, 106 };
        // Row layout before initControlTable: action, flags (1 report presses, 2 report holds, 4
        // detect repeats), last press time, then key codes; row 0 lists many keys so almost any
        // key also raises action 0.
        controls = new int[][] { { 0, 1, 0, -5, -6, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35 }, { 1, 1, 0, 48 }, { 2, 3, 0, -1, 50 }, { 3, 3, 0, -3, 52 }, { 4, 3, 0, -4, 54 }, { 5, 3, 0, -2, 56 }, { 6, 1, 0, -5, 53 }, { 7, 1, 0, -6 }, { 8, 1, 0, -7 }, { 9, 1, 0, 48 }, { 10, 1, 0, 49 }, { 11, 1, 0, 50 }, { 12, 1, 0, 51 }, { 13, 1, 0, 52 }, { 14, 1, 0, 53 }, { 15, 1, 0, 54 }, { 16, 1, 0, 55 }, { 17, 1, 0, 56 }, { 18, 1, 0, 57 }, { 19, 1, 0, 42 }, { 20, 1, 0, 35 } };
        helpKeys = new int[][] { { 95, 93, 94, 92, 98, 100, 102, 104 }, { 108, 91, 101 }, { 109 }, { 96 }, { 108 }, { 106 }, { 107 } };
        actionNames = new String[] { "FORWARD", "ACTION", "MOVE", "MOTION" };
        actionKeys = new int[][] { { 108 }, { 91, 101 }, { 98, 100, 102, 104, 93, 94, 95, 92 }, new int[0] };
        helpSections = new String[] { "MAIN", "CAMPAIGN", "MOTION", "POINTER", "TIPP" };
        helpSectionFlags = new int[] { 1, 1, 0, 0, 1 };
        instance = null;
        elapsedTime = 0;
        fadeDirection = 0;
        fadeCommand = -1;
        fadeValue = 0;
        fadeMax = 0;
        screens = new Resources[2];
        bottomScreen = -1;
        topScreen = -1;
        // -1 here means not halted, so run does not enter state 9.
        haltCode = -1;
        settings = null;
        settingsBackup = null;
    }
}
