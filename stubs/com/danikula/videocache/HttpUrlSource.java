// Stand-in for AndroidVideoCache (com.danikula:videocache, not served): a source read from a URL.
package com.danikula.videocache;

public class HttpUrlSource {
    final String url;

    public HttpUrlSource(String url) {
        this.url = url;
    }
}
