package unnamed;

import game.HG;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A structure placed on the map: its parts, worker slots and construction
 * stock, together with the global registries and counters of all buildings.
 */
public final class Building implements Positionable {

	public static Building headquarters;

	public int level;
	public int baseLevel;
	public int state;
	public int type;
	private boolean preset = false;
	/**
	 * 0 means built and a positive value is the remaining work. -1 and -2 mark a building whose
	 * stock place has yet to set up.
	 */
	public int buildTimer;
	public int savedTimer;
	/**
	 * Each entry packs a type and a count, as read by GameState.argOf and GameState.countOf; -1 marks an
	 * empty entry.
	 */
	public int[] stock;
	public int counter;
	/**
	 * This stays Integer.MIN_VALUE until isFree() sets a cell.
	 */
	public int posX = Integer.MIN_VALUE;
	public int posY = Integer.MIN_VALUE;
	public Carried[] parts;
	/** Worker slots; their use depends on {@link #type}. */
	private Unit[] slots;
	public Building store;
	public Building tavern;
	public Station station;
	public boolean dirty;
	public boolean showSprite;
	public boolean hasIcon;
	/** Lets {@link #drawOverlay} draw even when {@link #showSprite} is off. */
	private boolean hasOverlay;
	private IntList bubbleIcons = new IntList(5);
	private IntList bubbleCauses = new IntList(5);
	private IntList bubbleTimes = new IntList(5);
	private int icon = -1;
	private int iconExpire = 0;

	/** Base text ids of the type names, offset by level. */
	private static int[] keyOffsets = new int[] {28, 32, 35, 20, 38, 10, 1, 17, 14, 39, 25, 23, 31, 7, 4};
	protected static Vector all = new Vector(32, 16);
	public static Vector storehouses = new Vector(8, 4);
	public static Vector taverns = new Vector(8, 4);
	private static Vector barracksList = new Vector(8, 4);
	private static Vector guardhouses = new Vector(8, 4);
	public static Vector enemyCamps = new Vector(8, 4);
	private static Vector waitingPresets = new Vector(8, 4);
	public static Vector pending = new Vector(32, 16);
	/**
	 * These arrays are indexed [type][level], for types 0..14 and levels 0..2.
	 */
	public static int[][] countByType = new int[15][3];
	public static int[][] builtCountByType = new int[15][3];

	private static int[] bakeryOverlayX = new int[] {19, 19, 19};
	private static int[] bakeryOverlayY = new int[] {-28, -28, -33};
	private static int[] workshopOverlayX = new int[] {12, 12, 13};
	private static int[] workshopOverlayY = new int[] {-37, -39, -40};
	private static int[] houseOverlayX = new int[] {14, -11, 14};
	private static int[] houseOverlayY = new int[] {-23, -41, -33};
	private static int[] guardhouseOverlayX = new int[] {-2, -2, -2};
	private static int[] guardhouseOverlayY = new int[] {-35, -40, 5};

	/**
	 * Reassigns each worker's program. For a built type 5 the parts are also
	 * bubble-sorted by code and handed out to the workers by kind.
	 */
	public final void refreshSlots() {
		if (this.slots == null) {
			return;
		}
		if (this.isBuilt()) {
			for (int i = 0; i < this.slots.length; ++i) {
				if (this.slots[i] == null) continue;
				this.slots[i].setProgram(Dispatcher.stats(this.type, this.level, this.slots[i].kind));
			}
			switch (this.type) {
				case 5: {
					int j;
					boolean fine;
					do {
						fine = true;
						// Sorting starts at 1 because part 0 is the head. Ascending codes put low
						// codes first. Kind-0 workers are served from the front and kind-1 workers
						// from the back, which for codes 96 and 112 matches capacity() and
						// countSecondary().
						for (j = 1; j < this.parts.length - 1; ++j) {
							if (this.parts[j].type <= this.parts[j + 1].type) continue;
							Carried tmp = this.parts[j];
							this.parts[j] = this.parts[j + 1];
							this.parts[j + 1] = tmp;
							fine = false;
						}
					} while (!fine);
					j = 1;
					// This loop stops at the first empty slot and so assumes workers sit
					// contiguously from index 0. The kind-1 loop below skips gaps instead.
					for (int i = 0; i < this.slots.length && this.slots[i] != null; ++i) {
						if (this.slots[i].kind != 0) continue;
						this.slots[i].carried = this.parts[j++];
					}
					j = this.parts.length - 1;
					for (int i = this.slots.length - 1; i >= 0; --i) {
						if (this.slots[i] == null || this.slots[i].kind != 1) continue;
						this.slots[i].carried = this.parts[j--];
					}
					break;
				}
			}
		} else {
			switch (this.type) {
				case 9: {
					for (int i = 0; i < this.slots.length && this.slots[i] != null; ++i) {
						this.slots[i].kind = 0;
						if (this.level == 0) {
							this.slots[i].setProgram(Dispatcher.defaultProgram());
							continue;
						}
						this.slots[i].setProgram(Dispatcher.altProgram());
					}
					break;
				}
				default: {
					for (int i = 0; i < this.slots.length && this.slots[i] != null; ++i) {
						this.slots[i].kind = 0;
						this.slots[i].setProgram(Dispatcher.altProgram());
					}
				}
			}
		}
	}

	public final void markSlots(int freeCount, int busyCount) {
		int i;
		// The first freeCount slots become kind 0 and the next busyCount kind 1. An empty slot
		// ends the method without calling refreshSlots().
		for (i = 0; i < freeCount; ++i) {
			if (this.slots[i] == null) {
				return;
			}
			this.slots[i].kind = 0;
		}
		for (i = freeCount; i < freeCount + busyCount; ++i) {
			if (this.slots[i] == null) {
				return;
			}
			this.slots[i].kind = 1;
		}
		this.refreshSlots();
	}

	/**
	 * This returns the index of the first empty slot, which equals the number of workers when
	 * slots are filled from 0. It returns the slot count when all slots are full, and 0 when there
	 * are no slots.
	 */
	public final int freeSlotIndex() {
		if (this.slots == null) {
			return 0;
		}
		int i = 0;
		while (i < this.slots.length) {
			if (this.slots[i] == null) {
				return i;
			}
			++i;
		}
		return this.slots.length;
	}

	/** Total number of worker slots. */
	public final int slotCount() {
		if (this.slots == null) {
			return 0;
		}
		return this.slots.length;
	}

	/**
	 * Resizes the worker slots to the capacity of this type and level and,
	 * unless restoring, fills the first slot from the idle units when it is empty.
	 */
	private void rebuildSlots() {
		int n = Dispatcher.slotCount(this.type, this.level);
		if (this.slots == null) {
			this.slots = new Unit[n];
		} else {
			int i;
			// Type 3 drops all its workers before resizing. Role-1 workers also leave
			// houseMembers and the grid.
			if (this.type == 3) {
				for (i = 0; i < this.slots.length; ++i) {
					if (this.slots[i] == null) continue;
					this.slots[i].setTarget(null);
					if (this.slots[i].role == 1) {
						Unit.houseMembers.removeElement(this.slots[i]);
						this.slots[i].unlinkFromGrid();
					}
					this.slots[i] = null;
				}
			}
			Unit[] tmp;
			// Growing keeps every worker. Shrinking keeps the first n and detaches the rest from
			// this building.
			if (n > this.slots.length) {
				tmp = this.slots;
				this.slots = new Unit[n];
				System.arraycopy(tmp, 0, this.slots, 0, tmp.length);
			} else if (n < this.slots.length) {
				tmp = this.slots;
				this.slots = new Unit[n];
				System.arraycopy(tmp, 0, this.slots, 0, this.slots.length);
				for (i = this.slots.length; i < tmp.length; ++i) {
					if (tmp[i] == null) continue;
					tmp[i].setTarget(null);
				}
			}
		}
		// No idle unit is pulled in while restoring, nor in weather 0 for types 14, 12 and 13 when
		// the stockOf checks below hold.
		if (GameState.map.loaded) {
			return;
		}
		if (GameState.weather == 0 && GameState.stockOf(589824) > 0 && this.type == 14) {
			return;
		}
		if (GameState.weather == 0 && GameState.stockOf(720896) > 0 && (this.type == 13 || this.type == 12)) {
			return;
		}
		// Only slot 0 is auto-filled, and only when it is empty.
		if (Unit.idleWorkers.size() > 0 && this.slots != null && this.slots.length > 0 && this.slots[0] == null) {
			this.fillSlot();
		}
	}

	/**
	 * Assigns the first idle unit to the first empty slot. Its kind is 0 while
	 * fewer than {@link #capacity()} slots hold kind 0, otherwise 1.
	 */
	public final void fillSlot() {
		if (Unit.idleWorkers.size() > 0) {
			Unit u = (Unit)Unit.idleWorkers.firstElement();
			int idleBefore = this.countIdleSlots();
			for (int i = 0; i < this.slots.length; ++i) {
				if (this.slots[i] != null) continue;
				// Vector.removeElement drops only the first match, so it is repeated until none is
				// left.
				while (pending.removeElement(this)) {
				}
				this.slots[i] = u;
				this.slots[i].setTarget(this);
				// The kind is decided from the count before this worker is added. With capacity()
				// 2 and one kind-0 worker present, the new worker is kind 0; with two present, it
				// is kind 1.
				if (idleBefore < this.capacity()) {
					this.slots[i].kind = 0;
					return;
				}
				this.slots[i].kind = 1;
				return;
			}
		}
	}

	public final void addUnit(Unit u) {
		if (Unit.idleWorkers.size() > 0) {
			// Nothing happens when no unit is idle or no slot is empty. The given unit's kind is
			// left as it is.
			for (int i = 0; i < this.slots.length; ++i) {
				if (this.slots[i] != null) continue;
				while (pending.removeElement(this)) {
				}
				this.slots[i] = u;
				this.slots[i].setTarget(this);
				return;
			}
		}
	}

	/**
	 * Frees the highest-index assigned slot. If slot 0 was freed, the building
	 * is added to {@link #pending} so work will resume when a unit is available.
	 */
	public final void removeUnit() {
		for (int i = this.slots.length - 1; i >= 0; --i) {
			if (this.slots[i] == null) continue;
			this.slots[i].setTarget(null);
			this.slots[i] = null;
			if (i == 0 && !pending.contains(this)) {
				pending.addElement(this);
			}
			return;
		}
	}

	/** Clears all unit assignments. Called from {@link #demolish} and {@link #activate}. */
	private void clearSlots() {
		int emptyAt = this.freeSlotIndex();
		// Each removeUnit frees the highest occupied slot, so emptyAt calls empty slots
		// 0..emptyAt-1. Freeing slot 0 adds the building to pending, and callers that want it off
		// pending remove it again afterwards.
		for (int i = 0; i < emptyAt; ++i) {
			this.removeUnit();
		}
	}

	/** Number of slots for kind-0 workers; for a built type 5 the number of parts with code 96. */
	public final int capacity() {
		if (!this.isBuilt()) {
			return this.slots.length;
		}
		switch (this.type) {
			case 5: {
				int n = 0;
				for (int i = 1; i < this.parts.length; ++i) {
					if (this.parts[i].type != 96) continue;
					++n;
				}
				return n;
			}
		}
		return this.slots.length;
	}

	/** Number of slots for kind-1 workers once built; 0 before. */
	public final int countSecondary() {
		if (!this.isBuilt()) {
			return 0;
		}
		switch (this.type) {
			case 5: {
				int n = 0;
				for (int i = 1; i < this.parts.length; ++i) {
					if (this.parts[i].type != 112) continue;
					++n;
				}
				return n;
			}
			case 7: {
				return this.slots.length;
			}
			case 10: {
				if (this.level == 0) {
					return 0;
				}
				return this.slots.length;
			}
		}
		return 0;
	}

	/** Counts occupied slots whose worker is of kind 0. */
	public final int countIdleSlots() {
		if (this.slots == null) {
			return 0;
		}
		int n = 0;
		for (int i = 0; i < this.slots.length; ++i) {
			if (this.slots[i] == null || this.slots[i].kind != 0) continue;
			++n;
		}
		return n;
	}

	public final int countBusySlots() {
		if (this.slots == null) {
			return 0;
		}
		int n = 0;
		for (int i = 0; i < this.slots.length; ++i) {
			if (this.slots[i] == null || this.slots[i].kind != 1) continue;
			++n;
		}
		return n;
	}

	public final int getOutputA() {
		int[] stats = Dispatcher.stats(this.type, this.level, 0);
		if (stats == null) {
			return -1;
		}
		return stats[0];
	}

	public final int getOutputB() {
		int[] stats = Dispatcher.stats(this.type, this.level, 1);
		if (stats == null) {
			return -1;
		}
		return stats[0];
	}

	public final void addToStock(int entry) {
		int i;
		for (i = 0; i < this.stock.length; ++i) {
			if (this.stock[i] <= 0 || GameState.argOf(this.stock[i]) != GameState.argOf(entry)) continue;
			this.stock[i] = this.stock[i] + GameState.countOf(entry);
			return;
		}
		for (i = 0; i < this.stock.length; ++i) {
			if (this.stock[i] != -1) continue;
			this.stock[i] = entry;
			return;
		}
	}

	/**
	 * Takes from the next non-empty stock entry after a random start: up to 2
	 * items, or the whole entry for resource type 1114112. Returns the type bits
	 * combined with the amount taken, or 0 when nothing was taken.
	 */
	public final int takeFromStock() {
		int i = Utils.randomIndex(this.stock.length);
		int start = i;
		do {
			// The index advances before it is tested, so the randomly chosen start entry is
			// checked last. Entries with a zero count are marked empty (-1) on the way.
			i = (i + 1) % this.stock.length;
			if (GameState.countOf(this.stock[i]) != 0) continue;
			this.stock[i] = -1;
		} while (this.stock[i] == -1 && i != start);
		if (this.stock[i] == -1) {
			return 0;
		}
		int returnAmount;
		int entry = this.stock[i];
		if (GameState.argOf(entry) != 1114112) {
			// At most 2 items are taken per call; for example, an entry holding 5 gives 2 and
			// keeps 3.
			int quantity = Math.min(GameState.countOf(entry), 2);
			if ((returnAmount = GameState.takeStock(entry, quantity)) < quantity) {
				this.showEffect(GameState.iconIds[entry >> 16], 16485);
			}
		} else {
			int quantity = GameState.countOf(entry);
			if ((returnAmount = GameState.takeStock(entry, quantity)) < quantity) {
				this.showEffect(GameState.iconIds[entry >> 16], 16485);
			}
		}
		if (returnAmount == 0) {
			this.showEffect(GameState.iconIds[entry >> 16], 16486);
			if (this.store != null) {
				this.store.showEffect(GameState.iconIds[entry >> 16], 16486);
			}
		}
		if (returnAmount != 0) {
			// Subtracting the amount taken from the packed entry lowers its count and keeps its
			// type bits.
			int remaining = entry - returnAmount;
			if (GameState.countOf(remaining) == 0) {
				this.stock[i] = -1;
			} else {
				this.stock[i] = remaining;
			}
			return GameState.argOf(remaining) | returnAmount;
		}
		return 0;
	}

	/** Packs {@link #counter} with a type-specific id in the upper bits for types 13 and 14; -1 otherwise. */
	public final int getBadge() {
		switch (this.type) {
			case 13: {
				return 786432 | this.counter;
			}
			case 14: {
				return 851968 | this.counter;
			}
		}
		return -1;
	}

	public final void initStore() {
		this.store = Pathfinder.storeFor(this);
	}

	public final void initTavern() {
		this.tavern = Pathfinder.tavernFor(this);
	}

	public final boolean isBuilt() {
		if (this.buildTimer == 0) {
			return true;
		}
		return false;
	}

	public final void reduceBuildTime(int delta) {
		this.buildTimer = Math.max(this.buildTimer - delta, 0);
		if (this.buildTimer == 0) {
			// place counted this building when it was placed unbuilt, and activate() counts it
			// again once built. One is taken off here so each building is counted once.
			countByType[this.type][this.level] = countByType[this.type][this.level] - 1;
			this.activate();
			Ambience.scheduleEvent(HG.elapsedTime, 32);
			if (GameScreen.isBuildingSelected(this)) {
				GameScreen.setSelectedBuilding(this);
			}
		}
	}

	/**
	 * Unregisters this building from the global lists and counters and releases
	 * its workers and the units bound to it.
	 */
	public final void demolish() {
		this.showSprite = false;
		this.counter = 0;
		if (GameScreen.selectedBuilding == this) {
			GameScreen.setMode(0);
		}
		// Buildings in states 1 and 2 only leave their pending lists; counters and slots are left
		// as they are.
		if (this.state == 1) {
			if (this.type == 14) {
				enemyCamps.removeElement(this);
			}
			return;
		}
		if (this.state == 2) {
			waitingPresets.removeElement(this);
			return;
		}
		countByType[this.type][this.level] = countByType[this.type][this.level] - 1;
		if (this.isBuilt()) {
			builtCountByType[this.type][this.level] = builtCountByType[this.type][this.level] - 1;
		}
		this.clearSlots();
		while (pending.removeElement(this)) {
		}
		int i;
		switch (this.type) {
			case 0: {
				break;
			}
			case 1: {
				if (this.isBuilt()) {
					storehouses.removeElement(this);
					this.clearAllStores();
					// This takes back the gold that activate() added for this level.
					GameState.capacity -= Dispatcher.storageCaps[this.level];
					GameState.clampStock();
				}
				return;
			}
			case 2: {
				taverns.removeElement(this);
				this.clearAllTaverns();
				break;
			}
			case 3: {
				for (i = 0; i < Unit.workers.size(); ++i) {
					Unit u;
					if ((u = (Unit)Unit.workers.elementAt(i)).home != this) continue;
					u.setHome(null);
				}
				break;
			}
			case 11: {
				break;
			}
			case 13: {
				for (i = 0; i < Unit.militia.size(); ++i) {
					Unit u;
					if ((u = (Unit)Unit.militia.elementAt(i)).home != this) continue;
					u.setHome(null);
				}
				this.counter = 0;
				Unit.assignHomelessMilitia();
				break;
			}
			case 14: {
				for (i = 0; i < Unit.soldiers.size(); ++i) {
					Unit u;
					if ((u = (Unit)Unit.soldiers.elementAt(i)).home != this) continue;
					u.setHome(null);
				}
				this.counter = 0;
				Unit.assignHomelessSoldiers();
				break;
			}
		}
	}

	/**
	 * Applies the current state: part sprites, list membership, slot layout
	 * and, once built, the type-specific setup.
	 */
	private void activate() {
		this.updatePartSprites();
		if (this.state == 2) {
			waitingPresets.addElement(this);
			return;
		}
		if (this.state == 1) {
			if (this.type == 14) {
				enemyCamps.addElement(this);
			}
			return;
		}
		this.rebuildSlots();
		if (this.isBuilt()) {
			countByType[this.type][this.level] = countByType[this.type][this.level] + 1;
			builtCountByType[this.type][this.level] = builtCountByType[this.type][this.level] + 1;
			int count;
			int i;
			switch (this.type) {
				case 0: {
					if (this.level == 1) {
						Dispatcher.advanceStage(3);
					}
					this.clearSlots();
					this.slots = new Unit[0];
					while (pending.removeElement(this)) {
					}
					break;
				}
				case 1: {
					this.clearSlots();
					this.slots = new Unit[0];
					while (pending.removeElement(this)) {
					}
					storehouses.addElement(this);
					this.clearAllStores();
					GameState.capacity += Dispatcher.storageCaps[this.level];
					break;
				}
				case 2: {
					this.clearSlots();
					this.slots = new Unit[0];
					while (pending.removeElement(this)) {
					}
					this.clearAllTaverns();
					taverns.addElement(this);
					break;
				}
				case 3: {
					this.clearSlots();
					while (pending.removeElement(this)) {
					}
					// Here count is the number of units copied so far.
					count = 0;
					for (i = 0; i < Unit.houseMembers.size() && count < this.slots.length; ++i) {
						Unit u;
						if ((u = (Unit)Unit.houseMembers.elementAt(i)).target != this) continue;
						this.slots[count] = u;
						++count;
					}
					for (i = count; i < this.slots.length; ++i) {
						this.slots[i] = Unit.create(1);
						this.slots[i].setHome(this);
						this.slots[i].setTarget(this);
						this.slots[i].setCell(this.posX, this.posY);
						this.slots[i].setProgram(Dispatcher.stats(this.type, this.level, 0));
						// Start delays are staggered: a random base from randomRange(2, 15), plus
						// 50 per slot index.
						this.slots[i].delay = Utils.randomRange(2, 15) + i * 50;
					}
					if (!GameState.map.loaded) {
						// Outside a restore, houseWorkers[level] units are given to this building,
						// taken from homelessWorkers first and created otherwise.
						count = Dispatcher.houseWorkers[this.level];
						for (i = 0; i < count; ++i) {
							Unit u;
							if (!Unit.homelessWorkers.isEmpty()) {
								u = (Unit)Unit.homelessWorkers.firstElement();
							} else {
								u = Unit.create(0);
							}
							u.setHome(this);
						}
					}
					break;
				}
				case 5: {
					this.markSlots(this.capacity(), this.countSecondary());
					break;
				}
				case 6: {
					break;
				}
				case 7: {
					break;
				}
				case 8: {
					Pathfinder.reroute(this);
					break;
				}
				case 9: {
					break;
				}
				case 10: {
					break;
				}
				case 11: {
					this.clearSlots();
					this.slots = new Unit[0];
					while (pending.removeElement(this)) {
					}
					break;
				}
				case 12: {
					break;
				}
				case 13: {
					// This records whether any worker was present, so one idle unit is put back
					// into the single slot after clearing.
					count = this.freeSlotIndex() > 0 ? 1 : 0;
					this.clearSlots();
					this.slots = new Unit[1];
					if (count != 0) {
						this.fillSlot();
					}
					i = Dispatcher.spawnCount(this.type, this.level);
					for (int j2 = 0; j2 < i; ++j2) {
						Unit u;
						if (Unit.homelessMilitia.isEmpty()) continue;
						(u = (Unit)Unit.homelessMilitia.firstElement()).setHome(this);
						u.delay = Utils.randomRange(2, 15) + j2 * 50;
					}
					guardhouses.addElement(this);
					break;
				}
				case 14: {
					count = this.freeSlotIndex() > 0 ? 1 : 0;
					this.clearSlots();
					this.slots = new Unit[1];
					if (count != 0) {
						this.fillSlot();
					}
					i = Dispatcher.spawnCount(this.type, this.level);
					for (int j3 = 0; j3 < i; ++j3) {
						Unit u;
						if (Unit.homelessSoldiers.isEmpty()) continue;
						(u = (Unit)Unit.homelessSoldiers.firstElement()).setHome(this);
						u.delay = Utils.randomRange(2, 15) + j3 * 50;
					}
					barracksList.addElement(this);
				}
			}
		}
		this.refreshSlots();
	}

	/** Raises the level by one and places the building again for construction. */
	public final boolean upgrade() {
		// This must run before the level changes, because the counters it decrements are indexed
		// by the current level.
		this.demolish();
		this.level = this.level + 1;
		// A nonzero timer other than -1 makes place take the stock from Dispatcher.currentStock
		// and recompute the timer from it.
		this.buildTimer = -2;
		switch (this.type) {
			case 5: {
				Carried[] tmp = this.parts;
				this.parts = new Carried[Dispatcher.slotCount(this.type, this.level) + 1];
				System.arraycopy(tmp, 0, this.parts, 0, tmp.length);
				break;
			}
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14: {
				break;
			}
		}
		this.updatePartSprites();
		return this.place();
	}

	/** Creates a building of the given type, level and state together with its parts. */
	public static Building create(int type, int level, int state) {
		Building b = new Building();
		b.state = state;
		b.level = level;
		b.baseLevel = level;
		b.type = type;
		switch (type) {
			case 0: {
				b.parts = new Carried[] {Carried.createStandard(b), Carried.createStandard(b)};
				b.parts[0].flags |= 8;
				break;
			}
			case 1: {
				b.parts = new Carried[] {Carried.createStandard(b), Carried.createStandard(b)};
				b.parts[0].flags |= 16;
				break;
			}
			case 2: {
				b.parts = new Carried[1];
				b.parts[0] = Carried.createStandard(b);
				b.hasIcon = true;
				b.hasOverlay = true;
				b.showSprite = true;
				b.parts[0].anim = new Sequencer();
				b.parts[0].anim.setSequence(Sequencer.tiltSeq);
				break;
			}
			case 3: {
				b.parts = new Carried[1];
				b.parts[0] = Carried.createStandard(b);
				b.hasIcon = true;
				b.parts[0].anim = new Sequencer(Sequencer.fallSeq);
				break;
			}
			case 4: {
				b.parts = new Carried[1];
				b.parts[0] = Carried.createStandard(b);
				b.parts[0].anim = new Sequencer(Sequencer.rollSeq);
				b.parts[0].anim.stop();
				break;
			}
			case 5: {
				// There is one part per slot, plus the head at index 0. In state 0 the others stay
				// null until addPart() fills them; otherwise odd indexes get left parts and even
				// indexes right parts.
				b.parts = new Carried[Dispatcher.slotCount(type, level) + 1];
				b.parts[0] = Carried.newBridge(b);
				if (state != 0) {
					for (int i = 1; i < b.parts.length; ++i) {
						b.parts[i] = i % 2 == 0 ? Carried.createRight(b) : Carried.createLeft(b);
					}
				}
				break;
			}
			case 6: {
				b.parts = new Carried[1];
				b.parts[0] = Carried.createStandard(b);
				b.hasIcon = true;
				b.parts[0].anim = new Sequencer(Sequencer.fallSeq);
				break;
			}
			case 7: {
				b.parts = new Carried[1];
				b.parts[0] = Carried.createStandard(b);
				b.hasIcon = true;
				b.parts[0].anim = new Sequencer(Sequencer.fallSeq);
				break;
			}
			case 8: {
				b.parts = new Carried[1];
				b.parts[0] = Carried.newRelay(b);
				break;
			}
			case 9: {
				b.parts = new Carried[1];
				b.parts[0] = Carried.createStandard(b);
				break;
			}
			case 10: {
				b.parts = new Carried[1];
				b.parts[0] = Carried.newPlate(b);
				break;
			}
			case 11: {
				b.parts = new Carried[] {Carried.newLever(b), Carried.newLever(b), Carried.newLever(b), Carried.newLever(b)};
				break;
			}
			case 12: {
				b.parts = new Carried[1];
				b.parts[0] = Carried.createStandard(b);
				b.hasIcon = true;
				b.parts[0].anim = new Sequencer();
				b.parts[0].anim.setSequence(Sequencer.glintSeq);
				break;
			}
			case 13: {
				b.parts = new Carried[1];
				b.parts[0] = Carried.createStandard(b);
				b.hasIcon = true;
				b.parts[0].anim = new Sequencer(Sequencer.fallSeq);
				break;
			}
			case 14: {
				b.parts = new Carried[1];
				b.parts[0] = Carried.createStandard(b);
				b.hasIcon = true;
				b.hasOverlay = true;
				b.showSprite = true;
				b.parts[0].anim = new Sequencer();
				b.parts[0].anim.setSequence(Sequencer.tiltSeq);
			}
		}
		b.updatePartSprites();
		return b;
	}

	/**
	 * Like {@link #create}; with {@code autoConstruct} set (and a type other
	 * than 0) the build timer is marked -1 so placement uses the initial stock.
	 */
	public static Building createBuilt(int type, int level, int state, boolean autoConstruct) {
		Building b = Building.create(type, level, state);
		if (type != 0 && autoConstruct) {
			b.buildTimer = -1;
			b.updatePartSprites();
		}
		return b;
	}

	/** Creates a level-1 building in state 2 that is flagged as preset. */
	public static Building createPreset(int type) {
		Building b = Building.create(type, 1, 2);
		b.preset = true;
		return b;
	}

	/** Clears {@link #dirty} on all buildings. */
	public static void resetAllDirty() {
		for (int i = 0; i < all.size(); ++i) {
			Building b = (Building)all.elementAt(i);
			b.dirty = false;
		}
	}

	/**
	 * Removes the building: demolishes it, which releases its workers, then settles its stock
	 * when in state 0 and replaces its parts with empty ones.
	 */
	public final void destroy() {
		// Demolishing first releases the workers, whose loads in hand go back on the site's list
		// before it is settled, so those loads are not refunded as well as delivered.
		this.demolish();
		// Only a state-0 building settles its stock with GameState; an unbuilt one also releases what
		// it still holds.
		if (this.state == 0) {
			GameState.addStockAll(Dispatcher.initialStock(this.type, this.level));
			if (!this.isBuilt() && this.stock != null) {
				GameState.subtractStockAll(this.stock);
			}
			GameState.clampStock();
		}
		Utils.requestVibration(1000);
		switch (this.type) {
			case 7: {
				break;
			}
			// Type 10 returns early. Its single part is released and a fresh Carried is placed at
			// the building cell, instead of its parts being replaced with empty ones.
			case 10: {
				this.parts[0].remove();
				Carried part = Carried.newDeposit();
				part.isFree(this.posX, this.posY);
				part.place();
				all.removeElement(this);
				return;
			}
			case 14: {
				for (int i = 0; i < Unit.enemies.size(); ++i) {
					Unit u;
					if ((u = (Unit)Unit.enemies.elementAt(i)).home != this) continue;
					Utils.releaseUnit(u);
				}
				break;
			}
		}
		for (int i = 0; i < this.parts.length; ++i) {
			if (this.parts[i] == null) continue;
			int px = this.parts[i].col;
			int py = this.parts[i].row;
			this.parts[i].remove();
			this.parts[i] = Carried.newMessage(false);
			this.parts[i].isFree(px, py);
			this.parts[i].place();
		}
		all.removeElement(this);
	}

	public static void clearAll() {
		headquarters = null;
		taverns.removeAllElements();
		storehouses.removeAllElements();
		all.removeAllElements();
		barracksList.removeAllElements();
		guardhouses.removeAllElements();
		enemyCamps.removeAllElements();
		waitingPresets.removeAllElements();
		pending.removeAllElements();
		for (int i = 0; i < countByType.length; ++i) {
			Building.countByType[i][0] = 0;
			Building.countByType[i][1] = 0;
			Building.countByType[i][2] = 0;
		}
		for (int i = 0; i < builtCountByType.length; ++i) {
			Building.builtCountByType[i][0] = 0;
			Building.builtCountByType[i][1] = 0;
			Building.builtCountByType[i][2] = 0;
		}
	}

	private static void clearAllStores() {
		for (int i = 0; i < all.size(); ++i) {
			Building b = (Building)all.elementAt(i);
			b.store = null;
		}
	}

	private static void clearAllTaverns() {
		for (int i = 0; i < all.size(); ++i) {
			Building b = (Building)all.elementAt(i);
			b.tavern = null;
		}
	}

	public final Positionable getChild(int type) {
		switch (type) {
			case 96: {
				return Carried.createLeft(this);
			}
			case 112: {
				return Carried.createRight(this);
			}
		}
		return null;
	}

	public final int[] getChildTypes() {
		if (this.type == 5) {
			return new int[] {96, 112};
		}
		return null;
	}

	/**
	 * Steps back one level, or destroys the building when it is at its base
	 * level, then restores as many workers as the lower level allows.
	 */
	public final void cancelUpgrade() {
		if (this.level == this.baseLevel) {
			this.destroy();
			return;
		}
		// This is read before demolish() empties the slots; at most this many workers are restored
		// below.
		int occupied = this.freeSlotIndex();
		this.demolish();
		if (this.stock != null) {
			// The stock is settled before the level is lowered, so the stock of the level being
			// cancelled is used.
			GameState.addStockAll(Dispatcher.currentStock(this.type, this.level));
			if (!this.isBuilt()) {
				GameState.subtractStockAll(this.stock);
			}
			GameState.clampStock();
		}
		this.level = this.level - 1;
		// With the timer at 0 the building counts as built, so activate() takes the built path for
		// the lower level.
		this.buildTimer = 0;
		this.stock = null;
		switch (this.type) {
			case 5: {
				Carried[] tmp = this.parts;
				this.parts = new Carried[Dispatcher.slotCount(this.type, this.level) + 1];
				System.arraycopy(tmp, 0, this.parts, 0, this.parts.length);
				// Parts beyond the smaller array are released.
				for (int i = this.parts.length; i < tmp.length; ++i) {
					if (tmp[i] == null) continue;
					tmp[i].remove();
				}
				this.updatePartSprites();
				break;
			}
			case 8: {
				this.updatePartSprites();
				Pathfinder.reroute(this);
				break;
			}
			default: {
				this.updatePartSprites();
			}
		}
		this.activate();
		// Refilling stops at the slot count of the lower level.
		for (int i = 0; i < occupied && i < Dispatcher.slotCount(this.type, this.level); ++i) {
			this.fillSlot();
		}
	}

	/** Puts the part into the first empty slot after the head; true while more empty slots may follow. */
	public final boolean addPart(Carried part) {
		for (int i = 1; i < this.parts.length; ++i) {
			if (this.parts[i] == null) {
				this.parts[i] = part;
				if (i < this.parts.length - 1) {
					return true;
				}
				return false;
			}
		}
		return false;
	}

	private void updatePartSprites() {
		switch (this.type) {
			case 0: {
				this.parts[0].timer = 27;
				this.parts[0].imageFrame = 16399;
				this.parts[1].timer = 27;
				this.parts[1].imageFrame = 16399;
				if (this.level != 2) {
					this.parts[0].setTile(45, 16443 + this.level);
					this.parts[1].setTile(45, 16445 + this.level);
					break;
				}
				this.parts[0].setTile(46, 16447);
				this.parts[1].setTile(46, 16448);
				break;
			}
			case 1: {
				this.parts[0].setTile(47, 16449 + this.level);
				this.parts[1].setTile(47, 16452 + this.level);
				this.parts[0].timer = 27;
				this.parts[0].imageFrame = 16399;
				this.parts[1].timer = 27;
				this.parts[1].imageFrame = this.level == 0 ? 16398 : 16399;
				break;
			}
			case 2: {
				this.parts[0].setTile(48, 16455 + this.level);
				this.parts[0].timer = 27;
				this.parts[0].imageFrame = 16398;
				break;
			}
			case 3: {
				this.parts[0].setTile(40, 16430 + this.level);
				this.parts[0].timer = 27;
				this.parts[0].imageFrame = this.level == 0 ? 16398 : 16399;
				break;
			}
			case 4: {
				this.parts[0].setTile(30, 0);
				this.parts[0].timer = 27;
				this.parts[0].imageFrame = 16399;
				break;
			}
			case 5: {
				this.parts[0].setTile(31, 16406 + this.level);
				this.parts[0].timer = 27;
				this.parts[0].imageFrame = 16399;
				break;
			}
			case 6: {
				this.parts[0].setTile(35, 16415 + this.level);
				this.parts[0].timer = 27;
				this.parts[0].imageFrame = this.level == 0 ? 16398 : 16399;
				break;
			}
			case 7: {
				this.parts[0].setTile(42, 16436 + this.level);
				this.parts[0].timer = 27;
				this.parts[0].imageFrame = 16399;
				break;
			}
			case 8: {
				this.parts[0].setTile(36, 16418 + this.level);
				this.parts[0].timer = 27;
				this.parts[0].imageFrame = this.level == 0 ? 16398 : 16399;
				break;
			}
			case 9: {
				this.parts[0].setTile(37, 16421 + this.level);
				this.parts[0].timer = 27;
				this.parts[0].imageFrame = 16398;
				break;
			}
			case 10: {
				this.parts[0].setTile(41, 16433 + this.level);
				this.parts[0].timer = 27;
				this.parts[0].imageFrame = this.level == 0 ? 16398 : 16399;
				break;
			}
			case 11: {
				this.parts[0].setTile(44, 16439);
				this.parts[1].setTile(44, 16441);
				this.parts[2].setTile(44, 16442);
				this.parts[3].setTile(44, 16440);
				this.parts[0].timer = 27;
				this.parts[0].imageFrame = 16398;
				this.parts[1].timer = 27;
				this.parts[1].imageFrame = 16398;
				this.parts[2].timer = 27;
				this.parts[2].imageFrame = 16398;
				this.parts[3].timer = 27;
				this.parts[3].imageFrame = 16398;
				break;
			}
			case 12: {
				this.parts[0].setTile(49, 16458 + this.level);
				this.parts[0].timer = 27;
				this.parts[0].imageFrame = 16399;
				break;
			}
			case 13: {
				this.parts[0].setTile(38, 16424 + this.level);
				this.parts[0].timer = 27;
				this.parts[0].imageFrame = 16399;
				break;
			}
			case 14: {
				this.parts[0].setTile(39, 16427 + this.level);
				this.parts[0].timer = 27;
				this.parts[0].imageFrame = this.level == 0 ? 16398 : 16399;
			}
		}
		// A built building clears the image of part 0 that was set above.
		if (this.isBuilt()) {
			this.parts[0].timer = 0;
			this.parts[0].imageFrame = 0;
		}
	}

	/**
	 * Changes the state, resetting {@link #counter} when it differs, and
	 * reapplies it through {@link #activate()}.
	 */
	public final void setState(int newState) {
		if (this.state != newState) {
			this.counter = 0;
		}
		this.state = newState;
		this.activate();
	}

	/**
	 * Finishes placement: updates the parts, then activates the building when
	 * built or sets up its construction stock and worker slots, and registers
	 * it in {@link #all}.
	 *
	 * @return true only when a state-0 type 5 building still has empty parts
	 */
	public final boolean place() {
		int i;
		switch (this.type) {
			case 0: {
				for (i = 0; i < this.parts.length; ++i) {
					this.parts[i].place();
				}
				// A state-0 type 0 building becomes headquarters, and Dispatcher is refreshed
				// outside a restore.
				if (this.state == 0 && headquarters != this) {
					headquarters = this;
					if (!GameState.map.loaded) {
						Dispatcher.refreshAll();
					}
					while (waitingPresets.size() > 0) {
						Building b = (Building)waitingPresets.firstElement();
						// demolish() runs while the building is still in state 2, which takes it
						// off waitingPresets. setState(0) does not put it back, so this loop
						// ends.
						b.demolish();
						b.setState(0);
					}
				}
				break;
			}
			case 1: {
				Pathfinder.refresh();
				for (i = 0; i < this.parts.length; ++i) {
					this.parts[i].place();
				}
				break;
			}
			case 2: {
				for (i = 0; i < this.parts.length; ++i) {
					this.parts[i].place();
				}
				break;
			}
			case 5: {
				this.parts[0].place();
				if (this.state != 0) {
					i = 1;
					while (i < this.parts.length) {
						GameState.map.placeNear(this.parts[i], 128, this);
						++i;
					}
					for (i = 0; i < this.parts.length; ++i) {
						// If any part is not done, all parts are released and the building is not
						// registered.
						if (this.parts[i].isOnBoard()) continue;
						for (int j2 = 0; j2 < this.parts.length; ++j2) {
							this.parts[j2].remove();
						}
						return false;
					}
				} else {
					for (i = 0; i < this.parts.length; ++i) {
						// A state-0 type 5 building with empty parts returns true before it is
						// registered. Parts are then added with addPart() and place is called
						// again.
						if (this.parts[i] != null) continue;
						return true;
					}
				}
				break;
			}
			default: {
				for (i = 0; i < this.parts.length; ++i) {
					this.parts[i].place();
				}
			}
		}
		if (this.isBuilt()) {
			this.activate();
		} else if (!GameState.map.loaded) {
			// The timer becomes the total item count of the stock; for example, entries holding 3
			// and 4 items give 7. savedTimer keeps that starting total.
			if (this.buildTimer == -1) {
				this.stock = Dispatcher.initialStock(this.type, this.level);
				this.buildTimer = 0;
				for (i = 0; i < this.stock.length; ++i) {
					this.buildTimer += GameState.countOf(this.stock[i]);
				}
				this.savedTimer = this.buildTimer;
			} else {
				this.stock = Dispatcher.currentStock(this.type, this.level);
				this.buildTimer = 0;
				for (i = 0; i < this.stock.length; ++i) {
					this.buildTimer += GameState.countOf(this.stock[i]);
				}
				this.savedTimer = this.buildTimer;
			}
			if (!pending.contains(this)) {
				pending.addElement(this);
			}
			this.rebuildSlots();
			this.refreshSlots();
			countByType[this.type][this.level] = countByType[this.type][this.level] + 1;
			GameScreen.selectedBuilding = this;
			GameScreen.openContextMenu();
		} else {
			if (!pending.contains(this)) {
				pending.addElement(this);
			}
			this.rebuildSlots();
			this.refreshSlots();
			countByType[this.type][this.level] = countByType[this.type][this.level] + 1;
		}
		if (!all.contains(this)) {
			all.addElement(this);
		}
		return false;
	}

	/**
	 * Attempts to place this building at {@code (cellX, cellY)}.
	 * State-1 buildings are limited to the inner grid
	 * (1..width-2, 1..height-2). Every part is moved to its cell and checked
	 * via {@link Carried#isFree(int,int)}.
	 *
	 * @return true if all parts fit on valid cells
	 */
	public final boolean isFree(int cellX, int cellY) {
		boolean allFree;
		this.posX = cellX;
		this.posY = cellY;
		if (this.state == 1 && (cellX < 1 || cellX >= GameState.map.rows - 1 || cellY < 1 || cellY >= GameState.map.columns - 1)) {
			return false;
		}
		switch (this.type) {
			case 0: {
				boolean firstFree = this.parts[0].isFree(cellX, cellY);
				// isFree is called before the && so every part is moved, even when an earlier one
				// did not fit.
				if (this.parts[1].isFree(cellX, cellY + 1) && firstFree) {
					return true;
				}
				return false;
			}
			case 1: {
				boolean firstFree = this.parts[0].isFree(cellX, cellY);
				if (this.parts[1].isFree(cellX - 1, cellY) && firstFree) {
					return true;
				}
				return false;
			}
			case 11: {
				boolean firstFree = this.parts[0].isFree(cellX, cellY);
				allFree = this.parts[1].isFree(cellX, cellY + 1) && firstFree;
				allFree = this.parts[2].isFree(cellX - 1, cellY + 1) && allFree;
				if (this.parts[3].isFree(cellX - 1, cellY) && allFree) {
					return true;
				}
				return false;
			}
		}
		return this.parts[0].isFree(cellX, cellY);
		}

	/**
	 * Draws the animated overlay sprite of the types that have one.
	 */
	public final void drawOverlay(Graphics g, int sx, int sy) {
			if (this.showSprite || this.hasOverlay) {
				switch (this.type) {
					case 2: {
					if (this.level == 1) {
						Utils.drawIcon(g, sx, sy - 18, 54, this.parts[0].anim.currentValue);
					}
					break;
				}
				case 3: {
					Utils.drawIcon(g, sx + houseOverlayX[this.level], sy + houseOverlayY[this.level], 52, this.parts[0].anim.currentValue);
					break;
				}
				case 6: {
					Utils.drawIcon(g, sx + bakeryOverlayX[this.level], sy + bakeryOverlayY[this.level], 52, this.parts[0].anim.currentValue);
					break;
				}
				case 7: {
					Utils.drawIcon(g, sx + workshopOverlayX[this.level], sy + workshopOverlayY[this.level], 52, this.parts[0].anim.currentValue);
					break;
				}
				case 12: {
					Utils.drawIcon(g, sx, sy, 55, this.parts[0].anim.currentValue);
					break;
				}
				case 13: {
					Utils.drawIcon(g, sx + guardhouseOverlayX[this.level], sy + guardhouseOverlayY[this.level], 52, this.parts[0].anim.currentValue);
					break;
				}
				case 14: {
							if (this.level == 0 && this.counter > 0) {
								Utils.drawIcon(g, sx, sy - 15, 53, this.parts[0].anim.currentValue);
							}
							break;
				}}
			}
	}

	/**
	 * Draws the status icon and the stock bubbles above every dirty building,
	 * dropping bubble entries older than 5000 ms.
	 */
	public static void drawAll(Graphics g) {
		for (int i = 0; i < all.size(); ++i) {
			Building b;
			if (!(b = (Building)all.elementAt(i)).dirty) continue;
			if (b.bubbleCauses.size > 0) {
				// Entries older than 5000 ms are dropped. The index steps back so the entry
				// shifted into place is not skipped.
				for (int j2 = 0; j2 < b.bubbleTimes.size; ++j2) {
					if (GameState.gameTime - b.bubbleTimes.get(j2) <= 5000) continue;
					b.bubbleIcons.removeAt(j2);
					b.bubbleCauses.removeAt(j2);
					b.bubbleTimes.removeAt(j2);
					--j2;
				}
			}
			// Isometric projection: cell (2, 1) lands at x = 32*3 = 96 and y = 16*(1-2) = -16,
			// before the camera offset.
			int px = (b.posX << 5) + (b.posY << 5) - GameScreen.cameraX;
			int py = (b.posY << 4) - (b.posX << 4) - GameScreen.cameraY;
			switch (b.type) {
				default: {
					py -= 30;
					break;
				}
				case 0: {
					px += 26;
					py -= 26;
					break;
				}
				case 1: {
					py -= 26;
					break;
				}
				// Type 11 keeps py unchanged, unlike the 30-pixel lift of the default.
				case 11: {
				}
			}
			if (b.icon != -1) {
				// The bob phase depends on posX and posY, so neighbouring buildings do not move in
				// step.
				Utils.drawSprite(g, px, py + 18 * (Utils.sin(HG.elapsedTime / 2 + b.posX * 205887 / 5 + b.posY * 205887 / 3) - 65536) / 65536, 169, b.icon, 33);
				// The icon is cleared here, during drawing, once iconExpire has passed.
				if (b.iconExpire < GameState.gameTime) {
					b.icon = -1;
				}
			}
			if (b.station != null) {
				b.station.paintStatus(g, px, py);
			} else if (b.state == 1) {
				Utils.drawSprite(g, px + 3 * (Utils.sin(HG.elapsedTime / 4) - 65536) / 65536, py, 153, 0, 33);
			} else {
				int yOff = Utils.sin(HG.elapsedTime + b.posX * 205887 / 5 + b.posY * 205887 / 3);
				int xOff = Utils.cos(HG.elapsedTime + b.posX * 205887 / 5 + b.posY * 205887 / 3);
				int iconX = px + (xOff << 1) / 65536;
				int iconY = py + yOff * 3 / 65536;
				// A building that has slots but no worker in slot 0 shows frame 16 of image 111
				// instead of its bubbles, and its sprite is hidden.
				if (b.slotCount() != 0 && b.freeSlotIndex() == 0) {
					b.showSprite = false;
					Utils.drawIcon(g, iconX, iconY, 111, 16);
				} else {
					// Bubbles are laid out three per row, each row centred on the icon; for
					// example, 7 entries give 3 rows of 3, 3 and 1.
					int rows = b.bubbleCauses.size / 3 + (b.bubbleCauses.size % 3 != 0 ? 1 : 0);
					int k2 = 0;
					int yStart = iconY - rows * Utils.scaledHeight(111) - (rows << 1);
					for (int row = 0; row < rows; ++row) {
						int batchSize = Math.min(3, b.bubbleCauses.size - k2);
						int xStart = iconX - batchSize * (Utils.scaledWidth(111) + 2) / 2;
						int batchEnd = k2 + batchSize;
						for (; k2 < batchEnd; ++k2) {
							int iconId = b.bubbleIcons.get(k2);
							int cause = b.bubbleCauses.get(k2);
							if (iconId != -1) {
								Utils.drawIcon(g, xStart, yStart, 110, iconId);
							}
							Utils.drawIcon(g, xStart, yStart, 111, cause);
							xStart += Utils.scaledWidth(111) + 2;
						}
						yStart += Utils.scaledHeight(111) + 2;
					}
				}
			}
		}
	}

	/** Draws every non-null part. */
	public final void drawParts(Graphics g) {
		for (int i = 0; i < this.parts.length; ++i) {
			if (this.parts[i] == null) continue;
			this.parts[i].drawMarker(g);
		}
	}

	public final void setIcon(int icon) {
		// The icon stays for 4000 units of GameState.gameTime; drawAll clears it afterwards.
		this.iconExpire = GameState.gameTime + 4000;
		this.icon = icon;
	}

	public final void showEffect(int iconId, int cause) {
		int idx = -1;
		for (int i = 0; i < this.bubbleIcons.size; ++i) {
			if (iconId == this.bubbleIcons.values[i]) {
				idx = i;
				break;
			}
		}
		// There is one bubble per icon. A repeat updates the cause and time of the existing entry
		// instead of adding a new one.
		if (idx != -1) {
			this.bubbleCauses.setAt(cause, idx);
			this.bubbleTimes.setAt(GameState.gameTime, idx);
			return;
		}
		this.bubbleIcons.add(iconId);
		this.bubbleCauses.add(cause);
		this.bubbleTimes.add(GameState.gameTime);
	}

	public final int getX() {
		return this.posX;
	}

	public final int getY() {
		return this.posY;
	}

	public final boolean allPartsReady() {
		for (int i = 0; i < this.parts.length; ++i) {
			if (this.parts[i] == null || !this.parts[i].isOnBoard()) {
				return false;
			}
		}
		return true;
	}

	public final boolean needsRefresh() {
		if (!this.preset && GameState.started && Dispatcher.autoPlaceable[this.type]) {
			return true;
		}
		return false;
	}

	/** Localized name for a type and level, or for one of the codes 16, 32, 96 and 112. */
	public static String lookupLabel(int type, int level) {
		switch (type) {
			case 16: {
				return Utils.getText(74);
			}
			case 32: {
				return Utils.getText(88);
			}
			case 96: {
				return Utils.getText(24);
			}
			case 112: {
				return Utils.getText(13);
			}
		}
		if (type < 15) {
			// The text id is the type's base plus level; for example, type 1 with level 2 gives text
			// 34.
			return Utils.getText(keyOffsets[type] + level);
		}
		return null;
	}

	/** Returns a randomly chosen sound id for type 5, 38 for type 14 and -1 otherwise. */
	public static int pickSound(int type) {
		switch (type) {
			case 5: {
				switch (Utils.randomIndex(3)) {
					case 0: {
						return 14;
					}
					case 1: {
						return 15;
					}
					case 2: {
						return 20;
					}
				}
				return 38;
			}
			case 14: {
				return 38;
			}
		}
		return -1;
	}

	private Building() {
	}

	/** Serializes all buildings into a snapshot. */
	public static void save(DataOutputStream out) throws IOException {
		out.writeInt(all.size());
		for (int i = 0; i < all.size(); ++i) {
			Building b = (Building)all.elementAt(i);
			out.writeByte(b.type);
			out.writeByte(b.level);
			out.writeByte(b.baseLevel);
			out.writeByte(b.state);
			out.writeByte(b.posX);
			out.writeByte(b.posY);
			switch (b.type) {
				case 5: {
					// Part 0 is the head and is rebuilt by create(), so only parts from index 1
					// are written.
					for (int j2 = 1; j2 < b.parts.length; ++j2) {
						out.writeShort(b.parts[j2].type);
						out.writeByte(b.parts[j2].col);
						out.writeByte(b.parts[j2].row);
						out.writeInt(b.parts[j2].timer);
						out.writeInt(b.parts[j2].imageFrame);
					}
					break;
				}
				default: {
					break;
				}
			}
			// The timers, like the position above, are written as single signed bytes. They
			// survive a save only within -128..127.
			out.writeByte(b.buildTimer);
			out.writeByte(b.savedTimer);
			if (b.isBuilt()) continue;
			// Goods carried by the workers of an unbuilt building are folded into its stock before
			// it is written, so they come back on load. This also changes the live stock.
			if (b.type != 9 || b.level != 0) {
				for (int j2 = 0; j2 < b.slots.length; ++j2) {
					if (b.slots[j2] == null) continue;
					b.addToStock(b.slots[j2].carry);
				}
			}
			Utils.writeIntArray(out, b.stock);
		}
	}

	/** Deserializes all buildings from a snapshot. */
	public static void load(DataInputStream in) throws IOException {
		int count = in.readInt();
		for (int i = 0; i < count; ++i) {
			byte type = in.readByte();
			byte level = in.readByte();
			byte baseLevel = in.readByte();
			// Fields are read in the order save() writes them: type, level, baseLevel, state,
			// position, type-5 parts, timers, then the stock of an unbuilt building.
			Building b = Building.create(type, level, in.readByte());
			b.baseLevel = baseLevel;
			b.isFree(in.readByte(), in.readByte());
			switch (b.type) {
				case 5: {
					for (int j2 = 1; j2 < b.parts.length; ++j2) {
						// Code 112 restores a right part and any other code a left part. The
						// number of parts comes from slotCount at the loaded level, so it must
						// match what was saved.
						b.parts[j2] = in.readShort() == 112 ? Carried.createRight(b) : Carried.createLeft(b);
						b.parts[j2].isFree(in.readByte(), in.readByte());
						b.parts[j2].place();
						b.parts[j2].timer = in.readInt();
						b.parts[j2].imageFrame = in.readInt();
					}
					break;
				}
				default: {
					break;
				}
			}
			b.buildTimer = in.readByte();
			b.savedTimer = in.readByte();
			if (!b.isBuilt()) {
				b.stock = Utils.readIntArray(in);
			}
			// place registers the building; with GameState.map.loaded set, it keeps the loaded
			// stock.
			b.place();
			b.updatePartSprites();
		}
	}
}
