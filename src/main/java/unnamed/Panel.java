package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/*
 * A text box of fixed size (Stage's pause overlay and level title). Each added text is wrapped to
 * the box width and drawn below the one before, clipped to the box. A line's style is int[7]:
 * 0 text anchor in the box (MIDP bits: 1 centre, 8 right, else left; 2 centres the text in its
 * row), 1 and 2 x and y in the box (-1: by the anchor and below the previous line), 3 font,
 * 4 text style and 5, 6 its two colours, as Utils.drawText takes them.
 */
public final class Panel {
   private final int width;
   private final int height;
   // Per wrapped row: its text and the style of the line it came from.
   private final Vector rows = new Vector();

   // flags: no caller passes anything but 0 (a plain box without background).
   public Panel(int width, int height, int flags) {
      this.width = width;
      this.height = height;
   }

   public void addLine(String text, int[] style) {
      String[] wrapped = Utils.wrapText(text, Utils.fontOf(style[3]), this.width);
      for (int i = 0; i < wrapped.length; i++) {
         this.rows.addElement(new Object[] {wrapped[i], style});
      }
   }

   // Draws the box with its anchor point (MIDP anchor bits) at x, y.
   public void draw(Graphics g, int x, int y, int anchor) {
      int left = x - ((anchor & Graphics.HCENTER) != 0 ? this.width / 2 : (anchor & Graphics.RIGHT) != 0 ? this.width : 0);
      int top = y - ((anchor & Graphics.VCENTER) != 0 ? this.height / 2 : (anchor & Graphics.BOTTOM) != 0 ? this.height : 0);
      g.setClip(left, top, this.width, this.height);
      int rowTop = top;
      for (int i = 0; i < this.rows.size(); i++) {
         Object[] row = (Object[]) this.rows.elementAt(i);
         int[] s = (int[]) row[1];
         int rowHeight = Utils.fontHeight(s[3]);
         if (s[2] != -1) {
            rowTop = top + s[2];
         }
         int tx = s[1] != -1 ? left + s[1] : left + ((s[0] & Graphics.HCENTER) != 0 ? this.width / 2 : (s[0] & Graphics.RIGHT) != 0 ? this.width : 0);
         int ty = rowTop + ((s[0] & Graphics.VCENTER) != 0 ? rowHeight / 2 : 0);
         Utils.drawText(g, tx, ty, (String) row[0], s[3], s[0], s[4], s[5], s[6]);
         rowTop += rowHeight;
      }
      g.setClip(0, 0, Utils.screenWidth, Utils.screenHeight);
   }
}
