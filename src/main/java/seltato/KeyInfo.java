package seltato;

/**
 * The KeyInfo of a signature.
 */
public class KeyInfo
{
}
