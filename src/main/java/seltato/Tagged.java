package seltato;

/**
 * Marker interface.
 */

public interface Tagged
    {
    }
