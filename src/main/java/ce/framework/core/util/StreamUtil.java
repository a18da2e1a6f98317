/*
 * Static stream helpers used around I/O: closing quietly and copying one stream into another.
 */
package ce.framework.core.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtil {

	/**
	 * 静默关闭流
	 */
	public static void release(Closeable... closeables) {
		// A null entry is skipped and a failing close is ignored, so every remaining stream still
		// gets closed.
		for (Closeable closeable : closeables) {
			if (closeable != null) {
				try {
					closeable.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * 将输入流写入输出流
	 */
	public static void bufferedInToOutStream(InputStream in, OutputStream out) throws IOException {
		BufferedInputStream bin = new BufferedInputStream(in);
		BufferedOutputStream bout = new BufferedOutputStream(out);
		byte[] buf = new byte[1024];
		int len;
		// The loop copies in 1024-byte chunks until read returns -1. For example, 2500 bytes
		// arrive as 1024, 1024 and 452.
		while ((len = bin.read(buf)) != -1) {
			bout.write(buf, 0, len);
		}
		// Without this flush, up to a buffer's worth of data could stay unwritten. Neither stream
		// is closed here; the caller still owns both.
		bout.flush();
	}
}
