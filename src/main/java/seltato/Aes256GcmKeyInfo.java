package seltato;

/**
 * Names the record cipher of the AES-256-GCM suites.
 */
public class Aes256GcmKeyInfo {
}
