// Small replacement of the LazyList library's ImageLoader (com.fedorvlasov.lazylist), written for
// this app: shows an image URL in an ImageView, through a memory cache and a file cache, with the
// download and decode on a small thread pool and a plain grey placeholder meanwhile.
package com.fedorvlasov.lazylist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {

	private static final int STUB_COLOR = 0xffdddddd;

	private final MemoryCache memoryCache = new MemoryCache();
	private final FileCache fileCache;
	/** The URL each ImageView should show now; a finished load for another URL is dropped. */
	private final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private final ExecutorService executorService = Executors.newFixedThreadPool(5);
	private final Handler handler = new Handler(Looper.getMainLooper());
	/** Decode target size in pixels; null decodes at full size. */
	private PointF pointF;

	public ImageLoader(Context context) {
		fileCache = new FileCache(context);
	}

	public void setPointF(PointF pointF) {
		this.pointF = pointF;
	}

	public void DisplayImage(final String url, final ImageView imageView) {
		imageViews.put(imageView, url);
		Bitmap bitmap = memoryCache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		imageView.setImageDrawable(new ColorDrawable(STUB_COLOR));
		executorService.submit(new Runnable() {
			@Override
			public void run() {
				if (isReused(url, imageView)) {
					return;
				}
				final Bitmap loaded = getBitmap(url);
				if (loaded != null) {
					memoryCache.put(url, loaded);
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (isReused(url, imageView)) {
							return;
						}
						if (loaded != null) {
							imageView.setImageBitmap(loaded);
						} else {
							imageView.setImageDrawable(new ColorDrawable(STUB_COLOR));
						}
					}
				});
			}
		});
	}

	private boolean isReused(String url, ImageView imageView) {
		return !url.equals(imageViews.get(imageView));
	}

	/** From the file cache, else downloaded into it; null when neither gives a decodable image. */
	private Bitmap getBitmap(String url) {
		File file = fileCache.getFile(url);
		Bitmap bitmap = decode(file);
		if (bitmap != null) {
			return bitmap;
		}
		try {
			FileUtils.getImageFromInternet(url, file);
			return decode(file);
		} catch (Exception e) {
			return null;
		}
	}

	private Bitmap decode(File file) {
		if (!file.exists()) {
			return null;
		}
		PointF size = pointF;
		return size == null ? FileUtils.decodeFile(file) : FileUtils.decodeFile(file, (int) size.x, (int) size.y);
	}
}
