/*
 * Runs the SHA-2 compression on 32-bit words over 64-byte blocks, leaving the starting state and
 * output length to subclasses. update gathers input in a 64-byte buffer and compresses each full
 * block. digest then pads the buffered tail in finishDigest with a 0x80 byte, zeros and the 64-bit
 * message bit length, and writes the leading state words out. The state array is shared with
 * subclasses, whose resetState fills it after this class clears its counters. digest leaves state,
 * position and count as they are, so hashing new data starts with reset().
 */
package seltato;

/**
 * Basisklasse für die SHA-2-Varianten mit 32-Bit-Worten (SHA-224, SHA-256).
 */
public abstract class Sha2Digest extends PublicKeyInfo {

  /**
   * Sixty-four round words, one per mixing round, read as K[t] in compress.
   */
  private final int[] K = new int[] { 1116352408, 1899447441, -1245643825, -373957723, 961987163, 1508970993, -1841331548, -1424204075,
      -670586216, 310598401, 607225278, 1426881987, 1925078388, -2132889090, -1680079193, -1046744716, -459576895, -272742522, 264347078,
      604807628, 770255983, 1249150122, 1555081692, 1996064986, -1740746414, -1473132947, -1341970488, -1084653625, -958395405, -710438585,
      113926993, 338241895, 666307205, 773529912, 1294757372, 1396182291, 1695183700, 1986661051, -2117940946, -1838011259, -1564481375,
      -1474664885, -1035236496, -949202525, -778901479, -694614492, -200395387, 275423344, 430227734, 506948616, 659060556, 883997877,
      958139571, 1322822218, 1537002063, 1747873779, 1955562222, 2024104815, -2067236844, -1933114872, -1866530822, -1538233109, -1090935817,
      -965641998 };

  /**
   * Holds the partial block between update calls. Only the first bufferPos bytes are valid, and
   * bufferPos is below 64 whenever update returns.
   */
  private byte[] buffer;

  private int bufferPos;

  /**
   * Counts bytes, not bits, since reset. bitLength multiplies it by 8 for the length field.
   */
  private long byteCount;

  protected int state[];

  private int blockWords[];
  /**
   * Padding is built in a separate array so the data buffer is only read during finishDigest.
   */
  private byte[] padBuffer;
  private int schedule[];
  private int digestLength = 32;

  /**
   * Konstruktor.
   * 
   * @param length
   *          Digest-Länge in bytes
   */
  protected Sha2Digest(int length) {
    digestLength = length;
    buffer = new byte[64];
    // The buffer is allocated before this call because reset creates every array except buffer.
    reset();
  }

  @Override
  public void reset() {
    // Each reset allocates fresh arrays and then lets the subclass load its starting state words.
    state = new int[8];
    blockWords = new int[16];
    padBuffer = new byte[64];
    schedule = new int[64];
    resetState();
  }

  /**
   * Reset the message digest to the initial state.
   * Sha2Digest resets the message bit count.
   * Subclasses must also reset their initial constants.
   */
  protected void resetState() {
    bufferPos = 0;
    byteCount = 0;
  }

  private final void processBlock(byte dataBlock[]) {
    loadWords(dataBlock, 0, blockWords, 0, 16);
    compress(blockWords);
  }

  protected byte[] finishDigest(byte lastBlock[], int blockLength) {
    int padPos = blockLength;
    // With blockLength 0, no data is copied and padding starts at index 0.
    if (blockLength != 0) {
      System.arraycopy(lastBlock, 0, padBuffer, 0, blockLength);
    }
    padBuffer[padPos++] = -128;
    // The last 8 bytes of a block hold the length. If the 0x80 byte pushed padPos past 56, e.g.
    // blockLength 56 gives padPos 57, this block is zero-filled and compressed, and the length
    // goes into a second block of 56 zeros.
    if (padPos > 56) {
      while (padPos < 64) {
        padBuffer[padPos++] = 0;
      }
      loadWords(padBuffer, 0, blockWords, 0, 16);
      compress(blockWords);
      padPos = 0;
    }
    while (padPos < 56) {
      padBuffer[padPos++] = 0;
    }
    // Only 14 words come from padBuffer. Words 14 and 15 take the high and low 32 bits of the bit
    // length, e.g. 3 bytes give 0 and 24.
    loadWords(padBuffer, 0, blockWords, 0, 14);
    long bitLength = bitLength();
    blockWords[14] = (int) (bitLength >>> 32);
    blockWords[15] = (int) bitLength;
    compress(blockWords);
    byte digest[] = new byte[digestLength];
    int digestPos = 0;
    // Gib diejenigen bytes des States aus, die bei der gewünschten
    // Digestlänge gebraucht werden.
    for ( int i = 0; i < digestLength/4; i++) {
      int word = state[i];
      // Each word is written most significant byte first, e.g. 0x01020304 gives 01 02 03 04.
      digest[digestPos++] = (byte) (word >>> 24);
      digest[digestPos++] = (byte) (word >>> 16);
      digest[digestPos++] = (byte) (word >>> 8);
      digest[digestPos++] = (byte) word;
    }
    return digest;
  }

  private static int rotateRight(int x, int n) {
    // Valid for n from 1 to 31. Every call here uses a shift count between 2 and 25.
    return x << 32 - n | x >>> n;
  }

  private static int bigSigma0(int x) {
    return rotateRight(x, 2) ^ rotateRight(x, 13) ^ rotateRight(x, 22);
  }

  private static int bigSigma1(int x) {
    return rotateRight(x, 6) ^ rotateRight(x, 11) ^ rotateRight(x, 25);
  }

  private static int smallSigma0(int x) {
    return rotateRight(x, 7) ^ rotateRight(x, 18) ^ x >>> 3;
  }

  private static int smallSigma1(int x) {
    return rotateRight(x, 17) ^ rotateRight(x, 19) ^ x >>> 10;
  }

  private static int ch(int x, int y, int z) {
    return x & y ^ ~x & z;
  }

  private static int maj(int x, int y, int z) {
    return x & y ^ x & z ^ y & z;
  }

  /**
   * Der eigentliche compress()-Teil.<br>
   * Schritte:
   * <ol>
   * <li/>Vorbereitungen
   * <li/>Das eigentliche Mischen
   * </ol>
   */
  private final void compress(int M[]) {
    int W[] = schedule;
    for (int t = 0; t < 16; t++) {
      W[t] = M[t];
    }
    for (int t = 16; t < 64; t++) { // W(t) = sigma1(W(t-2)) + W(t-7) + sigma0(W(t-15)) + W(t-16)
      int Wi7 = W[t - 7];
      int Wi2 = W[t - 2];
      int Wi15 = W[t - 15];
      int Wi16 = W[t - 16];
      W[t] = Wi16 + smallSigma0(Wi15) + Wi7 + smallSigma1(Wi2);
    }

    // Vorbereitungen:
    int a = state[0];
    int b = state[1];
    int c = state[2];
    int d = state[3];
    int e = state[4];
    int f = state[5];
    int g = state[6];
    int h = state[7];

    // das eigentliche Mischen:
    for (int t = 0; t < 64; t++) { // 0..63
      // t1 mixes e, f, g and h with this round's constant and schedule word, while t2 mixes a, b
      // and c. Both terms feed into the new a, but only t1 feeds into the new e.
      int t1 = h + bigSigma1(e) + ch(e, f, g) + K[t] + W[t];
      int t2 = bigSigma0(a) + maj(a, b, c);
      h = g;
      g = f;
      f = e;
      e = d + t1;
      d = c;
      c = b;
      b = a;
      a = t1 + t2;
    }
    // Den gemischten Wert verrechnen ("add")
    state[0] += a;
    state[1] += b;
    state[2] += c;
    state[3] += d;
    state[4] += e;
    state[5] += f;
    state[6] += g;
    state[7] += h;
  }

  private final void loadWords(byte dataBlock[], int sourcePos, int M[], int destPos, int len) {
    // Packs four bytes into one word, most significant byte first. The first byte needs no mask
    // because its sign bits are shifted out, e.g. 0x80 00 00 01 gives 0x80000001.
    while (len-- > 0) {
      M[destPos++] = dataBlock[sourcePos++] << 24 | (dataBlock[sourcePos++] & 255) << 16 | (dataBlock[sourcePos++] & 255) << 8
          | dataBlock[sourcePos++] & 255;
    }
  }

  /**
   * Berechnet den Digest über die bisher übergebenen Daten,
   * einschließlich der noch im Puffer befindlichen.
   * 
   * @return digest
   */
  @Override
  public byte[] digest() {
    // Finishes the bufferPos bytes still held in the buffer, so the result covers all data passed
    // to update.
    return finishDigest(buffer, bufferPos);
  }

  protected long bitLength() {
    return byteCount * 8;
  }

  @Override
  public void update(byte[] inBuffer) {
    update(inBuffer, 0, inBuffer.length);
  }

  @Override
  public void update(byte[] inBuffer, int inOff, int length) {
    // The count is added up front for the whole call. Example: with bufferPos 60 and length 10, 4
    // bytes complete a block and are compressed, and the remaining 6 are kept with bufferPos 6. A
    // length of 0 changes nothing.
    byteCount += length;
    int available = 64 - bufferPos;
    while (length >= available) {
      System.arraycopy(inBuffer, inOff, buffer, bufferPos, available);
      processBlock(buffer);
      length -= available;
      inOff += available;
      available = 64;
      bufferPos = 0;
    }
    // Für nicht ganze Blöcke den Rest in den Puffer
    if (length > 0) {
      System.arraycopy(inBuffer, inOff, buffer, bufferPos, length);
      bufferPos += length;
    }
  }

}
