// Stand-in for the video cache library (not served): the error it raises when a cache can't be set up.
package d.a.a;

public class h extends Exception {
    public h(String message) {
        super(message);
    }
}
