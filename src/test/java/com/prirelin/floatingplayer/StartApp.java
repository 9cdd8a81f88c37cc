/*
 * Runs as a JUnit test but serves to launch and inspect the app: it fills the media provider from
 * a real folder, opens PlayerCumListActivity, prints what its folder list shows, and renders the
 * window to a PNG. It asserts nothing, so it fails only when a step throws.
 */
package com.prirelin.floatingplayer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

/**
 * Starts the app under Robolectric, as the README says: each video file under the folder in the
 * "videos" property is a media store row, read permission is granted, and the launcher screen's
 * title and folder rows are printed, with a screenshot saved to the "screenshot" property's path.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Media.register();
        // Without the "videos" property, the working directory is scanned.
        Path root = Paths.get(System.getProperty("videos", ".")).toAbsolutePath();
        try (Stream<Path> files = Files.walk(root)) {
            // Extensions match in any case. Each video becomes a row with zero duration, filed
            // under its folder relative to the root with a slash added: root/Movies/a.mp4 gives
            // "Movies/", while a file in the root itself gives "/".
            files.filter(f -> f.getFileName().toString().matches("(?i).+\\.(mp4|mkv|webm|avi|3gp|mov|m4v)"))
                    .forEach(f -> Media.addVideo("external_primary",
                            root.relativize(f.getParent()).toString() + "/", f.getFileName().toString(), 0));
        }
        // Granted before the activity is built, so that its setup can read the media store.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        // visible() attaches the window and lays it out, so the decor view has a size;
        // createBitmap throws on a zero width or height.
        PlayerCumListActivity activity = Robolectric.buildActivity(PlayerCumListActivity.class).setup().visible().get();
        System.out.println("Screen: " + activity.getTitle());
        ListView list = activity.findViewById(R.id.listFolders);
        if (list.getAdapter().isEmpty())
            System.out.println("  " + ((TextView) activity.findViewById(R.id.empty_view)).getText());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // No view is passed for reuse, so each row is built afresh.
            View row = list.getAdapter().getView(i, null, list);
            System.out.println("  " + ((TextView) row.findViewById(R.id.tv_folder_name)).getText()
                    + " | " + ((TextView) row.findViewById(R.id.tv_file_count)).getText());
        }

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The parent folder, target by default, must exist, or FileOutputStream throws.
        File png = new File(System.getProperty("screenshot", "target/screen.png")).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png);
    }
}
