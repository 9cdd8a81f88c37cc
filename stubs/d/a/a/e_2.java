// Stand-in for the video cache library (not served): a source read from a URL.
package d.a.a;

public class e_2 {
    final String url;

    public e_2(String url) {
        this.url = url;
    }
}
