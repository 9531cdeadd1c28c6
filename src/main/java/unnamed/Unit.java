/*
 * Drives map characters. Each unit runs a looping program of packed int words, which GameState
 * splits into opcode, argument and count, through a per-tick state machine: update waits out
 * delay, executeCommand starts a word, advancePath walks the unit cell by cell, and the arrival
 * switch in update finishes the word before nextCommand moves pc on. Units sit in per-cell doubly
 * linked lists in GameState.map.units. Static vectors group units by role and by idle or homeless
 * status, and create, setHome, setTarget and remove keep these lists and building counters in
 * step. save and load persist role-0 assignments plus head counts.
 */
package unnamed;

import game.HG;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Instances come only from create, because the constructor is private; create sets the role and
 * enters the unit in that role's lists.
 */
public final class Unit {
    /**
     * home is where update sends a unit that has no program; roles 0, 2 and 3 fall back to
     * Building.headquarters when given no home. target is the building that most opcodes act on.
     */
    public Building home, target;
    /**
     * Used by opcodes 67108864, 301989888 and 570425344 and by setState(4). setState(4) reads
     * carried.type, so it must be non-null there. setProgram clears it.
     */
    public Carried carried;
    private Sequencer animation;
    /**
     * cellX/cellY is the grid cell and nextX/nextY the cell being walked to. offsetX/offsetY is
     * the pixel shift that paint adds, and advancePath moves it toward
     * targetOffsetX/targetOffsetY. bobOffset moves one pixel per tick toward bobTarget.
     */
    private int cellX, cellY, nextX, nextY, offsetX, offsetY, targetOffsetX, targetOffsetY, bobOffset, bobTarget;
    /**
     * program holds packed words, and pc indexes it, wrapping to 0 after the last word so programs
     * loop. currentCode is the word in progress. counter is a scratch register for the arithmetic
     * and branch opcodes and for amounts taken or delivered.
     */
    private int[] program;
    private int counter, pc, currentCode;
    public int kind;
    /**
     * Values 0, 9 and 10 fetch the next word, 1 rests, 2 walks for a command, 3 to 6 work until
     * delay runs out, 7 walks after goTo, and 8 is ignored by update after a station takes the
     * unit.
     */
    private int state;
    /**
     * update decrements this once per tick and does nothing else until it stops being positive.
     */
    public int delay;
    private Pathfinder path;
    /**
     * pathStep is +1 or -1, so the same path arrays can be walked from either end.
     */
    private int pathStep, pathIndex;
    public int role;
    /**
     * Packed argument|count of the load in hand. A nonzero value makes paint draw load icons and
     * makes setProgram send the unit to deliver it first.
     */
    int carry;
    private Unit prevInCell;
    /**
     * Neighbours in the list headed at GameState.map.units[gridX][gridY].
     */
    Unit nextInCell;
    /**
     * Integer.MIN_VALUE marks a unit that is in no cell list. unlinkFromGrid returns early on it,
     * and linkIntoGrid records the cell it used here because cellX may change while the unit is
     * linked.
     */
    private int gridX = Integer.MIN_VALUE;
    private int gridY = Integer.MIN_VALUE;
    /**
     * Each vector starts with room for 32 and grows by 16. create puts role 0 in workers and
     * idleWorkers, role 1 in houseMembers, role 2 in soldiers, role 3 in militia and role 4 in
     * enemies; the idle and homeless lists are subsets of these.
     */
    public static Vector houseMembers = new Vector(32, 16);
    public static Vector idleWorkers = new Vector(32, 16);
    public static Vector workers = new Vector(32, 16);
    public static Vector homelessWorkers = new Vector(32, 16);
    public static Vector soldiers = new Vector(32, 16);
    public static Vector homelessSoldiers = new Vector(32, 16);
    public static Vector idleSoldiers = new Vector(32, 16);
    public static Vector militia = new Vector(32, 16);
    public static Vector homelessMilitia = new Vector(32, 16);
    public static Vector idleMilitia = new Vector(32, 16);
    public static Vector enemies = new Vector(32, 16);
    public static Vector idleEnemies = new Vector(32, 16);
    /**
     * frame is the icon id drawn by paint, and reset sets it to -1. direction is added to the
     * animation's current value to choose the icon variant; updateFacing sets it to 0, 16, 32 or
     * 48.
     */
    private int frame;
    private int direction;
    
    /**
     * Swaps the program and restarts at pc 0. A unit holding a load is first sent to drop it, so
     * nothing carried is lost when the job changes.
     */
    public final void setProgram(int[] program) {
        // Passing the same array keeps the current place in it.
        if (this.program == program)
            return;
        // Skips the cleanup when the unit is already delivering through the word built below, so
        // repeated calls do not restart that walk.
        if (GameState.opcodeOf(this.currentCode) != 587202560) {
            if (this.carry != 0) {
                // 0x23000000 equals opcode 587202560, so OR-ing in carry makes a word whose
                // arrival case in update adds the load to stock and clears carry.
                this.currentCode = 0x23000000 | this.carry;
                if (this.target != null) {
                    if (this.target.store == null) {
                        this.target.initStore();
                    }
                    // With delay at zero, the walk starts on the next tick.
                    this.delay = 0;
                    this.moveTo(this.target.store);
                    // Only when the old program's first word has argument 983040 is the load also
                    // added to the target's stock right away.
                    if (
                        this.program != null && 
                        GameState.argOf(this.program[0]) == 983040
                    ) {
                        this.target.addToStock(this.carry);
                    }
                } else {
                    this.delay = 0;
                    // With no target, the load goes to the headquarters store, so headquarters
                    // must exist here.
                    this.moveTo(Building.headquarters.store);
                }
            } else {
                // With empty hands, the old word is dropped and state 0 makes update fetch from
                // the new program.
                this.currentCode = 0;
                this.setState(0);
            }
        }
        this.program = program;
        this.pc = 0;
        // carried belonged to the old job and is cleared here, so opcode 67108864 looks up a fresh
        // one.
        this.carried = null;
    }
    
    /**
     * One tick for one unit, called from updateAll. It either starts a program word, keeps a walk
     * going, or, once a walk or timed work ends, applies the current word's effect and moves pc
     * on.
     */
    private void update() {
        // Trace with delay 3: the first tick leaves 2 and returns, the second leaves 1 and
        // returns, and the third reaches 0 and falls through, so the unit acts on the third tick.
        // A negative delay also falls through at once.
        if (this.delay != 0) {
            if (--this.delay > 0) {
                return;
            }
            this.delay = 0;
        }
        switch (this.state) {
            case 0:
            case 9:
            case 10: {
                // executeCommand reads the word at pc, and pc only moves when that word finishes,
                // so a word that returns early runs again on the next fetch.
                if (this.program != null) {
                    this.currentCode = this.program[this.pc];
                    this.executeCommand();
                    return;
                }
                // With no program, the unit walks home and then rests in state 1. moveTo sets
                // state 2, and arrival with currentCode 0 just calls nextCommand, which puts the
                // unit back in state 0 to make this check again.
                if (this.cellX == this.home.posX && this.cellY == this.home.posY) {
                    this.setState(1);
                    return;
                }
                this.moveTo(this.home);
                return;
            }
            // A resting unit wakes only when a program has been set.
            case 1: {
                if (this.program != null) {
                    this.setState(0);
                    this.currentCode = this.program[this.pc];
                    this.executeCommand();
                    return;
                }
                return;
            }
            case 2: {
                // Breaks to the arrival switch once advancePath reports that the path is finished.
                if (this.advancePath()) {
                    break;
                }
                return;
            }
            // The work states were entered with delay set to the work time, so reaching this point
            // means that time is over.
            case 3:
            case 4:
            case 5:
            case 6: {
                break;
            }
            case 7: {
                // A goTo walk ends with one of two outcomes: a target with a station takes the
                // unit over in state 8, which update then ignores; otherwise the unit returns to
                // state 0 to fetch words.
                if (this.advancePath()) {
                    if (this.target != null && this.target.station != null) {
                        this.target.station.reassign(this);
                        this.setState(8);
                        return;
                    }
                    this.setState(0);
                    return;
                }
                return;
            }
            default: {
                return;
            }
        }
        // The unit has reached the place the current command sent it to.
        if (this.currentCode != 0) {
            final int opcode = GameState.opcodeOf(this.currentCode);
            final int arg = GameState.argOf(this.currentCode);
            final int count = GameState.countOf(this.currentCode);
            // The same lazy setup as in executeCommand. The tavern can still be null afterwards,
            // and case 83886080 checks for that.
            if (this.target != null) {
                if (this.target.store == null) {
                    this.target.initStore();
                }
                if (this.target.tavern == null) {
                    this.target.initTavern();
                }
            }
            switch (opcode) {
                // Arrival counts only on the store's own cell. Otherwise the unit walks there
                // again, and this case runs once more when it arrives.
                case 16777216: {
                    if (this.target.store.posX == this.cellX && this.target.store.posY == this.cellY) {
                        break;
                    }
                    this.moveTo(this.target.store);
                    return;
                }
                case 83886080: {
                    // With no tavern, the program restarts from its first word.
                    if (this.target.tavern == null) {
                        this.pc = 0;
                        this.setState(0);
                        return;
                    }
                    if (this.target.tavern.posX == this.cellX && this.target.tavern.posY == this.cellY) {
                        break;
                    }
                    this.moveTo(this.target.tavern);
                    return;
                }
                // For these words, delivering to the target is the whole effect, so the load in
                // hand is simply dropped.
                case 268435456:
                case 285212672:
                case 301989888:
                case 805306368:
                case 822083584: {
                    this.carry = 0;
                    break;
                }
                case 536870912: {
                    final int taken;
                    // A take of zero leaves the load in hand and retries after a short random
                    // wait, showing a "none" marker at the store.
                    if ((taken = GameState.addStock(arg, count)) == 0) {
                        this.setState(10);
                        this.delay = Utils.randomRange(2, 15);
                        this.target.store.showEffect(GameState.iconIds[arg >> 16], 16484);
                        return;
                    }
                    this.carry = 0;
                    // A smaller non-zero take still clears the load, but it flags the shortfall
                    // with marker 16483.
                    if (taken < count) {
                        this.target.store.showEffect(GameState.iconIds[arg >> 16], 16483);
                    }
                    break;
                }
                // The delivered amount comes off counter, floored at zero: counter 5 with 3
                // carried leaves 2, and counter 2 with 3 carried leaves 0.
                case 553648128:
                case 570425344: {
                    this.counter -= GameState.countOf(this.carry);
                    this.counter = Math.max(this.counter, 0);
                    final int taken;
                    // On a zero take the state is left as it is; after the delay, advancePath
                    // returns true at once because path is null, and this case runs again.
                    if ((taken = GameState.addStock(arg, GameState.countOf(this.carry))) == 0) {
                        this.delay = Utils.randomRange(2, 15);
                        this.target.store.showEffect(GameState.iconIds[arg >> 16], 16484);
                        return;
                    }
                    this.carry = 0;
                    if (taken < count) {
                        this.target.store.showEffect(GameState.iconIds[arg >> 16], 16483);
                    }
                    break;
                }
                case 587202560: {
                    // The result of addStock is ignored here, and the load is cleared whatever was
                    // taken.
                    GameState.addStock(arg, count);
                    this.carry = 0;
                    break;
                }
                case 1073741824: {
                    // Snaps onto the target's cell with offset (-2, -1) if the unit is not there
                    // yet. It then hides the target sprite that setState(3) showed during the
                    // work.
                    if (this.cellX != this.target.posX || this.cellY != this.target.posY) {
                        this.cellX = this.target.posX;
                        this.cellY = this.target.posY;
                        this.offsetX = -2;
                        this.offsetY = -1;
                    }
                    this.target.showSprite = false;
                    break;
                }
                case 1107296256: {
                    this.carry = 0;
                    // counter holds the amount set by earlier words, for example opcode 318767104,
                    // and it is applied to the target's build time here.
                    this.target.reduceBuildTime(this.counter);
                    break;
                }
                default: {
                    break;
                }
            }
        }
        // Every finished word reaches this point, where pc advances and the role picks the next
        // state.
        this.nextCommand();
    }

    // Runs the current program word, split into opcode, argument and count.
    private void executeCommand() {
        final int opcode = GameState.opcodeOf(this.currentCode);
        final int arg = GameState.argOf(this.currentCode);
        int count = GameState.countOf(this.currentCode);
        // Store and tavern are created on first use, so the cases below can read target.store
        // without a null check; target itself must be non-null for any word that uses it.
        if (this.target != null) {
            if (this.target.store == null) {
                this.target.initStore();
            }
            if (this.target.tavern == null) {
                this.target.initTavern();
            }
        }
        switch (opcode) {
            // Opcodes from here to 1543503872 do arithmetic on counter, with count as the operand.
            // Subtraction is floored at zero: counter 3 minus 5 gives 0.
            case -1610612736: {
                this.counter = count;
                break;
            }
            case -1593835520: {
                this.counter += count;
                break;
            }
            case -1577058304: {
                this.counter = Math.max(this.counter - count, 0);
                break;
            }
            case -1560281088: {
                this.counter *= count;
                break;
            }
            case -1543503872: {
                this.counter /= count;
                break;
            }
            // count is an absolute index into program. Returning without nextCommand leaves the
            // state unchanged, so the word at that index runs on the next tick.
            case -1526726656: {
                this.pc = count;
                return;
            }
            // Branches to index count when counter is nonzero and otherwise moves on; opcode
            // -1493172224 below is the same test inverted.
            case -1509949440: {
                if (this.counter != 0) {
                    this.pc = count;
                    return;
                }
                this.nextCommand();
                return;
            }
            case -1493172224: {
                if (this.counter == 0) {
                    this.pc = count;
                    return;
                }
                this.nextCommand();
                return;
            }
            // Waits a random 2 to 15 ticks before the next word. nextCommand afterwards sets the
            // state again, and for role 0 it clears this delay when the morale roll passes.
            case -268435456: {
                this.setState(0);
                this.delay = Utils.randomRange(2, 15);
                break;
            }
            case -251658240: {
                // pc is advanced before resting, so on waking, update in state 1 fetches the
                // following word.
                this.nextCommand();
                this.setState(1);
                this.delay = Utils.randomRange(100, 140);
                if (this.role == 1) {
                    int cost = 0;
                    if (this.target.tavern != null) {
                        cost += Pathfinder.pathCost(this.target, this.target.tavern);
                    }
                    if (this.target.store != null) {
                        cost += Pathfinder.pathCost(this.target, this.target.store);
                    }
                    // Role 1 rest is adjusted by 10 ticks for each path-cost unit below 5 and
                    // lengthened for each unit above it: a cost of 3 adds 40, and a cost of 7
                    // subtracts 40. A negative total acts like zero in update.
                    this.delay += (10 - (cost << 1)) * 10;
                    return;
                }
                return;
            }
            case -234881024: {
                // Puts a load in hand without touching any stock.
                this.carry = arg | count;
                break;
            }
            // These three walk words return without nextCommand; the arrival switch in update
            // finishes them.
            case 16777216: {
                this.moveTo(this.target.store);
                return;
            }
            case 33554432: {
                this.moveTo(this.home);
                return;
            }
            case 50331648: {
                this.moveTo(this.target);
                return;
            }
            case 67108864: {
                // With a carried object whose timer is still positive, the unit walks to it.
                // Otherwise, for target type 9, it asks Pathfinder.treeFor for a new one and
                // retries this same word after the random wait.
                if (this.carried != null && this.carried.timer > 0) {
                    this.moveTo(this.carried);
                    return;
                }
                switch (this.target.type) {
                    case 9: {
                        this.carried = Pathfinder.treeFor(this.target);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                this.delay = Utils.randomRange(2, 15);
                return;
            }
            case 83886080: {
                // For role 1, a missing tavern costs 2 morale, zeroes counter and moves on.
                // Offsets are zeroed after setState(10) because that call scatters them, which
                // keeps the unit at its cell origin. Other roles retry the same word after 40 or
                // more ticks.
                if (this.target.tavern == null) {
                    if (this.role == 1) {
                        GameState.addMorale(-2);
                        this.counter = 0;
                        this.nextCommand();
                        this.delay = Utils.randomRange(2, 15) + 7;
                        this.setState(10);
                        this.offsetY = 0;
                        this.offsetX = 0;
                        return;
                    }
                    this.delay = Utils.randomRange(2, 15) + 40;
                    return;
                }
                if (this.role == 1) {
                    // counter 1 marks that this role-1 unit reached a tavern.
                    this.counter = 1;
                }
                this.moveTo(this.target.tavern);
                return;
            }
            case 100663296: {
                // Waits and retries while there is no headquarters.
                if (Building.headquarters == null) {
                    this.delay = Utils.randomRange(2, 15);
                    return;
                }
                this.moveTo(Building.headquarters);
                return;
            }
            case 268435456: {
                final int available;
                // Carries what takeExact returned. On a zero result the unit goes to state 10
                // without moving pc, so the word is tried again after that state's 7-tick delay.
                if ((available = GameState.takeExact(arg, count)) > 0) {
                    this.carry = arg | available;
                    this.moveTo(this.target);
                    return;
                }
                this.setState(10);
                this.target.store.showEffect(GameState.iconIds[arg >> 16], 16486);
                // Marker 16486 goes on the target, except when the argument is 1114112, in which
                // case it goes on headquarters with icon 17 instead.
                if (GameState.argOf(arg) != 1114112) {
                    this.target.showEffect(GameState.iconIds[arg >> 16], 16486);
                    return;
                }
                Building.headquarters.showEffect(GameState.iconIds[17], 16486);
                return;
            }
            case 285212672: {
                this.counter = GameState.takeStock(arg, count);
                if (this.counter > 0) {
                    this.carry = arg | this.counter;
                    this.moveTo(this.target);
                    // Only the low four bits of count are compared, and a short take shows marker
                    // 16485 on both the store and the target.
                    if (this.counter < (count & 0xf)) {
                        this.target.store.showEffect(GameState.iconIds[arg >> 16], 16485);
                        this.target.showEffect(GameState.iconIds[arg >> 16], 16485);
                        return;
                    }
                    return;
                }
                this.target.store.showEffect(GameState.iconIds[arg >> 16], 16486);
                this.target.showEffect(GameState.iconIds[arg >> 16], 16486);
                this.setState(10);
                return;
            }
            case 301989888: {
                this.counter = GameState.spendFromCarried(count, this.carried);
                // When nothing can be spent for a type-9 target, the stale carried object is
                // dropped and the program restarts at pc 0.
                if (this.counter > 0) {
                    this.carry = arg | this.counter;
                    this.moveTo(this.target);
                    return;
                }
                switch (this.target.type) {
                    case 9: {
                        this.carried = null;
                        this.pc = 0;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                this.delay = Utils.randomRange(2, 15);
                return;
            }
            case 318767104: {
                // takeFromStock returns a packed load, and counter keeps its count; opcode
                // 1107296256 later applies that count to the build time.
                this.carry = this.target.takeFromStock();
                if (this.carry > 0) {
                    this.counter = GameState.countOf(this.carry);
                    this.moveTo(this.target);
                    return;
                }
                this.setState(10);
                return;
            }
            case 536870912: {
                // The load is set before the capacity check, so a unit blocked by a full stock
                // keeps it in hand and retries in state 10.
                this.carry = arg | count;
                if (GameState.stockOf(arg) < GameState.capacity) {
                    this.moveTo(this.target.store);
                    return;
                }
                this.setState(10);
                this.delay = Utils.randomRange(2, 15) + 7;
                this.target.store.showEffect(GameState.iconIds[arg >> 16], 16484);
                return;
            }
            case 553648128: {
                // A count of 0 means all of counter. With counter 7, count 5 carries 5 and count 0
                // carries 7.
                if (count == 0) {
                    count = this.counter;
                }
                this.carry = arg | Math.min(this.counter, count);
                if (GameState.stockOf(arg) < GameState.capacity) {
                    this.moveTo(this.target.store);
                    return;
                }
                this.setState(10);
                this.delay = Utils.randomRange(2, 15) + 7;
                this.target.store.showEffect(GameState.iconIds[arg >> 16], 16484);
                return;
            }
            case 570425344: {
                // Works like 553648128, but counter is first refilled from carried.
                this.counter = GameState.spendFromCarried(count, this.carried);
                if (count == 0) {
                    count = this.counter;
                }
                this.carry = arg | Math.min(this.counter, count);
                if (GameState.stockOf(arg) < GameState.capacity) {
                    this.moveTo(this.target.store);
                    return;
                }
                this.setState(10);
                this.delay = Utils.randomRange(2, 15) + 7;
                this.target.store.showEffect(GameState.iconIds[arg >> 16], 16484);
                return;
            }
            case 805306368: {
                // The amount depends on count and the target's level. A zero result costs 3
                // morale, shows three markers and waits 80 or more ticks before the same word is
                // tried again.
                this.counter = GameState.fulfill(count, this.target.level);
                if (this.counter > 0) {
                    this.carry = this.counter;
                    this.moveTo(this.target);
                    return;
                }
                GameState.addMorale(-3);
                this.target.showEffect(GameState.iconIds[2], 16486);
                this.target.showEffect(GameState.iconIds[4], 16486);
                this.target.showEffect(GameState.iconIds[7], 16486);
                this.setState(10);
                this.delay = Utils.randomRange(2, 15) + 80;
                return;
            }
            case 822083584: {
                this.counter = GameState.applyEffect(count, this.target.tavern, this.role);
                // The load uses argument 0x50000 with counter as its count.
                this.carry = 0x50000 | this.counter;
                this.moveTo(this.target);
                return;
            }
            // Timed work: delay holds the duration, and once it runs out update reaches the
            // arrival switch.
            case 1073741824: {
                this.delay = count;
                this.setState(3);
                return;
            }
            case 1090519040: {
                this.delay = count;
                this.setState(4);
                return;
            }
            case 1107296256: {
                this.setState(5);
                this.delay = count;
                return;
            }
            case 1124073472: {
                if (this.target.tavern != null) {
                    // The visit length comes from a table indexed by the tavern's level. Without a
                    // tavern, the program restarts and the unit walks back to its target.
                    this.delay = Dispatcher.visitTimes[this.target.tavern.level];
                    this.setState(6);
                    return;
                }
                this.pc = 0;
                this.moveTo(this.target);
                return;
            }
            case 1342177280: {
                // Waits while the target's counter is at or above maxWork for its type and level.
                if (this.target.counter >= Dispatcher.maxWork(this.target.type, this.target.level)) {
                    this.delay = Utils.randomRange(2, 15);
                    return;
                }
                this.nextCommand();
                return;
            }
            case 1358954496: {
                final Unit helper;
                (helper = create(2)).goTo(this.target);
                helper.setState(0);
                break;
            }
            case 1375731712: {
                final Unit helper;
                (helper = create(3)).goTo(this.target);
                helper.setState(0);
                break;
            }
            case 1610612736: {
                // Holds the program here while GameState.points has reached GameState.index.
                if (GameState.points >= GameState.index) {
                    this.delay = Utils.randomRange(2, 15);
                    return;
                }
                break;
            }
            case 1627389952: {
                // Each run counts one step toward phase points. When level reaches
                // phaseLengths[points], for example 3 at the third run, points goes up, level
                // resets, and advancePhase is called.
                if (GameState.points < GameState.index && ++GameState.level >= Dispatcher.phaseLengths[GameState.points]) {
                    ++GameState.points;
                    GameState.level = 0;
                    Dispatcher.advancePhase();
                }
                this.nextCommand();
                this.delay = count;
                return;
            }
            default: {
                break;
            }
        }
        this.nextCommand();
    }
    
    /**
     * Moves pc past the word just finished and wraps it at the end. It then chooses the next state
     * from the role and, for role 1, from that word's opcode.
     */
    private void nextCommand() {
        int opcode;
        if (this.program == null) {
            this.pc = 0;
            this.currentCode = 0;
            opcode = 0;
        }
        else {
            // The opcode is read before incrementing, so it belongs to the word that is finishing.
            opcode = GameState.opcodeOf(this.program[this.pc]);
            if (++this.pc >= this.program.length) {
                this.pc = 0;
            }
        }
        switch (this.role) {
            case 0: {
                // Role 0 carries on at once only if morale beats the random roll. Otherwise it
                // idles in state 9, whose delay setState derives from morale.
                if (GameState.morale > Utils.randomIndex(50)) {
                    this.setState(0);
                    this.delay = 0;
                    return;
                }
                this.setState(9);
                return;
            }
            case 1: {
                // Role 1 rests in state 1 after a 1073741824 word instead of fetching straight
                // away.
                if (opcode == 1073741824) {
                    this.setState(1);
                    return;
                }
                break;
            }
            default: {
                break;
            }
        }
        this.setState(0);
    }
    
    /**
     * Plans a path from the current cell. State 2 then hands the walk to advancePath, and the
     * caller's currentCode is finished on arrival.
     */
    private void startPath(final int x, final int y) {
        this.path = Pathfinder.findPath(this.cellX, this.cellY, x, y);
        if (this.path != null) {
            // findPath may return the cells in either order. Whichever end matches the current
            // cell decides whether pathIndex walks up from 0 or down from the last entry.
            if (this.path.xs.get(0) == this.cellX && this.path.ys.get(0) == this.cellY) {
                this.pathIndex = 0;
                this.pathStep = 1;
            }
            else {
                this.pathIndex = this.path.xs.size - 1;
                this.pathStep = -1;
            }
        }
        // Target offsets and bob are zeroed, so a half-done step is abandoned and the unit slides
        // back to its cell origin first. A null path then counts as arrived on the first tick that
        // the offsets match.
        this.targetOffsetX = 0;
        this.targetOffsetY = 0;
        this.bobTarget = 0;
        // nextX/nextY is set to the current cell so that advancePath's first check steps past the
        // path entry for the cell the unit is already on.
        this.nextX = this.cellX;
        this.nextY = this.cellY;
        this.setState(2);
    }
    
    private void moveTo(final Positionable positionable) {
        this.startPath(positionable.getX(), positionable.getY());
    }
    
    /**
     * Unlike moveTo, waits a random delay first and ends in state 7, so on arrival the target's
     * station can take over the unit.
     */
    public final void goTo(final Positionable positionable) {
        this.delay = Utils.randomRange(2, 15);
        this.startPath(positionable.getX(), positionable.getY());
        this.setState(7);
    }
    
    /**
     * Unlinking takes the unit out of the map's cell lists, and carry is cleared as well.
     */
    private final void reset() {
        this.unlinkFromGrid();
        this.direction = 0;
        this.frame = -1;
        this.carry = 0;
        this.animation.setSequence(null);
    }
    
    /**
     * Picks direction from the signs of the remaining offset. Steps set by advancePath give 32 for
     * dx>0, 0 for dx<0, 48 for dy>0 and 16 for dy<0. If either axis has no offset left, the old
     * direction stays.
     */
    private void updateFacing() {
        if (this.offsetX > this.targetOffsetX) {
            if (this.offsetY > this.targetOffsetY) {
                this.direction = 16;
                return;
            }
            if (this.offsetY < this.targetOffsetY) {
                this.direction = 0;
            }
        }
        else if (this.offsetX < this.targetOffsetX) {
            if (this.offsetY > this.targetOffsetY) {
                this.direction = 32;
            }
            else if (this.offsetY < this.targetOffsetY) {
                this.direction = 48;
            }
        }
    }
    
    /**
     * Sets the state and its look: grid linkage, frame, animation and sometimes offsets. Only
     * states 9 and 10 also set delay, so callers set the delay after calling this unless the state
     * is 9 or 10.
     */
    public final void setState(final int state) {
        this.state = state;
        switch (state) {
            case 0: {
                // Only roles 0 and 1 stay visible while fetching; other roles leave the grid.
                if (this.role == 0) {
                    this.linkIntoGrid();
                    this.frame = 191;
                    this.animation.setSequence(Sequencer.pulseSeq);
                    this.direction = 0;
                    return;
                }
                if (this.role == 1) {
                    this.linkIntoGrid();
                    this.frame = 201;
                    this.animation.setSequence(Sequencer.pulseSeq);
                    this.direction = 0;
                    return;
                }
                this.reset();
                return;
            }
            case 1: {
                this.reset();
                return;
            }
            case 2:
            case 7: {
                this.linkIntoGrid();
                this.animation.setSequence(Sequencer.quarterTurnSeq);
                this.updateFacing();
                switch (this.role) {
                    case 0: {
                        // Roles 0 and 1 have separate walking frames for empty and loaded hands.
                        this.frame = ((this.carry == 0) ? 192 : 193);
                        return;
                    }
                    case 1: {
                        this.frame = ((this.carry == 0) ? 202 : 203);
                        return;
                    }
                    case 2: {
                        this.frame = 206;
                        return;
                    }
                    case 3: {
                        this.frame = 207;
                        return;
                    }
                    case 4: {
                        this.frame = 208;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                return;
            }
            case 3: {
                this.linkIntoGrid();
                this.animation.setSequence(Sequencer.spinSeq);
                this.direction = 0;
                // Role 0's working look depends on the target's type; other roles show the target
                // sprite and leave the grid.
                if (this.role == 0) {
                    switch (this.target.type) {
                        case 4: {
                            this.reset();
                            this.target.parts[0].anim.setSequence(Sequencer.rollSeq);
                            return;
                        }
                        case 6: {
                            this.target.showSprite = true;
                            this.frame = 196;
                            this.offsetX = 10;
                            this.offsetY = -8;
                            return;
                        }
                        case 7: {
                            this.target.showSprite = true;
                            this.animation.setSequence(Sequencer.wobbleSeq);
                            this.frame = 198;
                            this.offsetX = 10;
                            this.offsetY = -9;
                            Ambience.scheduleEvent(HG.elapsedTime, 12);
                            return;
                        }
                        case 8: {
                            // Moves the unit onto the first part's cell. A part at column or row
                            // -1 leaves the unit unlinked.
                            this.unlinkFromGrid();
                            this.animation.setSequence(Sequencer.bounceSeq);
                            this.frame = 197;
                            Pathfinder.releaseSlotsFor(this.target);
                            this.cellX = this.target.parts[0].col;
                            this.cellY = this.target.parts[0].row;
                            if (this.cellX != -1 && this.cellY != -1) {
                                this.offsetX = Utils.randomRange(-5, 5) << 1;
                                this.offsetY = -8;
                                this.linkIntoGrid();
                                return;
                            }
                            return;
                        }
                        case 9: {
                            this.frame = 195;
                            Ambience.scheduleEvent(HG.elapsedTime, 13);
                            // Offsets are scattered only when freeSlotIndex is above 1.
                            if (this.target.freeSlotIndex() > 1) {
                                this.scatterOffset();
                                return;
                            }
                            return;
                        }
                        case 10: {
                            this.animation.setSequence(Sequencer.wobbleSeq);
                            this.frame = 198;
                            Ambience.scheduleEvent(HG.elapsedTime, 19);
                            this.scatterOffset();
                            return;
                        }
                        case 12: {
                            this.target.showSprite = true;
                            this.animation.setSequence(Sequencer.rollSeq);
                            this.reset();
                            return;
                        }
                        case 13: {
                            this.target.showSprite = true;
                            this.frame = 194;
                            return;
                        }
                        default: {
                            this.frame = 194;
                            return;
                        }
                    }
                }
                this.target.showSprite = true;
                this.reset();
                return;
            }
            case 4: {
                this.linkIntoGrid();
                this.animation.setSequence(Sequencer.spinSeq);
                this.direction = 0;
                switch (this.carried.type) {
                    case 16: {
                        this.animation.setSequence(Sequencer.wobbleSeq);
                        this.frame = 198;
                        Ambience.scheduleEvent(HG.elapsedTime, 24);
                        this.scatterOffset();
                        return;
                    }
                    default: {
                        this.frame = 194;
                        return;
                    }
                }
            }
            case 5: {
                this.linkIntoGrid();
                // A load argument of 0 picks the spin look, and any other value picks the wobble
                // look.
                if (GameState.argOf(this.carry) == 0) {
                    this.animation.setSequence(Sequencer.spinSeq);
                    this.frame = 195;
                    Ambience.scheduleEvent(HG.elapsedTime, 13);
                }
                else {
                    this.animation.setSequence(Sequencer.wobbleSeq);
                    this.frame = 198;
                    Ambience.scheduleEvent(HG.elapsedTime, 12);
                }
                this.scatterOffset();
                this.direction = 0;
                return;
            }
            case 6: {
                this.linkIntoGrid();
                if (this.role == 1) {
                    this.frame = 204;
                }
                else {
                    this.frame = 194;
                }
                this.animation.setSequence(Sequencer.spinSeq);
                this.direction = 0;
                return;
            }
            case 9: {
                this.linkIntoGrid();
                // morale 100 gives delay 0, morale 40 gives 18, and morale 0 gives 30.
                this.delay = (100 - GameState.morale) * 30 / 100;
                if (this.role == 0) {
                    this.frame = 199;
                    this.animation.setSequence(Sequencer.flipSeq);
                    this.direction = 0;
                    return;
                }
                this.reset();
                return;
            }
            case 10: {
                this.linkIntoGrid();
                // The 7-tick delay is the retry interval for the words that park a unit in state
                // 10.
                this.delay = 7;
                this.animation.setSequence(Sequencer.zigzagSeq);
                this.direction = 0;
                this.scatterOffset();
                if (this.role == 0) {
                    this.frame = 200;
                    return;
                }
                this.frame = 205;
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Called once per tick while walking. It returns true on arrival and false while still moving.
     * The unit is unlinked first and relinked at the end because cellX/cellY can change in
     * between.
     */
    private boolean advancePath() {
        this.unlinkFromGrid();
        // A new step is chosen only once the current offset has reached its target.
        if (this.offsetX == this.targetOffsetX && this.offsetY == this.targetOffsetY) {
            if (this.path == null) {
                return true;
            }
            int stepX = this.path.xs.get(this.pathIndex);
            int stepY = this.path.ys.get(this.pathIndex);
            // Reaching the current path entry advances pathIndex. Going past either end snaps the
            // unit onto nextX/nextY with zero offsets and ends the walk.
            if (this.nextX == stepX && this.nextY == stepY) {
                this.pathIndex += this.pathStep;
                if (this.pathIndex < 0 || this.pathIndex >= this.path.length) {
                    this.targetOffsetX = 0;
                    this.offsetX = 0;
                    this.targetOffsetY = 0;
                    this.offsetY = 0;
                    this.cellX = this.nextX;
                    this.cellY = this.nextY;
                    this.path = null;
                    return true;
                }
                stepX = this.path.xs.get(this.pathIndex);
                stepY = this.path.ys.get(this.pathIndex);
            }
            this.cellX = this.nextX;
            this.cellY = this.nextY;
            final int dx = stepX - this.cellX;
            final int dy = stepY - this.cellY;
            // For dx>0 and dy<0 the unit stays in its current cell and slides outward. For dx<0
            // and dy>0 it switches to the destination cell at once and slides in from the matching
            // offset, so it is linked under that cell for the whole step.
            if (dx > 0) {
                this.nextX = stepX;
                this.nextY = stepY;
                this.offsetX = 0;
                this.offsetY = 0;
                this.targetOffsetX = 32;
                this.targetOffsetY = -16;
            }
            else if (dx < 0) {
                this.cellX = stepX;
                this.cellY = stepY;
                this.nextX = stepX;
                this.nextY = stepY;
                this.offsetX = 32;
                this.offsetY = -16;
                this.targetOffsetX = 0;
                this.targetOffsetY = 0;
            }
            else if (dy > 0) {
                this.cellX = stepX;
                this.cellY = stepY;
                this.nextX = stepX;
                this.nextY = stepY;
                this.offsetX = -32;
                this.offsetY = -16;
                this.targetOffsetX = 0;
                this.targetOffsetY = 0;
            }
            else if (dy < 0) {
                this.nextX = stepX;
                this.nextY = stepY;
                this.offsetX = 0;
                this.offsetY = 0;
                this.targetOffsetX = -32;
                this.targetOffsetY = -16;
            }
            this.updateFacing();
            // The bob target is -16 only when neither cell of the step is flat.
            this.bobTarget = !Pathfinder.isFlat(this.cellX, this.cellY) && !Pathfinder.isFlat(this.nextX, this.nextY) ? -16 : 0;
        }
        // X moves 2 and Y moves 1 per tick, matching the 32 by 16 step, so one step takes 16
        // ticks.
        if (this.offsetX < this.targetOffsetX) {
            this.offsetX += 2;
        }
        else if (this.offsetX > this.targetOffsetX) {
            this.offsetX -= 2;
        }
        if (this.offsetY < this.targetOffsetY) {
            ++this.offsetY;
        }
        else if (this.offsetY > this.targetOffsetY) {
            --this.offsetY;
        }
        if (this.bobOffset > this.bobTarget) {
            --this.bobOffset;
        }
        else if (this.bobOffset < this.bobTarget) {
            ++this.bobOffset;
        }
        this.linkIntoGrid();
        return false;
    }
    
    /**
     * Pushes the unit onto the head of its cell's list. Unlinking first means a unit is never in
     * two lists at once.
     */
    private void linkIntoGrid() {
        this.unlinkFromGrid();
        this.gridX = this.cellX;
        this.gridY = this.cellY;
        this.nextInCell = GameState.map.units[this.gridX][this.gridY];
        this.prevInCell = null;
        if (this.nextInCell != null) {
            this.nextInCell.prevInCell = this;
        }
        GameState.map.units[this.gridX][this.gridY] = this;
    }
    
    public final void unlinkFromGrid() {
        if (this.gridX == Integer.MIN_VALUE) {
            return;
        }
        // The splice runs only while the recorded cell still has a head; the fields are cleared in
        // every case.
        if (GameState.map.units[this.gridX][this.gridY] != null) {
            if (this.prevInCell != null) {
                this.prevInCell.nextInCell = this.nextInCell;
            }
            else {
                GameState.map.units[this.gridX][this.gridY] = this.nextInCell;
            }
            if (this.nextInCell != null) {
                this.nextInCell.prevInCell = this.prevInCell;
            }
        }
        this.prevInCell = null;
        this.nextInCell = null;
        this.gridX = Integer.MIN_VALUE;
    }
    
    /**
     * Sorts one cell's list by ascending offsetY by swapping neighbours: [5, 2] becomes [2, 5].
     * After a swap it steps back two nodes when there is one, so moved units are checked again. A
     * null head returns null.
     */
    public static Unit sortByDistance(Unit unit) {
        final Unit oldHead;
        if ((oldHead = unit) == null) {
            return null;
        }
        while (unit != null) {
            if (unit.nextInCell != null && unit.nextInCell.offsetY < unit.offsetY) {
                if (unit.prevInCell != null) {
                    unit.prevInCell.nextInCell = unit.nextInCell;
                }
                unit.nextInCell.prevInCell = unit.prevInCell;
                unit.prevInCell = unit.nextInCell;
                final Unit nextInCell = unit.nextInCell.nextInCell;
                unit.nextInCell.nextInCell = unit;
                unit.nextInCell = nextInCell;
                if (nextInCell != null) {
                    nextInCell.prevInCell = unit;
                }
                if (unit.prevInCell.prevInCell != null) {
                    unit = unit.prevInCell.prevInCell;
                }
            }
            else {
                unit = unit.nextInCell;
            }
        }
        Unit head;
        // The old head may have moved back, so the new head is found by walking prevInCell.
        for (head = oldHead; head.prevInCell != null; head = head.prevInCell) {}
        return head;
    }
    
    public final void paint(final Graphics graphics, final int x, final int y) {
        // bobOffset lifts the unit on sloped steps.
        Utils.drawIcon(graphics, x + this.offsetX, y + this.offsetY + this.bobOffset, this.frame, this.direction + this.animation.currentValue);
        if (this.carry != 0) {
            final int icon = GameState.iconIds[GameState.argOf(this.carry) >> 16];
            int count = GameState.countOf(this.carry);
            // Loads with argument 1114112 show at most 4 icons.
            if (GameState.argOf(this.carry) == 1114112) {
                count = Math.min(4, count);
            }
            for (int i = 0; i < count; i++) {
                // Icons sit 2 px apart, centred on the unit: count 3 draws at offsets -1, 1 and 3,
                // above the sprite by the frame's scaled height.
                Utils.drawIcon(graphics, x + this.offsetX - count / 2 + (i << 1), y + this.offsetY + this.bobOffset - Utils.scaledHeight(this.frame), 110, icon);
            }
        }
    }
    
    public static void updateAll() {
        // size() is re-read on each pass, so units that create adds during this tick, such as
        // helpers, are also updated in the same call.
        for (int i = 0; i < Unit.workers.size(); ++i) {
            ((Unit)Unit.workers.elementAt(i)).update();
        }
        for (int i = 0; i < Unit.houseMembers.size(); ++i) {
            ((Unit)Unit.houseMembers.elementAt(i)).update();
        }
        for (int i = 0; i < Unit.soldiers.size(); ++i) {
            ((Unit)Unit.soldiers.elementAt(i)).update();
        }
        for (int i = 0; i < Unit.militia.size(); ++i) {
            ((Unit)Unit.militia.elementAt(i)).update();
        }
        for (int i = 0; i < Unit.enemies.size(); ++i) {
            ((Unit)Unit.enemies.elementAt(i)).update();
        }
    }
    
    /**
     * Each role-0 unit still waiting for a place costs 6, and the weather adds a fixed amount.
     */
    public static void applyUpkeep() {
        // For example, 3 homeless units cost 18; weather values other than 0 to 2 add nothing.
        GameState.addMorale(Unit.homelessWorkers.size() * -6);
        switch (GameState.weather) {
            case 0: {
                GameState.addMorale(2);
                break;
            }
            case 1: {
                GameState.addMorale(-5);
                break;
            }
            case 2: {
                GameState.addMorale(-10);
                break;
            }
        }
    }
    
    /**
     * Each role passes its own constant to GameState.addLoad, and remove releases the same
     * constant. Roles 0, 2 and 3 start on the headquarters cell, so headquarters must exist.
     */
    public static Unit create(final int role) {
        final Unit unit;
        (unit = new Unit()).role = role;
        switch (role) {
            case 0: {
                Unit.workers.addElement(unit);
                Unit.idleWorkers.addElement(unit);
                // setHome(null) puts the unit in the homeless list and falls back to headquarters
                // as home.
                unit.setHome(null);
                unit.setCell(Building.headquarters.posX, Building.headquarters.posY);
                GameState.addLoad(1179648);
                break;
            }
            case 3: {
                Unit.militia.addElement(unit);
                Unit.idleMilitia.addElement(unit);
                unit.setHome(null);
                unit.setCell(Building.headquarters.posX, Building.headquarters.posY);
                Dispatcher.markUsed(9);
                GameState.addLoad(786432);
                break;
            }
            case 2: {
                Unit.soldiers.addElement(unit);
                Unit.idleSoldiers.addElement(unit);
                unit.setHome(null);
                unit.setCell(Building.headquarters.posX, Building.headquarters.posY);
                Dispatcher.markUsed(8);
                GameState.addLoad(851968);
                break;
            }
            case 4: {
                // With no enemy camps, the role-4 unit is returned without being entered into any
                // list.
                if (Building.enemyCamps.size() > 0) {
                    Unit.enemies.addElement(unit);
                    Unit.idleEnemies.addElement(unit);
                    unit.setHome(null);
                    // The cell is set only if the map is loaded and home is non-null after
                    // setHome(null).
                    if (GameState.map.loaded && unit.home != null) {
                        unit.setCell(unit.home.posX, unit.home.posY);
                    }
                    GameState.addLoad(1245184);
                    break;
                }
                break;
            }
            case 1: {
                Unit.houseMembers.addElement(unit);
                GameState.addLoad(1310720);
                break;
            }
        }
        return unit;
    }
    
    /**
     * A count of zero or less creates nothing.
     */
    public static void createMany(final int role, final int count) {
        for (int i = 0; i < count; ++i) {
            create(role);
        }
    }
    
    /**
     * Snaps the unit to the origin of a cell. The grid list is not updated until linkIntoGrid next
     * runs.
     */
    public final void setCell(final int cellX, final int cellY) {
        this.cellX = cellX;
        this.cellY = cellY;
        this.offsetX = 0;
        this.offsetY = 0;
    }
    
    /**
     * Scatters a unit only while offsetX is 0. offsetX works out to twice offsetY: offsetY -3
     * gives -6, which a coin toss flips to 6 unless the cell is locked, and a sticky cell forces
     * it positive.
     */
    private void scatterOffset() {
        if (this.offsetX == 0) {
            this.offsetY = -Utils.randomRange(1, 8);
            this.offsetX = (this.offsetY << 1) / 2 << 1;
            if (!GameState.map.overlays[this.cellX][this.cellY].isLocked() && Utils.randomBool()) {
                this.offsetX = -this.offsetX;
            }
            if (GameState.map.overlays[this.cellX][this.cellY].isSticky() && this.offsetX < 0) {
                this.offsetX = -this.offsetX;
            }
        }
    }
    
    /**
     * Gives the unit a home building, or with null sends it back to its role's homeless list. For
     * roles 2, 3 and 4, occupancy counts follow each change.
     */
    public final void setHome(final Building home) {
        // A resting unit is moved to state 0, so update walks it toward the new home.
        if (this.state == 1) {
            this.setState(0);
        }
        switch (this.role) {
            case 0: {
                // Role 0 changes no building counter when its home changes.
                if (home != null) {
                    this.home = home;
                    Unit.homelessWorkers.removeElement(this);
                    break;
                }
                if (!Unit.homelessWorkers.contains(this)) {
                    Unit.homelessWorkers.addElement(this);
                }
                this.home = Building.headquarters;
                break;
            }
            case 2: {
                if (home != null) {
                    this.home = home;
                    ++home.counter;
                    Unit.homelessSoldiers.removeElement(this);
                    break;
                }
                if (this.home != null) {
                    --this.home.counter;
                }
                if (!Unit.homelessSoldiers.contains(this)) {
                    Unit.homelessSoldiers.addElement(this);
                }
                this.home = Building.headquarters;
                break;
            }
            case 3: {
                if (home != null) {
                    this.home = home;
                    ++home.counter;
                    Unit.homelessMilitia.removeElement(this);
                    break;
                }
                if (this.home != null) {
                    --this.home.counter;
                }
                if (!Unit.homelessMilitia.contains(this)) {
                    Unit.homelessMilitia.addElement(this);
                }
                this.home = Building.headquarters;
                break;
            }
            case 4: {
                if (this.home != null) {
                    --this.home.counter;
                }
                this.home = home;
                // A role-4 unit with no home is handed to Utils.releaseUnit.
                if (home == null) {
                    Utils.releaseUnit(this);
                    break;
                }
                ++home.counter;
                break;
            }
        }
    }
    
    /**
     * Role 0 units dropped by their target rejoin idleWorkers and lose their program. A role-1
     * unit with no target is removed.
     */
    public final void setTarget(final Building target) {
        switch (this.role) {
            case 0: {
                if (this.target != null) {
                    if (target == null) {
                        // A unit in state 3 may carry working offsets, so it is snapped onto the
                        // old target's cell first.
                        switch (this.state) {
                            case 3: {
                                this.cellX = this.target.posX;
                                this.cellY = this.target.posY;
                                this.offsetX = 0;
                                this.offsetY = 0;
                                break;
                            }
                        }
                        Unit.idleWorkers.addElement(this);
                        // this.target still holds the old building at this point, so setProgram
                        // sends any load in hand to that building's store.
                        this.setProgram(null);
                    }
                    break;
                }
                // Gaining a first target takes the unit out of idleWorkers, which keeps that list
                // equal to the role-0 units with no target.
                if (this.target == null && target != null) {
                    Unit.idleWorkers.removeElement(this);
                    break;
                }
                break;
            }
            case 4: {
                // A role-4 unit losing its target is released when its home has a station or its
                // home's state is not 1.
                if (target == null && (this.home.station != null || this.home.state != 1)) {
                    Utils.releaseUnit(this);
                    break;
                }
                break;
            }
            case 1: {
                if (target == null) {
                    this.remove();
                    break;
                }
                break;
            }
        }
        // This is assigned last, so the role handling above still sees the previous target.
        this.target = target;
    }
    
    /**
     * Only the lists are emptied; grid links, loads and building counters are left as they are.
     */
    public static void clearAll() {
        Unit.houseMembers.removeAllElements();
        Unit.idleWorkers.removeAllElements();
        Unit.workers.removeAllElements();
        Unit.homelessWorkers.removeAllElements();
        Unit.soldiers.removeAllElements();
        Unit.homelessSoldiers.removeAllElements();
        Unit.idleSoldiers.removeAllElements();
        Unit.militia.removeAllElements();
        Unit.homelessMilitia.removeAllElements();
        Unit.idleMilitia.removeAllElements();
        Unit.enemies.removeAllElements();
        Unit.idleEnemies.removeAllElements();
    }
    
    private Unit() {
        this.animation = new Sequencer();
    }
    
    /**
     * Undoes create for the unit's role. For roles 2 and 3, a freed place in a home whose state is
     * 0 is offered to the homeless of that role straight away.
     */
    public final void remove() {
        switch (this.role) {
            case 0: {
                Unit.workers.removeElement(this);
                Unit.idleWorkers.removeElement(this);
                Unit.homelessWorkers.removeElement(this);
                GameState.releaseLoad(1179648);
                break;
            }
            case 3: {
                Unit.militia.removeElement(this);
                Unit.homelessMilitia.removeElement(this);
                Unit.idleMilitia.removeElement(this);
                Utils.requestVibration(250);
                GameState.releaseLoad(786432);
                if (this.home != null && this.home.state == 0) {
                    --this.home.counter;
                    assignHomelessMilitia();
                    break;
                }
                break;
            }
            case 2: {
                Unit.soldiers.removeElement(this);
                Unit.homelessSoldiers.removeElement(this);
                Unit.idleSoldiers.removeElement(this);
                Utils.requestVibration(250);
                GameState.releaseLoad(851968);
                if (this.home != null && this.home.state == 0) {
                    --this.home.counter;
                    assignHomelessSoldiers();
                    break;
                }
                break;
            }
            case 4: {
                // Role 4 decrements only a home whose state is 1, matching the check that
                // setTarget uses.
                if (this.home != null && this.home.state == 1) {
                    --this.home.counter;
                }
                Unit.enemies.removeElement(this);
                Unit.idleEnemies.removeElement(this);
                if (this.target != null && this.target.station != null) {
                    this.target.station.enemiesWaiting.removeElement(this);
                    this.target.station.enemiesActive.removeElement(this);
                }
                GameState.releaseLoad(1245184);
                break;
            }
            case 1: {
                Unit.houseMembers.removeElement(this);
                GameState.releaseLoad(1310720);
                break;
            }
        }
        // The unit leaves its cell list and its animation is unregistered.
        this.animation.unregister();
        this.unlinkFromGrid();
    }
    
    /**
     * Role 2 gives 50 with no home or at headquarters, 75 when its home's freeSlotIndex is 0, and
     * otherwise a value from a table by home level.
     */
    public final int getStrength() {
        switch (this.role) {
            case 2: {
                if (this.home == null || this.home == Building.headquarters) {
                    return 50;
                }
                if (this.home.freeSlotIndex() == 0) {
                    return 75;
                }
                return Dispatcher.soldierStrengths[this.home.level];
            }
            case 3: {
                return 5;
            }
            case 4: {
                if (this.home != null) {
                    return Dispatcher.enemyStrengths[this.home.level];
                }
                return 0;
            }
            default: {
                return 0;
            }
        }
    }
    
    public static void save(final DataOutputStream dataOutputStream) throws IOException {
        // Writes the busy count first. The loop writes one entry for each worker with a target,
        // and this matches the count because setTarget keeps idleWorkers equal to the workers with
        // no target.
        dataOutputStream.writeShort(Unit.workers.size() - Unit.idleWorkers.size());
        for (int i = 0; i < Unit.workers.size(); ++i) {
            final Unit unit;
            if ((unit = (Unit)Unit.workers.elementAt(i)).target != null) {
                dataOutputStream.writeShort(Building.all.indexOf(unit.target));
                dataOutputStream.writeByte(unit.kind);
            }
            // Every worker's load is passed to GameState.addStockEntry, including idle ones.
            GameState.addStockEntry(unit.carry);
        }
        // Only head counts are saved for idle workers, militia and soldiers; load rebuilds their
        // homes.
        dataOutputStream.writeShort(Unit.idleWorkers.size());
        dataOutputStream.writeShort(Unit.militia.size());
        dataOutputStream.writeShort(Unit.soldiers.size());
    }
    
    /**
     * Reads in the same order that save writes: busy workers, idle count, then militia and soldier
     * counts. Buildings must already be in Building.all.
     */
    public static void load(final DataInputStream dataInputStream) throws IOException {
        final short count = dataInputStream.readShort();
        for (int i = 0; i < count; ++i) {
            final Unit unit = create(0);
            // Reads back the index written by save(). An index missing from Building.all throws
            // here, so buildings must be loaded before units.
            final Building building = (Building)Building.all.elementAt(dataInputStream.readShort());
            unit.kind = dataInputStream.readByte();
            unit.setCell(building.posX, building.posY);
            building.addUnit(unit);
            // Staggers start-up by 2 ticks per unit, so the fourth unit waits 6.
            unit.delay = i << 1;
        }
        createMany(0, dataInputStream.readShort());
        for (int n2 = 0; n2 < Building.all.size(); ++n2) {
            final Building building;
            if ((building = (Building)Building.all.elementAt(n2)).state == 0) {
                // Built type-3 buildings each take houseWorkers[level] homeless workers.
                if (building.type == 3 && building.isBuilt()) {
                    for (int j = 0; j < Dispatcher.houseWorkers[building.level]; ++j) {
                        // Takes the longest-waiting free unit first. If homelessWorkers runs empty,
                        // firstElement throws, so the saved counts must cover every slot.
                        final Unit unit = (Unit)Unit.homelessWorkers.firstElement();
                        Unit.homelessWorkers.removeElementAt(0);
                        unit.setHome(building);
                        // Busy units keep their cell at their work building.
                        if (unit.target == null) {
                            unit.setCell(building.posX, building.posY);
                        }
                    }
                }
                else {
                    building.refreshSlots();
                }
            }
        }
        createMany(3, dataInputStream.readShort());
        createMany(2, dataInputStream.readShort());
        // Homes are filled only after both roles exist.
        assignHomelessMilitia();
        assignHomelessSoldiers();
    }
    
    /**
     * Gives each qualifying type-13 building at most one unit per call, taking homeless units in
     * list order; a building with several free places gets one now and more on later calls.
     */
    public static void assignHomelessMilitia() {
        for (int i = 0; i < Building.all.size(); ++i) {
            if (Unit.homelessMilitia.size() <= 0) {
                break;
            }
            final Building building;
            if ((building = (Building)Building.all.elementAt(i)).type == 13 && building.state == 0 && building.isBuilt() && building.counter < Dispatcher.maxWork(building.type, building.level)) {
                final Unit unit = (Unit)Unit.homelessMilitia.firstElement();
                Unit.homelessMilitia.removeElementAt(0);
                unit.setHome(building);
                // Units are placed on the building's cell only once the map is loaded.
                if (GameState.map.loaded) {
                    unit.setCell(building.posX, building.posY);
                }
            }
        }
    }
    
    /**
     * Same as assignHomelessMilitia, for role 2 and building type 14.
     */
    public static void assignHomelessSoldiers() {
        for (int i = 0; i < Building.all.size(); ++i) {
            if (Unit.homelessSoldiers.size() <= 0) {
                break;
            }
            final Building building;
            // As above, each qualifying building receives at most one unit per call.
            if ((building = (Building)Building.all.elementAt(i)).type == 14 && building.state == 0 && building.isBuilt() && building.counter < Dispatcher.maxWork(building.type, building.level)) {
                final Unit unit = (Unit)Unit.homelessSoldiers.firstElement();
                Unit.homelessSoldiers.removeElementAt(0);
                unit.setHome(building);
                if (GameState.map.loaded) {
                    unit.setCell(building.posX, building.posY);
                }
            }
        }
    }
}
