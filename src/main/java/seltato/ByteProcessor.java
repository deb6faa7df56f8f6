/*
 * Contract for turning a PIN and a role byte into response bytes.
 */
package seltato;

public interface ByteProcessor {

    public byte[] process(byte[] pin, byte role) throws CardException;
}
