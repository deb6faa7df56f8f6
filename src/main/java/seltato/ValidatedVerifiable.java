/*
 * Verifiable that can report whether the card's transport PIN is active.
 */
package seltato;

public interface ValidatedVerifiable extends Verifiable {

    boolean isTransportPinActive() throws CardProtocolException, CardException;
}
