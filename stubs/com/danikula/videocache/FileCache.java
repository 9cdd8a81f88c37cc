// Stand-in for AndroidVideoCache (com.danikula:videocache, not served): a disk cache kept in one
// file.
package com.danikula.videocache;

import java.io.File;

public class FileCache {
    final File file;

    /**
     * The library's constructor creates the folder, opens the file and can throw
     * ProxyCacheException; this stub only keeps the file.
     */
    public FileCache(File file) {
        this.file = file;
    }
}
