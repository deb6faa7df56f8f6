/*
 * Turns raw content bytes into a DecodedContent result.
 */
package seltato;

public interface ParsedBytesDecoder {
	DecodedContent decode(byte[] contentBytes);
}
