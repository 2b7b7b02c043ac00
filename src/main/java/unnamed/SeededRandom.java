package unnamed;

import java.util.Random;

/**
 * A pseudo-random generator driven by a digest keystream.
 */
public final class SeededRandom extends Random
{

  /**
   * Hashed in as a nonce before each new keystream block and after each fill. It increments every
   * time, so no block input repeats.
   */
  private long counter = 1;

  private HashDigest digest;

  /**
   * Keystream buffer, one digest long.
   */
  private byte[] pool;
  private byte[] intBuf  = new byte[4];
  private byte[] longBuf = new byte[8];


  static {
    new SeededRandom();
  }


  public SeededRandom()
  {
    // Random's constructor calls setSeed before digest exists. A seed of 0 returns early there,
    // which avoids using a null digest.
    super(0);
    digest = new HashDigest();
    pool  = new byte[HashDigest.getDigestSize()];
    setSeed(System.currentTimeMillis());
  }


  private void absorb(byte[] data)
  {
    digest.update(data, 0, data.length);
  }


  /**
   * Each call finalizes the digest into pool. Whenever pool is used up, the counter and the
   * previous block are hashed into the next one. Even an empty array advances the state.
   */
  public final void fillBytes(byte[] arr)
  {
    digest.doFinal(pool, 0);
    for (int j = 0, pos = 0; j != arr.length; j++) {
      if (pos == this.pool.length) {
        byte[] nonce = longToBytes(counter++);
        digest.update(nonce, 0, nonce.length);
        digest.update(this.pool, 0, this.pool.length);
        digest.doFinal(pool, 0);
        pos = 0;
      }
      arr[j] = pool[pos++];
    }

    // Advance the state for the next call
    byte[] nonce = longToBytes(counter++);
    digest.update(nonce, 0, nonce.length);
    digest.update(this.pool, 0, this.pool.length);
  }


  public final void setSeed(long seed)
  {
    if (seed == 0) {
      return;
    }
    absorb(longToBytes(seed));
  }


  public final int nextInt()
  {
    fillBytes(intBuf);
    int n = 0;
    // Big-endian: the first byte becomes the top eight bits.
    for (int j = 0; j < 4; j++) {
      n = (n << 8) + (intBuf[j] & 0xff);
    }
    return n;
  }


  public final int next(int bits)
  {
    // For example, bits=12 draws 2 bytes and masks with 0xFFF. With 32 or more, four bytes are
    // used unmasked.
    int nBytes = (bits + 7) / 8;
    byte[] data = new byte[nBytes];
    fillBytes(data);
    int n = 0;
    for (int j = 0; j < nBytes; j++) {
      n = (n << 8) + (data[j] & 0xff);
    }
    return bits >= 32 ? n : (1 << bits) - 1 & n;  // safe bitwise cutoff
  }


  private byte[] longToBytes(long v)
  {
    // Little-endian into the shared longBuf. The array is reused, so callers must consume it
    // before the next call.
    for (int k = 0; k != 8; k++) {
      longBuf[k] = (byte) v;
      v >>>= 8;
    }
    return longBuf;
  }

}
