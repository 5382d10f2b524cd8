// Small replacement of the LazyList library's FileCache (com.fedorvlasov.lazylist), written for
// this app: downloaded images are kept as files in the app's cache folder "LazyList".
package com.fedorvlasov.lazylist;

import android.content.Context;

import java.io.File;

public class FileCache {

	private File cacheDir;

	public FileCache(Context context) {
		cacheDir = new File(context.getCacheDir(), "LazyList");
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
	}

	/** The cache file for a URL, named by the URL's hashCode; it may not exist yet. */
	public File getFile(String url) {
		return new File(cacheDir, String.valueOf(url.hashCode()));
	}
}
