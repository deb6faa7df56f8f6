package seltato;

/**
 * Marker interface implemented by the session.
 */

public interface SessionListener
  {
  }
