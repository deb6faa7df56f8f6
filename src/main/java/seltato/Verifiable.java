/*
 * Empty base interface, extended by ValidatedVerifiable.
 */
package seltato;

public interface Verifiable {
}
