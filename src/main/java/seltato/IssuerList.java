package seltato;

/**
 * Issuers a login certificate may come from; the session passes none (null), which accepts any.
 */
public class IssuerList
  {
  }
