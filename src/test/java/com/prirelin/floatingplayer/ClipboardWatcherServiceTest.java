/*
 * Runs ClipboardWatcherService under Robolectric. It copies text to the clipboard and checks the
 * service's ClipService log lines, toasts and foreground notification, then calls extractVideoId
 * directly on sample links.
 */
package com.prirelin.floatingplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.net.MalformedURLException;

import clipboard.ClipboardWatcherService;

@RunWith(RobolectricTestRunner.class)
public class ClipboardWatcherServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Looks for an exact match among every message logged under the ClipService tag so far in the
     * test.
     */
    private boolean logged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ClipService"))
            if (item.msg.equals(message))
                return true;
        return false;
    }
    private void copy(ClipboardManager clipboard, String text) {
        // The reset comes first, so a null latest toast afterwards means this copy raised none.
        ShadowToast.reset();
        clipboard.setPrimaryClip(ClipData.newPlainText("", text));
    }
    @Test
    public void theClipboardWatcherLogsTheVideoIdOfCopiedYoutubeLinks() {
        ServiceController<ClipboardWatcherService> service = Robolectric.buildService(ClipboardWatcherService.class).create();
        assertEquals("Youtube Assistant is running", shadowOf(shadowOf(service.get()).getLastForegroundNotification())
                .getContentText().toString());
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);

        // The v parameter is found even when it is not the first in the query.
        copy(clipboard, "https://www.youtube.com/watch?feature=youtu.be&v=abc123");
        assertTrue(logged("Video id: abc123"));
        assertEquals("Extracting...", ShadowToast.getTextOfLatestToast());
        copy(clipboard, "https://youtu.be/xyz789");
        assertTrue(logged("Video id: xyz789"));
        // An empty v still counts as a YouTube link and logs a null id.
        copy(clipboard, "https://www.youtube.com/watch?v=");
        assertTrue(logged("Video id: null"));
        // A v parameter on another host is ignored, with no toast and no log line for it.
        copy(clipboard, "https://example.org/watch?v=nope");
        assertNull(ShadowToast.getTextOfLatestToast());
        copy(clipboard, "just some words");
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(logged("Video id: nope"));

        // Destroying the service shows its stopped toast.
        service.destroy();
        assertEquals("Youtube Assistant stopped.", ShadowToast.getTextOfLatestToast());
    }
    @Test
    public void extractVideoIdTakesTheLastVParameter() throws MalformedURLException {
        ClipboardWatcherService service = new ClipboardWatcherService();
        // With two v parameters the later one wins. Without any v, or without a query, the result
        // is null.
        assertEquals("b", service.extractVideoId("https://www.youtube.com/watch?a=1&v=a&v=b"));
        assertNull(service.extractVideoId("https://www.youtube.com/watch?list=x"));
        assertNull(service.extractVideoId("https://www.youtube.com/watch"));
    }
}
