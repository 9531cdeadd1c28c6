/*
 * Draws weather overlays and runs a time-ordered queue of sound events. For weather 1 and 2, paint
 * tiles two drifting layers of icon 14 across the screen. For weather 2 it also fills the whole
 * screen in short random flicker windows and queues effect 8 after each window. refreshEvents acts
 * at most every 10000 time units: when the quarter phase changes it queues runs of effects 11 and
 * 10, and otherwise it queues one building or weather sound. runDueEvents plays at most one due
 * event per 90 units, and resetTimers seeds the deadlines and phases from the current time.
 */
package unnamed;

import game.HG;

import javax.microedition.lcdui.Graphics;

public final class Ambience {
   /**
    * Tells which fill comes next inside a flicker window: false means the next fill uses 16777215,
    * true means a fill with 64 or 0 follows.
    */
   private static boolean flashOn;
   /**
    * Time at which the next flicker window opens; the window stays open for flashInterval more
    * time units.
    */
   private static int flashDeadline;
   private static int flashInterval;
   /**
    * While true, scheduleEvent drops every new event; events already queued still play.
    */
   public static boolean paused = false;
   /**
    * Parallel lists kept in step: entry i of eventTypes plays at time eventTimes[i], and a
    * negative type restarts music and requeues itself.
    */
   private static IntList eventTypes = new IntList();
   private static IntList eventTimes = new IntList();
   private static int nextCheckTime;
   private static int nextRefreshTime;
   /**
    * Once set, quarterPhase is 1 to 4 and hourPhase is 1 to 12, because a computed 0 is replaced
    * by the top value.
    */
   private static int quarterPhase;
   private static int hourPhase;

   public static void resetFlash() {
      // Puts the next flicker window 10000 to 20000 units ahead and picks its length with
      // Utils.randomRange; paint rearms later with the same ranges.
      flashDeadline = HG.elapsedTime + Utils.randomRange(10000, 20000);
      flashInterval = Utils.randomRange(150, 550);
      flashOn = false;
   }

   public static void paint(Graphics graphics) {
      int offsetX;
      int offsetY;
      int shiftX;
      int shiftY;
      int x;
      int y;
      int shade;
      switch(GameState.weather) {
      case 1:
         // Each layer offset moves with time: the x term shrinks as elapsedTime grows and the y
         // term grows. It wobbles by up to one tile through sin and cos, and subtracts the camera
         // scaled by 11/9, so the layer scrolls at a different rate from the map.
         offsetX = 65536 + (Integer.MAX_VALUE - HG.elapsedTime) / 10 + Utils.sin(HG.elapsedTime / 113) * Utils.scaledWidth(14) / 65536 - GameScreen.cameraX * 11 / 9;
         offsetY = 65536 + HG.elapsedTime / 7 + Utils.cos(HG.elapsedTime / 89) * Utils.scaledHeight(14) / 65536 - GameScreen.cameraY * 11 / 9;
         // Reducing modulo the tile size lets one grid stand in for an endless plane; the loops
         // start one tile before the screen edge so that a shifted grid still covers it.
         shiftX = offsetX % Utils.scaledWidth(14);
         shiftY = offsetY % Utils.scaledHeight(14);

         for(x = -Utils.scaledWidth(14); x < Utils.screenWidth; x += Utils.scaledWidth(14)) {
            for(y = -Utils.scaledHeight(14); y < Utils.screenHeight; y += Utils.scaledHeight(14)) {
               Utils.drawIcon(graphics, x + shiftX, y + shiftY, 14, 0);
            }
         }

         // The second layer has a slower x drift (divide by 14), a faster y drift (divide by 5)
         // and camera factor 10/9, so the two layers slide past each other.
         offsetX = 65536 + (Integer.MAX_VALUE - HG.elapsedTime) / 14 + Utils.sin(HG.elapsedTime / 43) * Utils.scaledWidth(14) / 65536 - GameScreen.cameraX * 10 / 9;
         offsetY = 65536 + HG.elapsedTime / 5 + Utils.cos(HG.elapsedTime / 79) * Utils.scaledHeight(14) / 65536 - GameScreen.cameraY * 10 / 9;
         shiftX = offsetX % Utils.scaledWidth(14);
         shiftY = offsetY % Utils.scaledHeight(14);

         for(x = -Utils.scaledWidth(14); x < Utils.screenWidth; x += Utils.scaledWidth(14)) {
            for(y = -Utils.scaledHeight(14); y < Utils.screenHeight; y += Utils.scaledHeight(14)) {
               Utils.drawIcon(graphics, x + shiftX, y + shiftY, 14, 1);
            }
         }

         return;
      case 2:
         // Before the deadline nothing flashes. From the deadline until flashInterval later, each
         // frame flashes or not at random. The first frame past the window rearms the next window
         // and queues effect 8 350 to 1000 units later.
         if (HG.elapsedTime > flashDeadline) {
            if (HG.elapsedTime > flashDeadline + flashInterval) {
               flashDeadline = HG.elapsedTime + Utils.randomRange(10000, 20000);
               flashInterval = Utils.randomRange(150, 550);
               flashOn = false;
               scheduleEvent(HG.elapsedTime + Utils.randomRange(350, 1000), 8);
            }

            // Half the frames inside the window draw no fill, which makes the flicker irregular; a
            // drawn fill alternates a full fill with a darker one.
            if (!Utils.randomBool()) {
               flashOn = false;
            } else if (!flashOn) {
               Utils.fillScreen(graphics, 16777215);
               flashOn = true;
            } else {
               shade = Utils.randomBool() ? 64 : 0;
               Utils.fillScreen(graphics, shade);
               flashOn = false;
            }
         } else {
            flashOn = false;
         }

         offsetX = 65536 + (Integer.MAX_VALUE - HG.elapsedTime) / 10 + Utils.sin(HG.elapsedTime / 113) * Utils.scaledWidth(14) / 65536 - GameScreen.cameraX * 11 / 9;
         offsetY = 65536 + HG.elapsedTime / 7 + Utils.cos(HG.elapsedTime / 89) * Utils.scaledHeight(14) / 65536 - GameScreen.cameraY * 11 / 9;
         shiftX = offsetX % Utils.scaledWidth(14);
         shiftY = offsetY % Utils.scaledHeight(14);

         for(x = -Utils.scaledWidth(14); x < Utils.screenWidth; x += Utils.scaledWidth(14)) {
            for(y = -Utils.scaledHeight(14); y < Utils.screenHeight; y += Utils.scaledHeight(14)) {
               Utils.drawIcon(graphics, x + shiftX, y + shiftY, 14, 0);
            }
         }

         // Compared with weather 1, this second layer drifts faster (divisors 8 and 4), its x
         // wobble runs much quicker (elapsedTime / 13), and it draws frame 2.
         offsetX = 65536 + (Integer.MAX_VALUE - HG.elapsedTime) / 8 + Utils.sin(HG.elapsedTime / 13) * Utils.scaledWidth(14) / 65536 - GameScreen.cameraX * 10 / 9;
         offsetY = 65536 + HG.elapsedTime / 4 + Utils.cos(HG.elapsedTime / 79) * Utils.scaledHeight(14) / 65536 - GameScreen.cameraY * 10 / 9;
         shiftX = offsetX % Utils.scaledWidth(14);
         shiftY = offsetY % Utils.scaledHeight(14);

         for(x = -Utils.scaledWidth(14); x < Utils.screenWidth; x += Utils.scaledWidth(14)) {
            for(y = -Utils.scaledHeight(14); y < Utils.screenHeight; y += Utils.scaledHeight(14)) {
               Utils.drawIcon(graphics, x + shiftX, y + shiftY, 14, 2);
            }
         }
      }

   }

   public static void refreshEvents() {
      // Runs at most once per 10000 units. For example, at elapsedTime 450000, quarterPhase =
      // 450000/10/1000/15 % 4 = 3, and hourPhase computes to 0, which becomes 12.
      if (HG.elapsedTime - nextRefreshTime > 0) {
         nextRefreshTime = HG.elapsedTime + 10000;
         int previousPhase = quarterPhase;
         quarterPhase = HG.elapsedTime / 10 / 1000 / 15 % 4;
         hourPhase = HG.elapsedTime / 10 / 1000 / 60 % 12;
         if (quarterPhase == 0) {
            quarterPhase = 4;
         }

         if (hourPhase == 0) {
            hourPhase = 12;
         }

         int count;
         int start;
         // On a quarter change, queues quarterPhase effects of type 11 spaced 1500 apart. On
         // reaching 4 it also queues hourPhase effects of type 10 starting 6000 later, so with
         // hourPhase 3 they fall at +6000, +7500 and +9000. No other sound is queued in that call.
         if (previousPhase != quarterPhase) {
            for(count = 0; count < quarterPhase; ++count) {
               scheduleEvent(HG.elapsedTime + count * 1500, 11);
            }

            if (quarterPhase == 4) {
               for(count = 0; count < hourPhase; ++count) {
                  scheduleEvent(HG.elapsedTime + count * 1500 + 6000, 10);
               }
            }

            return;
         }

         // Otherwise scans up to 1000 buildings from a random start, wrapping around. It queues
         // the sound of the first built, dirty building with freeSlotIndex() above 0 whose type
         // has a sound; with no buildings the scan is skipped.
         count = Math.min(1000, Building.all.size());
         start = Utils.randomIndex(Building.all.size());

         for(int offset = 0; offset < count; ++offset) {
            Building building;
            int sound;
            if ((building = (Building)Building.all.elementAt((offset + start) % Building.all.size())).dirty && building.freeSlotIndex() > 0 && building.isBuilt()
                  && (sound = Building.pickSound(building.type)) != -1) {
               scheduleEvent(HG.elapsedTime, sound);
               return;
            }
         }

         // Only when no building sound was queued and the weather is 0 does one of effects 16 or
         // 17 get queued.
         if (GameState.weather == 0) {
            scheduleEvent(HG.elapsedTime, Utils.randomBool() ? 16 : 17);
         }
      }

   }

   public static void runDueEvents() {
      // Only the head of the queue is examined, which works because scheduleEvent keeps eventTimes
      // ascending; at most one event plays per check.
      if (HG.elapsedTime - nextCheckTime > 0) {
         nextCheckTime = HG.elapsedTime + 90;
         if (eventTimes.size > 0 && eventTimes.first() < HG.elapsedTime) {
            eventTimes.removeAt(0);
            int type = eventTypes.first();
            eventTypes.removeAt(0);
            if (type >= 0) {
               Utils.playEffect(type);
            } else {
               Utils.playMusic(2);
               scheduleEvent(HG.elapsedTime + 120000, Integer.MIN_VALUE);
            }
         }

      }
   }

   /**
    * Keeps eventTimes ascending. An event within 500 after an earlier one replaces it if it has
    * higher priority, otherwise both stay, in time order; nothing is queued while paused.
    */
   public static void scheduleEvent(int time, int type) {
      if (!paused) {
         int index;
         for(index = 0; index < eventTimes.size; ++index) {
            int existing;
            // Example: with times [1000, 3000], scheduling 1200 matches 1000 (1000 < 1200 < 1500).
            // If the new type wins on priority, the 1000 entry goes and the list becomes [1200,
            // 3000]; otherwise the index moves past 1000 and the list becomes [1000, 1200, 3000].
            if ((existing = eventTimes.get(index)) < time && existing + 500 > time) {
               if (Utils.soundPriority(eventTypes.get(index)) < Utils.soundPriority(type)) {
                  eventTimes.removeAt(index);
                  eventTypes.removeAt(index);
               }

               // Skipping entries at or before time puts the new event after any others with the
               // same time.
               while (index < eventTimes.size && eventTimes.get(index) <= time) {
                  ++index;
               }

               eventTimes.insert(time, index);
               eventTypes.insert(type, index);
               return;
            }

            // Entries are ascending, so the first later entry marks the insertion point and the
            // rest need no check.
            if (existing > time) {
               break;
            }
         }

         eventTimes.insert(time, index);
         eventTypes.insert(type, index);
      }
   }

   public static void resetTimers() {
      eventTypes.clear();
      eventTimes.clear();
      // Seeding the phases from the current time stops the first refreshEvents from treating the
      // start as a quarter change, which would otherwise queue a burst of effects at once.
      nextCheckTime = HG.elapsedTime + 500;
      nextRefreshTime = HG.elapsedTime + 10000;
      quarterPhase = HG.elapsedTime / 10 / 1000 / 15 % 4;
      hourPhase = HG.elapsedTime / 10 / 1000 / 60 % 12;
      if (quarterPhase == 0) {
         quarterPhase = 4;
      }

      if (hourPhase == 0) {
         hourPhase = 12;
      }

   }
}
