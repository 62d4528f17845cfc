/*
 * Gives each thread one reusable scratch byte array and converts ints and longs to and from
 * big-endian bytes at an offset.
 */
package app.ralvorio;

public class ByteBuffers {

	private ByteBuffers() {
	}

	/**
	 * The array returned may be longer than minLen and hold old bytes; it is replaced only when
	 * too small, so asking for 16 then 8 returns the same 16-byte array.
	 */
	public static byte[] getBuffer(int minLen) {
		if (minLen < 0)
			throw new IllegalArgumentException((new StringBuffer()).append("size < 0: ").append(minLen).toString());
		byte buf[] = (byte[]) bufferCache.get();
		if (buf == null || minLen > buf.length) {
			buf = new byte[minLen];
			bufferCache.set(buf);
		}
		return buf;
	}

	public static int readInt(byte ary[], int off) {
		// The top byte is left unmasked so its sign becomes the int's sign.
		return ary[off++] << 24 | (ary[off++] & 0xff) << 16 | (ary[off++] & 0xff) << 8 | ary[off] & 0xff;
	}

	public static long readLong(byte ary[], int off) {
		// The low half is masked so its sign bits cannot overwrite the high half.
		return (long) readInt(ary, off) << 32 | (long) readInt(ary, off + 4) & 0xffffffffL;
	}

	public static void writeInt(byte ary[], int off, int val) {
		ary[off++] = (byte) (val >> 24);
		ary[off++] = (byte) (val >> 16);
		ary[off++] = (byte) (val >> 8);
		ary[off] = (byte) val;
	}

	public static void writeLong(byte ary[], int off, long val) {
		writeInt(ary, off, (int) (val >> 32));
		writeInt(ary, off + 4, (int) val);
	}

	private static ThreadLocalValue bufferCache = new ThreadLocalValue();

}
