/*
 * Small static helpers for text hashing, URL file names, read-only file descriptors and
 * rounded-corner bitmaps.
 */
package ce.framework.core.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.security.MessageDigest;

public class Utils {

	/**
	 * md5值，十六进制小写
	 */
	public static String md5(String str) {
		try {
			// Both the algorithm lookup and the UTF-8 encoding throw checked exceptions, and these
			// are rethrown below as RuntimeException.
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff keeps a negative byte from sign-extending. Byte -1 becomes
				// "ff" and byte 10 becomes "0a", so the result is always 32 lowercase hex digits.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * url的文件名，即最后一段路径
	 */
	public static String getUrlFileName(String url) {
		return url.substring(url.lastIndexOf('/') + 1);
	}

	public static ParcelFileDescriptor getFileDescriptor(String path) throws FileNotFoundException {
		// Throws FileNotFoundException if the file cannot be opened. The caller must close the
		// descriptor it gets back.
		return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	/**
	 * 圆角图片
	 */
	public static Bitmap toRoundCorner(Bitmap bitmap, int pixels) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		paint.setAntiAlias(true);
		// First an opaque rounded rectangle is painted on a transparent canvas, using pixels as
		// both corner radii.
		canvas.drawRoundRect(new RectF(rect), pixels, pixels, paint);
		// SRC_IN keeps source pixels only where the rectangle left alpha, so the corners outside
		// the radius stay fully transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}
}
