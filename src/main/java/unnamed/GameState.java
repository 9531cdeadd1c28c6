/*
 * Holds the whole play session as static state and steps it forward in time. update adds 30 to
 * ticks on each call and runs the simulation in 90-unit steps. Each step advances gameTime by 90
 * per sub-step, and every 81000 units of gameTime starts a new day with its daily tasks. Resource
 * counts live in stock and three parallel 21-entry arrays, addressed by packed codes with the slot
 * in bits 16-23 and an amount in the low 16 bits. Each instance is one objective, tested by
 * isComplete, drawn by render and stored by write. save and load, and saveSlots and loadSettings,
 * must read and write fields in exactly the same order.
 */
package unnamed;

import game.HG;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameState {
    /**
     * The current map. Set by load, cleared to null by resetState, and dereferenced without a
     * check by continueGame, paint and showSummary.
     */
    public static TileMap map;
    /**
     * Running clock, raised by 30 on every update; pauseGame can also jump it forward to the end
     * of the day.
     */
    private static int ticks;
    /**
     * Simulated time. It grows by 90 per sub-step, and day is always gameTime / 81000.
     */
    public static int gameTime;
    /**
     * Trails ticks in fixed 90-unit steps; the catch-up loop in update runs one step for each 90
     * that ticks is ahead.
     */
    private static int lastTick;
    /**
     * During a pause it counts catch-up iterations, which paint shows as progress; pauseGame
     * briefly uses it to hold ticks from before the jump.
     */
    private static int frameCounter;
    /**
     * Total number of 90-unit steps a pause must catch up, set by pauseGame and drawn as the
     * progress bar's total.
     */
    private static int catchUpSteps;
    /**
     * How many unit and station updates run for each 90-unit step; continueGame and pauseGame set
     * it to 1.
     */
    public static int steps;
    public static int day;
    public static boolean started;
    /**
     * Chosen once per day in update from the map's odds; only weather 2 triggers a side effect in
     * setWeather.
     */
    public static int weather;
    /**
     * Objective kind; isComplete and render switch on it, and unknown kinds are never complete.
     */
    private int type;
    /**
     * Text id for the objective's label.
     */
    private int textId;
    /**
     * Target value, or a stock code or building type row index, depending on type.
     */
    private int threshold;
    /**
     * Optional second value. Types 16384 and 20480 treat null as "any column", while type 24576
     * needs it to be set.
     */
    private Integer extra;
    /**
     * Sixteen per-slot arrays saved by saveSlots and read by loadSettings; a negative slotStates
     * entry marks an empty slot, which useSlot skips.
     */
    public static byte[] slotTimers;
    public static byte[] slotValues;
    public static byte[] slotStates;
    public static boolean[] slotUsed;
    /**
     * Added into stock slot 17 by useSlot.
     */
    public static int extraPoints;
    /**
     * Bytes, so the sums that endLevel adds to them wrap past 127.
     */
    public static byte bonus;
    public static byte penalty;
    public static int points;
    public static int level;
    public static int index;
    /**
     * Snapshot of points taken by endLevel and loadSettings; useSlot restores points from it.
     */
    private static int savedPoints;
    /**
     * Fights won: raised when the player's units take a fought-over building. Compared with
     * threshold by objectives of type 36864.
     */
    public static int fightsWon;
    /**
     * Fights lost: raised when the enemy takes a fought-over building. Objectives of type 40960 are
     * met while fightsLost stays below their threshold.
     */
    public static int fightsLost;
    private static int version;
    public static int count;
    public static int stage;
    /**
     * Objective lists. update ends the session once every active objective is met, and calls
     * checkFailed for each failed-list objective not met.
     */
    public static Vector activeObjectives;
    private static Vector completedObjectives;
    public static Vector failedObjectives;
    /**
     * Indexed by the slot field of a stock code; slot 16 mirrors morale and slot 17 is capped at
     * 9999 rather than capacity by clampStock.
     */
    private static int[] stock = new int[21];
    private static int[] hitCounts = new int[21];
    private static int[] hits = new int[21];
    private static int[] rates = new int[21];
    /**
     * Packed codes kept by reference and copied into hits and hitCounts only when enableTimed
     * runs.
     */
    private static int[] hitOverrides;
    private static int[] hitCountOverrides;
    /**
     * Upper bound for addStock, clampStock and refillStock; tryRecover also refuses to raise a
     * slot at or above it.
     */
    public static int capacity;
    public static boolean timed = false;
    /**
     * Day schedule for switching timed on and off; a nextDay of -1 turns the switching off in
     * update.
     */
    private static int minGap;
    private static int maxGap;
    private static int minDelay;
    private static int maxDelay;
    private static int nextDay;
    /**
     * addMorale clamps it to 0..100 and copies it into stock[16]; startNewGame assigns 110
     * directly.
     */
    public static int morale;
    /**
     * Each of these tables has 21 entries, the same length as stock.
     */
    public static int[] priceTable = {32, 48, 96, 16, 144, 80, 112, 128, 64, 192, 176, 160, -1, -1, -1, -1, -1, 0, -1, -1, -1};
    public static int[] levelTable = {80, 87, 75, 78, 76, 91, 83, 74, 86, 90, 92, 81, 84, 85, 77, 93, 89, 79, 89, 82, 88};
    public static int[] iconIds = {101, 142, 133, 136, 134, 146, 139, 132, 103, 145, 147, 138, 140, 141, 135, 135, 103, 137,
            144, 102, 143};
    public static int[] colorTable = {98, 126, 117, 120, 118, 130, 97, 116, 100, 129, 131, 122, 124, 125, 119, 119, 100, 121,
            128, 99, 127};

    static {
        // slotStates starts at -1 in every entry, so all 16 slots begin empty.
        activeObjectives = new Vector();
        completedObjectives = new Vector();
        failedObjectives = new Vector();
        slotTimers = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        slotValues = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        slotStates = new byte[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        slotUsed = new boolean[]{false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false};
        extraPoints = 0;
        bonus = 0;
        penalty = 0;
        points = 0;
        level = 0;
        index = 0;
        savedPoints = 0;
    }

    /**
     * Weather 0 and 1 only store the value; weather 2 also resets the ambience flash.
     */
    public static void setWeather(int newWeather) {
        weather = newWeather;
        switch (newWeather) {
            case 0:
                return;
            case 1:
                return;
            case 2:
                Ambience.resetFlash();
                break;
        }
    }

    /**
     * Drops the map, every subsystem's objects and all three objective lists. save and endLevel
     * call it after they have written their data, so anything not written by then is lost.
     */
    private static void resetState() {
        map = null;
        Building.clearAll();
        Carried.clearAll();
        Sequencer.clearAll();
        Pathfinder.reset();
        Unit.clearAll();
        Station.clearAll();
        activeObjectives.removeAllElements();
        completedObjectives.removeAllElements();
        failedObjectives.removeAllElements();
        stage = 0;
        Ambience.resetTimers();
        GameScreen.resetGame();
        System.gc();
    }

    /**
     * Clears the previous session, then sets starting values. setSchedule(-1, ...) turns off the
     * daily timed switching until a level sets a schedule, and both override arrays are dropped.
     */
    public static void startNewGame() {
        resetState();
        morale = 110;
        capacity = 0;
        fightsLost = 0;
        fightsWon = 0;
        Dispatcher.setBriefing(true);
        int i = 0;
        for (i = 0; i < stock.length; i++) {
            stock[i] = 0;
        }
        timed = false;
        // This loop is bounded by stock.length but clears rates, hits and hitCounts; all four
        // arrays have 21 entries.
        for (i = 0; i < stock.length; i++) {
            rates[i] = 0;
            hits[i] = 0;
            hitCounts[i] = 0;
        }
        hitOverrides = null;
        hitCountOverrides = null;
        setSchedule(-1, 0, 0, 0, 0);
        Utils.initWaves(-1, 0, 0, 0, 5, 0, 0, 0);
        started = true;
    }

    /**
     * Resumes play on the current map. A map not restored from a save starts its clocks at
     * zero. Clearing loaded means a later call on the same map also takes the reset path.
     */
    public static void continueGame() {
        GameScreen.objectiveStep = Dispatcher.getState();
        GameScreen.hintsEnabled = Dispatcher.isEnabled();
        GameScreen.updateBounds();
        if (!map.loaded) {
            gameTime = 0;
            day = 0;
            lastTick = 0;
            ticks = 0;
            weather = 0;
            Dispatcher.resetCounters();
        }
        steps = 1;
        Ambience.scheduleEvent(Integer.MIN_VALUE, Integer.MIN_VALUE);
        map.initialized = true;
        map.loaded = false;
    }

    /**
     * Fast-forwards to the end of the current day; a second call while already paused does
     * nothing. Example: day 2, gameTime 170000 and an active building add 243000 - 170000 = 73000
     * to ticks, so catchUpSteps is 73000 / 90 = 811 steps for paint's progress bar.
     */
    public static void pauseGame() {
        if (Ambience.paused) {
            return;
        }
        Ambience.paused = true;
        GameScreen.setMode(-1);
        steps = 1;
        // frameCounter briefly holds the old ticks so the jump can be measured, then goes back to
        // 0 to count progress.
        frameCounter = ticks;
        if (Building.headquarters != null) {
            ticks += ((day + 1) * 81000) - gameTime;
        }
        catchUpSteps = (ticks - frameCounter) / 90;
        frameCounter = 0;
    }

    /**
     * Called once per frame. From matching clocks, ticks is more than 90 ahead only on the fourth
     * call (120), so normally one step runs every three calls after that.
     */
    public static void update() {
        ticks += 30;
        Sequencer.tickAll();
        TileMap.advanceAnimations();
        Ambience.runDueEvents();
        Ambience.refreshEvents();
        int i = 0;
        // Catches lastTick up to ticks; gameTime moves only while a building is active.
        while (ticks - lastTick > 90) {
            if (Building.headquarters != null) {
                for (i = 0; i < steps; i++) {
                    Unit.updateAll();
                    Station.updateAll();
                    gameTime += 90;
                }
            }
            lastTick += 90;
            checkObjectives: {
                // Objectives are checked only on the last catch-up step, when ticks is no more
                // than 90 ahead.
                if (ticks - lastTick <= 90) {
                    for (i = 0; i < failedObjectives.size(); i++) {
                        if (!((GameState) failedObjectives.elementAt(i)).isComplete()) {
                            Dispatcher.checkFailed();
                        }
                    }
                    if (activeObjectives.size() > 0) {
                        for (i = 0; i < activeObjectives.size(); i++) {
                            // The first active objective not yet met breaks out of the labelled
                            // block, so finishSession runs only when every active objective is
                            // met.
                            if (!((GameState) activeObjectives.elementAt(i)).isComplete()) {
                                break checkObjectives;
                            }
                        }
                        Dispatcher.finishSession();
                    }
                }
            }
            // Returns after iterations 0, 30, 60 and so on. A long pause catch-up is therefore
            // split across frames: one step on the first call, then 30 per call, and paint shows
            // the progress between them.
            if (frameCounter++ % 30 == 0) {
                return;
            }
        }
        int previousDay = day;
        // Recomputed from gameTime, so one call can skip several days; the daily tasks still run
        // only once.
        day = gameTime / 81000;
        if (day > previousDay) {
            Carried.tick();
            if (map != null && map.rainChance >= 0) {
                // rainChance is the percent chance of weather 1; stormChance is rolled only when
                // that fails. Example: 20 and 50 give weather 1 20%, weather 2 40% and weather 0
                // 40%.
                if (Utils.randomIndex(100) < map.rainChance) {
                    setWeather(1);
                } else if (Utils.randomIndex(100) < map.stormChance) {
                    setWeather(2);
                } else {
                    setWeather(0);
                }
            }
            Unit.applyUpkeep();
            Dispatcher.tickSlots();
            if (nextDay != -1) {
                // When a timed stretch ends, minGap..maxGap picks how many days until the next
                // one. When an untimed stretch ends, minDelay..maxDelay picks how long the timed
                // one lasts.
                if (timed) {
                    if (day >= nextDay) {
                        nextDay = day + Utils.randomRange(minGap, maxGap);
                        disableTimed();
                    }
                } else if (day >= nextDay) {
                    nextDay = day + Utils.randomRange(minDelay, maxDelay);
                    enableTimed();
                }
            }
            Utils.updateSpawns();
            Pathfinder.update();
        }
        if (map == null) {
            return;
        }
        GameScreen.applyScrolling();
        GameScreen.updateCursor();
        // map is checked again before tile handling, so a null map at this point ends the
        // frame.
        if (map == null) {
            return;
        }
        GameScreen.updateTileBounds();
        GameScreen.handleTileClick();
        // Reached only after the catch-up loop ends without an early return, so a pause lasts
        // until lastTick is within 90 of ticks.
        if (Ambience.paused) {
            Ambience.paused = false;
            GameScreen.setMode(0);
        }
    }

    /**
     * With saveGame false nothing is written. In both cases the session is then reset and the
     * loader started, so the game must be loaded again before play can continue.
     */
    public static void save(boolean saveGame) {
        if (saveGame) {
            if (HG.getImageIndex() == 2) {
                if (!Utils.writeFailed()) {
                    saveSlots();
                }
            } else {
                // The slot record is written first unless the last write failed. The full game then
                // goes to record 3 when levelType is -1, otherwise to record 2.
                if (map != null && map.levelType != -1 && !Utils.writeFailed()) {
                    saveSlots();
                }
                Utils.clearRecord(map.levelType == -1 ? 3 : 2);
                try {
                    DataOutputStream dataOutputStream = Utils.openWriteStream(map.levelType == -1 ? 3 : 2);
                    map.save(dataOutputStream);
                    Building.save(dataOutputStream);
                    Unit.save(dataOutputStream);
                    // Stock is clamped to its valid ranges just before writing, so saved amounts
                    // never exceed capacity (or 9999 for slot 17) or drop below 0.
                    clampStock();
                    Utils.writeIntArray(dataOutputStream, stock);
                    Utils.writeIntArray(dataOutputStream, hitCounts);
                    Utils.writeIntArray(dataOutputStream, hits);
                    dataOutputStream.writeInt(capacity);
                    dataOutputStream.writeInt(morale);
                    dataOutputStream.writeBoolean(timed);
                    dataOutputStream.writeInt(nextDay);
                    dataOutputStream.writeInt(minGap);
                    dataOutputStream.writeInt(maxGap);
                    dataOutputStream.writeInt(minDelay);
                    dataOutputStream.writeInt(maxDelay);
                    // rates is not written; only the override arrays that enableTimed applies are
                    // stored.
                    Utils.writeIntArray(dataOutputStream, hitCountOverrides);
                    Utils.writeIntArray(dataOutputStream, hitOverrides);
                    dataOutputStream.writeInt(points);
                    dataOutputStream.writeInt(level);
                    dataOutputStream.writeInt(index);
                    // Everything from here to the end must stay in the same order as the matching
                    // reads in load.
                    Utils.writeWaves(dataOutputStream);
                    dataOutputStream.writeInt(version);
                    dataOutputStream.writeInt(count);
                    dataOutputStream.writeInt(stage);
                    dataOutputStream.writeInt(activeObjectives.size());
                    for (int i = 0; i < activeObjectives.size(); i++) {
                        ((GameState) activeObjectives.elementAt(i)).write(dataOutputStream);
                    }
                    dataOutputStream.writeInt(completedObjectives.size());
                    for (int i2 = 0; i2 < completedObjectives.size(); i2++) {
                        ((GameState) completedObjectives.elementAt(i2)).write(dataOutputStream);
                    }
                    dataOutputStream.writeInt(failedObjectives.size());
                    for (int i3 = 0; i3 < failedObjectives.size(); i3++) {
                        ((GameState) failedObjectives.elementAt(i3)).write(dataOutputStream);
                    }
                    for (int i4 = 0; i4 < Dispatcher.levelEvents.length; i4++) {
                        dataOutputStream.writeBoolean(Dispatcher.levelEvents[i4]);
                    }
                    dataOutputStream.writeBoolean(started);
                    Station.save(dataOutputStream);
                    dataOutputStream.writeInt(gameTime);
                    dataOutputStream.writeInt(day);
                    dataOutputStream.writeInt(ticks);
                    dataOutputStream.writeInt(weather);
                    Utils.closeStream();
                } catch (IOException e) {
                    // On a write error the same record is selected again and the method continues
                    // to the reset.
                    Utils.clearRecord(map.levelType == -1 ? 3 : 2);
                }
            }
        }
        resetState();
        HG.startLoader(0, 0, 12288);
    }

    /**
     * When won is true and levelType is a valid slot index from 0 to 15, it marks that slot as
     * taken and stores the slot data before going back to the loader. Either way the session is
     * reset at the end.
     */
    public static void endLevel(boolean won) {
        if (map.levelType != -1) {
            Utils.clearRecord(2);
        }
        int slot = map.levelType;
        if (won) {
            if (slot < 0 || slot >= slotUsed.length) {
                HG.startLoader(0, 0, 12288);
            } else {
                if (!Dispatcher.isBlocked()) {
                    Utils.beginWrite();
                    GameScreen.selectionLocked = false;
                    // Selection is stored one-based, so slot 0 becomes 1; resetSlots uses 0 for
                    // "none".
                    GameScreen.selectedSlot = slot + 1;
                    GameScreen.lastSlot = slot + 1;
                    slotTimers[slot] = 0;
                    slotUsed[slot] = true;
                    slotStates[slot] = 0;
                    savedPoints = points;
                    index++;
                    // index stops at phaseLengths.length itself, one past the last valid index of
                    // that array.
                    if (index >= Dispatcher.phaseLengths.length) {
                        index = Dispatcher.phaseLengths.length;
                    }
                    bonus = (byte) (bonus + Dispatcher.winBonus[slot]);
                    // Adds at most 3 per won level. Example: 5 soldiers add 3 and 2
                    // units add 2.
                    penalty = (byte) (penalty + Math.min(Unit.soldiers.size(), 3));
                    if (!Utils.writeFailed()) {
                        saveSlots();
                    }
                } else {
                    Utils.clearRecord(1);
                }
                // If the write did not succeed, event 50 is posted instead of starting the loader.
                if (!Utils.isWriteOk()) {
                    HG.postEvent(50);
                } else {
                    HG.startLoader(4, 0, 12290);
                }
            }
        } else {
            HG.startLoader(4, 0, 12290);
        }
        resetState();
    }

    /**
     * Draws the map and screen. While paused it also covers the screen with tile 15 and shows
     * catch-up progress frameCounter out of catchUpSteps. Example: width 240 puts the bar at x 48
     * with width 144.
     */
    public static void paint(Graphics graphics) {
        int i = 0;
        Utils.fillScreen(graphics, 3158016);
        map.render(graphics);
        GameScreen.paint(graphics);
        if (Ambience.paused) {
            for (int i2 = 0; i2 < Utils.screenWidth; i2 += Utils.scaledWidth(15)) {
                for (i = 0; i < Utils.screenHeight; i += Utils.scaledHeight(15)) {
                    Utils.drawBitmap(graphics, i2, i, 15);
                }
            }
            GameScreen.drawTimer(graphics, Utils.screenWidth / 5, (Utils.screenHeight * 2) / 3, frameCounter, catchUpSteps, true, (Utils.screenWidth / 5) * 3);
        }
    }

    /**
     * Reads back what save wrote, in the same order. Any error ends reading silently and leaves
     * the fields already read in place. Objectives are appended to the lists, which resetState
     * empties.
     */
    public static void load(int record) {
        try {
            DataInputStream dataInputStream = Utils.openReadStream(record);
            map = new TileMap(dataInputStream);
            Building.load(dataInputStream);
            Unit.load(dataInputStream);
            stock = Utils.readIntArray(dataInputStream);
            hitCounts = Utils.readIntArray(dataInputStream);
            hits = Utils.readIntArray(dataInputStream);
            // rates is not read, so it keeps whatever values it already had.
            capacity = dataInputStream.readInt();
            morale = dataInputStream.readInt();
            timed = dataInputStream.readBoolean();
            nextDay = dataInputStream.readInt();
            minGap = dataInputStream.readInt();
            maxGap = dataInputStream.readInt();
            minDelay = dataInputStream.readInt();
            maxDelay = dataInputStream.readInt();
            hitCountOverrides = Utils.readIntArray(dataInputStream);
            hitOverrides = Utils.readIntArray(dataInputStream);
            points = dataInputStream.readInt();
            level = dataInputStream.readInt();
            index = dataInputStream.readInt();
            Utils.readWaves(dataInputStream);
            version = dataInputStream.readInt();
            count = dataInputStream.readInt();
            stage = dataInputStream.readInt();
            int activeCount = dataInputStream.readInt();
            for (int i2 = 0; i2 < activeCount; i2++) {
                activeObjectives.addElement(new GameState(dataInputStream));
            }
            int completedCount = dataInputStream.readInt();
            for (int i3 = 0; i3 < completedCount; i3++) {
                completedObjectives.addElement(new GameState(dataInputStream));
            }
            int failedCount = dataInputStream.readInt();
            for (int i4 = 0; i4 < failedCount; i4++) {
                failedObjectives.addElement(new GameState(dataInputStream));
            }
            for (int i5 = 0; i5 < Dispatcher.levelEvents.length; i5++) {
                Dispatcher.levelEvents[i5] = dataInputStream.readBoolean();
            }
            started = dataInputStream.readBoolean();
            Station.load(dataInputStream);
            gameTime = dataInputStream.readInt();
            day = dataInputStream.readInt();
            // ticks and lastTick both take the saved value, so the first update starts with no
            // catch-up backlog.
            int savedTicks = dataInputStream.readInt();
            ticks = savedTicks;
            lastTick = savedTicks;
            weather = dataInputStream.readInt();
        } catch (Throwable th) {
        }
    }

    /**
     * Restores the record 1 slot data in saveSlots' order, ignoring read errors. It then resumes
     * the game in record 2 if that record can be loaded, and otherwise starts the loader.
     */
    public static void loadSettings() {
        DataInputStream dataInputStream = Utils.openReadStream(1);
        try {
            dataInputStream.read(slotStates);
            dataInputStream.read(slotValues);
            penalty = dataInputStream.readByte();
            extraPoints = dataInputStream.readInt();
            bonus = dataInputStream.readByte();
            GameScreen.lastSlot = dataInputStream.readInt();
            GameScreen.selectedSlot = dataInputStream.readInt();
            GameScreen.selectionLocked = dataInputStream.readBoolean();
            for (int i = 0; i < slotUsed.length; i++) {
                slotUsed[i] = dataInputStream.readBoolean();
            }
            dataInputStream.read(slotTimers);
            points = dataInputStream.readInt();
            // points becomes the new baseline that useSlot restores.
            savedPoints = points;
            level = dataInputStream.readInt();
            index = dataInputStream.readInt();
            for (int i2 = 0; i2 < Dispatcher.shownHints.length; i2++) {
                Dispatcher.shownHints[i2] = dataInputStream.readBoolean();
            }
        } catch (Exception e) {
        }
        try {
            dataInputStream.close();
        } catch (Exception e2) {
        }
        if (Utils.hasRecord(2)) {
            load(2);
            HG.handleCommand(2, -2);
            return;
        }
        HG.startLoader(4, 0, 12290);
    }

    private GameState() {
    }

    /**
     * Adds one label of the form text(textId), text 65559, a space, the current value, text 65562,
     * the target. Met objectives use line style 23 and others style 24.
     */
    private void render(GameScreen gameScreen) {
        int color;
        if (isComplete()) {
            color = Utils.colorOf(23);
        } else {
            color = Utils.colorOf(24);
        }
        switch (type) {
            case 0:
                // threshold is a stock code here. Example: (5<<16)|40 with stock[5] = 52 shows 40
                // against 40, because the current value is capped by the target.
                int stored = getStock(threshold);
                gameScreen.addLabel(new StringBuffer().append(Utils.getText(textId)).append(Utils.getText(65559)).append(' ').append(Math.min(stored & 65535, threshold & 65535)).append(Utils.getText(65562)).append(threshold & 65535).toString(), 2, 0, 1, color, color);
                return;
            case 4096:
                gameScreen.addLabel(new StringBuffer().append(Utils.getText(textId)).append(Utils.getText(65559)).append(' ').append(Math.min(Unit.workers.size(), threshold)).append(Utils.getText(65562)).append(threshold).toString(), 2, 0, 1, color, color);
                return;
            case 8192:
                gameScreen.addLabel(new StringBuffer().append(Utils.getText(textId)).append(Utils.getText(65559)).append(' ').append(Math.min(points, threshold)).append(Utils.getText(65562)).append(threshold).toString(), 2, 0, 1, color, color);
                return;
            case 12288:
                gameScreen.addLabel(new StringBuffer().append(Utils.getText(textId)).append(Utils.getText(65559)).append(' ').append(Math.min(morale, threshold)).append(Utils.getText(65562)).append(threshold).toString(), 2, 0, 1, color, color);
                return;
            case 16384:
                StringBuffer builtLabel = new StringBuffer().append(Utils.getText(textId)).append(Utils.getText(65559)).append(' ');
                if (extra != null) {
                    // Building objectives always show 1 as the target. A set extra picks one of
                    // the three columns; null sums all three.
                    builtLabel = builtLabel.append(Building.builtCountByType[threshold][extra.intValue()]).append(Utils.getText(65562)).append(1);
                } else {
                    builtLabel = builtLabel.append(Building.builtCountByType[threshold][0] + Building.builtCountByType[threshold][1] + Building.builtCountByType[threshold][2]).append(Utils.getText(65562)).append(1);
                }
                gameScreen.addLabel(builtLabel.toString(), 2, 0, 1, color, color);
                return;
            case 20480:
                StringBuffer countLabel = new StringBuffer().append(Utils.getText(textId)).append(Utils.getText(65559)).append(' ');
                if (extra != null) {
                    countLabel = countLabel.append(Building.countByType[threshold][extra.intValue()]).append(Utils.getText(65562)).append(1);
                } else {
                    countLabel = countLabel.append(Building.countByType[threshold][0] + Building.countByType[threshold][1] + Building.countByType[threshold][2]).append(Utils.getText(65562)).append(1);
                }
                gameScreen.addLabel(countLabel.toString(), 2, 0, 1, color, color);
                return;
            case 24576:
                gameScreen.addLabel(new StringBuffer().append(Utils.getText(textId)).append(Utils.getText(65559)).append(' ').append(Math.min(Building.builtCountByType[threshold][0] + Building.builtCountByType[threshold][1] + Building.builtCountByType[threshold][2], extra.intValue())).append(Utils.getText(65562)).append(extra.intValue()).toString(), 2, 0, 1, color, color);
                return;
            case 36864:
                gameScreen.addLabel(new StringBuffer().append(Utils.getText(textId)).append(Utils.getText(65559)).append(' ').append(Math.min(fightsWon, threshold)).append(Utils.getText(65562)).append(threshold).toString(), 2, 0, 1, color, color);
                return;
            case 40960:
                gameScreen.addLabel(new StringBuffer().append(Utils.getText(textId)).append(Utils.getText(65559)).append(' ').append(Math.min(fightsLost, threshold)).append(Utils.getText(65562)).append(threshold).toString(), 2, 0, 1, color, color);
                return;
            case 45056:
                // Shows only the current count, with no target.
                gameScreen.addLabel(new StringBuffer().append(Utils.getText(textId)).append(Utils.getText(65559)).append(' ').append(Unit.enemies.size()).toString(), 2, 0, 1, color, color);
                return;
            case 49152:
                // Shows days left until threshold; this goes negative once day passes it.
                gameScreen.addLabel(new StringBuffer().append(Utils.getText(textId)).append(Utils.getText(65559)).append(' ').append(threshold - day).toString(), 2, 0, 1, color, color);
                return;
            case 53248:
                gameScreen.addLabel(new StringBuffer().append(Utils.getText(textId)).append(Utils.getText(65559)).append(' ').append(threshold - day).toString(), 2, 0, 1, color, color);
                return;
            default:
                return;
        }
    }

    /**
     * Tests the objective against the live static state. Types 40960, 45056 and 53248 hold while a
     * value stays low, so they can stop being met later.
     */
    private boolean isComplete() {
        switch (type) {
            case 0:
                // Only the low 16 bits are compared, so the slot bits carried in both values do
                // not affect the test.
                if ((getStock(threshold) & 65535) >= (threshold & 65535)) {
                    return true;
                }
                return false;
            case 4096:
                if (Unit.workers.size() >= threshold) {
                    return true;
                }
                return false;
            case 8192:
                if (points >= threshold) {
                    return true;
                }
                return false;
            case 12288:
                if (morale >= threshold) {
                    return true;
                }
                return false;
            case 16384:
                if (extra != null) {
                    if (Building.builtCountByType[threshold][extra.intValue()] > 0) {
                        return true;
                    }
                    return false;
                } else if (Building.builtCountByType[threshold][0] + Building.builtCountByType[threshold][1] + Building.builtCountByType[threshold][2] > 0) {
                    return true;
                } else {
                    return false;
                }
            case 20480:
                if (extra != null) {
                    if (Building.countByType[threshold][extra.intValue()] > 0) {
                        return true;
                    }
                    return false;
                } else if (Building.countByType[threshold][0] + Building.countByType[threshold][1] + Building.countByType[threshold][2] > 0) {
                    return true;
                } else {
                    return false;
                }
            case 24576:
                if (Building.builtCountByType[threshold][0] + Building.builtCountByType[threshold][1] + Building.builtCountByType[threshold][2] >= extra.intValue()) {
                    return true;
                }
                return false;
            case 36864:
                if (fightsWon >= threshold) {
                    return true;
                }
                return false;
            case 40960:
                // Met while fightsLost is below threshold, the reverse of the other counters.
                if (fightsLost < threshold) {
                    return true;
                }
                return false;
            case 45056:
                if (Unit.enemies.size() == 0) {
                    return true;
                }
                return false;
            case 49152:
                if (day > threshold) {
                    return true;
                }
                return false;
            case 53248:
                // Met only before the given day, so it stays met until day reaches threshold.
                if (day < threshold) {
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    /**
     * Layout: type, textId, threshold, a flag for extra, then extra if the flag is true. The stream
     * constructor below reads exactly this.
     */
    private void write(DataOutputStream dataOutputStream) throws IOException {
        dataOutputStream.writeInt(type);
        dataOutputStream.writeInt(textId);
        dataOutputStream.writeInt(threshold);
        dataOutputStream.writeBoolean(extra != null);
        if (extra != null) {
            dataOutputStream.writeInt(extra.intValue());
        }
    }

    private GameState(DataInputStream dataInputStream) throws IOException {
        type = dataInputStream.readInt();
        textId = dataInputStream.readInt();
        threshold = dataInputStream.readInt();
        if (dataInputStream.readBoolean()) {
            extra = new Integer(dataInputStream.readInt());
        }
    }

    /**
     * Stores the four values as given; extra may be null except for type 24576, which isComplete
     * and render unbox directly.
     */
    public GameState(int i, int i2, int i3, Integer num) {
        type = i;
        textId = i2;
        threshold = i3;
        extra = num;
    }

    /**
     * z selects slotValues, otherwise slotTimers; an index outside 0..15 yields 0.
     */
    public static int getSlotValue(int i, boolean z) {
        if (z) {
            if (i >= 0 && i < slotValues.length) {
                return slotValues[i];
            }
            return 0;
        } else if (i >= 0 && i < slotTimers.length) {
            return slotTimers[i];
        } else {
            return 0;
        }
    }

    /**
     * The argument only gates the call by range. Each slot with a non-negative state adds its
     * slotTable entry to stock, extraPoints goes into slot 17 (1114112 is 17 << 16), and points
     * returns to the snapshot.
     */
    public static void useSlot(int i) {
        if (i >= 0 && i < slotStates.length) {
            int i2 = 0;
            for (i2 = 0; i2 < slotStates.length; i2++) {
                if (slotStates[i2] >= 0) {
                    addStockEntry(Dispatcher.slotTable[i2][slotStates[i2]]);
                }
            }
            addStockEntry(1114112 | extraPoints);
            points = savedPoints;
        }
    }

    /**
     * Empties all slots and clears progress and selection. The copy of defaultTimers needs that
     * array to be no longer than 16, or arraycopy throws.
     */
    public static void resetSlots() {
        for (int i = 0; i < slotStates.length; i++) {
            slotStates[i] = -1;
            slotValues[i] = 0;
            slotUsed[i] = false;
        }
        System.arraycopy(Dispatcher.defaultTimers, 0, slotTimers, 0, Dispatcher.defaultTimers.length);
        extraPoints = 0;
        bonus = 0;
        penalty = 0;
        GameScreen.selectionLocked = false;
        GameScreen.selectedSlot = 0;
        GameScreen.lastSlot = 0;
        level = 0;
        index = 0;
        savedPoints = 0;
        points = 0;
    }

    /**
     * Writes record 1 in the order loadSettings reads it. Any error is swallowed, so a failed
     * write leaves no sign here.
     */
    public static void saveSlots() {
        try {
            Utils.clearRecord(1);
            DataOutputStream dataOutputStream = Utils.openWriteStream(1);
            dataOutputStream.write(slotStates);
            dataOutputStream.write(slotValues);
            dataOutputStream.writeByte(penalty);
            dataOutputStream.writeInt(extraPoints);
            dataOutputStream.writeByte(bonus);
            dataOutputStream.writeInt(GameScreen.lastSlot);
            dataOutputStream.writeInt(GameScreen.selectedSlot);
            dataOutputStream.writeBoolean(GameScreen.selectionLocked);
            for (int i = 0; i < slotUsed.length; i++) {
                dataOutputStream.writeBoolean(slotUsed[i]);
            }
            dataOutputStream.write(slotTimers);
            dataOutputStream.writeInt(points);
            dataOutputStream.writeInt(level);
            dataOutputStream.writeInt(index);
            for (int i2 = 0; i2 < Dispatcher.shownHints.length; i2++) {
                dataOutputStream.writeBoolean(Dispatcher.shownHints[i2]);
            }
            Utils.closeStream();
        } catch (Exception e) {
        }
    }

    /**
     * Queues a dialog. Levels with a type list the stage title and every objective, active,
     * completed, then failed. Other levels show the elapsed time.
     */
    public static void showSummary() {
        GameScreen gameScreen = new GameScreen();
        gameScreen.setDialogCode(16512);
        if (map.levelType != -1) {
            gameScreen.addLabel(Utils.getText(stage), 2, 0, 1, Utils.colorOf(22), Utils.colorOf(22));
            for (int i = 0; i < activeObjectives.size(); i++) {
                ((GameState) activeObjectives.elementAt(i)).render(gameScreen);
            }
            for (int i2 = 0; i2 < completedObjectives.size(); i2++) {
                ((GameState) completedObjectives.elementAt(i2)).render(gameScreen);
            }
            for (int i3 = 0; i3 < failedObjectives.size(); i3++) {
                ((GameState) failedObjectives.elementAt(i3)).render(gameScreen);
            }
        } else {
            gameScreen.addLabel(Utils.getText(126), 1, 0, 1, Utils.colorOf(21), Utils.colorOf(21));
            gameScreen.addLabel(Utils.getText(259), 2, 0, 1, Utils.colorOf(22), Utils.colorOf(22));
            StringBuffer stringBuffer = new StringBuffer();
            // Elapsed time as years, months and days (31-day months, 12-month years)
            int days = day % 31;
            int months = (day % 372) / 31;
            // Example: day 400 gives 1 year, (400 % 372) / 31 = 0 months and 400 % 31 = 28 days,
            // so the text is "1 year, 28 days".
            int years = day / 372;
            if (years > 0) {
                stringBuffer = stringBuffer.append(years).append(' ').append(years != 1 ? Utils.getText(261) : Utils.getText(260));
            }
            if (months > 0) {
                if (stringBuffer.length() > 0) {
                    stringBuffer = stringBuffer.append(',').append(' ');
                }
                stringBuffer = stringBuffer.append(months).append(' ').append(months != 1 ? Utils.getText(258) : Utils.getText(257));
            }
            // Day 0 still prints "0 days" so the label is never empty; day 31 prints only "1
            // month".
            if (days != 0 || day == 0) {
                if (stringBuffer.length() > 0) {
                    stringBuffer = stringBuffer.append(',').append(' ');
                }
                stringBuffer = stringBuffer.append(days).append(' ').append(days != 1 ? Utils.getText(256) : Utils.getText(255));
            }
            gameScreen.addLabel(stringBuffer.toString(), 1, 0, 1, Utils.colorOf(25), Utils.colorOf(25));
        }
        GameScreen.enqueueDialog(gameScreen);
    }

    // Stock codes carry the stock slot in bits 16-23 and an amount in the low bits.
    public static int takeStock(int code, int request) {
        // code >> 16 is used unmasked, so bits above 23 must be clear. request carries the wanted
        // amount in its low byte and the least acceptable amount in bits 8-15. Example: request =
        // (3<<8)|10 with 5 in stock takes 5; with 2 in stock it takes nothing and returns 0.
        int slot = code >> 16;
        int taken = Math.min(request & 255, stock[slot]);
        if (taken < ((request >> 8) & 255)) {
            return 0;
        }
        stock[slot] = stock[slot] - taken;
        return taken;
    }

    /**
     * All or nothing: takes exactly amount when enough is stored, otherwise changes nothing and
     * returns 0.
     */
    public static int takeExact(int code, int amount) {
        int slot = code >> 16;
        if (amount <= stock[slot]) {
            stock[slot] = stock[slot] - amount;
            return amount;
        }
        return 0;
    }

    public static int addStock(int code, int amount) {
        int slot = code >> 16;
        // Adds only what fits under capacity and never a negative amount. Example: capacity 50,
        // stock 45, request 10 adds 5 and returns 5.
        int added = Math.max(0, Math.min(capacity - stock[slot], amount));
        stock[slot] = stock[slot] + added;
        return added;
    }

    public static int spendFromCarried(int amount, Carried carried) {
        // Carried items of type 96 are exempt. Others lose amount from their timer, floored at 0;
        // amount is always returned unchanged.
        if (carried.type == 96) {
            return amount;
        }
        carried.timer = Math.max(0, carried.timer - amount);
        return amount;
    }

    public static int applyEffect(int amount, Positionable positionable, int role) {
        // Only role 1 does anything: it adds the morale value for the building's level, using
        // index 0 for anything that is not a Building.
        if (role == 1) {
            int buildingLevel = 0;
            if (positionable instanceof Building) {
                buildingLevel = ((Building) positionable).level;
            }
            addMorale(Dispatcher.tavernMorale[buildingLevel]);
        }
        return amount;
    }

    /**
     * houseLevel chooses which of slots 2, 4 and 7 to try first (131072, 262144 and 458752 are
     * those slots shifted left 16). The whole amount comes from the first slot that has enough.
     * The result is the amount tagged with that slot, or 0.
     */
    public static int fulfill(int amount, int houseLevel) {
        switch (houseLevel) {
            case 0:
                if (stock[2] >= amount) {
                    stock[2] -= amount;
                    addMorale(Dispatcher.foodMorale(131072, houseLevel));
                    return amount | 131072;
                } else if (stock[4] >= amount) {
                    stock[4] -= amount;
                    addMorale(Dispatcher.foodMorale(262144, houseLevel));
                    return amount | 262144;
                } else if (stock[7] >= amount) {
                    stock[7] -= amount;
                    addMorale(Dispatcher.foodMorale(458752, houseLevel));
                    return amount | 458752;
                }
                break;
            case 1:
                // Example: amount 3 with stock[4] = 1 and stock[2] = 5 takes from slot 2 and
                // returns 3 | 131072.
                if (stock[4] >= amount) {
                    stock[4] -= amount;
                    addMorale(Dispatcher.foodMorale(262144, houseLevel));
                    return amount | 262144;
                } else if (stock[2] >= amount) {
                    stock[2] -= amount;
                    addMorale(Dispatcher.foodMorale(131072, houseLevel));
                    return amount | 131072;
                } else if (stock[7] >= amount) {
                    stock[7] -= amount;
                    addMorale(Dispatcher.foodMorale(458752, houseLevel));
                    return amount | 458752;
                }
                break;
            case 2:
                if (stock[7] >= amount) {
                    stock[7] -= amount;
                    addMorale(Dispatcher.foodMorale(458752, houseLevel));
                    return amount | 458752;
                } else if (stock[4] >= amount) {
                    stock[4] -= amount;
                    addMorale(Dispatcher.foodMorale(262144, houseLevel));
                    return amount | 262144;
                } else if (stock[2] >= amount) {
                    stock[2] -= amount;
                    addMorale(Dispatcher.foodMorale(131072, houseLevel));
                    return amount | 131072;
                }
                break;
        }
        return 0;
    }

    /**
     * The three masks split a packed code: bits 24-31, bits 0-15 and the slot field in bits 16-23.
     */
    public static int opcodeOf(int i) {
        return i & -16777216;
    }

    public static int countOf(int i) {
        return i & 65535;
    }

    public static int argOf(int i) {
        return i & 16711680;
    }

    public static int getStock(int code) {
        // Returns the amount with the slot bits added back. Example: stock[17] = 250 gives 250 |
        // 1114112, so callers mask with 65535 to get the amount.
        int slotBits = code & 16711680;
        return stock[slotBits >> 16] | slotBits;
    }

    public static int stockOf(int i) {
        return stock[(i >> 16) & 255];
    }

    /**
     * Sets each listed slot to the low 16 bits of its code; slots not listed keep their values.
     */
    public static void loadStock(int[] codes) {
        for (int i = 0; i < codes.length; i++) {
            int slot = (codes[i] >> 16) & 255;
            stock[slot] = codes[i] & 65535;
        }
    }

    /**
     * Adds the low 16 bits of each code to its slot, with no cap at capacity.
     */
    public static void addStockAll(int[] codes) {
        for (int i = 0; i < codes.length; i++) {
            int slot = (codes[i] >> 16) & 255;
            int amount = codes[i] & 65535;
            stock[slot] = stock[slot] + amount;
        }
    }

    /**
     * Like addStockAll but subtracting, and entries of -1 are skipped; results can go negative
     * until clampStock runs.
     */
    public static void subtractStockAll(int[] codes) {
        for (int i = 0; i < codes.length; i++) {
            if (codes[i] != -1) {
                int slot = (codes[i] >> 16) & 255;
                int amount = codes[i] & 65535;
                stock[slot] = stock[slot] - amount;
            }
        }
    }

    public static void addStockEntry(int code) {
        int slot = (code >> 16) & 255;
        int amount = code & 65535;
        stock[slot] += amount;
    }

    /**
     * Changes the slot by one, using code >> 16 unmasked as the index.
     */
    public static void addLoad(int code) {
        int slot = code >> 16;
        stock[slot]++;
    }

    public static void releaseLoad(int code) {
        int slot = code >> 16;
        stock[slot]--;
    }

    /**
     * Slot 17 is held to 0..9999 and every other slot to 0..capacity.
     */
    public static void clampStock() {
        for (int i = 0; i < stock.length; i++) {
            if (i == 17) {
                stock[i] = Math.min(stock[i], 9999);
                stock[i] = Math.max(stock[i], 0);
            } else {
                stock[i] = Math.min(stock[i], capacity);
                stock[i] = Math.max(stock[i], 0);
            }
        }
    }

    public static void refillStock() {
        for (int i = 0; i < stock.length; i++) {
            // Skips slots 12, 13, 17, 19 and 20, found by comparing the shifted index with their
            // codes. Every other slot, including 16, is set to capacity.
            if ((i << 16) != 851968 && (i << 16) != 786432 && (i << 16) != 1310720 && (i << 16) != 1245184 && (i << 16) != 1114112) {
                stock[i] = capacity;
            }
        }
    }

    public static void addMorale(int i) {
        // Clamped to 0..100 and copied into stock[16] so it can be read as a stock slot.
        morale = Math.max(0, Math.min(100, morale + i));
        stock[16] = morale;
    }

    public static int getHitCount(int i) {
        return hitCounts[(i >> 16) & 255];
    }

    public static int getHits(int i) {
        return hits[(i >> 16) & 255];
    }

    public static int getRate(int i) {
        return rates[(i >> 16) & 255];
    }

    /**
     * Kept by reference and copied only in enableTimed.
     */
    public static void setHitCountOverrides(int[] codes) {
        hitCountOverrides = codes;
    }

    /**
     * Sets rates for each slot named in the codes; other slots keep their rates.
     */
    public static void setRates(int[] codes) {
        for (int i = 0; i < codes.length; i++) {
            int slot = (codes[i] >> 16) & 255;
            rates[slot] = codes[i] & 65535;
        }
    }

    public static void setHitOverrides(int[] codes) {
        hitOverrides = codes;
    }

    /**
     * Needs at least one in hitCounts and in stock for the slot. It moves one count into hits,
     * uses one unit of stock and adds the slot's rate to slot 17. Example: rate 12 adds 12.
     */
    public static boolean tryHit(int code) {
        int slot = code >> 16;
        if (hitCounts[slot] <= 0 || stock[slot] <= 0) {
            return false;
        }
        hitCounts[slot]--;
        hits[slot]++;
        stock[17] += rates[slot];
        stock[slot]--;
        Utils.playEffect(33);
        return true;
    }

    public static boolean tryRecover(int code) {
        // The reverse of tryHit: slot 17 must hold at least the rate, hits must be positive and
        // the slot must be below capacity. It then refunds one unit and takes the rate back out of
        // slot 17.
        if ((getStock(1114112) & 65535) >= rates[code >> 16] && hits[code >> 16] > 0 && stock[code >> 16] < capacity) {
            hitCounts[code >> 16]++;
            hits[code >> 16]--;
            stock[17] -= rates[code >> 16];
            stock[code >> 16]++;
            Utils.playEffect(33);
            return true;
        }
        return false;
    }

    public static boolean isTimed() {
        // Also true while any building of type 11 is built, in any of its three columns.
        return timed | (Building.builtCountByType[11][0] + Building.builtCountByType[11][1] + Building.builtCountByType[11][2] > 0);
    }

    /**
     * Each override array that is present clears its target array first, then writes its listed
     * entries, so slots not listed become 0. hitOverrides fills hits and hitCountOverrides
     * fills hitCounts.
     */
    public static void enableTimed() {
        timed = true;
        int[] hitCodes = hitOverrides;
        if (hitCodes != null) {
            for (int i = 0; i < hits.length; i++) {
                hits[i] = 0;
            }
            for (int i3 = 0; i3 < hitCodes.length; i3++) {
                int slot = (hitCodes[i3] >> 16) & 255;
                hits[slot] = hitCodes[i3] & 65535;
            }
        }
        int[] hitCountCodes = hitCountOverrides;
        if (hitCountCodes != null) {
            for (int i6 = 0; i6 < hitCounts.length; i6++) {
                hitCounts[i6] = 0;
            }
            for (int i8 = 0; i8 < hitCountCodes.length; i8++) {
                int slot = (hitCountCodes[i8] >> 16) & 255;
                hitCounts[slot] = hitCountCodes[i8] & 65535;
            }
        }
        Dispatcher.refreshTable();
        Utils.playEffect(18);
    }

    public static void disableTimed() {
        // Turning timed off leaves hits and hitCounts as they are.
        timed = false;
        Dispatcher.refreshTable();
        Utils.playEffect(18);
    }

    /**
     * nextDay is the first day the timed state switches; -1 turns switching off. The two ranges
     * are read in update.
     */
    public static void setSchedule(int i, int i2, int i3, int i4, int i5) {
        nextDay = i;
        minGap = i2;
        maxGap = i3;
        minDelay = i4;
        maxDelay = i5;
    }
}
