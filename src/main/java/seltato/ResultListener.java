/*
 * Callback receiving data, its signature and an scId byte array; may veto.
 */
package seltato;

import java.beans.PropertyVetoException;

public interface ResultListener {
    void onResult(byte[] data, byte[] sig, byte[] scId) throws PropertyVetoException;
}
