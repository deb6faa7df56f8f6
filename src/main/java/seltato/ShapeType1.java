/*
 * Adds no behaviour: its constructor passes subtype, name and data straight to Shape.
 */
package seltato;

public class ShapeType1 extends Shape {
  public ShapeType1(int subtype, String name, byte[] data) {
    super(subtype, name, data);
  }
}
