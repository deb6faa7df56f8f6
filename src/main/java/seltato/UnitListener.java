package seltato;

/**
 * Told when the card of a sign unit is gone.
 */
public interface UnitListener {

    /**
     * Takes no argument, so a listener shared by several units cannot tell which unit reset.
     */
    void onLoginReset();
}
