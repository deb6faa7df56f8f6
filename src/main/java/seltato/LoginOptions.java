package seltato;

/**
 * Options of a card login; the session passes none (null).
 */
public class LoginOptions
  {
  }
