/*
 * One game screen: drawing, frame update, stage switch, key input and entry work.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface Screen {
	public abstract void draw(Graphics g);

	public abstract void update();

	public abstract void setStage(int stage);

	public abstract void onKey(byte keyCode);

	public abstract void enter();
}
