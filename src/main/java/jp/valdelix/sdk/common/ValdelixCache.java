/*
 * Keeps values in one process-wide map keyed by string, each with an optional expiry time. A
 * lookup that finds an entry past its expiry removes it and returns null. Every read and write of
 * the map goes through a synchronized static method.
 */
package jp.valdelix.sdk.common;

import java.util.HashMap;
import java.util.Map;

/**
 * メモリ上のキャッシュ
 */
public class ValdelixCache {

	private static class Entry {
		Object obj;
		long expireAt; // 0 は無期限
	}

	private static final Map<String, Entry> cache = new HashMap<String, Entry>();

	public static void setCache(String key, Object obj) {
		setCache(key, obj, 0);
	}

	/**
	 * @param expireSec 有効期間（秒）、0以下は無期限
	 */
	public static synchronized void setCache(String key, Object obj, int expireSec) {
		Entry e = new Entry();
		e.obj = obj;
		// Example: expireSec 60 at time T stores T + 60000. The 1000L factor does the
		// multiplication in long arithmetic. Zero or a negative value stores 0, which getCache
		// treats as no expiry.
		e.expireAt = expireSec > 0 ? System.currentTimeMillis() + expireSec * 1000L : 0;
		cache.put(key, e);
	}

	/**
	 * @return キャッシュされた値、ないか期限切れの場合は null
	 */
	public static synchronized Object getCache(String key) {
		Entry e = cache.get(key);
		if (e == null) {
			return null;
		}
		if (e.expireAt != 0 && e.expireAt < System.currentTimeMillis()) {
			cache.remove(key);
			return null;
		}
		return e.obj;
	}

	public static synchronized void removeCache(String key) {
		cache.remove(key);
	}
}
