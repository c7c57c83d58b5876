package unnamed;

/**
 * Told when a dialog or a battle it was handed to has closed.
 */
public class DialogListener {
	public boolean closed;
}
