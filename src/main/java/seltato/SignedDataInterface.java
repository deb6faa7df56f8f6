package seltato;

/**
 * A signed document whose signatures SignatureBuilder verifies: CMS SignedData or an XML signature.
 */
public interface SignedDataInterface {
}
