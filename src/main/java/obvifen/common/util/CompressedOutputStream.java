package obvifen.common.util;

import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * zlib data over a socket; flush() sends everything written so far.
 */
public class CompressedOutputStream extends DeflaterOutputStream {
	public CompressedOutputStream(OutputStream out, int size) {
		super(out, new Deflater(), size, true);
	}
}
