// Stand-in for the phone maker's full-screen canvas (com.nokia.mid.ui): a Canvas that puts
// itself in full-screen mode. Nothing more is called by the game.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
