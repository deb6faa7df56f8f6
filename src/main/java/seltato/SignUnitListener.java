package seltato;

import java.beans.PropertyVetoException;

/**
 * Tells listeners that a sign unit changed; a veto is thrown as PropertyVetoException.
 */
public interface SignUnitListener extends UnitListener {

    void onSignUnitChanged(CardEvent signUnit, CardSession2 session2, CardStateInfo cardStateInfo) throws PropertyVetoException;
}
