/*
 * Runs a fight over one building between enemy units on one side and soldiers and militia on the
 * other. Each side has a waiting list of units sent toward the building and an active list of
 * units that have arrived. The fill methods pull units from the idle pools in Unit, reassign moves
 * an arriving unit to active, and transfer sends units back. updateAll moves each station through
 * states 0, 1 and 2 on GameState.gameTime, resolving one duel every 9000 units while both sides
 * are active, then setting the building's state and discarding the station. Only per-side counts
 * are saved, and load refills them from the idle pools.
 */
package unnamed;

import game.HG;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Station {
   public Building building;
   /**
    * Its current value picks the icon frame in paintStatus; reassign switches it between dirSeq
    * and sweepSeq.
    */
   private Sequencer animator = new Sequencer((byte)0);
   private Vector soldiersActive = new Vector();
   private Vector soldiersWaiting = new Vector();
   private Vector militiaActive = new Vector();
   private Vector militiaWaiting = new Vector();
   Vector enemiesActive = new Vector();
   Vector enemiesWaiting = new Vector();
   /**
    * Raised by fillEnemies while under the cap, and lowered when a unit with role 4 leaves through
    * transfer.
    */
   public int jobCount;
   /**
    * gameTime at which updateAll next acts on this station; transfer pulls it to now when a side
    * empties.
    */
   private int nextEventTime;
   /**
    * 0 just created, 1 fighting or waiting for arrivals, 2 deciding the outcome.
    */
   private int state;
   private static Vector allStations = new Vector(8, 4);

   // Compares two strengths, each scaled by a random roll
   private static boolean hasPriority(int first, int second) {
      // The >= test means ties go to the first argument's side.
      return Utils.randomIndex(first) >= Utils.randomIndex(second);
   }

   public final void paintStatus(Graphics graphics, int x, int y) {
      int contested = 0;
      boolean enemiesPresent = false;
      boolean othersPresent = false;
      // Non-zero only when enemies and at least one other side are active at once.
      if (this.enemiesActive.size() * (this.soldiersActive.size() + this.militiaActive.size()) > 0) {
         contested = 1;
      }

      if (this.enemiesActive.size() > 0 && this.building.state == 0) {
         enemiesPresent = true;
      }

      if (this.soldiersActive.size() + this.militiaActive.size() > 0 && this.building.state == 1) {
         othersPresent = true;
      }

      // The bitmap is drawn when there is no contest, no enemies are active in a state-0 building
      // and no soldiers or militia are active in a state-1 building; it bobs vertically on a
      // cosine of elapsedTime / 2. Otherwise icon 155 shows when enemies or soldiers are active
      // and icon 156 when only militia are, the same split reassign uses to choose dirSeq or
      // sweepSeq.
      if ((contested | (enemiesPresent ? 1 : 0) | (othersPresent ? 1 : 0)) == 0) {
         Utils.drawBitmap(graphics, x, y + 10 * (Utils.cos(HG.elapsedTime / 2) - 65536) / 65536, 154);
      } else {
         int activeCount = this.enemiesActive.size() + this.soldiersActive.size();
         if (activeCount > 0) {
            Utils.drawIcon(graphics, x, y, 155, this.animator.currentValue);
         } else {
            Utils.drawIcon(graphics, x, y, 156, this.animator.currentValue);
         }
      }

   }

   public final int countSoldiers() {
      return this.soldiersActive.size() + this.soldiersWaiting.size();
   }

   public final int countMilitia() {
      return this.militiaActive.size() + this.militiaWaiting.size();
   }

   public final int countEnemies() {
      return this.enemiesActive.size() + this.enemiesWaiting.size();
   }

   private int countPlayerUnits() {
      return this.countSoldiers() + this.countMilitia();
   }

   public static void updateAll() {
      for(int index = 0; index < allStations.size(); ++index) {
         Station station;
         // A station runs only once its nextEventTime has come; each branch below sets a new time.
         if ((station = (Station)allStations.elementAt(index)).nextEventTime <= GameState.gameTime) {
            switch(station.state) {
            // State 0 is a grace period: the first check comes 190 after construction, and
            // fighting begins 9000 after that.
            case 0:
               station.nextEventTime = GameState.gameTime + 9000;
               station.state = 1;
               break;
            case 1:
               // A fight happens only when enemies and at least one other side are both on
               // site; soldiers fight before militia.
               if (station.enemiesActive.size() > 0 && (station.soldiersActive.size() > 0 || station.militiaActive.size() > 0)) {
                  if (station.soldiersActive.size() > 0) {
                     // Only the first unit of each side is compared, its strength multiplied by
                     // its side's active count, and the loser is the first unit of the losing
                     // side.
                     Unit attacker = (Unit)station.soldiersActive.firstElement();
                     Unit defender = (Unit)station.enemiesActive.firstElement();
                     Unit loser;
                     // Each militia unit adds a flat 10 to the soldiers' strength, so with
                     // 2 soldiers of strength 30 and 3 militia the roll is against
                     // 2*30+3*10 = 90.
                     if (hasPriority(attacker.getStrength() * station.soldiersActive.size() + station.militiaActive.size() * 10, defender.getStrength() * station.enemiesActive.size())) {
                        loser = (Unit)station.enemiesActive.firstElement();
                        station.enemiesActive.removeElement(loser);
                        // A soldier win gives morale +1 and a soldier loss -2; in the militia
                        // branch below, a win gives +5 and a loss +2.
                        GameState.addMorale(1);
                     } else {
                        loser = (Unit)station.soldiersActive.firstElement();
                        station.soldiersActive.removeElement(loser);
                        GameState.addMorale(-2);
                     }
                     // The unit leaves its active list before remove(), so the counts and drainAll
                     // no longer see it.
                     loser.remove();
                     Ambience.scheduleEvent(HG.elapsedTime, Utils.randomRange(25, 27));
                     station.nextEventTime = GameState.gameTime + 9000;
                     station.state = 1;
                  } else {
                     if (station.militiaActive.size() > 0) {
                        Unit attacker = (Unit)station.militiaActive.firstElement();
                        Unit defender = (Unit)station.enemiesActive.firstElement();
                        Unit loser;
                        if (hasPriority(attacker.getStrength() * station.militiaActive.size(), defender.getStrength() * station.enemiesActive.size())) {
                           loser = (Unit)station.enemiesActive.firstElement();
                           station.enemiesActive.removeElement(loser);
                           GameState.addMorale(5);
                        } else {
                           loser = (Unit)station.militiaActive.firstElement();
                           station.militiaActive.removeElement(loser);
                           GameState.addMorale(2);
                        }

                        loser.remove();
                        Ambience.scheduleEvent(HG.elapsedTime, Utils.randomRange(25, 27));
                        station.nextEventTime = GameState.gameTime + 9000;
                        station.state = 1;
                     }
                     break;
                  }
                  break;
               }

               // No fight is possible, but units are still on their way, so the station waits
               // another 9000 for them.
               if (station.soldiersWaiting.size() + station.militiaWaiting.size() + station.enemiesWaiting.size() > 0) {
                  station.nextEventTime = GameState.gameTime + 9000;
                  station.state = 1;
                  break;
               }

               // Nothing is left to wait for, so after 1800 more, state 2 settles the outcome.
               station.nextEventTime = GameState.gameTime + 1800;
               station.state = 2;
               break;
            case 2:
               // Enemies win the building only if no soldier or militia unit is left,
               // waiting or active.
               if (station.countEnemies() > 0) {
                  if (station.countPlayerUnits() > 0) {
                     station.nextEventTime = GameState.gameTime + 9000;
                     station.state = 1;
                     break;
                  }

                  Ambience.scheduleEvent(HG.elapsedTime, 9);
                  // The building must drop its station link before setState so its state no longer
                  // reflects this station.
                  station.building.station = null;
                  // previousOwner shows whether setState(1) changed ownership: a change raises the
                  // loss alert and calls Dispatcher with false, and no change calls it with true.
                  int previousOwner = station.building.state;
                  station.building.setState(1);
                  // Reselecting refreshes the screen's view of a selected building after its state
                  // has changed.
                  if (GameScreen.isBuildingSelected(station.building)) {
                     GameScreen.selectedBuilding = station.building;
                     GameScreen.setSelectedBuilding(station.building);
                  }

                  // The station leaves the list, its animator stops being ticked, and all
                  // remaining units return to their idle pools.
                  allStations.removeElement(station);
                  station.animator.unregister();
                  station.drainAll();
                  ++GameState.fightsLost;
                  if (previousOwner != station.building.state) {
                     Utils.alertBuildingLost(station.building);
                     Dispatcher.buildingTakenBySideOne(station.building, false);
                  } else {
                     Dispatcher.buildingTakenBySideOne(station.building, true);
                  }
                  break;
               }

               // No enemies remain but player units do: the building goes to state 0 and fightsWon
               // rises, and Dispatcher gets true when ownership changed.
               if (station.countPlayerUnits() > 0) {
                  Ambience.scheduleEvent(HG.elapsedTime, 28);
                  int previousOwner = station.building.state;
                  station.building.station = null;
                  station.building.setState(0);
                  if (GameScreen.isBuildingSelected(station.building)) {
                     GameScreen.selectedBuilding = station.building;
                     GameScreen.setSelectedBuilding(station.building);
                  }

                  allStations.removeElement(station);
                  station.animator.unregister();
                  station.drainAll();
                  ++GameState.fightsWon;
                  if (previousOwner != station.building.state) {
                     Dispatcher.buildingTakenBySideZero(station.building, true);
                  } else {
                     Dispatcher.buildingTakenBySideZero(station.building, false);
                  }
                  break;
               }

               // No units of any side remain: the building keeps its state, and setState with that
               // same state still runs after the station link is cleared.
               station.building.station = null;
               station.building.setState(station.building.state);
               if (GameScreen.isBuildingSelected(station.building)) {
                  GameScreen.selectedBuilding = station.building;
                  GameScreen.setSelectedBuilding(station.building);
               }

               allStations.removeElement(station);
               station.animator.unregister();
               station.drainAll();
            }
         }
      }

   }

   public static void clearAll() {
      allStations.removeAllElements();
   }

   /**
    * Each loop ends because every call made while the count is nonzero removes one unit; silent
    * true skips Utils.updateStation for each unit.
    */
   private void drainAll() {
      while(this.countMilitia() > 0) {
         this.releaseMilitia(true);
      }

      while(this.countSoldiers() > 0) {
         this.releaseSoldiers(true);
      }

      while(this.countEnemies() > 0) {
         this.releaseEnemies();
      }

   }

   /**
    * Sends one unit from the idle pool while the side holds fewer than 5, counting both
    * waiting and active.
    */
   public final void fillSoldiers() {
      if (this.countSoldiers() < 5) {
         if (this.moveFirst(Unit.idleSoldiers, this.soldiersWaiting)) {
            Utils.updateStation(this);
         }

      }
   }

   /**
    * Waiting units are released before active ones; Utils.updateStation runs only when a unit
    * moved and silent is false.
    */
   public final void releaseSoldiers(boolean silent) {
      if (this.transfer(this.soldiersActive, this.soldiersWaiting, Unit.idleSoldiers) && !silent) {
         Utils.updateStation(this);
      }

   }

   public final void fillMilitia() {
      // Same cap of 5 as fillSoldiers, counting waiting and active militia.
      if (this.countMilitia() < 5) {
         if (this.moveFirst(Unit.idleMilitia, this.militiaWaiting)) {
            Utils.updateStation(this);
         }

      }
   }

   public final void releaseMilitia(boolean silent) {
      if (this.transfer(this.militiaActive, this.militiaWaiting, Unit.idleMilitia) && !silent) {
         Utils.updateStation(this);
      }

   }

   public final void fillEnemies() {
      // Unlike the other two sides, no Utils.updateStation call follows here.
      if (this.countEnemies() < 5) {
         ++this.jobCount;
         this.moveFirst(Unit.idleEnemies, this.enemiesWaiting);
      }
   }

   public final void releaseEnemies() {
      this.transfer(this.enemiesActive, this.enemiesWaiting, Unit.idleEnemies);
   }

   public final void reassign(Unit unit) {
      // Dispatcher.unitArrived runs before the list move. A unit found in no waiting list leaves
      // the lists unchanged, but the animator is still updated.
      Dispatcher.unitArrived(unit);
      if (this.soldiersWaiting.removeElement(unit)) {
         this.soldiersActive.addElement(unit);
      } else if (this.militiaWaiting.removeElement(unit)) {
         this.militiaActive.addElement(unit);
      } else if (this.enemiesWaiting.removeElement(unit)) {
         this.enemiesActive.addElement(unit);
      }

      int activeCount = this.enemiesActive.size() + this.soldiersActive.size() + this.militiaActive.size();
      // dirSeq is used when enemies or soldiers are active and sweepSeq when only militia are;
      // with nobody active, the animator keeps its current sequence.
      if (this.enemiesActive.size() + this.soldiersActive.size() > 0) {
         this.animator.setSequence(Sequencer.dirSeq);
      } else if (activeCount > 0) {
         this.animator.setSequence(Sequencer.sweepSeq);
      }

   }

   /**
    * Takes the first idle unit, points it at the building and sends it there; an empty pool
    * returns false so that callers skip the update.
    */
   private boolean moveFirst(Vector pool, Vector waiting) {
      if (pool.size() > 0) {
         Unit unit = (Unit)pool.firstElement();
         unit.target = this.building;
         unit.goTo(this.building);
         waiting.addElement(unit);
         pool.removeElementAt(0);
         return true;
      } else {
         return false;
      }
   }

   private void moveTo(Unit unit, Vector from, Vector to) {
      // Vector.removeElement removes the first match and does nothing if the unit is absent, so
      // the unit is added to the target list either way.
      from.removeElement(unit);
      unit.target = this.building;
      unit.goTo(this.building);
      to.addElement(unit);
   }

   private boolean transfer(Vector active, Vector waiting, Vector pool) {
      Unit unit;
      if (waiting.size() > 0) {
         unit = (Unit)waiting.firstElement();
         waiting.removeElementAt(0);
      } else {
         if (active.size() <= 0) {
            return false;
         }

         unit = (Unit)active.firstElement();
         active.removeElementAt(0);
      }

      // Units with role 4 were counted in jobCount, so the count drops as they leave.
      if (unit.role == 4) {
         --this.jobCount;
      }

      // When either side has no units left, the station is due at once, so updateAll acts without
      // waiting out the remaining delay.
      if (this.countEnemies() == 0 || this.countMilitia() + this.countSoldiers() == 0) {
         this.nextEventTime = GameState.gameTime;
      }

      // The unit loses its target, rejoins the idle pool in state 0, and gets a delay from
      // Utils.randomRange(2, 15).
      unit.setTarget(null);
      pool.addElement(unit);
      unit.setState(0);
      unit.delay = Utils.randomRange(2, 15);
      return true;
   }

   /**
    * Only counts are stored per side, in the order militia, soldiers, enemies; load must read
    * them in the same order.
    */
   public static void save(DataOutputStream out) throws IOException {
      out.writeInt(allStations.size());

      for(int index = 0; index < allStations.size(); ++index) {
         Station station;
         // The building is stored as its index in Building.all, so load needs that list in the
         // same order.
         out.writeInt(Building.all.indexOf((station = (Station)allStations.elementAt(index)).building));
         out.writeInt(station.countMilitia());
         out.writeInt(station.countSoldiers());
         out.writeInt(station.countEnemies());
      }

   }

   public static void load(DataInputStream in) throws IOException {
      int count = in.readInt();

      for(int index = 0; index < count; ++index) {
         // The constructor links the building, calls demolish() and may already pull in homeless
         // units. The fill calls then draw fresh units from the idle pools, each stopping at 5 per
         // side or when the pool is empty, so restored units start out waiting, not active.
         Station station = new Station((Building)Building.all.elementAt(in.readInt()));
         int militiaCount = in.readInt();
         int soldierCount = in.readInt();
         int enemyCount = in.readInt();

         int step;
         for(step = 0; step < militiaCount; ++step) {
            station.fillMilitia();
         }

         for(step = 0; step < soldierCount; ++step) {
            station.fillSoldiers();
         }

         for(step = 0; step < enemyCount; ++step) {
            station.fillEnemies();
         }
      }

   }

   public Station(Building building) {
      this.building = building;
      building.station = this;
      // Outside screen modes 0 and 1, a selected building is reselected after demolish() so the
      // screen shows the change.
      if (GameScreen.selectedBuilding == building && GameScreen.screenMode != 1 && GameScreen.screenMode != 0) {
         building.demolish();
         GameScreen.setSelectedBuilding(building);
      } else {
         building.demolish();
      }

      // The first updateAll check comes 190 after creation.
      this.nextEventTime = GameState.gameTime + 100 + 90;
      allStations.addElement(this);
      int index;
      // For a state-0 building, type 13 takes in homeless militia and type 14 homeless soldiers,
      // taking from the end of the homeless list and stopping at 5; other types get no units here.
      if (building.state == 0) {
         switch(building.type) {
         case 13:
            while(Unit.homelessMilitia.size() > 0 && this.countMilitia() < 5) {
               Unit unit = (Unit)Unit.homelessMilitia.lastElement();
               Unit.homelessMilitia.removeElement(unit);
               this.moveTo(unit, Unit.idleMilitia, this.militiaWaiting);
            }

            return;
         case 14:
            while(Unit.homelessSoldiers.size() > 0 && this.countSoldiers() < 5) {
               Unit unit = (Unit)Unit.homelessSoldiers.lastElement();
               Unit.homelessSoldiers.removeElement(unit);
               this.moveTo(unit, Unit.idleSoldiers, this.soldiersWaiting);
            }

            return;
         default:
            return;
         }
      } else {
         if (building.type == 14) {
            // For type 14 not owned by side 0, enemies already assigned to this building
            // join it.
            for(index = 0; index < Unit.idleEnemies.size(); ++index) {
               Unit unit;
               if ((unit = (Unit)Unit.idleEnemies.elementAt(index)).home == building) {
                  this.moveTo(unit, Unit.idleEnemies, this.enemiesWaiting);
                  // the unit was removed from the list, so the next one now sits at this index
                  --index;
               }
            }
         }

      }
   }
}
