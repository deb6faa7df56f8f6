/*
 * Adds no behaviour: its constructor passes subtype, name and data straight to Shape.
 */
package seltato;

public class ShapeType4 extends Shape {
  public ShapeType4(int subtype, String name, byte[] data) {
    super(subtype, name, data);
  }
}
