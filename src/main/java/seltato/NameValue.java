package seltato;

import java.io.Serializable;

/**
 * Represents a tuple with a name and a value.
 */
public class NameValue implements Serializable
{
   /** The serialization version. */
   private static final long serialVersionUID = 100008;

   /** The name of a member. */
   private String name;

   /** The value of a member or null. */
   private String value;

   /**
    * Retrieves the name of a member.
    * @see #getValue()
    */
   public String getName()
   {
      // Both fields have no setter here; they stay null unless set through serialization.
      return name;
   }

   /**
    * Gets the value for this member.
    * @see #getName()
    */
   public String getValue()
   {
      return value;
   }
}
