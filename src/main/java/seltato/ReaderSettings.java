package seltato;

/**
 * Settings of the card reader, passed through to the reader session.
 */
public class ReaderSettings {
}
