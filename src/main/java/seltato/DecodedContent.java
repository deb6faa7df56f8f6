package seltato;

/**
 * Content decoded from raw bytes by a ParsedBytesDecoder.
 */
public class DecodedContent {
}
