/*
 * Maps namespace prefixes to URIs in a HashMap; adding an existing prefix replaces its URI, and an
 * unknown prefix looks up as null.
 */
package seltato;

import java.util.HashMap;

public class NamespaceBindings {

   private HashMap<String,String> namespaces = new HashMap<String, String>();

   public void addNamespace(String prefix, String uri) {
      namespaces.put(prefix,uri);
   }
   
   public String getNamespace(String prefix) {
      return namespaces.get(prefix);
   }
   
}
