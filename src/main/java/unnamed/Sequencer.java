/*
 * Steps through timed value sequences used for animation frames and similar cycling values. Each
 * array holds (value, duration) pairs; a Sequencer walks it pair by pair, exposes the current
 * value in currentValue and loops back to the start. Every instance adds itself to a shared list
 * when constructed, and tickAll advances them all, so an instance keeps being ticked until
 * unregister or clearAll. The byte constructor times steps on HG.elapsedTime and the no-argument
 * one on GameState.gameTime.
 */
package unnamed;

import game.HG;

import java.util.Vector;

public final class Sequencer {
   public int currentValue;
   private int[] sequence;
   private int index;
   /**
    * Time when the current step ends; Integer.MAX_VALUE means the value is held with no further
    * steps.
    */
   private int deadline;
   private boolean useGameClock = false;
   public static int[] quarterTurnSeq;
   public static int[] zigzagSeq;
   public static int[] spinSeq;
   public static int[] flipSeq;
   public static int[] wobbleSeq;
   public static int[] bounceSeq;
   public static int[] pulseSeq;
   public static int[] dirSeq;
   public static int[] sweepSeq;
   public static int[] fallSeq;
   public static int[] blinkSeq;
   public static int[] rollSeq;
   public static int[] leftRightSeq;
   public static int[] upDownSeq;
   public static int[] diagonalSeq;
   public static int[] turnSeq;
   public static int[] tiltSeq;
   public static int[] glintSeq;
   private static Vector instances = new Vector(32, 16);

   // Sequences are pairs of (value, duration); a negative duration means a random one up to its size
   private static void initSequences() {
      quarterTurnSeq = new int[]{0, 90, 1, 90, 2, 90, 3, 90};
      zigzagSeq = new int[]{0, 90, 1, 90, 0, 90, 1, 90, 0, 90, 1, 90, 0, 90, 1, 90, 0, -360};
      spinSeq = new int[]{0, 360, 1, 90, 0, 90, 2, -270, 2, 90, 1, 90, 2, -270, 2, 90, 1, 90, 0, 90, 1, 90};
      flipSeq = new int[]{0, 180, 1, 180, 0, 180, 1, 180, 0, 180, 2, 180, 0, 180, 1, 180};
      wobbleSeq = new int[]{0, 90, 1, 90, 0, 90, 2, -180, 2, 90, 1, 90, 2, -180, 2, 90, 1, 90, 0, 90, 1, 90};
      bounceSeq = new int[]{0, 450, 1, 450, 1, 450, 2, 450, 1, 450};
      pulseSeq = new int[]{32, 1350, 48, 1350, 0, 1350, 48, 1350, 32, 1350, 16, 1350, 0, 1350, 16, 1350};
      // Several arrays depend on Utils.sheetProperty and TileMap fields. They are built only once,
      // on the first construction, so those values must be ready by then, and later changes are
      // not picked up.
      if (Utils.sheetProperty(155, 2) > 2) {
         dirSeq = new int[]{0, 90, 0, -180, 1, 90, 1, -180, 2, 90, 2, -180, 3, -270, 4, 90, 4, -180, 5, 90, 5, -180};
      } else {
         dirSeq = new int[]{0, 90, 0, -180, 1, 90, 1, -180};
      }

      sweepSeq = new int[]{0, 90, 1, 90, 2, 90, 3, 90, 4, 90, 5, 90};
      if (Utils.sheetProperty(34, 2) > 1) {
         blinkSeq = new int[]{0, 90, 0, -720, 1, 90, 1, -720};
      } else {
         // A duration of 0 holds its step forever, so this fallback shows value 0 and never
         // changes; the same holds for rollSeq, and turnSeq ends by holding -1.
         blinkSeq = new int[]{0, 0};
      }

      fallSeq = new int[]{0, -270, 1, -270, 2, -270, 3, -270, 4, -270, 5, -270, 6, -270};
      if (Utils.sheetProperty(30, 2) > 1) {
         rollSeq = new int[]{0, 450, 1, 360, 2, 270, 0, 180, 1, 180, 2, 180, 0, 90, 1, 90, 2, 90, 0, 90, 1, 90, 2, 90, 0, 90, 1, 90, 2, 90, 0, 180, 1, 180, 2, 180, 0, 270, 1, 360, 2, 450, 0, 0};
      } else {
         rollSeq = new int[]{0, 0};
      }

      leftRightSeq = new int[]{0, -TileMap.wallOverlayWait, 0, TileMap.wallOverlayStep, 1, -TileMap.wallOverlayWait, 1, TileMap.wallOverlayStep, 2, -TileMap.wallOverlayWait, 2, TileMap.wallOverlayStep, 3, -TileMap.wallOverlayWait, 3, TileMap.wallOverlayStep};
      upDownSeq = new int[]{0, -TileMap.wallWait, 0, TileMap.wallStep, 1, -TileMap.wallWait, 1, TileMap.wallStep, 2, -TileMap.wallWait, 2, TileMap.wallStep, 3, -TileMap.wallWait, 3, TileMap.wallStep};
      diagonalSeq = new int[]{0, -TileMap.edgeWait, 0, TileMap.edgeStep, 1, -TileMap.edgeWait, 1, TileMap.edgeStep, 2, -TileMap.edgeWait, 2, TileMap.edgeStep, 3, -TileMap.edgeWait, 3, TileMap.edgeStep};
      turnSeq = new int[]{0, 90, 1, 90, 2, 90, 3, 90, 4, 90, 5, 90, -1, 0};
      tiltSeq = new int[]{0, 90, 1, 90, 2, 90};
      glintSeq = new int[]{16459, 1800, 16459, -4500, 16460, 1800, 16460, -4500};
   }

   public static void tickAll() {
      for(int position = 0; position < instances.size(); ++position) {
         ((Sequencer)instances.elementAt(position)).advance();
      }

   }

   public final void advance() {
      if (this.sequence != null) {
         // Advances at most one step per call even if several deadlines have passed; index moves
         // by 2 to the next pair and wraps, so sequences loop.
         if (this.deadline < this.currentTime()) {
            this.index = (this.index + 2) % this.sequence.length;
            this.applyStep();
         }
      }
   }

   public final void setSequence(int[] steps) {
      // Passing the array that is already running does not restart it, so callers may set it every
      // frame; a held or stopped sequencer does restart from the first pair.
      if (this.sequence != steps || this.deadline == Integer.MAX_VALUE) {
         this.sequence = steps;
         this.index = 0;
         this.applyStep();
      }
   }

   private final void applyStep() {
      if (this.sequence != null) {
         this.currentValue = this.sequence[this.index];
         int duration;
         // Example: a duration of -180 gives a deadline of now plus Utils.randomIndex(180).
         if ((duration = this.sequence[this.index + 1]) == 0) {
            this.deadline = Integer.MAX_VALUE;
         } else if (duration > 0) {
            this.deadline = this.currentTime() + duration;
         } else {
            this.deadline = this.currentTime() + Utils.randomIndex(Math.abs(duration));
         }
      } else {
         // With no sequence, the sequencer rests at value 0 and never advances.
         this.index = 0;
         this.currentValue = 0;
         this.deadline = Integer.MAX_VALUE;
      }
   }

   public final void randomizeIndex() {
      if (this.sequence != null) {
         // Halving and then shifting left clears the low bit, so index lands on a value slot: a
         // draw of 13 becomes 12, and modulo a length of 8 that gives 4. Every array built here
         // has even length, so the result stays even.
         this.index = Utils.randomIndex(Integer.MAX_VALUE) / 2 << 1;
         this.index %= this.sequence.length;
      }

      this.applyStep();
   }

   private final int currentTime() {
      return this.useGameClock ? GameState.gameTime : HG.elapsedTime;
   }

   public final void stop() {
      // Freezes currentValue; a later setSequence with the same array restarts it because of the
      // Integer.MAX_VALUE check.
      this.deadline = Integer.MAX_VALUE;
   }

   public final void unregister() {
      instances.removeElement(this);
   }

   public static void clearAll() {
      instances.removeAllElements();
   }

   /**
    * The byte argument is not read; this form only selects HG.elapsedTime as the clock.
    */
   public Sequencer(byte tag) {
      instances.addElement(this);
      if (quarterTurnSeq == null) {
         initSequences();
      }

   }

   public Sequencer() {
      instances.addElement(this);
      if (quarterTurnSeq == null) {
         initSequences();
      }

      this.useGameClock = true;
   }

   public Sequencer(int[] steps) {
      instances.addElement(this);
      if (quarterTurnSeq == null) {
         initSequences();
      }

      this.setSequence(steps);
   }
}
