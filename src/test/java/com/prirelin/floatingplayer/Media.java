/*
 * Sets up the media content provider under the authority media and inserts video rows into it.
 * Each row's URI is registered with the shadow media player so playback of that URI can be
 * prepared with a known duration. register must run before addVideo, since the insert goes through
 * the content resolver to that provider.
 */
package com.prirelin.floatingplayer;

import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import media.MediaStoreProvider;

/** Fills the media provider stand-in, and gives the media player what it knows of a source. */
class Media {
    static void register() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    /** Adds a video row and returns its content URI, as the app builds them. */
    static Uri addVideo(String volume, String relativePath, String fileName, int durationMs) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DISPLAY_NAME, fileName);
        // The title is the file name up to its last dot, so a.mp4 gives a; a name without a dot
        // makes lastIndexOf return -1 and substring throw.
        values.put(MediaStore.Video.Media.TITLE, fileName.substring(0, fileName.lastIndexOf('.')));
        values.put(MediaStore.Video.Media.DATA, "/storage/emulated/0/" + relativePath + fileName);
        values.put(MediaStore.Video.Media.DURATION, durationMs);
        values.put(MediaStore.Video.Media.RELATIVE_PATH, relativePath);
        values.put(MediaStore.Video.Media.VOLUME_NAME, volume);
        Uri row = RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Video.Media.getContentUri(volume), values);
        playable(row.toString(), durationMs);
        return row;
    }

    static void playable(String source, int durationMs) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source),
                new ShadowMediaPlayer.MediaInfo(durationMs, 0));
    }
}
