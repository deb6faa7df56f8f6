/*
 * Holds every registered session in a static list, and adds to it under the class lock.
 */
package seltato;

import java.util.ArrayList;
import java.util.List;

/**
 * The sessions of this program.
 */
public final class SessionRegistry
  {
  private static final List<SeltaToSession> SESSIONS = new ArrayList<SeltaToSession>();

  public static synchronized void register(SeltaToSession session)
    {
    SESSIONS.add(session);
    }
  }
