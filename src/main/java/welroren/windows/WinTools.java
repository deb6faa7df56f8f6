/*
 * Declares Java entry points for native Windows registry calls and environment lookup, implemented
 * in a DLL that the constructor loads from a caller-given path. A static flag makes later
 * instances skip the load, so any native method works only after one constructor call has
 * succeeded.
 */
package welroren.windows;

import java.io.IOException;

import seltato.b6;

/**
 * The Java part for the native methods of a Windows DLL
 * 
 * 
 * @internal
 */
public class WinTools {
  /**
   * Set only after System.load returns, so a failed load is tried again by the next constructor
   * call.
   */
  private static boolean dllLoaded = false;

  /* HKEY_XX constants */
  public final static long HKEY_CLASSES_ROOT = -2147483648L;
  public final static long HKEY_CURRENT_USER = -2147483647L;
  public final static long HKEY_LOCAL_MACHINE = -2147483646L;
  public final static long HKEY_USERS = -2147483645L;
  public final static long HKEY_PERFORMANCE_DATA = -2147483644L;
  public final static long HKEY_CURRENT_CONFIG = -2147483643L;
  public final static long HKEY_DYN_DATA = -2147483642L;

  /* KEY_xx constants */
  public final static long KEY_QUERY_VALUE = 0x0001L;
  /**
   * Access flags are single bits meant to be ORed, e.g. KEY_QUERY_VALUE | KEY_SET_VALUE gives 0x3
   * as samDesired.
   */
  public final static long KEY_SET_VALUE = 0x0002L;
  public final static long KEY_CREATE_SUB_KEY = 0x0004L;
  public final static long KEY_ENUMERATE_SUB_KEYS = 0x0008L;
  public final static long KEY_NOTIFY = 0x0010L;
  public final static long KEY_CREATE_LINK = 0x0020L;

  /**
   * The returned handle can be passed to the other reg methods and to regCloseKey.
   */
  public native long regOpenKeyEx(long key, String subKey, long samDesired)
      throws IOException;

  public native void regCloseKey(long key) throws IOException;

  public native String regQueryValueEx(long key, String name)
      throws IOException;

  public native long regCreateKeyEx(long key, String subKey, String class_,
      long options) throws IOException;

  public native void regSetValueEx(long key, String name, String data)
      throws IOException;

  public native String regEnumKeyEx(long key, long index) throws IOException;

  public native void regDeleteKey(long hKey, String subKey) throws IOException;

  public native String getEnv(final String name);

  public WinTools(final String dllPath) throws IOException {
    b6 activate = new b6();
    if (!dllLoaded) {
      try {
        System.load(dllPath);
        dllLoaded = true;
      }
      catch (ThreadDeath t) {
        // ThreadDeath is rethrown unchanged, while any other Throwable from the load becomes an
        // IOException.
        throw t;
      }
      catch (Throwable t) {
        throw new IOException("Cannot load DLL: " + t.toString());
      }
    }
  }

}
