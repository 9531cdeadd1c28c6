package unnamed;

import game.HG;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import shop.Shop;

/*
 * The game's front to the shop, the outside purchase service (stand-in shop.Shop, which answers
 * unpaid). init asks the shop at the first load whether this copy is the trial, and usePlay counts
 * the trial's plays down. open(1) (command 24577, which command 18 sends from the "Buy" and "Shop"
 * entries) shows the shop's page on a native Form of its own, since HG neither ticks nor paints
 * while it is active (HG state 10, reached when no screen is left, e.g. after HG closed the popup
 * that sent the command). Back hands the display back to the Displayable that was showing, HG's
 * canvas.
 */
public final class Menu implements CommandListener {
   private static final Menu listener = new Menu();
   private static Form page;
   private static Command buy;
   private static Command back;
   private static Displayable previous;
   private static boolean active;

   // Record 4 keeps the trial's plays left (campaign, then custom map), so a restart gives none back.
   private static final int PLAYS = 4;

   // At the first load: the shop's word on this copy (trial or bought), and the trial's plays per
   // mode left in record 4, or the shop's allowance while the record is empty.
   public static void init() {
      Utils.soundOn = !Shop.isBought();
      DataInputStream in = Utils.openReadStream(PLAYS);
      try {
         Utils.sfxTimer = in.readInt();
         Utils.musicTimer = in.readInt();
      } catch (IOException empty) {
         Utils.musicTimer = Shop.trialPlays(Shop.CUSTOM_MAP);
         Utils.sfxTimer = Shop.trialPlays(Shop.CAMPAIGN);
      }
   }

   // A level of mode (Shop.CAMPAIGN or Shop.CUSTOM_MAP) starts: the trial uses one of its plays.
   public static void usePlay(int mode) {
      if (!Utils.soundOn) {
         return;
      }
      if (mode == Shop.CAMPAIGN) {
         Utils.sfxTimer--;
      } else {
         Utils.musicTimer--;
      }
      DataOutputStream out = Utils.openWriteStream(PLAYS);
      try {
         out.writeInt(Utils.sfxTimer);
         out.writeInt(Utils.musicTimer);
      } catch (IOException ignored) {
      }
      Utils.closeStream();
   }

   // Shows shop page m (1: the full game) and takes the display until Back.
   public static void open(int m) {
      page = new Form(Utils.getText(1030));
      page.append(Utils.getText(Utils.soundOn ? 1110 : 1111));
      buy = new Command(Utils.getText(1112), Command.OK, 1);
      back = new Command(Utils.getText(1113), Command.BACK, 1);
      if (Utils.soundOn) {
         page.addCommand(buy);
      }
      page.addCommand(back);
      page.setCommandListener(listener);
      Display display = Display.getDisplay(HG.instance);
      if (!active) {
         previous = display.getCurrent();
      }
      active = true;
      display.setCurrent(page);
   }

   public static boolean isActive() {
      return active;
   }

   // Keys HG hands on in state 10, i.e. when its canvas came back while the page is open: the
   // right soft key (8) leaves, any other key shows the page again.
   public static boolean keyPressed(int action) {
      if (action == 8) {
         close();
      } else {
         Display.getDisplay(HG.instance).setCurrent(page);
      }
      return true;
   }

   public void commandAction(Command c, Displayable d) {
      if (c == buy) {
         // The shop's answer; the licence itself is read again only at the next start (init).
         page.append(Utils.getText(Shop.buy() ? 1114 : 1115));
      } else {
         close();
      }
   }

   private static void close() {
      active = false;
      if (previous != null) {
         Display.getDisplay(HG.instance).setCurrent(previous);
      }
   }

   private Menu() {
   }
}
