// Stand-in for the video cache library (not served): a disk cache kept in one file.
package d.a.a;

import java.io.File;

public class c_2 {
    final File file;

    public c_2(File file) {
        this.file = file;
    }
}
