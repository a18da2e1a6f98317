/*
 * An ImageView that loads a bitmap from a local path, a disk cache or the network, and keeps
 * decoded bitmaps in a process-wide LRU memory cache. setURL looks up the MD5 of the URL in
 * memory. On a miss it starts an ImageRequest, which tries a local path, then the cached file
 * named by that MD5, then downloads into that file and decodes it. Decoding uses the optional
 * target size from setSize and the rounded corners from setCorners, so both must be set before
 * setURL to take effect. When the task finishes, the bitmap is cached and shown only if the view
 * still wants the same URL.
 */
package ce.framework.widget;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import ce.framework.core.util.Logger;
import ce.framework.core.util.NetUtil;
import ce.framework.core.util.StreamUtil;
import ce.framework.core.util.Utils;
import ce.zshop.base.AndroidApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class BImageView extends ImageView {
	private static final String TAG = "BImageView";
	private String url = null;
	private boolean isCorners;// 是否需要圆角
	private int cornersPx;// 圆角大小(px)
	private boolean isRecycle;
	private int height;
	private int width;
	/**
	 * Static, so every instance shares one cache, keyed by the MD5 of the URL.
	 */
	private static LruCache<String, Bitmap> mMemoryCache;
	private OnImageBitmapListener mListener;

	public interface OnImageBitmapListener {
		public Bitmap onSetImageBitmap(Bitmap bitmap);
	}

	public BImageView(Context context) {
		super(context);
	}

	public BImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	static {
		ActivityManager am = (ActivityManager) AndroidApplication
				.getInstance().getApplicationContext()
				.getSystemService(Context.ACTIVITY_SERVICE);
		int memClass = am.getMemoryClass();
		// One eighth of the app's memory class in bytes: a memory class of 64 gives 1024*1024*64/8
		// = 8,388,608 bytes.
		final int cacheSize = 1024 * 1024 * memClass / 8;
		mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				// Each entry costs its pixel bytes, so the limit above is a byte budget, not an
				// entry count.
				return value.getRowBytes() * value.getHeight();
			}
		};
	}

	/**
	 * 设置是否需要圆角,默认0
	 * 
	 * @param cornersPx
	 *            圆角大小（px）
	 */
	public void setCorners(int cornersPx) {
		isCorners = true;
		this.cornersPx = cornersPx;
	}

	/**
	 * 设置监听
	 */
	public void setOnImageBitmapListener(OnImageBitmapListener listener) {
		mListener = listener;
	}

	private void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		// An existing entry is kept, so a second task for the same URL does not replace it.
		if (getBitmapFromMemCache(key) == null) {
			mMemoryCache.put(key, bitmap);
		}
	}

	private Bitmap getBitmapFromMemCache(String key) {
		return mMemoryCache.get(key);
	}

	/**
	 * 回收缓存数据
	 */
	public void recycle() {
		// Removes and recycles only this view's current entry; isRecycle then makes any task still
		// running discard its result.
		Bitmap bitmap = mMemoryCache.remove(Utils.md5(url));
		if (bitmap != null) {
			bitmap.recycle();
		}
		isRecycle = true;
	}

	public void setURL(String url) {
		// A null or empty URL is ignored, and the previous image stays.
		if (!TextUtils.isEmpty(url)) {
			this.url = url;
			isRecycle = false;
			Bitmap bitmap = getBitmapFromMemCache(Utils.md5(url));
			if (bitmap != null) {
				setImageBitmap(bitmap);
			} else {
				ImageRequest imageRequest = new ImageRequest();
				imageRequest.execute(url);
			}
		}
	}

	/**
	 * 设置宽高，节省内存
	 * 
	 * @param width
	 *            宽度
	 * @param height
	 *            高度
	 */
	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		// Whatever the listener returns is what gets displayed, in place of the decoded bitmap.
		super.setImageBitmap(mListener != null ? mListener.onSetImageBitmap(bm)
				: bm);
	}

	private class ImageRequest extends AsyncTask<String, Void, Bitmap> {
		private String fileName;
		private String mUrl;

		@Override
		protected Bitmap doInBackground(String... params) {
			mUrl = params[0];
			fileName = Utils.md5(mUrl);
			InputStream in = null;
			OutputStream out = null;
			File file = null;
			Bitmap bitmap = null;
			try {
				// 加载本地图片
				if (mUrl.startsWith("/")) {
					bitmap = decodeBitmap(mUrl);
					return bitmap;
				}
				file = new File(AndroidApplication.getCacheDirPath(), fileName);
				// A cached file that fails to decode falls through and is overwritten by a fresh
				// download.
				if (file.exists()) {
					bitmap = decodeBitmap(file.getAbsolutePath());
					if (bitmap != null) {
						return bitmap;
					}
				}
				if (NetUtil.hasNetwork(getContext())) {
					URL url = new URL(mUrl);
					Logger.d(TAG, "image url = " + BImageView.this.url);
					out = new FileOutputStream(file);
					in = (InputStream) url.getContent();
					StreamUtil.bufferedInToOutStream(in, out);
				}
			} catch (Exception e) {
				Logger.e(TAG, e);
			} catch (OutOfMemoryError e) {
				Logger.e(TAG, e);
			} finally {
				StreamUtil.release(in, out);
			}
			// Decodes whatever file now exists; with no network and no cached file the result
			// stays null.
			try {
				if (file != null && file.exists()) {
					bitmap = decodeBitmap(file.getAbsolutePath());
				}
			} catch (Exception e) {
				Logger.e(TAG, e);
			} catch (OutOfMemoryError e) {
				Logger.e(TAG, e);
			}
			return bitmap;
		}

		private Bitmap decodeBitmap(String path) throws IOException {
			long start = System.currentTimeMillis();
			Bitmap bitmap = null;
			// Sampling applies only when both sizes are positive; otherwise the full image is
			// decoded.
			if (height > 0 && width > 0) {
				bitmap = decodeSampledBitmap(path, width, height);
			} else {
				ParcelFileDescriptor fd = Utils.getFileDescriptor(path);
				try {
					bitmap = BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor());
				} finally {
					fd.close();
				}
			}
			if (bitmap != null && isCorners) {
				// Corners are applied before caching, so cached bitmaps already have them.
				bitmap = Utils.toRoundCorner(bitmap, cornersPx);
			}
			Logger.d(TAG, "execute time = " + (System.currentTimeMillis() - start));
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (bitmap != null) {
				// If recycle() was called while the task ran, the result is freed instead of
				// shown.
				if (isRecycle) {
					bitmap.recycle();
				} else {
					addBitmapToMemoryCache(fileName, bitmap);
					// Compared with the view's current url, so a view already moved to another URL
					// does not show this image; the bitmap is still cached under its own key.
					if (mUrl.equals(url)) {
						setImageBitmap(bitmap);
					}
				}
			}
		}
	}

	/**
	 * Scales by the smaller side: a 2000x1000 image requested at 400x300 has width > height, so
	 * the sample size is round(1000/300) = 3.
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		if (height > reqHeight || width > reqWidth) {
			if (width > height) {
				inSampleSize = Math.round((float) height / (float) reqHeight);
			} else {
				inSampleSize = Math.round((float) width / (float) reqWidth);
			}
		}
		return inSampleSize;
	}

	private static Bitmap decodeSampledBitmap(String pathName, int reqWidth,
			int reqHeight) throws IOException {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only outWidth and outHeight, without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(pathName, options);
		options.inSampleSize = calculateInSampleSize(options, reqWidth,
				reqHeight);
		// Must be reset, or the second decode would again return no bitmap.
		options.inJustDecodeBounds = false;
		ParcelFileDescriptor fd = ParcelFileDescriptor.open(new File(
				pathName), ParcelFileDescriptor.MODE_READ_ONLY);
		try {
			return BitmapFactory
					.decodeFileDescriptor(fd.getFileDescriptor(), null, options);
		} finally {
			fd.close();
		}
	}
}
