/*
 * Stand-in for the host platform's caches: the common caches of the process, and the temporary
 * file cache that keeps files in memory under new urls.
 */
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();
    private static final Map<String, byte[]> TEMP_FILES = new ConcurrentHashMap<>();
    private final Map<String, DistributeSessionlessCache> caches = new ConcurrentHashMap<>();

    private CacheFactory() {
    }

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return caches.computeIfAbsent(region, r -> new DistributeSessionlessCache());
    }

    public CacheFactory getTempFileCache() {
        return this;
    }

    /** Keeps the file (for the given seconds in the host; while the stand-in runs here) and gives its url. */
    public String saveAsFullUrl(String name, InputStream in, int timeout) {
        String url = "tempfile/" + UUID.randomUUID() + "/" + name;
        try (InputStream file = in) {
            TEMP_FILES.put(url, file.readAllBytes());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return url;
    }

    public byte[] getFile(String url) {
        return TEMP_FILES.get(url);
    }
}
