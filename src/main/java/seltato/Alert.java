package seltato;

/**
 * TLS alert record bodies.
 */
public final class Alert {
	/** Returns the alert record body {level, description}. */
	public static byte[] create(int description, int level) {
		// The level byte comes first, although the parameters list the description first.
		return new byte[] { (byte) level, (byte) description };
	}
}
