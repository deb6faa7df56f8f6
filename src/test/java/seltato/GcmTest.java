/*
 * Checks the two AES-GCM TLS record ciphers: a record sealed by one side must equal the JDK's
 * AES/GCM output, open on the other side, and be refused once any part is changed.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class GcmTest {

  /**
   * Fixed seed, so keys, IVs and data repeat on every run.
   */
  private static final Random RND = new Random(3);

  private static byte[] random(int n) {
    byte[] b = new byte[n];
    RND.nextBytes(b);
    return b;
  }

  private static void roundTrip(TlsAesGcmCipher client, TlsAesGcmCipher server, int keyLen) throws Exception {
    byte[] clientKey = random(keyLen), serverKey = random(keyLen), clientIv = random(4), serverIv = random(4);
    // Both ends get the same key material; the last flag makes one end the server, so each end
    // opens what the other seals.
    client.init(clientKey, serverKey, clientIv, serverIv, null, null, null, false);
    server.init(clientKey, serverKey, clientIv, serverIv, null, null, null, true);
    byte[] plain = random(100);
    byte[] explicit = random(8);
    byte[] aad = random(13);
    byte[] sealed = client.encrypt(plain, explicit, aad);

    // the record is what the JDK's AES/GCM makes with nonce = client write IV || explicit nonce
    Cipher ref = Cipher.getInstance("AES/GCM/NoPadding");
    // The 12-byte nonce is the 4-byte IV padded by copyOf, with bytes 4 to 11 then overwritten by
    // the explicit nonce; the tag is 128 bits.
    byte[] nonce = Arrays.copyOf(clientIv, 12);
    System.arraycopy(explicit, 0, nonce, 4, 8);
    ref.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(clientKey, "AES"), new GCMParameterSpec(128, nonce));
    ref.updateAAD(aad);
    // 100 plain bytes seal to 116: the ciphertext plus a 16-byte tag.
    assertArrayEquals(ref.doFinal(plain), sealed);

    assertArrayEquals(plain, server.decrypt(sealed, explicit, aad));
    // and the server's records go back to the client under the server keys
    assertArrayEquals(plain, client.decrypt(server.encrypt(plain, explicit, aad), explicit, aad));

    // changed ciphertext, tag, nonce or additional data are refused
    for (int pos : new int[] { 0, 99, 115 }) {
      byte[] changed = sealed.clone();
      changed[pos] ^= 1;
      assertThrows(TlsCipherException.class, () -> server.decrypt(changed, explicit, aad));
    }
    byte[] otherAad = aad.clone();
    otherAad[12] ^= 1;
    assertThrows(TlsCipherException.class, () -> server.decrypt(sealed, explicit, otherAad));
    byte[] otherNonce = explicit.clone();
    otherNonce[7] ^= 1;
    assertThrows(TlsCipherException.class, () -> server.decrypt(sealed, otherNonce, aad));
    // the client cannot open its own record: it is keyed for the server
    assertThrows(TlsCipherException.class, () -> client.decrypt(sealed, explicit, aad));
    // 15 bytes is shorter than the tag alone.
    assertThrows(TlsCipherException.class, () -> server.decrypt(new byte[15], explicit, aad));
  }

  @Test
  void aes128GcmRecordsEncryptDecryptAndRefuseChanges() throws Exception {
    roundTrip(new TlsEcdheRsaWithAes128GcmSha256(), new TlsEcdheRsaWithAes128GcmSha256(), 16);
  }

  @Test
  void aes256GcmRecordsEncryptDecryptAndRefuseChanges() throws Exception {
    roundTrip(new TlsEcdheRsaWithAes256GcmSha384(), new TlsEcdheRsaWithAes256GcmSha384(), 32);
  }
}
