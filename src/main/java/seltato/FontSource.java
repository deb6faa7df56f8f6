package seltato;

/**
 * A source of glyph shapes that holds resources until released.
 */
public interface FontSource
{
   /**
    * Gives back the resources this source has been holding.
    */
   void release();
}
