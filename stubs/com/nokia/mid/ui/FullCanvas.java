/*
 * Stand-in for the handset's Nokia UI API class com.nokia.mid.ui.FullCanvas, written for
 * MicroEmulator on MIDP 2 from what the game code calls: it is only used as a superclass. It is a
 * Canvas that asks for the whole screen in its constructor. No key-code constants are given here;
 * the game uses literal key codes.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

	protected FullCanvas() {
		super();
		setFullScreenMode(true);
	}
}
