package seltato;

/**
 * The random generator of the TLS and key code: the JDK's default SecureRandom.
 */
public class SecureRandom extends java.security.SecureRandom {
}
