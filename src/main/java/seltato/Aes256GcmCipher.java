/*
 * Specializes the AES-GCM TLS cipher to 32-byte (256-bit) keys, creating Aes256GcmKeyInfo objects.
 */
package seltato;

public abstract class Aes256GcmCipher extends TlsAesGcmCipher
{
	protected Aes256GcmCipher()
	{}
	
	@Override
	public int getKeyLength()
	{
		return 32;
	}
	
	@Override
	public Aes256GcmKeyInfo createCipher()
	{
		return new Aes256GcmKeyInfo();
	}
}
