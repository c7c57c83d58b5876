/*
 * Stand-in for the outside start-up step the game hands its MIDlet and canvas to before the menu
 * (a splash or advertising step that is not part of this game). It shows nothing, puts the canvas
 * back on the display and is done at once.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class ProgressLoader {
	private static boolean done;

	public ProgressLoader(MIDlet midlet, Canvas canvas, int step) {
		Display.getDisplay(midlet).setCurrent(canvas);
		done = true;
	}

	public static boolean isDone() {
		return done;
	}
}
