package seltato;

import java.util.LinkedHashMap;
import java.util.Map;

/** Access data of a trust center, given as "key=value" entries separated by ';' or line breaks. */
public class TrustCenterAuthInfo {

   private final Map<String, String> entries = new LinkedHashMap<String, String>();

   public TrustCenterAuthInfo() {
   }

   public void parse(String text) {
      // A null text throws NullPointerException; runs of separators and blank entries are skipped.
      for (String entry : text.split("[;\r\n]+")) {
         int eq = entry.indexOf('=');
         // Splits at the first '=', so values may hold '='. An entry starting with '=' has no key
         // and is rejected.
         if (eq > 0) {
            // A repeated key keeps its first position but takes the last value. Repeated parse
            // calls add to the same map.
            entries.put(entry.substring(0, eq).trim(), entry.substring(eq + 1).trim());
         } else if (!entry.trim().isEmpty()) {
            throw new IllegalArgumentException("Invalid trust center auth info entry: " + entry);
         }
      }
   }

   @Override
   public String toString() {
      return entries.toString();
   }
}
