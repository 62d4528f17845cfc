package app.ralvorio;

import java.io.IOException;
import java.io.InputStream;

/**
 * This is a class that provides limited read-ahead for an InputStream that
 * has a minimum amount of overhead (both performance and memory) per call to
 * @ref #read.  This not only improves performance in cases where the
 * underlying stream is relatively inefficient for small reads, but also
 * allows incremental processing of the stream.
 */
public class ReadAheadInputStream extends InputStream {
  /**
   * The source stream set to @c null on #close
   */
  protected volatile InputStream source;

  /**
   * Cached data
   */
  protected volatile byte[] buffer;

  /**
   * count of valid bytes in the buffer
   */
  protected int count;

  /**
   * position of the next valid byte in the buffer
   */
  protected int pos;

  /**
   * Constructs a ReadAheadInputStream
   * @param in a valid source stream; must not be @c null.
   * @param bufferSize the number of bytes in the read-ahead buffer; this
   * should be chosen based on the characteristics of the input stream,
   * typically corresponding to the optimal buffer size for efficient reads.
   */
  public ReadAheadInputStream(InputStream in, int bufferSize) {
    if (in == null) {
      throw new NullPointerException();
    }
    if (bufferSize <= 0) {
      throw new IllegalArgumentException("Buffer size must be > 0");
    }
    source = in;
    buffer = new byte[bufferSize];
  }

  /**
   * Reads available bytes from the source stream
   * @throws IOException if the cached read fails
   */
  private void fill() throws IOException {
    // Resets pos to 0 after every fill, so bytes still unread in the buffer are lost; callers only
    // fill once pos has reached count.
    byte[] buf = checkBuffer();
    // A negative return from the source at end of stream becomes count 0, so callers see an empty
    // buffer and report -1 themselves.
    count = Math.max(0,  checkSource().read(buf, 0, buf.length));
    pos = 0;
  }

  /**
   * Checks the validity of the current buffer
   * @return the current buffer; never @c null.
   * @throws IOException if the buffer is not available
   */
  private byte[] checkBuffer() throws IOException {
    byte[] buf = buffer;
    if (buf == null) {
      throw new IOException("Closed");
    }
    return buf;
  }

  /**
   * Checks the validity of the current source stream
   * @return the current stream; never @c null.
   * @throws IOException if the stream has been closed
   */
  private InputStream checkSource() throws IOException {
    InputStream in = source;
    if (in == null) {
      throw new IOException("Closed");
    }
    return in;
  }

  /**
   * {@inheritDoc}
   */
  public synchronized int read() throws IOException {
    if (pos >= count) {
      // refill the buffer
      fill();
      if (pos >= count) {
        return -1;
      }
    }
    // Masking with 0xFF maps the signed byte to 0..255, so -1 stays reserved for end of stream.
    return checkBuffer()[pos++] & 0XFF;
  }


  /**
   * Reads bytes from the buffer if any are available, or reads directly from
   * the underlying stream if @a len >= bufferlen.  Otherwise, refills the
   * buffer and copies up to @a len bytes.
   */
  private int readBuffered(byte[] b, int off, int len) throws IOException {
    int n = count - pos;
    if (n <= 0) {
      // empty buffer
      if (len >= checkBuffer().length) {
        // big request; read directly from source stream
        return checkSource().read(b, off, len);
      }
      // refill the buffer
      fill();
      n = count - pos;
      if (n <= 0) {
        return -1;
      }
    }
    // copy bytes from the buffer
    n = Math.min(n, len);
    System.arraycopy(checkBuffer(), pos, b, off, n);
    pos += n;
    return n;
  }

  /**
   * {@inheritDoc}
   */
  public synchronized int read(byte[] b, int off, int len) throws IOException {
    checkBuffer();
    // The sums catch int overflow: off 10 with len Integer.MAX_VALUE wraps negative and is
    // rejected before any copy.
    if (off < 0 || len < 0 || off + len < 0 || b.length - (off + len) < 0) {
      throw new IndexOutOfBoundsException();
    }
    if (len == 0) {
      return 0;
    }
    int total = 0;
    for (;;) {
      // Each pass may return fewer bytes than asked; the loop stops early once the source reports
      // nothing available, so a partial result comes back without blocking.
      int bytesRead = readBuffered(b, off + total, len - total);
      if (bytesRead <= 0) {
        // Returns -1 only when nothing was read in this call; otherwise the bytes already copied
        // are returned and EOF shows up on the next call.
        return total == 0 ? bytesRead : total;  // EOF
      }
      total += bytesRead;
      if (total >= len) {
        break;
      }
      // check if source claims that we won't block
      InputStream in = source;
      if (in != null && in.available() <= 0) {
        break;
      }
    }
    return total;
  }

  /**
   * {@inheritDoc}
   */
  public synchronized long skip(long n) throws IOException {
    checkBuffer();
    if (n <= 0) {
      return 0;
    }
    long avail = count - pos;
    if (avail <= 0) {
      // With an empty buffer the skip goes straight to the source; otherwise only buffered bytes
      // are skipped, so the result may be less than n.
      return checkSource().skip(n);
    }
    long skipped = Math.min(avail, n);
    pos += skipped;
    return skipped;
  }

  /**
   * {@inheritDoc}
   */
  public synchronized int available() throws IOException {
    // Throws once closed even if buffered bytes remain, because checkSource fails on a null
    // source.
    return checkSource().available() + Math.max(0, count - pos);
  }

  /**
   * {@inheritDoc}<br>
   * Calls @c close() on the underlying stream and detaches it. Subsequent
   * attempts to read from the source stream will fail.
   * @throws IOException if an I/O error occurs closing the source stream.
   */
  public void close() throws IOException {
    // Only the source is dropped; the buffer is kept, so read() can still return bytes already
    // buffered after close.
    InputStream in = source;
    if (in != null) {
      source = null;
      in.close();
    }
  }
}
