// Stands in for the Nokia UI API's FullCanvas: a small working replacement written from
// the game's calls, not from the vendor's code.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/** A Canvas that takes the whole screen. */
public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
