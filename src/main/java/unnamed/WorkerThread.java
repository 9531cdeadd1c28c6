/*
 * Loads game data on a separate thread. Mode 1 reloads texts and sets HG.ready straight away,
 * while mode 2 runs the full data and resource load. Every mode then runs the shared setup and
 * sets progress to 100, and callers can poll progress and result.
 */
package unnamed;

import game.HG;

public final class WorkerThread extends Thread {
   public int mode;
   public int param;
   public int result;
   public int progress = 0;

   public WorkerThread(int mode, int param, int result) {
      this.mode = mode;
      this.param = param;
      this.result = result;
   }

   public final void run() {
      try {
         switch(this.mode) {
         case 1:
            Utils.loadTexts();
            HG.ready = true;
            break;
         case 2:
            HG.initControlTable();
            Utils.loadData();

            if (Utils.getLanguages() == null || Utils.getLanguages().size() <= 1) {
               Utils.loadTexts();
            }

            Utils.prepareItems();
            Utils.loadResource("/gt");
            Utils.loadResource("/c");
            Utils.loadResource("/f");
            Utils.buildTables();
            Utils.buildFonts();
            Menu.init();
         }

         Stage.configureState(this.mode);
         Utils.reset(true);
         Utils.prepare();
         Resources.loadScreenTable();
         Utils.finishLoading();
         // HG.ready is set here only when the language list is missing or has one entry; mode 1
         // has already set it.
         if (Utils.getLanguages() == null || Utils.getLanguages().size() <= 1) {
            HG.ready = true;
         }

         this.progress = 100;
         HG.sleepFor(200L);
         System.gc();
      } catch (Throwable error) {
         // Catching Throwable also covers errors such as running out of memory; result -1 marks
         // the failure.
         this.result = -1;
      }

   }
}
