package obvifen.common.util;

import java.io.InputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Reads what a CompressedOutputStream wrote: zlib data over a socket.
 */
public class CompressedInputStream extends InflaterInputStream {
	public CompressedInputStream(InputStream in, int size) {
		super(in, new Inflater(), size);
	}
}
