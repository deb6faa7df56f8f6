/*
 * Runs the SHA-3 sponge on a 200-byte Keccak state, addressing it bit by bit. update fills block
 * up to rateBytes bytes and absorbs each full block by XORing it into state and applying keccakF,
 * which runs 24 rounds of theta, rho, pi, chi and iota. digest pads the tail with 0x06 and a final
 * 0x80 bit, absorbs it, and copies the first outputBytes of state. Subclasses choose capacity and
 * output length. Since digest changes state, reset() is needed before hashing new data.
 */
package seltato;

/**
 * Superklasse für alle SHA-3-Varianten.
 * <p>
 * Der Keccak-Zustand wird bitweise bearbeitet, daher ist die Implementierung
 * langsam.
 */
abstract class Sha3Digest extends PublicKeyInfo implements DigestOther {

  /**
   * Puffer für eingehende Daten, der zu dieser Zeit gefüllt wurde.
   */
  private byte[] block;

  /**
   * Position im block-Puffer
   */
  private int blockPos;

  /**
   * Bytes returned by digest. They are taken from a single squeeze, so they must fit in rateBytes,
   * e.g. 28 of 144.
   */
  private int outputBytes;

  private int capacityBytes;

  /**
   * Bytes absorbed per block: 200 minus the capacity. Bytes of block at or beyond this index are
   * never written, so they stay zero and the XOR leaves the capacity part of state untouched.
   */
  private int rateBytes;

  /**
   * Der aktuelle Keccak-Status.
   */
  private byte[] state;

  /**
   * Konstruktor.
   * 
   * @param capacity
   *          die Kapazität in Bits
   * @param digestLen
   *          Digest-Länge in Bits
   */
  protected Sha3Digest(int capacity, int digestLen) {
    // Example: a capacity of 512 bits gives 64 capacity bytes and 200 - 64 = 136 rate bytes.
    capacityBytes = capacity / 8;
    rateBytes = 200 - capacityBytes;
    block = new byte[200];
    state = new byte[200];
    outputBytes = digestLen / 8;
  }

  @Override
  public void reset() {
    block = new byte[200];
    state = new byte[200];
    blockPos = 0;
  }

  @Override
  public void update(byte[] input) {
    this.update(input, 0, input.length);
  }

  @Override
  public void update(byte in[], int inPos, int inLen) {
    int rate = rateBytes;
    int remaining = inLen;
    int pos = inPos;
    int copyLen;
    // Each pass tops block up to the rate and absorbs it. Leftover bytes stay buffered, so
    // blockPos is always below rateBytes afterwards.
    while (remaining >= (copyLen = rate - blockPos)) {
      System.arraycopy(in, pos, block, blockPos, copyLen);
      absorbBlock(block);
      remaining -= copyLen;
      pos += copyLen;
      blockPos = 0;
    }
    if (remaining > 0) {
      System.arraycopy(in, pos, block, blockPos, remaining);
      blockPos += remaining;
    }
  }

  private final void absorbBlock(byte data[]) {
    state = this.keccakF(Sha3Util.xor(state, block));
  }

  @Override
  public byte[] digest() {
    // The padding always fits in this one block because blockPos < rateBytes. If blockPos is
    // rateBytes - 1, both marks land in one byte: 0x06 | 0x80 = 0x86.
    block[blockPos] = 6;
    for (int bi = blockPos + 1; bi < rateBytes; bi++)
      block[bi] = 0;
    block[rateBytes - 1] |= -128;
    absorbBlock(block);
    blockPos = 0;

    // Ausgabe des Digest
    byte digest[] = new byte[outputBytes]; // so viele Bytes werden zurückgegeben
    System.arraycopy(state, 0, digest, 0, outputBytes);

    return digest;
  }

  private final boolean getStateBit(byte s[], int x, int y, int z) {
    // Each lane (x, y) occupies 8 bytes, ordered x first and then y, with bit z taken least
    // significant first. Example: x=1, y=2, z=9 gives byte 80 + 8 + 1 = 89, bit 1.
    int byteIndex = 5 * 8 * y + 8 * x + z / 8;
    int bitIndex = z % 8;
    return ((s[byteIndex] >> bitIndex) & 1) != 0;
  }

  private final void setStateBit(byte s[], int x, int y, int z, boolean set) {
    int byteIndex = 5 * 8 * y + 8 * x + z / 8;
    int bitIndex = z % 8;
    if (set) {
      int mask;
      // The mask is 1 shifted left by bitIndex. Since z is never negative, z % 8 stays in 0..7 and
      // the default branch is not reached.
      switch (bitIndex) {
      case 0:
        mask = 0x01;
        break;
      case 1:
        mask = 0x02;
        break;
      case 2:
        mask = 0x04;
        break;
      case 3:
        mask = 0x08;
        break;
      case 4:
        mask = 0x10;
        break;
      case 5:
        mask = 0x20;
        break;
      case 6:
        mask = 0x40;
        break;
      case 7:
        mask = 0x80;
        break;
      default:
        throw new IllegalStateException("bitIndex in SHA-3 is " + bitIndex);
      }
      s[byteIndex] |= mask;
    } else {
      int mask;
      // Here the mask is the complement of that single bit, clearing only the addressed position.
      switch (bitIndex) {
      case 0:
        mask = 0xFE;
        break;
      case 1:
        mask = 0xFD;
        break;
      case 2:
        mask = 0xFB;
        break;
      case 3:
        mask = 0xF7;
        break;
      case 4:
        mask = 0xEF;
        break;
      case 5:
        mask = 0xDF;
        break;
      case 6:
        mask = 0xBF;
        break;
      case 7:
        mask = 0x7F;
        break;
      default:
        throw new IllegalStateException("bitIndex in SHA3 is " + bitIndex);
      }
      s[byteIndex] &= mask;
    }
  }

  private final byte[] theta(byte iState[]) {
    final int w = 64;
    // c holds the parity of each column (x, z) across the five rows; d combines the parities of
    // the neighbouring columns, the second shifted by one bit in z.
    boolean c[][] = new boolean[5][w]; // new wird dauernd aufgerufen...
    boolean d[][] = new boolean[5][w];

    for (int x = 0; x < 5; x++) {
      for (int z = 0; z < w; z++) {
        // Das XOR zweier boolean-Werte ist ^ in Java
        c[x][z] = ((((this.getStateBit(iState, x, 0, z) ^ this.getStateBit(iState, x, 1, z)) ^ this.getStateBit(iState, x, 2, z)) ^ this
            .getStateBit(iState, x, 3, z)) ^ this.getStateBit(iState, x, 4, z));
      }
    }
    for (int x = 0; x < 5; x++) {
      for (int z = 0; z < w; z++) {
        d[x][z] = c[(x + 4) % 5][z] ^ c[(x + 1) % 5][(z + w - 1) % w];
      }
    }
    // Berechnen des Zustands:
    byte nState[] = iState;
    for (int x = 0; x < 5; x++) {
      for (int y = 0; y < 5; y++) {
        for (int z = 0; z < w; z++) {
          // Das eigentliche XOR
          setStateBit(nState, x, y, z, getStateBit(iState, x, y, z) ^ d[x][z]);
        }
      }
    }
    return nState;
  }

  private final byte[] rho(byte iState[]) {
    final int w = 64;
    byte nState[] = new byte[200];
    System.arraycopy(iState, 0, nState, 0, 8); // Kopiere die Lane x=y=0 unverändert
    int x = 1;
    int y = 0;
    for (int t = 0; t <= 23; t++) { // 0..23
      for (int z = 0; z < w; z++) {
        // Rotates the lane by (t+1)(t+2)/2 bits. Adding 320 keeps the sum non-negative, since the
        // largest offset at t=23 is 300, giving 20 + z. The walk over (x, y) visits each of the 24
        // lanes other than (0,0) once.
        int zt = ((w * 5 - ((t + 1) * (t + 2) / 2)) + z) % w;
        setStateBit(nState, x, y, z, getStateBit(iState, x, y, zt));
      }
      int nx = y;
      y = (2 * x + 3 * y) % 5;
      x = nx;
    }
    return nState;
  }

  private final byte[] pi(byte iState[]) {
    final int w = 64;
    byte nState[] = new byte[200];
    for (int x = 0; x < 5; x++) {
      for (int y = 0; y < 5; y++) {
        for (int z = 0; z < w; z++) {
          // The output lane (x, y) takes input lane ((x + 3y) % 5, x).
          setStateBit(nState, x, y, z, getStateBit(iState, (x + 3 * y) % 5, x, z));
        }
      }
    }
    return nState;
  }

  private final byte[] chi(byte iState[]) {
    final int w = 64;
    byte nState[] = new byte[200];
    for (int x = 0; x < 5; x++) {
      for (int y = 0; y < 5; y++) {
        for (int z = 0; z < w; z++) {
          // Each bit is XORed with (NOT the next bit in the row) AND the bit after that, always
          // reading the unmodified input.
          setStateBit(nState, x, y, z, getStateBit(iState, x, y, z)
              ^ (!getStateBit(iState, (x + 1) % 5, y, z) & getStateBit(iState, (x + 2) % 5, y, z)));
        }
      }
    }
    return nState;
  }

  private final boolean roundConstantBit(int t) {
    // Steps a 9-bit shift register r times from a single set bit and returns its low bit. r = 0
    // returns true directly.
    int r = t % 255;
    if (r == 0) return true;
    // Linear rückgekoppeltes Schieberegister mit 9 bits
    boolean rcl[] = new boolean[9];
    rcl[0] = true;
    for (int k = 1; k <= r; k++) {
      for (int i = 8; i > 0; i--) {
        rcl[i] = rcl[i - 1];
      }
      rcl[0] = false;
      rcl[0] ^= rcl[8]; // XOR
      rcl[4] ^= rcl[8];
      rcl[5] ^= rcl[8];
      rcl[6] ^= rcl[8];
    }
    return rcl[0]; // relevanter Ausgabewert
  }

  private final byte[] iota(byte iState[], int ir) {
    // Diese Methode setzt ein paar bits...
    byte nState[] = iState.clone();
    final int w = 64;
    boolean rc[] = new boolean[w];
    // Only bit positions 2^j - 1 can be set, i.e. 0, 1, 3, 7, 15, 31 and 63. The bit for position
    // j in round ir comes from register step j + 7·ir.
    for (int j = 0; j <= 6; j++) {

      int position;
      switch (j) {
      case 0:
        position = 0;
        break;
      case 1:
        position = 1;
        break;
      case 2:
        position = 3;
        break;
      case 3:
        position = 7;
        break;
      case 4:
        position = 15;
        break;
      case 5:
        position = 31;
        break;
      case 6:
        position = 63;
        break;
      default:
        throw new IllegalStateException("j in iota in SHA3 is " + j);
      }

      rc[position] = roundConstantBit(j + 7 * ir);
    }
    // Bits der Lane x=y=0 setzen
    for (int z = 0; z < w; z++) {
      setStateBit(nState, 0, 0, z, getStateBit(nState, 0, 0, z) ^ rc[z]);
    }
    return nState;
  }

  private final byte[] keccakF(byte inputState[]) {
    byte nState[] = inputState;
    // 24 Runden
    for (int ir = 0; ir < 24; ir++) {
      // Each round applies the steps innermost first, so theta runs before rho, pi, chi and
      // finally iota with the round index.
      nState = iota(chi(pi(rho(theta(nState)))), ir);
    }
    return nState;
  }

  @Override
  public int getDigestLength() {
    return this.outputBytes;
  }

}
