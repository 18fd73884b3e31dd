package at.garlavia.tshop.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Shows product images. An http URL is downloaded on its own thread while the placeholder is
 * shown; any other name is a file in the app's files directory. Loaded images are kept by name.
 */
public class ImageLoader {
	private final Map<String, Bitmap> cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	// the image each view shows last, so a recycled list row does not get an older download
	private final Map<ImageView, String> views = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private final Handler handler = new Handler(Looper.getMainLooper());

	public void DisplayImage(final String url, int placeholderResId, final ImageView view) {
		views.put(view, url);
		Bitmap bmp = cache.get(url);
		if (bmp != null) {
			view.setImageBitmap(bmp);
			return;
		}
		view.setImageResource(placeholderResId);
		if (!url.toLowerCase().trim().startsWith("http")) {
			bmp = BitmapFactory.decodeFile(new File(view.getContext().getFilesDir(), url).getPath());
			if (bmp != null) {
				cache.put(url, bmp);
				view.setImageBitmap(bmp);
			}
			return;
		}
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				Bitmap b = null;
				try {
					InputStream in = new URL(url.trim()).openStream();
					try {
						b = BitmapFactory.decodeStream(in);
					} finally {
						in.close();
					}
				} catch (Exception e) {
					Log.d("TabShop", "Image URL Problem : " + e.getMessage());
				}
				if (b == null) {
					return;
				}
				cache.put(url, b);
				final Bitmap loaded = b;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (url.equals(views.get(view))) {
							view.setImageBitmap(loaded);
						}
					}
				});
			}
		});
		t.setDaemon(true);
		t.start();
	}
}
