/*
 * Notified when a sign unit changes its card or card state; may veto.
 */
package seltato;

import java.beans.PropertyVetoException;

public interface SignUnitListener extends UnitListener {

    void onSignUnitChanged(CardEvent signUnit, CardHandle card, CardStateInfo cardStateInfo) throws PropertyVetoException;
}
