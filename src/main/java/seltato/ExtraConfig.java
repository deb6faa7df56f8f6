package seltato;

/**
 * Additional configuration of a server sign unit factory (none is defined).
 */
public class ExtraConfig {
}
