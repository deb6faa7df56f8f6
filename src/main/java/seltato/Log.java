/*
 * Sends every program message to the java.util.logging logger named "seltato", mapping each named
 * helper onto a JDK level. All of them end in write, which turns a Throwable passed as the message
 * into the logged exception and uses its toString as the text.
 */
package seltato;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Program log on java.util.logging.
 */
public final class Log
  {
  private static final Logger LOG = Logger.getLogger("seltato");

  private static void write(Level level, Object msg, Throwable t)
    {
    // This applies only when no separate throwable is given, so exception(t) logs the stack trace
    // of t with t.toString() as the message.
    if(msg instanceof Throwable && null == t)
      {
      t = (Throwable) msg;
      msg = t.toString();
      }
    LOG.log(level, String.valueOf(msg), t);
    }

  public static void trace(Object msg) { write(Level.FINEST, msg, null); }
  public static void debug(Object msg) { write(Level.FINE, msg, null); }
  /**
   * event maps to FINER, which lies between debug (FINE) and trace (FINEST).
   */
  public static void event(Object msg) { write(Level.FINER, msg, null); }
  public static void info(Object msg) { write(Level.INFO, msg, null); }
  public static void notice(Object msg) { write(Level.INFO, msg, null); }
  public static void warn(Object msg) { write(Level.WARNING, msg, null); }
  public static void error(Object msg) { write(Level.SEVERE, msg, null); }
  public static void fatal(Object msg) { write(Level.SEVERE, msg, null); }

  public static void error(Throwable t, String msg) { write(Level.SEVERE, msg, t); }

  /** Log with a numeric level: 50 and above is a warning, below 20 debug, else info. */
  public static void log(String msg, int level)
    {
    // For example, level 50 or 70 gives WARNING, 19 gives FINE, and anything from 20 to 49 gives
    // INFO.
    write(level >= 50 ? Level.WARNING : level < 20 ? Level.FINE : Level.INFO, msg, null);
    }

  public static void exception(Throwable t) { write(Level.WARNING, t, null); }
  public static void exception(Throwable t, String msg) { write(Level.WARNING, msg, t); }
  public static void logException(Throwable t) { write(Level.WARNING, t, null); }
  public static void exceptionWithMessage(Throwable t, String msg) { write(Level.WARNING, msg, t); }
  }
