/*
 * Plays frames at its sprite's position and flip and marks the sprite finished when the animation
 * ends.
 */
package unnamed;

public final class SpriteAnimator extends FrameAnimator {
	private Sprite sprite;

	public SpriteAnimator(AnimationData data, Sprite sprite) {
		super(data);
		this.sprite = sprite;
	}

	public void onAnimationEnd() {
		sprite.finished = true;
	}

	public byte getFlip() {
		return sprite.flip;
	}

	public int getOriginX() {
		return sprite.getX();
	}

	public int getOriginY() {
		return sprite.getY();
	}
}
