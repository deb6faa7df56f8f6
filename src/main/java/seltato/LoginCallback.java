package seltato;

/**
 * Told about the end of a card login; the session passes none (null).
 */
public interface LoginCallback
  {
  }
