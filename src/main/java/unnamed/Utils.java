package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Utils {
   public static int screenWidth;
   public static int screenHeight;
   public static boolean soundOn;
   public static int musicTimer;
   public static int sfxTimer;
   public static void addTimer(int ms) { }
   public static void applySettings() { }
   public static void beginWrite() { }
   public static void buildLists() { }
   public static void buildTables() { }
   public static void clearSlot(int i) { }
   public static void clearSlots() { }
   public static void closeStream() { }
   public static int colorOf(int i) { return 0; }
   public static int computeWave(int a, int b, int c, int t, int period) { return 0; }
   public static int cos(int a) { return 0; }
   public static void drawBackdrop(Graphics g, int i) { }
   public static void drawBackground(Graphics g) { }
   public static void drawBitmap(Graphics g, int x, int y, int id) { }
   public static void drawIcon(Graphics g, int x, int y, int id, int frame) { }
   public static void drawLayout(Graphics g, int[] cache, String text, int font) { }
   public static void drawScreen(Graphics g, Resources state) { }
   public static void drawScreenOverlay(Graphics g, Resources state) { }
   public static void drawSplashOverlay(Graphics g, int index) { }
   public static void drawSprite(Graphics g, int x, int y, int id, int frame, int anchor) { }
   public static void drawText(Graphics g, int x, int y, String text, int font, int anchor, int style, int c1, int c2) { }
   public static void drawFrame(Graphics g, int x, int y, int w, int h, int id) { }
   public static void fillRect(Graphics g, int x, int y, int w, int h) { }
   public static void fillScreen(Graphics g, int rgb) { }
   public static void finishLoading() { }
   public static int fontHeight(int font) { return 0; }
   public static Font fontOf(int font) { return null; }
   public static Vector getItems() { return null; }
   public static String getText(int id) { return null; }
   public static boolean hasFlag(int n) { return false; }
   public static boolean hasOption(int record) { return false; }
   public static int iconSpacing(int id, int frame) { return 0; }
   public static void initDefaults() { }
   public static void initTimers(int a, int b, int c, int d, int e, int f, int g, int h) { }
   public static int internString(String s) { return 0; }
   public static boolean isStorageReady() { return false; }
   public static boolean isWriteOk() { return false; }
   public static int[] layoutText(int[] cache, String text, int x, int y, int w, int h, int flags, int c1, int c2) { return null; }
   public static void loadData() { }
   public static void loadResource(String name) { }
   public static int measureText(String text, Font font) { return 0; }
   public static String[] wrapText(String text, Font font, int width) { return null; }
   public static int metric(int id, int frame) { return 0; }
   public static void onPause() { }
   public static void onResume() { }
   public static DataInputStream openReadStream(int record) { return null; }
   public static InputStream openResource(String name) { return null; }
   public static DataOutputStream openWriteStream(int record) { return null; }
   public static int pick(int id, int prop) { return 0; }
   public static void playEffect(int id) { }
   public static void playMusic(int track) { }
   public static void prepare() { }
   public static void prepareItems() { }
   public static void prepareLoad() { }
   public static boolean randomBool() { return false; }
   public static int randomIndex(int n) { return 0; }
   public static int randomRange(int lo, int hi) { return 0; }
   public static void readHeader(DataInputStream in) { }
   public static int[] readIntArray(DataInputStream in) { return null; }
   public static void refresh() { }
   public static void refreshBuilding(Building b) { }
   public static int registerString(String s, boolean b) { return 0; }
   public static void releaseUnit(Unit u) { }
   public static void reloadSettings() { }
   public static void reset(boolean b) { }
   public static void resetClip(Graphics g) { }
   public static void runScreen(Resources state, int screen) { }
   public static int scaledHeight(int id) { return 0; }
   public static int scaledWidth(int id) { return 0; }
   public static void selectSlot(int record) { }
   public static void setCounter(int slot, int id) { }
   public static void setFlag(int mask, boolean on) { }
   public static void setLayer(int n) { }
   public static void setPage(int n) { }
   public static void setRule(int id, boolean on) { }
   public static int sin(int a) { return 0; }
   public static int soundPriority(int id) { return 0; }
   public static void spawn(Unit u) { }
   public static int tileImage(int i) { return 0; }
   public static void updateSpawns() { }
   public static void updateStation(Station s) { }
   public static int wobble(int frame, int prop) { return 0; }
   public static void writeHeader(DataOutputStream out) { }
   public static void writeIntArray(DataOutputStream out, int[] a) { }
}
