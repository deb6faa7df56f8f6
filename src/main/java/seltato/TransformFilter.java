package seltato;

import java.util.HashMap;

/**
 * One XPath of an XPath Filter 2.0 transform: the set operation, the XPath and its namespaces.
 */
public class TransformFilter
{
   final String operation;
   final String xpath;
   final HashMap<String, String> namespaces;

   /**
    * @param operation is intersect, subtract or union.
    * @param namespaces maps the prefixes the XPath uses to their URIs, or is null.
    */
   public TransformFilter( String operation, String xpath, HashMap namespaces )
   {
      this.operation = operation;
      this.xpath = xpath;
      // null becomes an empty map, so lookups need no null check. A given map is kept, not copied,
      // so later changes to it show here.
      this.namespaces = null == namespaces ? new HashMap<String, String>() : namespaces;
   }
}
