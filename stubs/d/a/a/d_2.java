// Stand-in for the video cache library (not served): a cache over a source and a disk cache. It
// proxies nothing: the video streams from the source's URL, and shutting down deletes the cache file.
package d.a.a;

import java.io.File;

public class d_2 {
    private final e_2 source;
    private final c_2 cache;

    public d_2(e_2 source, c_2 cache) throws h {
        File folder = cache.file.getParentFile();
        if (folder == null || !(folder.isDirectory() || folder.mkdirs()))
            throw new h("Can't create the cache folder for " + cache.file);
        this.source = source;
        this.cache = cache;
    }

    /** The URL to play. */
    public String q() {
        return source.url;
    }

    /** Shuts the cache down and deletes its file. */
    public void l() {
        cache.file.delete();
    }
}
