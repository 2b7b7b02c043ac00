/*
 * Buffers input bytes into 4-byte words and hands each full word to the subclass through
 * processWord, counting every byte consumed. finish appends a 0x80 marker byte and zero-fills up
 * to the next word boundary. It then passes the message length in bits to processLength and calls
 * processBlock. reset clears the count, the offset and the buffer for reuse.
 */
package unnamed;

public abstract class BlockDigest {
    private byte[] buffer;
    private int bufferOffset = 0;
    private long byteCount;

    public BlockDigest() {
        int blockSize = 4;

        this.buffer = new byte[blockSize];
    }

    public final void update(byte b) {
        this.buffer[this.bufferOffset++] = b;

        if (this.bufferOffset == this.buffer.length) {
            processWord(buffer, 0);
            this.bufferOffset = 0;
        }

        // Counted one byte at a time here; the bulk path in update(byte[], int, int) skips this
        // method for whole words and adds their length itself.
        this.byteCount = this.byteCount + (long) 1;
    }

    public final void update(byte[] in, int off, int len) {
        // Tops up a partly filled buffer one byte at a time, so the direct path below starts on a
        // word boundary.
        while ((this.bufferOffset != 0) && (len > 0)) {
            update(in[off]);
            off++;
            len--;
        }

        // Strict greater-than leaves 1 to 4 bytes for the byte path; for example, 9 bytes give two
        // direct words and one buffered byte, and 8 give one direct word and four bytes that flush
        // through update.
        while (len > this.buffer.length) {
            processWord(in, off);

            off     += this.buffer.length;
            len     -= this.buffer.length;
            this.byteCount += this.buffer.length;
        }

        while (len > 0) {
            update(in[off]);
            off++;
            len--;
        }
    }

    public final void finish() {
        // Taken before padding, so the marker and zero bytes are not counted; 3 bytes of input
        // give 24.
        long bitLength = (this.byteCount << 3);

        update((byte) -128);

        // After the marker, zeros are added until the word completes; with 3 bytes buffered, the
        // marker fills the word and no zeros follow.
        while (this.bufferOffset != 0) {
            update((byte) 0);
        }

        processLength(bitLength);
        processBlock();
    }

    public void reset() {
        this.byteCount = 0;
        this.bufferOffset = 0;

        for (int i = 0; i < this.buffer.length; i++) {
            this.buffer[i] = 0;
        }
    }

    public abstract void processWord(byte[] b, int off);

    public abstract void processLength(long i);

    public abstract void processBlock();
}
