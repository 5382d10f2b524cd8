// Small replacement of the LazyList library's MemoryCache (com.fedorvlasov.lazylist), written for
// this app: decoded bitmaps by URL, least recently used ones dropped past a quarter of the heap.
package com.fedorvlasov.lazylist;

import android.graphics.Bitmap;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class MemoryCache {

	private final Map<String, Bitmap> cache = new LinkedHashMap<String, Bitmap>(10, 1.5f, true);
	private long size = 0;
	private final long limit = Runtime.getRuntime().maxMemory() / 4;

	public synchronized Bitmap get(String id) {
		return cache.get(id);
	}

	public synchronized void put(String id, Bitmap bitmap) {
		Bitmap old = cache.put(id, bitmap);
		if (old != null) {
			size -= old.getByteCount();
		}
		size += bitmap.getByteCount();
		Iterator<Map.Entry<String, Bitmap>> it = cache.entrySet().iterator();
		while (size > limit && it.hasNext()) {
			size -= it.next().getValue().getByteCount();
			it.remove();
		}
	}

	public synchronized void clear() {
		cache.clear();
		size = 0;
	}
}
