/*
 * Stand-in for the paid-SMS billing that the game asks for on SendScreen (the game itself holds
 * no SMS code). It sends nothing and always answers that the message was not sent, so nothing is
 * ever paid. Only a test may set paid, from the tests' own code.
 */
package unnamed;

public final class SmsSender {
	static boolean paid;

	public static boolean send() {
		return paid;
	}
}
