/*
 * Checks the project's MAC classes against known results. For the retail MAC these are a published
 * example and a reference chain rebuilt with the JDK's DES ciphers. For HMAC they are the standard
 * test vectors for SHA-2 and the JDK's own HMAC for MD5, SHA-1 and SHA3-256. retailMac wires a
 * single-DES cipher on the first 8 key bytes and a two-key triple-DES cipher on all 16 into one
 * RetailMac, which every retail test uses.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class MacTest {

  private static byte[] hex(String s) {
    return HexFormat.of().parseHex(s);
  }

  private static RetailMac retailMac(byte[] key16, byte[] iv, boolean encryptIv) throws KryptoException {
    // Arrays.copyOf keeps bytes 0 to 7 as the single-DES key (K1); the full 16 bytes form the
    // two-key triple-DES key.
    return new RetailMac(new BlockCipher("DES", Arrays.copyOf(key16, 8)), new BlockCipher("DESede", key16), iv, encryptIv);
  }

  @Test
  void retailMacMatchesTheIcaoExample() throws Exception {
    // ICAO Doc 9303 part 11, basic access control: MAC over E.IFD with K.MAC
    RetailMac mac = retailMac(hex("7962D9ECE03D1ACD4C76089DCE131543"), new byte[8], false);
    mac.update(hex("72C29C2371CC9BDB65B779B8E8D37B29ECC154AA56A8799FAE2F498F76ED92F2"));
    assertArrayEquals(hex("5F1448EEA8AD90A7"), mac.doFinal(8));
  }

  @Test
  void retailMacWithEncryptedIvEqualsDesCbcPlusFinalTripleDes() throws Exception {
    byte[] key = hex("0123456789ABCDEFFEDCBA9876543210");
    byte[] iv = hex("0000000000000017");
    byte[] data = "thirteen byte".getBytes(StandardCharsets.US_ASCII);
    RetailMac mac = retailMac(key, iv, true);
    // Feeding one byte and then the rest as a range exercises both update forms, and they must
    // chain as one input.
    mac.update(data[0]);
    mac.update(data, 1, data.length - 1);
    byte[] got = mac.doFinal(8);
    // reference: ISO padding, single DES CBC from E(K1, iv), then D(K2), E(K1) on the last block
    SecretKeySpec k1 = new SecretKeySpec(Arrays.copyOf(key, 8), "DES");
    SecretKeySpec k2 = new SecretKeySpec(Arrays.copyOfRange(key, 8, 16), "DES");
    Cipher ecb = Cipher.getInstance("DES/ECB/NoPadding");
    ecb.init(Cipher.ENCRYPT_MODE, k1);
    byte[] chainIv = ecb.doFinal(iv);
    // ISO padding: 13 data bytes plus 0x80 at index 13, then zeros up to 16, which gives two
    // blocks.
    byte[] padded = Arrays.copyOf(data, 16);
    padded[data.length] = (byte) 0x80;
    Cipher cbc = Cipher.getInstance("DES/CBC/NoPadding");
    cbc.init(Cipher.ENCRYPT_MODE, k1, new IvParameterSpec(chainIv));
    byte[] enc = cbc.doFinal(padded);
    Cipher dec = Cipher.getInstance("DES/ECB/NoPadding");
    dec.init(Cipher.DECRYPT_MODE, k2);
    // Only the last CBC block gets the extra D(K2) then E(K1), reusing the K1 ECB cipher for the
    // final step.
    byte[] expected = ecb.doFinal(dec.doFinal(Arrays.copyOfRange(enc, 8, 16)));
    assertArrayEquals(expected, got);
    // An IV of 16 bytes must be rejected, since the DES block is 8.
    assertThrows(KryptoException.class, () -> retailMac(key, new byte[16], false));
  }

  @Test
  void hmacMatchesRfc4231AndTheJdk() throws Exception {
    byte[] key1 = new byte[20];
    Arrays.fill(key1, (byte) 0x0b);
    byte[] hiThere = "Hi There".getBytes(StandardCharsets.US_ASCII);
    byte[] bigKey = new byte[131];
    Arrays.fill(bigKey, (byte) 0xaa);
    byte[] bigKeyData = "Test Using Larger Than Block-Size Key - Hash Key First".getBytes(StandardCharsets.US_ASCII);
    Object[][] rfc4231 = { { new Sha224(), key1, hiThere, "896fb1128abbdf196832107cd49df33f47b4b1169912ba4f53684b22" },
        { new Sha256(), key1, hiThere, "b0344c61d8db38535ca8afceaf0bf12b881dc200c9833da726e9376c2e32cff7" },
        { new Sha384(), key1, hiThere,
            "afd03944d84895626b0825f4ab46907f15f9dadbe4101ec682aa034c7cebc59cfaea9ea9076ede7f4af152e8b2fa9cb6" },
        { new Sha512(), key1, hiThere,
            "87aa7cdea5ef619d4ff0b4241a1d6cb02379f4e2ce4ec2787ad0b30545e17cdedaa833b7d6b8a702038b274eaea3f4e4be9d914eeb61f1702e696c203a126854" },
        { new Sha256(), "Jefe".getBytes(StandardCharsets.US_ASCII), "what do ya want for nothing?".getBytes(StandardCharsets.US_ASCII),
            "5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843" },
        { new Sha256(), bigKey, bigKeyData, "60e431591ee0b67f0d8a26aacbf5b77f8e0bc6213728c5140546040f0ee37f54" },
        { new Sha512(), bigKey, bigKeyData,
            "80b24263c7c1a3ebb71493c1dd7be8b49b46d1f41b4aeec1121b013783f8f3526b56d037e05f2598bd0fd2215d6a1e5295e64f73f63f0aec8b915a985d786598" } };
    for (Object[] v : rfc4231) {
      Hmac hmac = new Hmac((PublicKeyInfo) v[0]);
      // data first, key second; a second call on the same instance gives the same result
      assertEquals(v[3], HexFormat.of().formatHex(hmac.mac((byte[]) v[2], (byte[]) v[1])));
      assertEquals(v[3], HexFormat.of().formatHex(hmac.mac((byte[]) v[2], (byte[]) v[1])));
      // The MAC length in bytes is half the hex length; for example, 64 hex characters for SHA-256
      // give 32.
      assertEquals(((String) v[3]).length() / 2, hmac.getLength());
    }
    // A fixed seed makes the random keys and data the same on every run.
    Random rnd = new Random(7);
    Object[][] jdk = { { new Md5(), "HmacMD5" }, { new Sha1(), "HmacSHA1" }, { new Sha3_256(), "HmacSHA3-256" } };
    for (Object[] v : jdk) {
      // 16 is below the hash block of all three digests, and 200 is above it for all three, so
      // both the direct-key and the hash-the-key-first paths are compared.
      for (int keyLen : new int[] { 16, 64, 200 }) {
        byte[] key = new byte[keyLen];
        byte[] data = new byte[77];
        rnd.nextBytes(key);
        rnd.nextBytes(data);
        javax.crypto.Mac ref = javax.crypto.Mac.getInstance((String) v[1]);
        ref.init(new SecretKeySpec(key, (String) v[1]));
        assertArrayEquals(ref.doFinal(data), new Hmac((PublicKeyInfo) v[0]).mac(data, key), v[1] + " key " + keyLen);
      }
    }
  }
}
