package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.Resources;

// Issue 2: a player starts the game and arrives at the main menu, screen 39, whose items come from /mt.
public class StartTest {
   @Test
   public void startReachesMainMenuAndItsSelectionMoves() {
      Harness.start();
      assertTrue("two languages ship, so the language list comes first", Harness.waitForScreen(48));
      Harness.press(Harness.FIRE);
      assertTrue("the sound question follows the language", Harness.waitForScreen(53));
      Harness.press(Harness.FIRE);
      assertTrue("the splash ends in the main menu", Harness.waitForScreen(39));
      Resources menu = HG.currentScreen();
      assertEquals(6, menu.itemCount);
      int first = menu.selectedIndex;
      Harness.press(Harness.DOWN);
      assertEquals(first + 1, menu.selectedIndex);
      Harness.press(Harness.UP);
      assertEquals(first, menu.selectedIndex);
   }
}
