/*
 * Watches the clipboard from a foreground service and reacts to copied video links. The listener
 * reads only the first clip item's text, keeps it only if it is a web URL whose host contains
 * "youtube" or "youtu.be", and derives a video id from the path (short links) or from the "v"
 * query parameter (full links). A toast is shown when an id is found. onCreate stores the
 * clipboard manager in a static field, registers the listener and starts the ongoing notification;
 * onDestroy unregisters the listener. The listener reads that static field, so it relies on
 * onCreate having set it first.
 */
package clipboard;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.NetworkOnMainThreadException;
import android.util.Log;
import android.util.Patterns;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.prirelin.floatingplayer.R;

import java.net.MalformedURLException;
import java.net.URL;

public class ClipboardWatcherService extends Service {
    /**
     * Shared by the listener and onDestroy; it is assigned in onCreate before the listener is
     * registered.
     */
    private static ClipboardManager clipboardManager;

    /**
     * Runs on every primary clip change, including copies made by other apps while the service is
     * alive.
     */
    ClipboardManager.OnPrimaryClipChangedListener clipListener = new ClipboardManager.OnPrimaryClipChangedListener() {
        @Override
        public void onPrimaryClipChanged() {
            // Clips whose first item carries no text, such as a URI-only item, are ignored.
            if (clipboardManager.getPrimaryClip().getItemAt(0).getText()!=null){
                String clip = clipboardManager.getPrimaryClip().getItemAt(0).getText().toString();
                Log.d("ClipService",clip);
                URL clipUrl = null;
                // WEB_URL also matches text with no scheme, e.g. "example.com/x"; new URL then
                // throws MalformedURLException (no protocol) and the handler returns.
                boolean isUrl = Patterns.WEB_URL.matcher(clip).matches();

                Log.d("ClipService","Clip is url: "+isUrl);

                if (isUrl){
                    try {
                        clipUrl=new URL(clip);
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                        Log.d("ClipService","Malformed URL");
                        return;
                    } catch (NetworkOnMainThreadException networkOnMainThreadException) {
                        networkOnMainThreadException.printStackTrace();
                    }
                    Log.d("ClipService","Resolved url: "+clipUrl);

                    String host = clipUrl.getHost();
                    boolean isYoutubeUrl = host.contains("youtube")||host.contains("youtu.be");

                    if (isYoutubeUrl) {
                        Log.d("ClipService", "Youtube url");
                        try {
                            String videoId;

                            if (host.contains("youtu.be")) {
                                videoId = Uri.parse(clipUrl.toString()).getLastPathSegment();

                            }else{
                                // Removes that literal parameter, e.g.
                                // "watch?feature=youtu.be&v=abc" becomes "watch?v=abc"; the
                                // rebuilt URL can throw MalformedURLException, which is handled
                                // below.
                                if (clipUrl.toString().contains("feature=youtu.be&")){
                                    String newURL = clipUrl.toString().replaceAll("feature=youtu.be&", "");
                                    clipUrl = new URL(newURL);
                                    Log.d("ClipService",clipUrl.toString());
                                }
                                // Full links take the id from the "v" query parameter; it is null
                                // when there is none.
                                videoId = extractVideoId(clipUrl.toString());
                            }
                            Log.d("ClipService","Video id: "+videoId);
                            // Only a found id is extracted; a malformed URL gets the toast below.
                            if (videoId != null)
                                Toast.makeText(ClipboardWatcherService.this, "Extracting...",Toast.LENGTH_SHORT).show();
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                            // Reached when rebuilding the URL or parsing it in extractVideoId
                            // fails.
                            Toast.makeText(ClipboardWatcherService.this, "Not a valid url. Please copy a video url.",Toast.LENGTH_SHORT).show();
                        }

                    }
                }
            }
        }
    };

    private void createChannel(String channelId){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            CharSequence name = getString(R.string.clipboard_service_channel_name);
            String description = getString(R.string.clipboard_service_channel_description);
            // Low importance makes the channel's notifications make no sound.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(channelId, name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Builds an ongoing notification and promotes the service to the foreground. On API 26 and
     * later, the channel is created first so that the builder's channel id refers to an existing
     * channel.
     */
    private void startForegroundNotification(){
        String channelId="";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId="Clipboard_Service_Channel_Id";
            createChannel(channelId);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this,channelId);
        builder.setAutoCancel(false);
        builder.setTicker("Youtube Assistant is running");
        builder.setContentTitle(getResources().getString(R.string.app_name));
        builder.setContentText("Youtube Assistant is running");
        builder.setSmallIcon(R.drawable.ic_stat_notification);
        // Minimum priority only affects devices below API 26; from API 26 on, the channel's
        // importance applies instead.
        builder.setPriority(NotificationCompat.PRIORITY_MIN);
        builder.setOngoing(true);

        final int SERVICE_ID = 1308;
        // The id identifies this notification. stopForeground in onDestroy removes it.
        startForeground(SERVICE_ID,builder.build());
    }

    /**
     * Returns the value of the last "v" query parameter, e.g. "a=1&v=abc" gives "abc"; returns
     * null when there is no query or no "v" with a value.
     */
    public String extractVideoId(String url) throws MalformedURLException {
        String query = new URL(url).getQuery();
        // URLs without a query string carry no video id
        if (query == null) {
            return null;
        }
        // Pairs are split on "=" without URL-decoding. A bare "v" has length 1 and is skipped, and
        // "v=a=b" yields only "a".
        String[] params = query.split("&");
        String id = null;
        for (String row : params) {
            String[] keyValue = row.split("=");
            if (keyValue[0].equals("v") && keyValue.length > 1) {
                id = keyValue[1];
            }
        }
        return id;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("ClipService","Running");
        // The manager is fetched before the listener is registered, because the listener
        // dereferences it on the first clip change.
        clipboardManager=(ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        clipboardManager.addPrimaryClipChangedListener(clipListener);
        startForegroundNotification();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("ClipService","Finished Clip Service");
        // Unregistering stops clip events from reaching a destroyed service.
        clipboardManager.removePrimaryClipChangedListener(clipListener);
        Toast.makeText(this, "Youtube Assistant stopped.",Toast.LENGTH_SHORT).show();
        // Passing true also removes the ongoing notification.
        stopForeground(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Returns the base class's default start mode unchanged.
        return super.onStartCommand(intent, flags, startId);
    }
}
