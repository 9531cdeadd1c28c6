/*
 * Routes each frame's tick, key presses, key releases and painting to GameState or GameScreen
 * according to HG.getImageIndex(). Index 1 and index 2 each select a different handler, and tick
 * also handles index 0 by opening a screen. Menu actions and numbered commands start games, saves
 * and loaders and change save bytes. configureState applies Utils flags and sheets for a numbered
 * state, and the paint helpers draw the wipe, the cached overlay panel and the loading bar.
 */
package unnamed;

import game.HG;

import javax.microedition.lcdui.Graphics;

public final class Stage {
   /**
    * Built the first time paintOverlay runs while HG.ready is set, then reused. Nothing here
    * clears it, so its width stays the screen width from when it was built.
    */
   private static Panel overlay = null;

   public static void tick() {
      // Index 0 opens a screen instead of updating: an existing screen is sent home, otherwise
      // Resources(39) is pushed. Indexes other than 0 to 2 do nothing.
      switch(HG.getImageIndex()) {
      case 0:
         if (HG.hasScreen()) {
            HG.currentScreen().openHome();
         } else {
            HG.pushScreen(new Resources(39));
         }
         break;
      case 1:
         GameState.update();
         Utils.refresh();
         break;
      case 2:
         GameScreen.tick();
      }

   }

   public static void showSoundQuestion() {
      HG.pushScreen(new Resources(53));
   }

   /**
    * Always returns -1. States 0 and 2 share flags 1 and 128 and the same five kept sheets. State 0
    * also marks track 0, sets the loading start to 30 and clears flags 32, 64, 8, 4 and 2. States 3
    * and 4 keep sheets 12 and 13 with different flags and tracks. Any other state, such as 1,
    * changes only flag 16.
    */
   public static int configureState(int state) {
      switch(state) {
      case 0:
         Utils.markTrack(0);
         Utils.setLoadStart(30);
         Utils.setFlag(32, false);
         Utils.setFlag(64, false);
         Utils.setFlag(8, false);
         Utils.setFlag(4, false);
         Utils.setFlag(2, false);
         Utils.setFlag(1, true);
         Utils.setFlag(128, true);
         Utils.keepSheet(165, true);
         Utils.keepSheet(151, true);
         Utils.keepSheet(149, true);
         Utils.keepSheet(150, true);
         Utils.keepSheet(113, true);
         break;
      case 2:
         Utils.setFlag(1, true);
         Utils.setFlag(128, true);
         Utils.keepSheet(165, true);
         Utils.keepSheet(151, true);
         Utils.keepSheet(149, true);
         Utils.keepSheet(150, true);
         Utils.keepSheet(113, true);
         break;
      case 3:
         Utils.setFlag(1, false);
         Utils.keepSheet(12, true);
         Utils.keepSheet(13, true);
         Utils.setFlag(2, false);
         Utils.setFlag(32, true);
         Utils.setFlag(64, true);
         Utils.setFlag(1024, true);
         Utils.setFlag(256, true);
         Utils.setFlag(512, true);
         Utils.setFlag(8, true);
         Utils.setFlag(4, true);
         Utils.setFlag(128, true);
         Utils.markTrack(2);
         Utils.markTrack(3);
         Utils.markTrack(4);
         break;
      case 4:
         Utils.setFlag(32, false);
         Utils.setFlag(64, false);
         Utils.setFlag(8, false);
         Utils.setFlag(1, false);
         Utils.keepSheet(12, true);
         Utils.keepSheet(13, true);
         Utils.setFlag(2, true);
         Utils.setFlag(4, true);
         Utils.setFlag(128, true);
         Utils.markTrack(0);
         Utils.markTrack(5);
      }

      Utils.setFlag(16, true);
      return -1;
   }

   public static void onMenuAction(int action) {
      switch(action) {
      case 1:
         GameState.continueGame();
         break;
      case 2:
         GameScreen.enterMap();
      }

   }

   public static void onCommand(int command, int arg) {
      switch(command) {
      case 2:
         // An arg of -2 skips the new game, so the loader runs with whatever map GameState
         // already holds.
         if (arg != -2) {
            GameState.startNewGame();
            GameState.map = new TileMap(arg);
            Menu.usePlay(shop.Shop.CAMPAIGN);
         }

         HG.startLoader(3, 0, 12289);
         break;
      case 4:
         GameState.save(false);
         break;
      case 5:
         GameState.save(true);
         break;
      case 7:
         if (GameState.map != null) {
            GameState.endLevel(false);
         }

         HG.startLoader(4, 0, 12290);
         break;
      case 15:
         // The language is the current screen's selection, so a screen must be showing when command
         // 15 arrives.
         int language = HG.currentScreen().selectedIndex;
         Utils.getLanguages().elementAt(language);
         Utils.setLanguage(language);
         HG.startLoader(1, 0, 6145);
         break;
      case 19:
         HG.writeSaveByte(0, 0);
         // If bytes 4 and 5 are both zero, byte 4 becomes 100. Command 20 zeroes both, so a later
         // command 19 writes 100 into byte 4 again.
         if (HG.readSaveByte(4) == 0 && HG.readSaveByte(5) == 0) {
            HG.writeSaveByte(4, 100);
         }

         HG.readSaveByte(4);
         HG.handleCommand(6147, 0);
         break;
      case 20:
         HG.writeSaveByte(4, 0);
         HG.writeSaveByte(5, 0);
         HG.handleCommand(6147, 0);
      }

   }

   /**
    * Uses the same index mapping as tick and paint and returns false for other indexes. On index
    * 1, a key 8 that GameScreen.handleKey leaves unhandled is still consumed and posts event 51.
    */
   public static boolean handleKey(int key, boolean repeated, boolean held) {
      boolean handled = false;
      switch(HG.getImageIndex()) {
      case 1:
         if (!(handled = GameScreen.handleKey(key, held)) && key == 8) {
            handled = true;
            HG.postEvent(51);
         }
         break;
      case 2:
         handled = GameScreen.handleAction(key);
      }

      return handled;
   }

   public static boolean handleRelease(int key) {
      boolean handled = false;
      switch(HG.getImageIndex()) {
      case 1:
         handled = GameScreen.handleRelease(key);
         break;
      case 2:
         // On index 2 the result ignores the key: it is true whenever a dialog is open.
         handled = GameScreen.isDialogOpen();
      }

      return handled;
   }

   // Debug cheat codes, each one resumes the game afterwards.
   public static void applyCheat(long code) {
      if (code == 1999077922L) {
         // Tops the enemy list up to 300. With 120 units, 180 are spawned. With 300 or more,
         // count is zero or negative and the loop does not run.
         int count = 300 - Unit.enemies.size();

         for(int i = 0; i < count; ++i) {
            Utils.spawn(Unit.create(4));
         }

         HG.setPaused(false);
      } else if (code == 8118418552691L) {
         for(int i = 0; i < GameState.slotUsed.length; ++i) {
            GameState.slotUsed[i] = true;
            GameState.slotStates[i] = 0;
         }

         HG.setPaused(false);
         GameState.endLevel(true);
      } else if (code == 493093L) {
         GameState.refillStock();
         HG.setPaused(false);
      } else if (code == 31074L) {
         GameState.addStockEntry(Unit.workers.size() | 720896);
         HG.setPaused(false);
      } else if (code == 468807L) {
         Dispatcher.setEnabled(false);
         HG.setPaused(false);
      } else if (code == 22886L) {
         Dispatcher.setEnabled(true);
         HG.setPaused(false);
      } else if (code == 3704947L) {
         // Adds one but never exceeds index: points 4 with index 5 gives 5, and repeating leaves
         // it at 5.
         GameState.points = Math.min(++GameState.points, GameState.index);
         HG.setPaused(false);
      } else if (code == 5474150L) {
         GameState.points = GameState.index;
         HG.setPaused(false);
      } else if (code == 8939330L) {
         GameState.points = GameState.index = Dispatcher.phaseLengths.length;
         HG.setPaused(false);
      } else if (code == 354438L) {
         GameState.addStockAll(new int[]{1115112});
         HG.setPaused(false);
      } else if (code == 2564936L) {
         Unit.createMany(0, 5);
         HG.setPaused(false);
      } else if (code == 468518L) {
         Unit.createMany(2, 5);
         HG.setPaused(false);
      } else if (code == 341574L) {
         Unit.createMany(3, 5);
         HG.setPaused(false);
      } else if (code == 230034L) {
         GameState.morale = 0;
         HG.setPaused(false);
      } else if (code == 402018L) {
         GameState.morale = 100;
         HG.setPaused(false);
      } else if (code == 3351863L) {
         GameState.enableTimed();
         HG.setPaused(false);
      } else if (code == 5457446L) {
         GameState.disableTimed();
         HG.setPaused(false);
      } else if (code == 9725495L) {
         HG.setPaused(false);
         GameState.endLevel(true);
      } else if (code == 354103L) {
         HG.setPaused(false);
         GameState.endLevel(false);
      } else if (code == 600419L) {
         GameState.penalty += 10;
         HG.setPaused(false);
      } else if (code == 7751303L) {
         GameState.bonus += 10;
         HG.setPaused(false);
      }

   }

   public static void paint(Graphics graphics) {
      switch(HG.getImageIndex()) {
      case 1:
         GameState.paint(graphics);
         break;
      case 2:
         GameScreen.drawMap(graphics);
      }

   }

   // Closes black bars from top and bottom; step 66 covers the whole screen.
   public static void paintWipe(Graphics graphics, int phase, int step) {
      graphics.setColor(0);
      if (step == 66) {
         graphics.fillRect(0, 0, Utils.screenWidth, Utils.screenHeight);
      } else {
         // Each bar is half of step/66 of the screen height, so the two bars meet at 66. For
         // height 320 and step 33, each bar is 320*33/66/2 = 80 pixels.
         int barHeight = step == 0 ? 0 : Utils.screenHeight * step / 66 / 2;
         graphics.fillRect(0, 0, Utils.screenWidth, barHeight);
         graphics.fillRect(0, Utils.screenHeight - barHeight, Utils.screenWidth, barHeight);
      }

   }

   public static void paintOverlay(Graphics graphics) {
      HG.paintScreens(graphics);

      // Tile 15 is repeated over the whole screen on top of the painted screens.
      for(int x = 0; x < Utils.screenWidth; x += Utils.scaledWidth(15)) {
         for(int y = 0; y < Utils.screenHeight; y += Utils.scaledHeight(15)) {
            Utils.drawBitmap(graphics, x, y, 15);
         }
      }

      if (HG.ready) {
         // On the first ready frame the panel is only built, and drawing starts on the next frame.
         // Its height allows one line for each wrapped line of texts 233 and 234, plus one line
         // for the key-name text.
         if (overlay == null) {
            int lineCount = 0 + Utils.wrapText(Utils.getText(233), Utils.fontOf(2), Utils.screenWidth - 10).length + Utils.wrapText(Utils.getText(234), Utils.fontOf(2), Utils.screenWidth - 10).length;
            ++lineCount;
            overlay = new Panel(Utils.screenWidth - 10, Utils.fontHeight(2) * lineCount, 0);
            overlay.addLine(Utils.getText(233), new int[]{3, -1, -1, 2, 1, 16777215, 0});
            overlay.addLine(Utils.getText(234), new int[]{3, -1, -1, 2, 1, 16777215, 0});
            overlay.addLine(Utils.getText(HG.firstKeyNameId(1)), new int[]{3, -1, -1, 2, 1, 16777215, 0});
         } else {
            // The title panel is rebuilt every frame. It uses text 126 when levelType is negative,
            // otherwise 65672 plus levelType, so levelType 2 gives 65674.
            if (GameState.map != null) {
               int textId = 126;
               if (GameState.map.levelType >= 0) {
                  textId = 65672 + GameState.map.levelType;
               }

               int titleLines = Utils.wrapText(Utils.getText(textId), Utils.fontOf(2), Utils.screenWidth - 10).length;
               Panel title = new Panel(Utils.screenWidth - 10, Utils.fontHeight(2) * titleLines, 0);
               title.addLine(Utils.getText(textId), new int[]{3, -1, -1, 2, 1, 16777215, 0});
               title.draw(graphics, Utils.screenWidth >> 1, 0, 17);
            }

            overlay.draw(graphics, Utils.screenWidth >> 1, Utils.screenHeight >> 1, 3);
         }
      }

   }

   public static void paintBar(Graphics graphics, int mode, int percent) {
      // The bar is two thirds of the width wide and one thirteenth of the height tall, and ends at
      // two thirds of the height. For 240x320 this gives height 24, width 160, left 40 and top
      // 213-24 = 189, and 50 percent fills 80 pixels.
      int barHeight = Utils.screenHeight / 13;
      int barWidth = (Utils.screenWidth << 1) / 3;
      int left = (Utils.screenWidth - barWidth) / 2;
      int top = (Utils.screenHeight << 1) / 3 - barHeight;
      int fillWidth = barWidth * percent / 100;
      switch(mode) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
         Utils.drawBackdrop(graphics, 0);
         int third = barWidth / 3;
         graphics.setColor(8037626);
         graphics.drawRect(left - 1, top - 1, third, barHeight + 1);
         graphics.setColor(16053492);
         graphics.drawRect(left + third, top - 1, third, barHeight + 1);
         graphics.setColor(14040615);
         graphics.drawRect(left + (third << 1), top - 1, third, barHeight + 1);
         // Clipping to the filled width lets all three segments be filled in full while only the
         // filled part shows. The clip is then reset so later drawing is not cut off.
         graphics.setClip(left, top, fillWidth, barHeight);
         graphics.setColor(8037626);
         graphics.fillRect(left, top, third, barHeight);
         graphics.setColor(16053492);
         graphics.fillRect(left + third, top, third, barHeight);
         graphics.setColor(14040615);
         graphics.fillRect(left + (third << 1), top, third, barHeight);
         graphics.setClip(0, 0, Utils.screenWidth, Utils.screenHeight);
         if (HG.ready) {
            Utils.drawText(graphics, Utils.screenWidth / 2, Utils.screenHeight / 2, Utils.getText(228), 1, 3, 0, 16053492, 16053492);
         }
         break;
      case 5:
         Utils.drawBackdrop(graphics, 0);
         graphics.setColor(-1);
         Utils.drawText(graphics, Utils.screenWidth / 2, Utils.screenHeight / 2, Utils.getText(228), 2, 3, 0, -1, -1);
      }

   }

   private Stage() {
   }
}
