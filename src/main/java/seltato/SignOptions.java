package seltato;

/**
 * Signing options of a sign unit, passed through to the reader session.
 */
public class SignOptions {
}
