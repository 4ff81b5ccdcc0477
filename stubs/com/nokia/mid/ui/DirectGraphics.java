// Stands in for the Nokia UI API's DirectGraphics: a small working replacement written from
// the game's calls, not from the vendor's code.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/** Image drawing with a manipulation; only the horizontal flip is supported. */
public interface DirectGraphics {
    int FLIP_HORIZONTAL = 8192;

    /** Draws img at (x, y); manipulation 0 draws it as is, FLIP_HORIZONTAL mirrored. */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
