/*
 * A full-screen Canvas that forwards painting and key presses and releases to HG and ignores
 * pointer input. It pauses the app when hidden, and reports its size to HG when shown or resized,
 * so HG always works with the current dimensions.
 */
package unnamed;

import game.HG;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas {
    public GameCanvas() {
        setFullScreenMode(true);
    }

    public void paint(Graphics g) {
        HG.paint(g);
    }

    protected void keyPressed(int keyCode) {
        HG.setKey(keyCode, true);
    }

    protected void keyReleased(int keyCode) {
        HG.setKey(keyCode, false);
    }

    protected void pointerPressed(int x, int y) {
    }

    protected void pointerReleased(int x, int y) {
    }

    protected void pointerDragged(int x, int y) {
    }

    protected void hideNotify() {
        HG.instance.pauseApp();
    }

    protected void showNotify() {
        HG.setScreenSize(getWidth(), getHeight());
    }

    protected void sizeChanged(int w, int h) {
        HG.setScreenSize(w, h);
    }
}
