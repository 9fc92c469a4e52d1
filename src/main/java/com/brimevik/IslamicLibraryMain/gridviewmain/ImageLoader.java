/*
 * Shows cover images in ImageViews through three levels: a shared in-memory LRU cache, files under
 * the app cache's "covers" folder, and the network. Misses are fetched on a three-thread pool,
 * stored in both caches, and set on the view from the main thread only if the view still carries
 * the same url tag.
 */
package com.brimevik.IslamicLibraryMain.gridviewmain;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {

	static final int stub_id = android.R.drawable.ic_menu_gallery;
	/**
	 * Static, so all loaders share it; the 8 MiB limit counts bitmap bytes, e.g. a 200x300
	 * ARGB_8888 cover takes 240,000.
	 */
	static LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(
			8 * 1024 * 1024) {
		protected int sizeOf(String key, Bitmap bitmap) {
			return bitmap.getByteCount();
		}
	};
	File cacheDir;
	ExecutorService executorService = Executors.newFixedThreadPool(3);
	Handler handler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context) {
		cacheDir = new File(context.getCacheDir(), "covers");
		cacheDir.mkdirs();
	}

	public void DisplayImage(final String url, final ImageView imageView) {
		// The tag is set before anything else so the later main-thread callback can tell whether
		// the view has been rebound.
		imageView.setTag(url);
		Bitmap bitmap = url == null ? null : memoryCache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		imageView.setImageResource(stub_id);
		if (url == null)
			return;
		executorService.submit(new Runnable() {
			public void run() {
				final Bitmap bmp = getBitmap(url);
				if (bmp == null)
					return;
				memoryCache.put(url, bmp);
				handler.post(new Runnable() {
					public void run() {
						// The view may show another book by now
						if (url.equals(imageView.getTag()))
							imageView.setImageBitmap(bmp);
					}
				});
			}
		});
	}

	Bitmap getBitmap(String url) {
		// Files are named by the url's decimal hashCode, which may be negative.
		File f = new File(cacheDir, String.valueOf(url.hashCode()));
		if (!f.exists()) {
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(url)
						.openConnection();
				conn.setConnectTimeout(30000);
				conn.setReadTimeout(30000);
				InputStream is = conn.getInputStream();
				File part = new File(cacheDir, f.getName() + ".part");
				FileOutputStream os = new FileOutputStream(part);
				byte[] buffer = new byte[4096];
				int n;
				while ((n = is.read(buffer)) != -1) {
					os.write(buffer, 0, n);
				}
				os.close();
				is.close();
				// Renaming after the copy means f exists only once a download has finished.
				part.renameTo(f);
			} catch (Exception e) {
				Log.e("ImageLoader", "Error loading " + url + " " + e.toString());
				return null;
			}
		}
		return BitmapFactory.decodeFile(f.getPath());
	}
}
