/*
 * Empty marker interface with no methods.
 */
package seltato;

public interface UnitMarker {
}
