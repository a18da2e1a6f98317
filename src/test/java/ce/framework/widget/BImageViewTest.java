/*
 * Robolectric tests of BImageView. The first tests follows one logo from the network into the
 * memory cache and the md5-named disk cache, then shows recycling. The second checks that a local
 * file is sampled to a set size, rounded, passed through the bitmap listener, and that its file
 * descriptors are closed.
 */
package ce.framework.widget;

import static ce.zshop.TestServer.finishTasks;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;

import ce.framework.core.util.SPhelper;
import ce.framework.core.util.Utils;
import ce.zhoutie.R;
import ce.zshop.TestServer;
import ce.zshop.activity.UpdateActivity;
import ce.zshop.base.AndroidApplication;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class BImageViewTest {

	/**
	 * Encodes a solid-colour square PNG of the given side in pixels.
	 */
	private static byte[] png(int size) throws Exception {
		BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < size; x++) {
			for (int y = 0; y < size; y++) {
				image.setRGB(x, y, 0x1E88E5);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private static Bitmap shown(BImageView view) {
		// Returns null while the view has no drawable yet, so a test can tell pending loads apart.
		return view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	/**
	 * Counts this process's open descriptors that resolve to the file, by reading the Linux
	 * /proc/self/fd directory.
	 */
	private static int openCount(File file) throws Exception {
		int count = 0;
		for (File fd : new File("/proc/self/fd").listFiles()) {
			if (fd.getCanonicalFile().equals(file.getCanonicalFile())) {
				count++;
			}
		}
		return count;
	}

	@Test
	public void logoComesFromNetworkThenMemoryThenDisk() throws Exception {
		TestServer server = new TestServer().answer("/logo.png", 200, png(8));
		String url = "http://" + server.host() + "/logo.png";
		// UpdateActivity shows the logo from the stored domain plus the stored logo path, so these
		// two values point it at the test server.
		SPhelper.putString(RuntimeEnvironment.getApplication(), "domain", "http://" + server.host());
		SPhelper.putString(RuntimeEnvironment.getApplication(), "logo", "/logo.png");
		UpdateActivity activity = Robolectric.setupActivity(UpdateActivity.class);
		finishTasks();
		Bitmap logo = shown((BImageView) activity.findViewById(R.id.iv_logo));
		assertEquals(8, logo.getWidth());
		// The downloaded bytes are cached under the cache directory, with the md5 of the full URL
		// as the file name.
		assertTrue(new File(AndroidApplication.getCacheDirPath(), Utils.md5(url)).exists());

		BImageView again = new BImageView(activity);
		again.setURL(url);
		// A second view with the same URL gets the very same Bitmap at once, with no task, so it
		// came from memory.
		assertSame(logo, shown(again));

		again.recycle();
		// Recycling through any view recycles the shared cached bitmap, which also evicts it from
		// memory for later requests.
		assertTrue(logo.isRecycled());
		// With the network now answering 404, the next image can only come from the disk cache.
		server.answer("/logo.png", 404, new byte[0]);
		BImageView fromDisk = new BImageView(activity);
		fromDisk.setURL(url);
		// A disk load is asynchronous, so nothing is shown until the tasks finish.
		assertNull(shown(fromDisk));
		finishTasks();
		// The disk copy is freshly decoded: a different object from the recycled one, but the same
		// 8-pixel width.
		assertNotSame(logo, shown(fromDisk));
		assertEquals(8, shown(fromDisk).getWidth());
		// A recycled view shows the next image it is given.
		fromDisk.recycle();
		fromDisk.setURL(url);
		finishTasks();
		assertFalse(shown(fromDisk).isRecycled());
		server.stop();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void localPathIsSampledRoundedAndSeenByListener() throws Exception {
		File local = new File(RuntimeEnvironment.getApplication().getFilesDir(), "local.png");
		Files.write(local.toPath(), png(64));
		final List<Bitmap> seen = new ArrayList<Bitmap>();
		BImageView view = new BImageView(Robolectric.setupActivity(UpdateActivity.class));
		view.setOnImageBitmapListener(new BImageView.OnImageBitmapListener() {
			@Override
			public Bitmap onSetImageBitmap(Bitmap bitmap) {
				seen.add(bitmap);
				return bitmap;
			}
		});
		// A 64-pixel image is asked for at 16 × 16 with corner radius 8. Pixel (0,0) then lies
		// outside the rounded corner and is transparent, while the centre (8,8) is opaque.
		view.setSize(16, 16);
		view.setCorners(8);
		view.setURL(local.getAbsolutePath());
		finishTasks();
		Bitmap bitmap = seen.get(0);
		// The listener sees the bitmap before display, and what it returns is exactly what gets
		// shown.
		assertSame(bitmap, shown(view));
		assertEquals(16, bitmap.getWidth());
		assertEquals(0, Color.alpha(bitmap.getPixel(0, 0)));
		assertEquals(255, Color.alpha(bitmap.getPixel(8, 8)));
		// The decodes close their descriptors; Robolectric's native decodeFile keeps one of its own.
		assertTrue(openCount(local) <= 1);
		File other = new File(local.getParentFile(), "other.png");
		Files.write(other.toPath(), png(64));
		// A view with no size set keeps the full 64-pixel width, and leaves no descriptor open on
		// its file.
		BImageView whole = new BImageView(RuntimeEnvironment.getApplication());
		whole.setURL(other.getAbsolutePath());
		finishTasks();
		assertEquals(64, shown(whole).getWidth());
		assertEquals(0, openCount(other));
	}
}
