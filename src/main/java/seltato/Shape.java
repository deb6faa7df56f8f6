/*
 * Builds glyph shapes from raw byte data by choosing a concrete shape class from a subtype number,
 * setting its complete and dirty flags and then loading it from a font source. Each shape holds
 * labels, its data and a cache of Areas keyed by integer, which release drops.
 */
package seltato;

import java.awt.geom.Area;
import java.text.ParseException;
import java.util.HashMap;

public class Shape {
  protected int                     type;
  protected int                     subtype;
  protected boolean                 closed;
  protected int                     scale = 1;
  protected String[]                labels;
  protected HashMap<Integer,Area>   areaCache;
  protected String                  name;
  protected byte[]                  data;
  protected boolean                 complete;
  protected boolean                 dirty;
  
  private   static boolean          debug = false;
  
  // Creates the shape for the given type; returns null if loading fails.
	public static final Shape create(FontSource src, int subtype, boolean complete, boolean dirty, String name, byte[] data) {
		Shape shape = null;
		switch(subtype) {
			// Subtypes 3 and 8 share ShapeType3, and 4 and 7 share ShapeType4; the subtype is
			// passed as the constructor's type, so getType returns it, and any other value leaves
			// shape null, so create returns null without loading.
			case 1:  shape = new ShapeType1(subtype, name, data); break;
			case 2:  shape = new ShapeType2(subtype, name, data); break;
			case 3:
      case 8:  shape = new ShapeType3(subtype, name, data); break;
			case 4:
      case 7:  shape = new ShapeType4(subtype, name, data); break;
			case 5:  shape = new ShapeType5(subtype, name, data); break;
			case 6:  shape = new ShapeType6(subtype, name, data); break;
		}
		if(null != shape) {
			// The flags are set before load so that loading can use them.
			shape.setComplete(complete);
			shape.setDirty(dirty);
      try {
        shape.load(src);
      } catch(Exception e) {
        // Any exception from load, runtime ones included, makes create return null, and it is
        // logged only when debug is on, which it is not by default.
        if(debug) { Log.error(e); }
        return null;
      }
		}
		return shape;
	}
  
  protected Shape(int type, String name, byte[] data) {
    this.type  = type;
    this.name  = name;
    this.data  = data;
    complete   = false;
    closed     = false;
    // The cache starts with capacity 256.
    areaCache  = new HashMap<Integer,Area>(256);
  }
  
  protected void load(FontSource src) throws ParseException {}
  
  public int getType() {
    return type;
  }
  protected void setSubtype(int subtype) {
  	this.subtype = subtype;
  }
  protected void setComplete(boolean complete) {
  	this.complete = complete;
  }
  protected void setDirty(boolean dirty) {
  	this.dirty = dirty;
  }
  public void release() {
    labels  = null;
    data    = null;
    if(null != areaCache) {
      java.util.Collection areas = areaCache.values();
      java.util.Iterator it = areas.iterator();
      while(it.hasNext()) {
        Area a = (Area)it.next();
        // Each cached Area is emptied in place, so any other holder of the same instance sees it
        // empty; the null check lets release run again after the cache has been set to null.
        a.reset();
        a = null;
      }
      areaCache.clear();
      areas.clear();
      areas = null;
    }
    areaCache = null;
  }
}
