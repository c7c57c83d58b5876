/*
 * Base for playable maps with fade and shake effects. fadeOverlay fills the screen until fadeTime
 * runs out; for example, fadeTime 2 gives four fills. applyShake moves the drawing origin by a
 * random offset each frame and, once shakeTime runs out, undoes that frame's move.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Scene {
	public boolean fading;
	public boolean shaking;
	public Actor[] actors;
	public int viewX;
	public int viewY;
	public byte kind;
	public static String mapName;
	public int fadeColor;
	public int fadeTime;
	public int shakeTime;
	public int shakeRange;
	private int shakeX;
	private int shakeY;

	public abstract void update();

	public abstract void draw(Graphics g);

	public final void fadeOverlay(Graphics g) {
		g.setColor(fadeColor);
		g.fillRect(0, 0, 240, 320);
		if (fadeTime-- < 0) {
			fading = false;
		}
	}

	public final void applyShake(Graphics g) {
		int randomX = ImageUtil.random(-shakeRange, shakeRange);
		int randomY = ImageUtil.random(-shakeRange, shakeRange);
		shakeX += randomX;
		shakeY += randomY;
		g.translate(randomX, randomY);
		if (shakeTime-- < 0) {
			shaking = false;
			g.translate(-shakeX, -shakeY);
		}
		shakeX = 0;
		shakeY = 0;
	}
}
