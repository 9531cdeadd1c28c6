/*
 * STAND-IN for an outside part that does not ship: the shop (purchase service) that sells the full
 * game to a copy running as the trial. The first commit reads its answer (Utils.soundOn, musicTimer,
 * sfxTimer, through Menu) but holds no code of it. This stand-in answers as for a copy nobody has
 * paid for: isBought() is always false and buy() never succeeds, so the trial stays in force. Its
 * trial allows a fixed number of plays of each mode, which the game counts down (Menu.usePlay).
 */
package shop;

public final class Shop {
   public static final int CAMPAIGN = 0;
   public static final int CUSTOM_MAP = 1;
   // The plays of each mode that the trial allows.
   private static final int TRIAL_PLAYS = 3;

   // Whether the full game has been bought for this copy: never, with this stand-in.
   public static boolean isBought() {
      return false;
   }

   // Plays of the mode (CAMPAIGN or CUSTOM_MAP) that the trial allows in all.
   public static int trialPlays(int mode) {
      return TRIAL_PLAYS;
   }

   // Asks to buy the full game; answers whether the purchase went through: never, with this stand-in.
   public static boolean buy() {
      return false;
   }

   private Shop() {
   }
}
