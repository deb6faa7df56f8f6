package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * A TlsCipher implementation that uses the AES-GCM algorithms.
 */
public abstract class TlsAesGcmCipher extends TlsCipher
{
	
	/**
	 * The encryptor of input data. It is initialized by the
	 * 'initEncryptServerMode' and 'initEncryptClientMode' methods of this
	 * class.
	 */
	protected GcmEncryptingStream encryptor;
	
	/**
	 * The decryptor of ciphered data. It is initialized by the
	 * 'initDecryptServerMode' and 'initDecryptClientMode' methods of this
	 * class.
	 */
	protected GcmDecryptingStream decryptor;
	
	/**
	 * Builds a fresh encryptor over a new serverWriteBuffer for each record, so no output from an
	 * earlier record carries over. A server encrypts with serverWriteKey.
	 */
	protected void initEncryptServerMode(final byte[] nonce,
			final byte[] authenticatedData) throws TlsCipherException
	{
		try
		{
			final AesBlockCipher encryptingCipher = new AesBlockCipher(serverWriteKey);
			serverWriteBuffer = new ByteArrayOutputStream();
			encryptor = new GcmEncryptingStream(serverWriteBuffer, encryptingCipher,
					nonce, authenticatedData);
		}
		catch (final Exception e)
		{
			Log.exception(e);
			throw new TlsCipherException("TLS_AES_GCM initEncryptServerMode failed: "
					+ e.getMessage());
		}
	}
	
	/**
	 * A server decrypts what the client sent, so the cipher is keyed with clientWriteKey. The
	 * expected tag is handed over before any ciphertext is written.
	 */
	protected void initDecryptServerMode(final byte[] nonce,
			final byte[] authenticatedData, final byte[] tag)
			throws TlsCipherException
	{
		try
		{
			final AesBlockCipher ciphering = new AesBlockCipher(clientWriteKey);
			serverReadBuffer = new ByteArrayOutputStream();
			decryptor = new GcmDecryptingStream(
					serverReadBuffer, ciphering, nonce, authenticatedData, tag);
		}
		catch (final Exception e)
		{
			Log.exception(e);
			throw new TlsCipherException("TLS_AES_GCM initDecryptServerMode failed: "
					+ e.getMessage());
		}
	}
	
	/**
	 * Client-side counterpart of initEncryptServerMode, keyed with clientWriteKey and writing into
	 * a fresh clientWriteBuffer.
	 */
	protected void initEncryptClientMode(final byte[] nonce,
			final byte[] authenticatedData) throws TlsCipherException
	{
		try
		{
			final AesBlockCipher encryptingCipher = new AesBlockCipher(clientWriteKey);
			clientWriteBuffer = new ByteArrayOutputStream();
			encryptor = new GcmEncryptingStream(clientWriteBuffer, encryptingCipher,
					nonce, authenticatedData);
		}
		catch (final Exception e)
		{
			Log.exception(e);
			throw new TlsCipherException("TLS_AES_GCM initEncryptClientMode failed: "
					+ e.getMessage());
		}
	}
	
	/**
	 * A client decrypts what the server sent, so the cipher is keyed with serverWriteKey.
	 */
	protected void initDecryptClientMode(final byte[] nonce,
			final byte[] authenticatedData, final byte[] tag)
			throws TlsCipherException
	{
		try
		{
			final AesBlockCipher ciphering = new AesBlockCipher(serverWriteKey);
			clientReadBuffer = new ByteArrayOutputStream();
			decryptor = new GcmDecryptingStream(
					clientReadBuffer, ciphering, nonce, authenticatedData, tag);
		}
		catch (final Exception e)
		{
			Log.exception(e);
			throw new TlsCipherException("TLS_AES_GCM initDecryptClientMode failed: "
					+ e.getMessage());
		}
	}
	
	/**
	 * Returns the ciphertext followed by the 16-byte tag. For example, 100 bytes of plain text
	 * give 116 bytes. explicitNonce must hold at least 8 bytes, and the write IV at least 4.
	 */
	public byte[] encrypt(final byte[] plainText,
			final byte[] explicitNonce, final byte[] authenticatedData)
			throws TlsCipherException
	{
		// The 12-byte GCM nonce is 4 bytes of the sender's own write IV followed by the 8-byte
		// explicit nonce. This matches getSaltLength() plus getNonceExplicitLength().
		final byte[] nonce = new byte[12];
		System.arraycopy(
				isServer() ? serverWriteIv : clientWriteIv,
				0, nonce, 0, 4);
		System.arraycopy(explicitNonce, 0, nonce, 4, 8);
		
		byte[] returnValue = null;
		final byte[] cipheredTextWithoutTage;
		final byte[] authenticationTag;
		try
		{
			if (isServer())
			{
				initEncryptServerMode(nonce, authenticatedData);
			}
			else
			{
				initEncryptClientMode(nonce, authenticatedData);
			}
			
			encryptor.write(plainText);
			// The tag is read only after close(), because closing is what finishes the stream.
			encryptor.close();
			if (isServer())
			{
				cipheredTextWithoutTage = serverWriteBuffer
						.toByteArray();
			}
			else
			{
				cipheredTextWithoutTage = clientWriteBuffer
						.toByteArray();
			}
			authenticationTag = encryptor.getTag();
		}
		catch (final IOException e)
		{
			Log.error("TLS_AES_GCM encrypt failed: " + e.getMessage());
			Log.exception(e);
			throw new TlsCipherException(e.toString());
		}
		// 16 must stay equal to getTagLength().
		returnValue = new byte[cipheredTextWithoutTage.length + 16];
		System.arraycopy(cipheredTextWithoutTage, 0, returnValue, 0,
				cipheredTextWithoutTage.length);
		System.arraycopy(authenticationTag, 0, returnValue,
				cipheredTextWithoutTage.length, 16);
		return returnValue;
	}
	
	/**
	 * Decrypts the given ciphered text (excluding the explicit nonce) to the
	 * corresponding plain text.
	 * 
	 * @param cipheredText        The ciphered data, up to and including the
	 *        trailing authentication tag.
	 * @param explicitNonce       The nonce from the TLS communication.
	 * @param authenticatedData   The data which shall be included in the
	 *        authentication calculation, but is not encrypted.
	 * @return The plain text.
	 * @throws TlsCipherException If an error occurs during decryption.
	 */
	public byte[] decrypt(final byte[] cipheredText,
			final byte[] explicitNonce, final byte[] authenticatedData)
			throws TlsCipherException
	{
		// The salt comes from the peer's write IV, mirroring encrypt: a server takes
		// clientWriteIv, a client takes serverWriteIv.
		final byte[] nonce = new byte[12];
		System.arraycopy(isServer() ? clientWriteIv
				: serverWriteIv, 0, nonce, 0, 4);
		System.arraycopy(explicitNonce, 0, nonce, 4, 8);
		
		// The last 16 bytes of cipheredText are the tag.
		if (cipheredText.length < 16)
		{
			throw new TlsCipherException("TLS_AES_GCM record shorter than its tag");
		}
		final byte[] tagToCheck = new byte[16];
		System.arraycopy(cipheredText, cipheredText.length - 16,
				tagToCheck, 0, 16);
		try
		{
			if (isServer())
			{
				initDecryptServerMode(nonce, authenticatedData,
						tagToCheck);
			}
			else
			{
				initDecryptClientMode(nonce, authenticatedData,
						tagToCheck);
			}
			
			if (isServer())
			{
				// Only the bytes before the tag are fed in. With a 116-byte record, 100 bytes are
				// decrypted.
				decryptor.write(cipheredText, 0,
						cipheredText.length - 16);
				// Any failure during close() is reported as an IOException and turned into a
				// TlsCipherException below.
				decryptor.close();
				return serverReadBuffer.toByteArray();
			}
			else
			{
				decryptor.write(cipheredText, 0,
						cipheredText.length - 16);
				decryptor.close();
				return clientReadBuffer.toByteArray();
			}
		}
		catch (final IOException e)
		{
			Log.exception(e);
			throw new TlsCipherException(
					"TLS_AES_GCM decrypt failed: " + e.getMessage());
		}
	}
	
	/**
	 * Holds no state between records, because every encrypt and decrypt call builds new streams
	 * and buffers.
	 */
	@Override
	protected void reset()
	{}
	
	@Override
	public int getTagLength()
	{
		return 16;
	}
	
	@Override
	public int getSaltLength()
	{
		return 4;
	}
	
	public int getNonceExplicitLength()
	{
		return 8;
	}
	
	public int getBlockLength()
	{
		return 16;
	}
	
	@Override
	public boolean isAead()
	{
		return true;
	}
}
