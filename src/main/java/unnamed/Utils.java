package unnamed;

import game.HG;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;

/**
 * The engine: screen size, loading of the jar's data and images (marked by Stage.configureState),
 * texts per language, fonts, colours, sprite sheets and their drawing, random numbers and
 * trigonometry, the record store, settings and sound, and the level services of the enemy side
 * (waves, homes of enemy units).
 */
public final class Utils {
   // soundOn (a misnomer; no sound): true while this copy runs as the TRIAL, i.e. while the shop
   // (the outside purchase service; stand-in shop.Shop, which answers unpaid) has not sold it the
   // full game. Resources reads it: main-menu item 1 becomes "Buy the full game" (text 50, screen
   // 49), the pause menu's save entry opens screen 50 instead of 56/57, and screen 40 drops a mode
   // whose trial plays are used up. Only the shop's answer in Menu.init sets it; no key, setting or
   // class of the game clears it, and until then the copy counts as the trial.
   public static boolean soundOn = true;
   // musicTimer / sfxTimer (misnomers): plays of the custom map / the campaign that the trial still
   // allows, set by Menu.init and counted down by Menu.usePlay. Read only while soundOn; at 0
   // screen 40 drops that mode.
   public static int musicTimer;
   public static int sfxTimer;

   // runScreen: fills the two "cannot save" pages when they open. 49 is the trial's buy offer: its
   // text above the table's "Buy" (command 18, the shop). 50 says why the level is not saved: after
   // a refused record write (GameState.endLevel posts 50 when isWriteOk fails, with the session
   // already reset) it names the full or unavailable memory and leads on to the campaign map
   // (command 7, also on the right soft key); otherwise it is the trial's page from the pause menu
   // and offers the shop. Below comes the table's "Quit without saving" (command 4).
   public static void runScreen(Resources state, int screen) {
      boolean failed = !isWriteOk();
      state.insertItem(new int[] {101, 0, 0, screen == 49 ? (soundOn ? 1100 : 1101) : (failed ? 1103 : 1102), 17}, 0);
      if (screen == 50) {
         state.insertItem(new int[] {201, 0, 0, failed ? 1031 : 1030, failed ? 7 : 18, -1}, 1);
         if (failed) {
            state.rightCommand = 7;
            state.rightLabel = 16519;
         }
      }
   }

   // writeFailed: true while the record store refuses writes (full or unavailable),
   // i.e. the last write failed; GameState then skips writing the campaign progress (saveSlots).
   // A new attempt (beginWrite) clears it.
   public static boolean writeFailed() {
      return !isWriteOk();
   }

   // ---------------------------------------------------------------- screen
   // The canvas size; HG writes it at start and whenever the canvas reports a new size.
   public static int screenWidth;
   public static int screenHeight;

   // ---------------------------------------------------------------- loading
   // Sheet ids run from 0 to SHEETS - 1, music tracks from 0 to TRACKS - 1.
   private static final int SHEETS = 256;
   private static final int TRACKS = 8;
   // Resource files read by loadResource and kept until finishLoading: name -> byte[].
   private static final Hashtable files = new Hashtable();
   // Language names from /l (line i = language i) and the chosen language.
   private static Vector languages = null;
   private static int language = 0;
   // Asset marks set by Stage.configureState: the group bits (setFlag) and the sheets kept by id
   // (keepSheet) stay until changed; the music tracks (markTrack) and the loading bar's start
   // (setLoadStart) count for the next load only.
   private static int assetFlags = 0;
   private static final boolean[] keptSheets = new boolean[SHEETS];
   private static final boolean[] markedTracks = new boolean[TRACKS];
   private static boolean tracksMarked = false;
   private static int loadStart = 0;

   // ---------------------------------------------------------------- sheets (/gt)
   // Per sheet: width, height, frame count, variant count, x offset, y offset, vertical offset
   // (sheetProperty's properties 0 to 6), then the asset groups that load its image and its run of
   // global frame ids (first, count). Null for an id that /gt does not list.
   private static int[][] sheets = new int[SHEETS][];
   // Per sheet, the record of its plain frames (as globalFrames, with index -1: the frame drawn).
   private static int[][] sheetFrames = new int[SHEETS][];
   // Per global frame 16384+n: width, height, sheet, index in its run, x offset, y offset, and
   // the frame's corner in the image (-1: the cell of its index).
   private static int[][] globalFrames = new int[0][];
   // Frames of a sheet with their own size: [sheet][frame] -> the same kind of record.
   private static int[][][] frameOverrides = new int[SHEETS][][];
   // The loaded image of each sheet, /g<id>.png.
   private static final Image[] images = new Image[SHEETS];

   // ---------------------------------------------------------------- texts
   // Dynamic texts (internString, registerString) get ids from this bit up, far above the ids of
   // the text files (which use bit 16, e.g. 65559).
   private static final int DYNAMIC_TEXT = 0x1000000;
   private static Hashtable texts = new Hashtable();
   private static final Vector dynamicTexts = new Vector();

   // ---------------------------------------------------------------- colours and fonts
   private static int[] palette = new int[0];
   private static Font[] fonts = new Font[0];

   // ---------------------------------------------------------------- random and trigonometry
   private static final Random random = new Random();
   // sin of 0..90 degrees in 16.16 fixed point.
   private static final int[] SINES = new int[91];

   // ---------------------------------------------------------------- record store
   // Records 0 to 4 (settings, campaign, level save, custom-map save, the trial's plays) are the
   // records 1 to 5 of one record store. An empty record counts as deleted.
   private static final String STORE = "HG";
   private static final int RECORDS = 5;
   private static ByteArrayOutputStream writeBuffer = null;
   private static int writeRecord = -1;
   private static boolean writeOk = true;

   // ---------------------------------------------------------------- sound
   // No sound files ship: effects are single tones and music is a tune of tones per track, all
   // played through Manager.playTone on one timer thread so the game never waits for them.
   private static final int NOTE_MS = 220;
   private static final int[][] tunes = new int[TRACKS][];
   private static Timer soundTimer = null;
   private static TimerTask musicTask = null;
   private static int musicTrack = -1;
   private static boolean musicPaused = false;
   private static int musicVolume = 0;
   private static int effectsVolume = 0;
   private static boolean vibration = true;
   private static int pendingVibration = 0;
   // Priority per sound id: a higher one replaces a lower one queued within 500 ms (Ambience).
   private static final int[] PRIORITIES = {
      1, 1, 1, 1, 1, 1, 1, 1, 6, 7, 3, 3, 2, 2, 1, 1, 1, 1, 5, 2,
      1, 1, 1, 1, 2, 4, 4, 4, 7, 1, 3, 1, 1, 6, 1, 1, 1, 1, 1, 1};

   // ---------------------------------------------------------------- enemy waves
   // The schedule initWaves sets and updateSpawns runs once a day: the day of the next wave
   // (-1: no waves), the least and most days between waves, the least and most units of a wave,
   // how many units each wave adds to both, the most enemy units at once (0: no limit) and the
   // waves left (0: no limit).
   private static int waveDay = -1;
   private static int waveMinGap;
   private static int waveMaxGap;
   private static int waveMin;
   private static int waveMax;
   private static int waveGrowth;
   private static int waveCap;
   private static int wavesLeft;

   static {
      for (int i = 0; i <= 90; ++i) {
         SINES[i] = (int) (Math.sin(i * Math.PI / 180.0) * 65536.0 + 0.5);
      }
   }

   // ================================================================ loading steps

   // Runs on the game thread before a loader starts: silences sound so nothing plays while the
   // assets change.
   public static void prepareLoad() {
      stopSound();
   }

   // Cold start: the language list /l.
   public static void loadData() {
      languages = new Vector();
      String[] lines = lines(readFile("/l"));
      for (int i = 0; i < lines.length; ++i) {
         String name = lines[i].trim();
         if (name.length() > 0 && name.charAt(0) != '#') {
            languages.addElement(name);
         }
      }
      language = 0;
   }

   // Loads the texts of the current language, /t<language>.
   public static void loadTexts() {
      texts = parseTexts(readFile(new StringBuffer("/t").append(language).toString()));
   }

   // Makes language i current; the next loadTexts loads its texts.
   public static void setLanguage(int i) {
      if (languages != null && i >= 0 && i < languages.size()) {
         language = i;
      }
   }

   // Cold start: a fresh random sequence and no run-time texts.
   public static void prepareItems() {
      random.setSeed(System.currentTimeMillis());
      dynamicTexts.removeAllElements();
   }

   // Reads a resource file of the jar and keeps it until finishLoading.
   public static void loadResource(String name) {
      byte[] data = readFile(name);
      if (data != null) {
         files.put(name, data);
      }
   }

   // Builds the sheet table from /gt and the palette from /c.
   public static void buildTables() {
      parseSheets((byte[]) files.get("/gt"));
      String[] lines = lines((byte[]) files.get("/c"));
      int[] colours = new int[0];
      for (int i = 0; i < lines.length; ++i) {
         String[] f = fields(lines[i]);
         if (f.length >= 2) {
            int index = Integer.parseInt(f[0]);
            if (index >= colours.length) {
               int[] grown = new int[index + 1];
               System.arraycopy(colours, 0, grown, 0, colours.length);
               colours = grown;
            }
            colours[index] = Integer.parseInt(f[1], 16);
         }
      }
      palette = colours;
   }

   // Builds the fonts from /f: id, face, style, size (the MIDP Font constants).
   public static void buildFonts() {
      String[] lines = lines((byte[]) files.get("/f"));
      Font[] list = new Font[0];
      for (int i = 0; i < lines.length; ++i) {
         String[] f = fields(lines[i]);
         if (f.length >= 4) {
            int id = Integer.parseInt(f[0]);
            if (id >= list.length) {
               Font[] grown = new Font[id + 1];
               System.arraycopy(list, 0, grown, 0, list.length);
               list = grown;
            }
            list[id] = Font.getFont(Integer.parseInt(f[1]), Integer.parseInt(f[2]), Integer.parseInt(f[3]));
         }
      }
      fonts = list;
   }

   // Asset group bits: the sheets whose /gt groups share a set bit are loaded by prepare.
   public static void setFlag(int mask, boolean on) {
      if (on) {
         assetFlags |= mask;
      } else {
         assetFlags &= ~mask;
      }
   }

   // Keeps (or, with false, no longer keeps) sheet id loaded whatever the groups say.
   public static void keepSheet(int id, boolean on) {
      if (id >= 0 && id < SHEETS) {
         keptSheets[id] = on;
      }
   }

   // Music track n is prepared by the next load; a load that marks tracks drops the others.
   public static void markTrack(int n) {
      if (n >= 0 && n < TRACKS) {
         markedTracks[n] = true;
         tracksMarked = true;
      }
   }

   // The percentage the loading bar starts from in the next load's prepare.
   public static void setLoadStart(int n) {
      loadStart = Math.max(0, Math.min(99, n));
   }

   // With release, frees the images and tunes that the marks no longer ask for.
   public static void reset(boolean release) {
      if (release) {
         for (int id = 0; id < SHEETS; ++id) {
            if (images[id] != null && !isWanted(id)) {
               images[id] = null;
            }
         }
         if (tracksMarked) {
            for (int t = 0; t < TRACKS; ++t) {
               if (!markedTracks[t] && t != musicTrack) {
                  tunes[t] = null;
               }
            }
         }
      }
   }

   // Loads the images of the marked sheets and builds the marked tunes, moving the loading bar.
   public static void prepare() {
      int total = 0;
      for (int id = 0; id < SHEETS; ++id) {
         if (images[id] == null && isWanted(id)) {
            ++total;
         }
      }
      int done = 0;
      for (int id = 0; id < SHEETS; ++id) {
         if (images[id] == null && isWanted(id)) {
            try {
               images[id] = Image.createImage(new StringBuffer("/g").append(id).append(".png").toString());
            } catch (Exception missing) {
               // A sheet without its image draws nothing; isSheetLoaded reports it as not loaded.
            }
            HG.setLoaderStep(loadStart + (99 - loadStart) * ++done / total);
         }
      }
      for (int t = 0; t < TRACKS; ++t) {
         if (markedTracks[t] && tunes[t] == null) {
            tunes[t] = makeTune(t);
         }
      }
   }

   // Ends a load: the one-load marks are cleared, the raw files dropped and the saved settings
   // applied to the sound.
   public static void finishLoading() {
      for (int t = 0; t < TRACKS; ++t) {
         markedTracks[t] = false;
      }
      tracksMarked = false;
      loadStart = 0;
      files.clear();
      applySettings();
   }

   public static InputStream openResource(String name) {
      return Utils.class.getResourceAsStream(name);
   }

   private static boolean isWanted(int id) {
      return sheets[id] != null && (keptSheets[id] || (sheets[id][7] & assetFlags) != 0);
   }

   // True once the image of sheet n is loaded.
   public static boolean isSheetLoaded(int n) {
      return n >= 0 && n < SHEETS && images[n] != null;
   }

   // ================================================================ texts

   // The text of id in the current language, or a run-time text; a missing id gives "#id".
   public static String getText(int id) {
      if (id >= DYNAMIC_TEXT && id - DYNAMIC_TEXT < dynamicTexts.size()) {
         return (String) dynamicTexts.elementAt(id - DYNAMIC_TEXT);
      }
      String text = (String) texts.get(new Integer(id));
      return text != null ? text : new StringBuffer("#").append(id).toString();
   }

   // A text id for a run-time string (an equal string keeps its id).
   public static int internString(String s) {
      return registerString(s, false);
   }

   // A text id for a run-time string; with fresh false an equal string keeps its id, with true it
   // always gets a new one.
   public static int registerString(String s, boolean fresh) {
      if (!fresh) {
         int index = dynamicTexts.indexOf(s);
         if (index >= 0) {
            return DYNAMIC_TEXT + index;
         }
      }
      dynamicTexts.addElement(s);
      return DYNAMIC_TEXT + dynamicTexts.size() - 1;
   }

   // The language names, or null when at most one language ships.
   public static Vector getLanguages() {
      return languages != null && languages.size() > 1 ? languages : null;
   }

   // Parses a text file: lines <id>=<text>, # starts a comment, \n in a text is a line break and
   // \\ a backslash.
   static Hashtable parseTexts(byte[] data) {
      Hashtable table = new Hashtable();
      String[] lines = lines(data);
      for (int i = 0; i < lines.length; ++i) {
         String line = lines[i];
         int eq = line.indexOf('=');
         if (line.length() == 0 || line.charAt(0) == '#' || eq <= 0) {
            continue;
         }
         try {
            table.put(new Integer(Integer.parseInt(line.substring(0, eq).trim())), unescape(line.substring(eq + 1)));
         } catch (NumberFormatException notAnId) {
         }
      }
      return table;
   }

   private static String unescape(String s) {
      if (s.indexOf('\\') < 0) {
         return s;
      }
      StringBuffer out = new StringBuffer();
      for (int i = 0; i < s.length(); ++i) {
         char c = s.charAt(i);
         if (c == '\\' && i + 1 < s.length() && (s.charAt(i + 1) == 'n' || s.charAt(i + 1) == '\\')) {
            out.append(s.charAt(++i) == 'n' ? '\n' : '\\');
         } else {
            out.append(c);
         }
      }
      return out.toString();
   }

   // ================================================================ fonts and colours

   public static Font fontOf(int font) {
      return font >= 0 && font < fonts.length && fonts[font] != null ? fonts[font] : Font.getDefaultFont();
   }

   public static int fontHeight(int font) {
      return fontOf(font).getHeight();
   }

   public static int measureText(String text, Font font) {
      return text == null ? 0 : font.stringWidth(text);
   }

   // Breaks text into lines no wider than width: at line breaks, then between words, and inside a
   // word that is wider than a line. A final line break ends the last line.
   public static String[] wrapText(String text, Font font, int width) {
      Vector out = new Vector();
      if (text != null) {
         int start = 0;
         while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
               end = text.length();
            }
            wrapLine(text.substring(start, end), font, width, out);
            start = end + 1;
         }
      }
      String[] lines = new String[out.size()];
      out.copyInto(lines);
      return lines;
   }

   private static void wrapLine(String line, Font font, int width, Vector out) {
      while (font.stringWidth(line) > width) {
         int cut = line.length();
         while (cut > 1 && font.substringWidth(line, 0, cut) > width) {
            --cut;
         }
         int space = line.lastIndexOf(' ', cut);
         if (space > 0) {
            cut = space;
         }
         out.addElement(line.substring(0, cut));
         line = line.substring(cut).trim();
      }
      out.addElement(line);
   }

   // Colour i of the palette /c (0 before it is loaded).
   public static int colorOf(int i) {
      return i >= 0 && i < palette.length ? palette[i] : 0;
   }

   // ================================================================ drawing

   public static void fillScreen(Graphics g, int rgb) {
      g.setColor(rgb);
      g.fillRect(0, 0, screenWidth, screenHeight);
   }

   // The plain backdrop n: the screen in palette colour n.
   public static void drawBackdrop(Graphics g, int n) {
      fillScreen(g, colorOf(n));
   }

   // The background of a layout-4 screen: the menu background colour.
   public static void drawBackground(Graphics g) {
      fillScreen(g, colorOf(9));
   }

   // The panel of a layout-4 screen: the dialog frame (sheet 113) around its view.
   public static void drawScreen(Graphics g, Resources state) {
      int bw = scaledWidth(113);
      int bh = scaledHeight(113);
      int left = state.leftInset + 3;
      int top = state.topInset + 4;
      drawFrame(g, left - bw, top - bh, screenWidth - state.rightInset - 3 - left + 2 * bw, screenHeight - state.bottomInset - top + 2 * bh, 113);
   }

   // The overlay of a layout-4 screen: its soft keys.
   public static void drawScreenOverlay(Graphics g, Resources state) {
      if (state.leftCommand != -1) {
         drawIcon(g, 0, state.leftLabelY, 151, state.leftLabel);
      }
      if (state.rightCommand != -1) {
         drawIcon(g, state.rightLabelX, state.rightLabelY, 151, state.rightLabel);
      }
   }

   // Nothing ships to lay over the splash images: they are shown alone.
   public static void drawSplashOverlay(Graphics g, int index) {
   }

   // A see-through fill in the current colour: every other pixel row, so what lies below shows
   // between the rows.
   public static void fillRect(Graphics g, int x, int y, int w, int h) {
      for (int row = 0; row < h; row += 2) {
         g.fillRect(x, y + row, w, 1);
      }
   }

   public static void resetClip(Graphics g) {
      g.setClip(0, 0, screenWidth, screenHeight);
   }

   // A box from the nine frames of sheet id (corners, edges and centre, each edge and the centre
   // tiled); the border is the sheet's frame size.
   public static void drawFrame(Graphics g, int x, int y, int w, int h, int id) {
      int bw = scaledWidth(id);
      int bh = scaledHeight(id);
      if (bw <= 0 || bh <= 0) {
         return;
      }
      int cx = g.getClipX();
      int cy = g.getClipY();
      int cw = g.getClipWidth();
      int ch = g.getClipHeight();
      int right = x + w - bw;
      int bottom = y + h - bh;
      tilePiece(g, id, 4, x + bw, y + bh, w - 2 * bw, h - 2 * bh, cx, cy, cw, ch);
      tilePiece(g, id, 1, x + bw, y, w - 2 * bw, bh, cx, cy, cw, ch);
      tilePiece(g, id, 7, x + bw, bottom, w - 2 * bw, bh, cx, cy, cw, ch);
      tilePiece(g, id, 3, x, y + bh, bw, h - 2 * bh, cx, cy, cw, ch);
      tilePiece(g, id, 5, right, y + bh, bw, h - 2 * bh, cx, cy, cw, ch);
      tilePiece(g, id, 0, x, y, bw, bh, cx, cy, cw, ch);
      tilePiece(g, id, 2, right, y, bw, bh, cx, cy, cw, ch);
      tilePiece(g, id, 6, x, bottom, bw, bh, cx, cy, cw, ch);
      tilePiece(g, id, 8, right, bottom, bw, bh, cx, cy, cw, ch);
      g.setClip(cx, cy, cw, ch);
   }

   private static void tilePiece(Graphics g, int id, int frame, int x, int y, int w, int h, int cx, int cy, int cw, int ch) {
      if (w <= 0 || h <= 0) {
         return;
      }
      g.setClip(cx, cy, cw, ch);
      g.clipRect(x, y, w, h);
      int fw = scaledWidth(id);
      int fh = scaledHeight(id);
      for (int py = y; py < y + h; py += fh) {
         for (int px = x; px < x + w; px += fw) {
            drawSprite(g, px, py, id, frame, 0);
         }
      }
   }

   // Frame 0 of sheet id at its own offsets.
   public static void drawBitmap(Graphics g, int x, int y, int id) {
      drawIcon(g, x, y, id, 0);
   }

   // Frame frame of sheet id with its top-left corner at the frame's offsets from (x, y). A frame
   // is an index in the sheet or a global frame id 16384+n.
   public static void drawIcon(Graphics g, int x, int y, int id, int frame) {
      int[] f = frameOf(id, frame);
      if (f != null) {
         blit(g, id, frame, f, x + f[4], y + f[5]);
      }
   }

   // The same frame placed by a MIDP anchor (HCENTER 1, VCENTER 2, LEFT 4, RIGHT 8, TOP 16,
   // BOTTOM 32, BASELINE 64; 0 is TOP|LEFT) instead of its offsets.
   public static void drawSprite(Graphics g, int x, int y, int id, int frame, int anchor) {
      int[] f = frameOf(id, frame);
      if (f == null) {
         return;
      }
      if ((anchor & Graphics.HCENTER) != 0) {
         x -= f[0] / 2;
      } else if ((anchor & Graphics.RIGHT) != 0) {
         x -= f[0];
      }
      if ((anchor & Graphics.VCENTER) != 0) {
         y -= f[1] / 2;
      } else if ((anchor & 96) != 0) {
         y -= f[1];
      }
      blit(g, id, frame, f, x, y);
   }

   // Text in font at (x, y) placed by anchor (bit 2 centres it vertically); style 1 outlines it in
   // c2 under c1.
   public static void drawText(Graphics g, int x, int y, String text, int font, int anchor, int style, int c1, int c2) {
      if (text == null) {
         return;
      }
      Font f = fontOf(font);
      g.setFont(f);
      int h = (anchor & Graphics.HCENTER) != 0 ? Graphics.HCENTER : (anchor & Graphics.RIGHT) != 0 ? Graphics.RIGHT : Graphics.LEFT;
      int v = Graphics.TOP;
      if ((anchor & Graphics.VCENTER) != 0) {
         y -= f.getHeight() / 2;
      } else if ((anchor & Graphics.BOTTOM) != 0) {
         v = Graphics.BOTTOM;
      } else if ((anchor & Graphics.BASELINE) != 0) {
         v = Graphics.BASELINE;
      }
      if (style == 1) {
         g.setColor(c2);
         g.drawString(text, x - 1, y, h | v);
         g.drawString(text, x + 1, y, h | v);
         g.drawString(text, x, y - 1, h | v);
         g.drawString(text, x, y + 1, h | v);
      }
      g.setColor(c1);
      g.drawString(text, x, y, h | v);
   }

   // The marquee of a label: its box (x, middle y, width, height), flags, colours and start time.
   public static int[] layoutText(int[] cache, String text, int x, int y, int w, int h, int flags, int c1, int c2) {
      if (cache == null || cache.length < 8) {
         cache = new int[8];
      }
      cache[0] = x;
      cache[1] = y;
      cache[2] = w;
      cache[3] = h;
      cache[4] = flags;
      cache[5] = c1;
      cache[6] = c2;
      cache[7] = HG.elapsedTime;
      return cache;
   }

   // Draws a marquee: a text that fits is placed by the flags; a longer one waits a second, scrolls
   // left one pixel per 30 ms until its end shows, waits again and starts over. Clipped to the box.
   public static void drawLayout(Graphics g, int[] cache, String text, int font) {
      if (cache == null || text == null) {
         return;
      }
      int x = cache[0];
      int w = cache[2];
      g.clipRect(x, cache[1] - cache[3] / 2, w, cache[3]);
      int overflow = measureText(text, fontOf(font)) - w;
      if (overflow <= 0) {
         drawText(g, x + ((cache[4] & Graphics.HCENTER) != 0 ? w / 2 : 0), cache[1], text, font, cache[4], 1, cache[5], cache[6]);
         return;
      }
      int hold = 33;
      int step = (HG.elapsedTime - cache[7]) / 30 % (overflow + 2 * hold) - hold;
      drawText(g, x - Math.max(0, Math.min(overflow, step)), cache[1], text, font, (cache[4] & ~13) | 4, 1, cache[5], cache[6]);
   }

   // ================================================================ sheets

   public static int scaledWidth(int id) {
      return sheetProperty(id, 0);
   }

   public static int scaledHeight(int id) {
      return sheetProperty(id, 1);
   }

   // Property prop of sheet id: 0 width, 1 height, 2 frame count, 3 variant count, 4 and 5 the
   // frame offsets, 6 vertical offset; 0 for an unknown sheet.
   public static int sheetProperty(int id, int prop) {
      return id >= 0 && id < SHEETS && sheets[id] != null && prop >= 0 && prop <= 6 ? sheets[id][prop] : 0;
   }

   // Height of frame frame of sheet id.
   public static int frameHeight(int id, int frame) {
      int[] f = frameOf(id, frame);
      return f == null ? 0 : f[1];
   }

   // Width of frame frame of sheet id.
   public static int frameWidth(int id, int frame) {
      int[] f = frameOf(id, frame);
      return f == null ? 0 : f[0];
   }

   // Property prop of global frame 16384+n: 0 width, 1 height, 2 its sheet, 3 its index in the
   // sheet's run, 4 and 5 its offsets; 0 for a frame that is no global one.
   public static int globalFrameProperty(int frame, int prop) {
      int n = frame - 16384;
      return n >= 0 && n < globalFrames.length && globalFrames[n] != null && prop >= 0 && prop <= 5 ? globalFrames[n][prop] : 0;
   }

   // The frame value of variant i of a sheet: the variants are the sheet's first frames.
   public static int tileImage(int i) {
      return i;
   }

   // The record of a frame (width, height, sheet, index, x and y offset, image corner), or null.
   private static int[] frameOf(int id, int frame) {
      if (id < 0 || id >= SHEETS || sheets[id] == null || frame < 0) {
         return null;
      }
      int[] f = null;
      if (frame >= 16384) {
         if (frame - 16384 < globalFrames.length) {
            f = globalFrames[frame - 16384];
         }
      } else if (frameOverrides[id] != null && frame < frameOverrides[id].length) {
         f = frameOverrides[id][frame];
      }
      return f != null ? f : sheetFrames[id];
   }

   // Copies the frame's part of sheet id's image to (x, y); a frame without its own corner uses
   // the image cell of its index (the image holds its frames in rows of cells of the sheet's size).
   private static void blit(Graphics g, int id, int frame, int[] f, int x, int y) {
      Image image = images[id];
      if (image == null) {
         return;
      }
      int iw = image.getWidth();
      int ih = image.getHeight();
      int sx = f[6];
      int sy = f[7];
      if (sx < 0) {
         int[] s = sheets[id];
         int cols = Math.max(1, iw / Math.max(1, s[0]));
         int cell = (f[3] < 0 ? frame : f[3]) % (cols * Math.max(1, ih / Math.max(1, s[1])));
         sx = cell % cols * s[0];
         sy = cell / cols * s[1];
      }
      if (sx >= iw || sy >= ih) {
         sx = 0;
         sy = 0;
      }
      int w = Math.min(f[0], iw - sx);
      int h = Math.min(f[1], ih - sy);
      if (w > 0 && h > 0) {
         g.drawRegion(image, sx, sy, w, h, 0, x, y, Graphics.TOP | Graphics.LEFT);
      }
   }

   // Parses /gt: sheet lines "id w h frames variants ox oy voffset groups [first count]" and
   // frame lines "f frame w h ox oy [sx sy]" (frame: a global id 16384+n, or sheet.index).
   static void parseSheets(byte[] data) {
      String[] lines = lines(data);
      int[][] table = new int[SHEETS][];
      int globals = 0;
      for (int i = 0; i < lines.length; ++i) {
         String[] f = fields(lines[i]);
         if (f.length >= 9 && !f[0].equals("f")) {
            int[] s = new int[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
            for (int k = 0; k < 8; ++k) {
               s[k] = Integer.parseInt(f[k + 1]);
            }
            if (f.length >= 11) {
               s[8] = Integer.parseInt(f[9]);
               s[9] = Integer.parseInt(f[10]);
               globals = Math.max(globals, s[8] - 16384 + s[9]);
            }
            table[Integer.parseInt(f[0])] = s;
         }
      }
      int[][] defaults = new int[SHEETS][];
      int[][] frames = new int[globals][];
      for (int id = 0; id < SHEETS; ++id) {
         int[] s = table[id];
         if (s != null) {
            defaults[id] = new int[] {s[0], s[1], id, -1, s[4], s[5], -1, -1};
            for (int k = 0; k < s[9]; ++k) {
               frames[s[8] - 16384 + k] = new int[] {s[0], s[1], id, k, s[4], s[5], -1, -1};
            }
         }
      }
      int[][][] overrides = new int[SHEETS][][];
      for (int i = 0; i < lines.length; ++i) {
         String[] f = fields(lines[i]);
         if (f.length >= 6 && f[0].equals("f")) {
            int dot = f[1].indexOf('.');
            int[] rec;
            if (dot < 0) {
               rec = frames[Integer.parseInt(f[1]) - 16384];
            } else {
               int id = Integer.parseInt(f[1].substring(0, dot));
               int index = Integer.parseInt(f[1].substring(dot + 1));
               rec = new int[] {0, 0, id, index, 0, 0, -1, -1};
               if (overrides[id] == null || overrides[id].length <= index) {
                  int[][] grown = new int[index + 1][];
                  if (overrides[id] != null) {
                     System.arraycopy(overrides[id], 0, grown, 0, overrides[id].length);
                  }
                  overrides[id] = grown;
               }
               overrides[id][index] = rec;
            }
            rec[0] = Integer.parseInt(f[2]);
            rec[1] = Integer.parseInt(f[3]);
            rec[4] = Integer.parseInt(f[4]);
            rec[5] = Integer.parseInt(f[5]);
            if (f.length >= 8) {
               rec[6] = Integer.parseInt(f[6]);
               rec[7] = Integer.parseInt(f[7]);
            }
         }
      }
      sheets = table;
      sheetFrames = defaults;
      frameOverrides = overrides;
      globalFrames = frames;
   }

   // ================================================================ random and maths

   // Uniform in 0..n-1; 0 when n <= 0.
   public static int randomIndex(int n) {
      return n <= 0 ? 0 : random.nextInt(n);
   }

   // Uniform in lo..hi, both included; lo when hi < lo.
   public static int randomRange(int lo, int hi) {
      return lo + randomIndex(hi - lo + 1);
   }

   public static boolean randomBool() {
      return (random.nextInt() & 1) != 0;
   }

   // sin of a degrees in 16.16 fixed point (65536 = 1.0).
   public static int sin(int a) {
      a %= 360;
      if (a < 0) {
         a += 360;
      }
      if (a <= 90) {
         return SINES[a];
      } else if (a <= 180) {
         return SINES[180 - a];
      } else if (a <= 270) {
         return -SINES[a - 180];
      }
      return -SINES[360 - a];
   }

   public static int cos(int a) {
      return sin(a % 360 + 90);
   }

   // The quadratic curve from a (t = 0) through the control value b to c (t = period).
   public static int computeWave(int a, int b, int c, int t, int period) {
      if (period <= 0) {
         return c;
      }
      long s = t;
      long u = period - s;
      return (int) ((a * u * u + 2L * b * s * u + c * s * s) / ((long) period * period));
   }

   // ================================================================ int arrays

   // Writes the length (-1 for null), then the values.
   public static void writeIntArray(DataOutputStream out, int[] a) throws IOException {
      if (a == null) {
         out.writeInt(-1);
         return;
      }
      out.writeInt(a.length);
      for (int i = 0; i < a.length; ++i) {
         out.writeInt(a[i]);
      }
   }

   public static int[] readIntArray(DataInputStream in) throws IOException {
      int n = in.readInt();
      if (n < 0) {
         return null;
      }
      int[] a = new int[n];
      for (int i = 0; i < n; ++i) {
         a[i] = in.readInt();
      }
      return a;
   }

   // ================================================================ record store

   private static RecordStore openStore() throws Exception {
      RecordStore store = RecordStore.openRecordStore(STORE, true);
      while (store.getNextRecordID() <= RECORDS) {
         store.addRecord(new byte[0], 0, 0);
      }
      return store;
   }

   private static void closeStore(RecordStore store) {
      try {
         if (store != null) {
            store.closeRecordStore();
         }
      } catch (Exception ignored) {
      }
   }

   // True when record holds data.
   public static boolean hasRecord(int record) {
      RecordStore store = null;
      try {
         store = openStore();
         return store.getRecordSize(record + 1) > 0;
      } catch (Exception e) {
         return false;
      } finally {
         closeStore(store);
      }
   }

   // The data of record; an empty or unreadable record gives an empty stream, never null.
   public static DataInputStream openReadStream(int record) {
      byte[] data = null;
      RecordStore store = null;
      try {
         store = openStore();
         data = store.getRecord(record + 1);
      } catch (Exception e) {
      } finally {
         closeStore(store);
      }
      return new DataInputStream(new ByteArrayInputStream(data == null ? new byte[0] : data));
   }

   // A stream whose bytes closeStream writes into record.
   public static DataOutputStream openWriteStream(int record) {
      writeBuffer = new ByteArrayOutputStream();
      writeRecord = record;
      return new DataOutputStream(writeBuffer);
   }

   // Writes the bytes of the open write stream into its record; a failure clears isWriteOk.
   public static void closeStream() {
      if (writeBuffer == null) {
         return;
      }
      byte[] data = writeBuffer.toByteArray();
      writeBuffer = null;
      RecordStore store = null;
      try {
         store = openStore();
         store.setRecord(writeRecord + 1, data, 0, data.length);
      } catch (Exception e) {
         writeOk = false;
      } finally {
         closeStore(store);
      }
   }

   // Starts a group of writes: isWriteOk reports whether all of them succeed.
   public static void beginWrite() {
      writeOk = true;
   }

   public static boolean isWriteOk() {
      return writeOk;
   }

   // Deletes (empties) record.
   public static void clearRecord(int record) {
      RecordStore store = null;
      try {
         store = openStore();
         store.setRecord(record + 1, new byte[0], 0, 0);
      } catch (Exception e) {
      } finally {
         closeStore(store);
      }
   }

   // ================================================================ settings and sound

   // Takes the saved settings: byte 4 music volume, byte 5 effects volume (0..100), byte 1
   // vibration on (not 0).
   public static void applySettings() {
      musicVolume = Math.max(0, Math.min(100, HG.readSaveByte(4)));
      effectsVolume = Math.max(0, Math.min(100, HG.readSaveByte(5)));
      vibration = HG.readSaveByte(1) != 0;
   }

   // Brings the playing sound in line with the settings: music stops at volume 0, and the last
   // track asked for plays again when the volume comes back.
   public static void reloadSettings() {
      if (musicVolume == 0) {
         stopMusic();
      } else if (musicTrack >= 0 && musicTask == null) {
         startMusic(musicTrack, false);
      }
   }

   public static void onPause() {
      musicPaused = musicTask != null;
      stopMusic();
   }

   public static void onResume() {
      if (musicPaused && musicTrack >= 0) {
         startMusic(musicTrack, false);
      }
      musicPaused = false;
   }

   // Plays music track; the same track already playing goes on.
   public static void playMusic(int track) {
      if (track < 0 || track >= TRACKS) {
         return;
      }
      if (track != musicTrack || musicTask == null) {
         musicTrack = track;
         startMusic(track, false);
      }
   }

   public static void playEffect(int id) {
      playTone(id, effectsVolume);
   }

   // The preview of a volume slider: slot 4 (music) plays track id, slot 5 (effects) sound id, at
   // the volume the slider has just written.
   public static void previewSound(int slot, int id) {
      if (slot == 4) {
         startMusic(id, true);
      } else {
         playTone(id, HG.readSaveByte(slot));
      }
   }

   // Stops all sound.
   public static void stopSound() {
      stopMusic();
   }

   public static int soundPriority(int id) {
      return id >= 0 && id < PRIORITIES.length ? PRIORITIES[id] : 0;
   }

   private static synchronized Timer timer() {
      if (soundTimer == null) {
         soundTimer = new Timer();
      }
      return soundTimer;
   }

   private static synchronized void stopMusic() {
      if (musicTask != null) {
         musicTask.cancel();
         musicTask = null;
      }
   }

   // Starts the tune of track; preview plays it at the settings byte's volume instead of the
   // applied one.
   private static synchronized void startMusic(final int track, final boolean preview) {
      stopMusic();
      if (track < 0 || track >= TRACKS || (preview ? HG.readSaveByte(4) : musicVolume) <= 0) {
         return;
      }
      if (tunes[track] == null) {
         tunes[track] = makeTune(track);
      }
      final int[] tune = tunes[track];
      musicTask = new TimerTask() {
         private int note = 0;

         public void run() {
            if (note >= tune.length) {
               finishMusic(this);
               return;
            }
            int volume = preview ? HG.readSaveByte(4) : musicVolume;
            if (tune[note] >= 0 && volume > 0) {
               try {
                  Manager.playTone(tune[note], NOTE_MS - 20, volume);
               } catch (Throwable noSound) {
               }
            }
            ++note;
         }
      };
      try {
         timer().schedule(musicTask, 0, NOTE_MS);
      } catch (Throwable e) {
         musicTask = null;
      }
   }

   private static synchronized void finishMusic(TimerTask task) {
      task.cancel();
      if (musicTask == task) {
         musicTask = null;
      }
   }

   // One short tone for sound id, off the game thread; volume 0 is silent.
   private static void playTone(int id, final int volume) {
      if (volume <= 0 || musicPaused) {
         return;
      }
      final int note = 52 + id * 5 % 36;
      final int ms = 60 + id % 4 * 40;
      try {
         timer().schedule(new TimerTask() {
            public void run() {
               try {
                  Manager.playTone(note, ms, Math.min(100, volume));
               } catch (Throwable noSound) {
               }
            }
         }, 0);
      } catch (Throwable e) {
      }
   }

   // The tune of a track: 16 notes (-1 a rest) of a pentatonic scale, the same for a track every
   // time.
   static int[] makeTune(int track) {
      int[] scale = {0, 2, 4, 7, 9, 12, 14};
      int[] tune = new int[16];
      int seed = track * 7919 + 17;
      for (int i = 0; i < tune.length; ++i) {
         seed = seed * 1103515245 + 12345;
         int pick = (seed >>> 16) % 9;
         tune[i] = pick >= scale.length ? -1 : 55 + track * 2 + scale[pick];
      }
      return tune;
   }

   // ================================================================ level services

   // A short alert (a unit or building lost): the device vibrates on the next refresh.
   public static void requestVibration(int ms) {
      pendingVibration = Math.max(pendingVibration, ms);
   }

   // Per-frame service during play: the alert asked for since the last frame vibrates, once.
   public static void refresh() {
      if (pendingVibration > 0) {
         try {
            if (vibration && HG.instance != null) {
               Display.getDisplay(HG.instance).vibrate(pendingVibration);
            }
         } catch (Throwable noVibrator) {
         }
         pendingVibration = 0;
      }
   }

   // Side 1 has taken building b from the player: the loss alert.
   public static void alertBuildingLost(Building b) {
      requestVibration(500);
   }

   // A unit was sent to or called back from station s: the panel of its building, if showing,
   // shows the new counts.
   public static void updateStation(Station s) {
      if (GameScreen.isBuildingSelected(s.building)) {
         GameScreen.setSelectedBuilding(s.building);
      }
   }

   // Gives an enemy (role-4) unit a new home: a random built enemy camp (type 14, side 1) that is
   // not under attack and not its present home. With none left the unit is removed.
   public static void releaseUnit(Unit u) {
      Vector camps = new Vector();
      for (int i = 0; i < Building.enemyCamps.size(); ++i) {
         Building b = (Building) Building.enemyCamps.elementAt(i);
         if (b != u.home && b.station == null && b.state == 1 && b.isBuilt()) {
            camps.addElement(b);
         }
      }
      if (camps.size() == 0) {
         u.remove();
         return;
      }
      u.setHome((Building) camps.elementAt(randomIndex(camps.size())));
   }

   // Puts a new enemy unit on the map at its camp, from where it starts after a short delay. A
   // unit that got no camp (none exists) is left out.
   public static void spawn(Unit u) {
      if (u != null && u.home != null && Unit.enemies.contains(u)) {
         u.setCell(u.home.posX, u.home.posY);
         u.delay = randomRange(2, 15);
      }
   }

   // Sets the enemy wave schedule: day of the first wave (-1: no waves), least and most days
   // between waves, least and most units per wave, units added to a wave after each wave, the
   // most enemy units at once (0: no limit) and the number of waves (0: no limit).
   public static void initWaves(int day, int minGap, int maxGap, int minUnits, int maxUnits, int growth, int cap, int waves) {
      waveDay = day;
      waveMinGap = minGap;
      waveMaxGap = maxGap;
      waveMin = minUnits;
      waveMax = maxUnits;
      waveGrowth = growth;
      waveCap = cap;
      wavesLeft = waves;
   }

   // Once a day: when the wave is due, enemy units come out of the enemy camps.
   public static void updateSpawns() {
      if (waveDay < 0 || GameState.day < waveDay) {
         return;
      }
      int count = randomRange(waveMin, waveMax);
      for (int i = 0; i < count && (waveCap <= 0 || Unit.enemies.size() < waveCap); ++i) {
         spawn(Unit.create(4));
      }
      // The wave marches on one of the player's buildings: a Station there holds the fight, and
      // the player answers it by sending soldiers from the building's panel.
      Building target = attackTarget();
      if (target != null) {
         Station attack = new Station(target);
         for (int i = 0; i < count; ++i) {
            attack.fillEnemies();
         }
      }
      waveMin += waveGrowth;
      waveMax += waveGrowth;
      if (wavesLeft > 0 && --wavesLeft == 0) {
         waveDay = -1;
      } else {
         waveDay = GameState.day + Math.max(1, randomRange(waveMinGap, waveMaxGap));
      }
   }

   // A random built building of the player's, other than the headquarters, not already fought over.
   private static Building attackTarget() {
      Vector targets = new Vector();
      for (int i = 0; i < Building.all.size(); ++i) {
         Building b = (Building) Building.all.elementAt(i);
         if (b.state == 0 && b.type != 0 && b.station == null && b.isBuilt()) {
            targets.addElement(b);
         }
      }
      return targets.isEmpty() ? null : (Building) targets.elementAt(randomIndex(targets.size()));
   }

   // The level save's Utils block: the wave schedule and the number of enemy units.
   public static void writeWaves(DataOutputStream out) throws IOException {
      out.writeInt(waveDay);
      out.writeInt(waveMinGap);
      out.writeInt(waveMaxGap);
      out.writeInt(waveMin);
      out.writeInt(waveMax);
      out.writeInt(waveGrowth);
      out.writeInt(waveCap);
      out.writeInt(wavesLeft);
      out.writeInt(Unit.enemies.size());
   }

   // Reads writeWaves's block and brings the enemy units back at their camps (Unit.create places
   // them while the map is being loaded). The saved stock already counts them, so the count that
   // create adds is taken back.
   public static void readWaves(DataInputStream in) throws IOException {
      initWaves(in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt());
      int count = in.readInt();
      for (int i = 0; i < count; ++i) {
         if (Unit.enemies.contains(Unit.create(4))) {
            GameState.releaseLoad(1245184);
         }
      }
   }

   // ================================================================ helpers

   private static byte[] readFile(String name) {
      InputStream in = openResource(name);
      if (in == null) {
         return null;
      }
      try {
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         byte[] chunk = new byte[1024];
         int n;
         while ((n = in.read(chunk)) > 0) {
            out.write(chunk, 0, n);
         }
         return out.toByteArray();
      } catch (IOException e) {
         return null;
      } finally {
         try {
            in.close();
         } catch (IOException ignored) {
         }
      }
   }

   // The lines of a UTF-8 file, without line ends.
   private static String[] lines(byte[] data) {
      if (data == null) {
         return new String[0];
      }
      String text;
      try {
         text = new String(data, "UTF-8");
      } catch (Exception e) {
         text = new String(data);
      }
      if (text.length() > 0 && text.charAt(0) == '\uFEFF') {
         text = text.substring(1);
      }
      Vector out = new Vector();
      int start = 0;
      while (start < text.length()) {
         int end = text.indexOf('\n', start);
         if (end < 0) {
            end = text.length();
         }
         String line = text.substring(start, end);
         if (line.endsWith("\r")) {
            line = line.substring(0, line.length() - 1);
         }
         out.addElement(line);
         start = end + 1;
      }
      String[] result = new String[out.size()];
      out.copyInto(result);
      return result;
   }

   // The space-separated fields of a data line; none for a blank or # comment line.
   private static String[] fields(String line) {
      Vector out = new Vector();
      line = line.trim();
      if (line.length() > 0 && line.charAt(0) != '#') {
         int start = 0;
         while (start < line.length()) {
            int end = line.indexOf(' ', start);
            if (end < 0) {
               end = line.length();
            }
            if (end > start) {
               out.addElement(line.substring(start, end));
            }
            start = end + 1;
         }
      }
      String[] result = new String[out.size()];
      out.copyInto(result);
      return result;
   }

   private Utils() {
   }
}
