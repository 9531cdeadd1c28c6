package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Panel {
   public void addLine(String text, int[] style) { }
   public void draw(Graphics g, int x, int y, int anchor) { }
   public Panel(int width, int height, int flags) {}
}
