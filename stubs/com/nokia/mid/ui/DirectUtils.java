// Stands in for the Nokia UI API's DirectUtils: a small working replacement written from
// the game's calls, not from the vendor's code.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {
    private DirectUtils() {}

    /** Returns a DirectGraphics that draws on g, inside g's clip and translation. */
    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                if (anchor == 0) {
                    anchor = Graphics.TOP | Graphics.LEFT;
                }
                if ((manipulation & FLIP_HORIZONTAL) != 0) {
                    g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(),
                            Sprite.TRANS_MIRROR, x, y, anchor);
                } else {
                    g.drawImage(img, x, y, anchor);
                }
            }
        };
    }
}
