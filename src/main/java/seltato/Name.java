/*
 * Parses an X.501 distinguished name into per-RDN lists of (type, value) string pairs, fixed at
 * construction. Attribute getters go through findAll, which scans every RDN in encoded order.
 * toDnString walks the RDNs in reverse and shortens known types through LABELS. equals, hashCode
 * and compareTo all use one normalised key string, so they agree with each other.
 */
package seltato;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/** An X.501 distinguished name: a sequence of RDN sets of (type, value). */
public class Name extends RevocationInfo implements Comparable<Name> {

   /**
    * Maps a dotted type to its short label for toDnString; a type not listed here prints as it is
    * stored.
    */
   private static final String[][] LABELS = { { "2.5.4.3", "CN" }, { "2.5.4.4", "SN" }, { "2.5.4.5", "SERIALNUMBER" },
         { "2.5.4.6", "C" }, { "2.5.4.7", "L" }, { "2.5.4.8", "ST" }, { "2.5.4.9", "STREET" }, { "2.5.4.10", "O" },
         { "2.5.4.11", "OU" }, { "2.5.4.12", "T" }, { "2.5.4.42", "GIVENNAME" }, { "2.5.4.65", "PSEUDONYM" },
         { "1.2.840.113549.1.9.1", "E" }, { "0.9.2342.19200300.100.1.25", "DC" }, { "0.9.2342.19200300.100.1.1", "UID" } };

   private final DerSequence sequence;
   /** Per RDN, the (dotted type, value) pairs in encoded order. */
   private final List<List<String[]>> rdns = new ArrayList<List<String[]>>();

   public Name(DerSequence sequence) throws ParseException {
      this.sequence = sequence;
      for (int i = 0; i < sequence.size(); i++) {
         if (!(sequence.get(i) instanceof DerSequence)) {
            // The error offset is the index of the RDN, not a byte position.
            throw new ParseException("Invalid RDN in name", i);
         }
         DerSequence set = (DerSequence) sequence.get(i);
         List<String[]> rdn = new ArrayList<String[]>();
         for (int j = 0; j < set.size(); j++) {
            // Each attribute must be a two-element sequence that starts with an OID. The value may
            // be any element and is kept as its toString.
            if (!(set.get(j) instanceof DerSequence) || ((DerSequence) set.get(j)).size() != 2
                  || !(((DerSequence) set.get(j)).get(0) instanceof Oid)) {
               throw new ParseException("Invalid attribute in name", i);
            }
            DerSequence ava = (DerSequence) set.get(j);
            rdn.add(new String[] { ava.get(0).toString(), ava.get(1).toString() });
         }
         rdns.add(rdn);
      }
   }

   /** The values of the given type, in encoded order. */
   public List<String> findAll(String oid) {
      List<String> values = new ArrayList<String>();
      for (List<String[]> rdn : rdns) {
         for (String[] ava : rdn) {
            if (ava[0].equals(oid)) {
               values.add(ava[1]);
            }
         }
      }
      return values;
   }

   /** The first value of the given type, or null. */
   private String find(String oid) {
      List<String> values = findAll(oid);
      // With two CN attributes, the one encoded first wins.
      return values.isEmpty() ? null : values.get(0);
   }

   public String getCommonName() {
      return find("2.5.4.3");
   }

   public String getOrganization() {
      return find("2.5.4.10");
   }

   public String getOrganizationalUnit() {
      return find("2.5.4.11");
   }

   public String getGivenName() {
      return find("2.5.4.42");
   }

   public String getSurname() {
      return find("2.5.4.4");
   }

   public String getPseudonym() {
      return find("2.5.4.65");
   }

   /** The name as RFC 4514 text, last RDN first, e.g. "CN=Alice,O=Example,C=DE". */
   public String toDnString() {
      StringBuilder sb = new StringBuilder();
      // Reverse order: a name encoded as C, O, CN prints as "CN=...,O=...,C=...". Attributes of
      // one multi-valued RDN keep their encoded order and are joined by '+'.
      for (int i = rdns.size() - 1; i >= 0; i--) {
         if (sb.length() > 0) {
            sb.append(',');
         }
         List<String[]> rdn = rdns.get(i);
         for (int j = 0; j < rdn.size(); j++) {
            String label = rdn.get(j)[0];
            for (String[] l : LABELS) {
               if (l[0].equals(label)) {
                  label = l[1];
               }
            }
            sb.append(j > 0 ? "+" : "").append(label).append('=').append(escape(rdn.get(j)[1]));
         }
      }
      return sb.toString();
   }

   private static String escape(String v) {
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < v.length(); i++) {
         char c = v.charAt(i);
         // Escapes the special characters anywhere, '#' only at the start and a space only at
         // either end. For example, " a,b" becomes "\ a\,b".
         if (",+\"\\<>;=".indexOf(c) >= 0 || (c == '#' && i == 0) || (c == ' ' && (i == 0 || i == v.length() - 1))) {
            sb.append('\\');
         }
         sb.append(c);
      }
      return sb.toString();
   }

   public String getName() {
      return toDnString();
   }

   public String toDisplayString() {
      return toDnString();
   }

   /** The common name, or the whole name when there is none. */
   public String getDisplayName() {
      String cn = getCommonName();
      return null != cn ? cn : toDnString();
   }

   /** Compares type and value of every attribute, ignoring case and the string types. */
   @Override
   public boolean equals(Object o) {
      return (o instanceof Name) && key().equals(((Name) o).key());
   }

   @Override
   public int hashCode() {
      return key().hashCode();
   }

   public int compareTo(Name other) {
      // Orders names lexicographically by their key strings, which keeps the ordering consistent
      // with equals.
      return key().compareTo(other.key());
   }

   /**
    * Each RDN starts with '/' and each attribute ends with '+'. Values are trimmed, runs of
    * whitespace become one space and the text is lowercased, so "Example  Corp" equals "example
    * corp". Types and RDN boundaries must still match exactly.
    */
   private String key() {
      StringBuilder sb = new StringBuilder();
      for (List<String[]> rdn : rdns) {
         sb.append('/');
         for (String[] ava : rdn) {
            sb.append(ava[0]).append('=').append(ava[1].trim().replaceAll("\\s+", " ").toLowerCase()).append('+');
         }
      }
      return sb.toString();
   }

   @Override
   public byte[] getDerEncoded() {
      // Uses the inherited encoded bytes when they are set; otherwise it encodes the sequence.
      return null != encoded ? encoded : sequence.getDerEncoded();
   }

   @Override
   public String formatValue(String indent, boolean withValueTag) {
      return toDnString();
   }

   @Override
   public String toString() {
      return toDnString();
   }
}
