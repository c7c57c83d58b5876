package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A .anu animation played at a position. flip 1 mirrors it left to right; finished is set when an
 * animation that plays once has ended.
 */
public final class Sprite {
	public SpriteAnimator animator;
	public int animation;
	public boolean finished;
	public boolean started;
	public byte flip;
	public int x;
	public int y;
	private int offsetX;
	private int offsetY;

	public Sprite(String path, Image[] images) {
		animator = new SpriteAnimator(
				AnimationLoader.load(new DataInputStream(Sprite.class.getResourceAsStream(path)), images), this);
		animator.setAnimation(0);
	}

	public Sprite(SpriteData data) {
		this(data.path, loadImages(data.images));
	}

	private static Image[] loadImages(String[] paths) {
		Image[] images = new Image[paths.length];
		for (int i = 0; i < paths.length; i++) {
			images[i] = ImageUtil.loadImage(paths[i]);
		}
		return images;
	}

	/**
	 * Selects an animation from its first step. Asking again for the one that is playing changes
	 * nothing until it has finished, so callers may ask every frame.
	 */
	public final void setAnimation(int animation) {
		if (animation != this.animation || finished) {
			this.animation = animation;
			finished = false;
			animator.setAnimation(animation);
		}
	}

	public final void moveTo(int x, int y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * Shifts where the sprite is drawn without moving it.
	 */
	public final void setOffset(int dx, int dy) {
		offsetX = dx;
		offsetY = dy;
	}

	public final int getX() {
		return x + offsetX;
	}

	public final int getY() {
		return y + offsetY;
	}

	public final void paint(Graphics g) {
		animator.draw(g);
	}
}
