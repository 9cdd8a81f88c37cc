// Stand-in for AndroidVideoCache (com.danikula:videocache, not served): a cache over a source and a
// disk cache. It proxies nothing: the video streams from the source's URL, and shutting down
// deletes the cache file.
package com.danikula.videocache;

import java.io.File;

public class HttpProxyCache {
    private final HttpUrlSource source;
    private final FileCache cache;

    public HttpProxyCache(HttpUrlSource source, FileCache cache) throws ProxyCacheException {
        File folder = cache.file.getParentFile();
        if (folder == null || !(folder.isDirectory() || folder.mkdirs()))
            throw new ProxyCacheException("Can't create the cache folder for " + cache.file);
        this.source = source;
        this.cache = cache;
    }

    /** The URL to play. */
    public String getUrl() {
        return source.url;
    }

    /** Shuts the cache down and deletes its file. */
    public void shutdown() {
        // The library's shutdown stops the source reader and closes the cache without deleting it.
        cache.file.delete();
    }
}
