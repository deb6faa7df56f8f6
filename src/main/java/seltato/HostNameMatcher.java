/*
 * Compares a host name with a certificate name case-insensitively, ignoring one trailing dot on
 * each, and lets a leading "*." stand for exactly one leftmost label.
 */
package seltato;

import java.util.Locale;

/** Matches a host name against a name from a certificate (RFC 6125, "*." for one leftmost label). */
public final class HostNameMatcher {

   public static boolean matches(String host, String certName) {
      if (null == host || null == certName || host.isEmpty()) {
         return false;
      }
      String h = host.toLowerCase(Locale.ROOT);
      String n = certName.toLowerCase(Locale.ROOT);
      if (h.endsWith(".")) {
         h = h.substring(0, h.length() - 1);
      }
      if (n.endsWith(".")) {
         n = n.substring(0, n.length() - 1);
      }
      if (n.startsWith("*.")) {
         String suffix = n.substring(1);
         int dot = h.indexOf('.');
         // For example, host "a.example.com" against "*.example.com" gives suffix ".example.com",
         // which equals the host from its first dot on. The suffix must contain a further dot, so
         // "*.com" matches nothing, and dot > 0 rejects a host that starts with a dot.
         return dot > 0 && h.substring(dot).equals(suffix) && suffix.indexOf('.', 1) > 0;
      }
      return h.equals(n);
   }
}
