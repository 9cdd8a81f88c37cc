// Stand-in for AndroidVideoCache (com.danikula:videocache, not served): the error it raises when a
// cache can't be set up.
package com.danikula.videocache;

public class ProxyCacheException extends Exception {
    public ProxyCacheException(String message) {
        super(message);
    }
}
