package unnamed;

/**
 * A prompt text shown by a screen.
 */
public final class TextResource {
	public String text;

	public TextResource(String text) {
		this.text = text;
	}
}
