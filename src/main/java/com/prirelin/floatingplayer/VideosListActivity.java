/*
 * Lists the videos of one folder, whose name, path and volume arrive as intent extras, and opens
 * the tapped one in PlayerActivity. Before Android 10 it queries MediaStore by file path and keeps
 * only files directly in the folder; from Android 10 it matches the RELATIVE_PATH and VOLUME_NAME
 * columns. Both loaders append to the videos list that the adapter wraps, so a row position is
 * also an index into that list. The floating button resumes the last played video from keys in the
 * default shared preferences, the banner ad resizes its slot by load result, and the menu opens
 * settings, resets tutorial flags or starts an email.
 */
package com.prirelin.floatingplayer;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.IOException;
import java.util.ArrayList;

public class VideosListActivity extends AppCompatActivity {

    private VideosAdapter adapter;
    private TextView emptyView;
    private AdView adView;
    private ListView listView;
    /**
     * Filled once in onCreate by one of the two loaders; the adapter and the item click listener
     * both read this same list.
     */
    private ArrayList<VideoInfo> videos;
    private SharedPreferences preferences;
    /**
     * Set in onCreate and used for the tutorial toast.
     */
    private static Context applicationContext;
    private String folderPath, volumeName;

    /**
     * Rounds to two decimals through a whole count of hundredths: 1,572,864 bytes / 1024 / 1024 =
     * 1.5, times 100 is 150, so 1.5 is returned; 1,000,000 bytes gives 95.37 hundredths, rounded
     * to 95, so 0.95.
     */
    private static double toMegabytes(double sizeInBytes) {
        int sizeInMegabytes = (int) Math.round((sizeInBytes / 1024) / 1024 * 100);
        System.out.println("Size: "+sizeInMegabytes);
        return ((double) sizeInMegabytes) / 100;
    }

    /**
     * Single column read by getThumbnailPath.
     */
    public static String[] projection = new String[]{MediaStore.Video.Media.DATA};

    /**
     * Looks up thumbnail rows for the given video id and returns the stored file path of the first
     * match, or null when there is none. managedQuery hands the cursor to the activity to manage,
     * which is why it is not closed here.
     */
    public static String getThumbnailPath(Activity activity, Uri uri, long video_id) {
        Cursor cursor = activity.managedQuery(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, projection, "video_id = " + video_id, null, null);
        if (cursor.moveToFirst()) {
            String thumbnailPath = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
            System.out.println("Path: " + thumbnailPath);
            return thumbnailPath;
        } else {
            return null;
        }
    }

    private void loadVideosFromPath(String folderPath) {
        Uri contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        // Column order matters: the loop reads _ID, DURATION and SIZE by positions 2, 3 and 4.
        final String projection[] = {
                MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.SIZE,
        };

        // Match only videos in this folder.
        String selection = MediaStore.Video.Media.DATA + " like?";
        // With % on both sides the pattern matches any path that contains folderPath, subfolders
        // included, so the loop must filter those out.
        String[] selectionArgs = new String[]{"%" + folderPath + "%"};

        // Sort by title
        String sortOrder = MediaStore.Video.Media.TITLE + " ASC";

        // Select media files and wait for results
        final ContentResolver resolver = getContentResolver();
        Cursor cursor = resolver.query(contentUri, projection, selection, selectionArgs, sortOrder);

        // No results?
        if (cursor == null) {
            // A null cursor means the query itself failed; nothing is added and there is nothing
            // to close.
            System.err.println("Query failed");
        } else if (!cursor.moveToFirst()) {
            System.out.println("No media on device");
            cursor.close();
        } else {
            // We found some content!
            System.out.println("Some content received" + cursor.getCount() + "items.");

            // Read the column indices
            final int titleColumnIndex = cursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME);
            final int uriColumnIndex = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
            // Collect the videos lying directly inside this folder
            String title;
            // do-while because moveToFirst above has already placed the cursor on the first row.
            do {
                VideoInfo videoInfo = new VideoInfo();
                title = cursor.getString(titleColumnIndex);
                // The title drops the extension; a name with no dot is kept whole.
                int last = title.lastIndexOf(".");
                String titleWithoutExtension = title.substring(0, last == -1 ? title.length() : last);
                String uri = cursor.getString(uriColumnIndex);
                // Assumes DATA starts with folderPath, which must end with a separator. For folder
                // "/sdcard/Movies/", "/sdcard/Movies/a.mp4" leaves "a.mp4" and is kept, while
                // "/sdcard/Movies/x/b.mp4" leaves "x/b.mp4" and is skipped.
                String relativeFolderPath = uri.substring(folderPath.length());
                if (!relativeFolderPath.contains("/")) {
                    long videoId = cursor.getLong(2);
                    getThumbnailPath(VideosListActivity.this, Uri.parse(uri), videoId);
                    // MediaStore DURATION is in milliseconds and is formatted by
                    // PlayerActivity.formatTime; the size is converted with toMegabytes but only
                    // logged.
                    String duration = PlayerActivity.formatTime(cursor.getInt(3));
                    double size = toMegabytes(cursor.getDouble(4));
                    System.out.println("Duration: " + duration);
                    System.out.println("Size: " + size);
                    // On this path uri is the file path from DATA, and relativePath and volumeName
                    // stay null.
                    videoInfo.title = titleWithoutExtension;
                    videoInfo.uri = uri;
                    videoInfo.duration = duration;
                    System.out.println(titleWithoutExtension + "\t" + uri);
                    videos.add(videoInfo);
                }
            } while (cursor.moveToNext());
            // Closed here and in the empty branch, each time after the last read.
            cursor.close();
        }
    }

    /**
     * Here the folder_path extra serves as the MediaStore RELATIVE_PATH value. An exact match on
     * it and on the volume returns only files directly in that folder, so no subfolder filtering
     * is needed.
     */
    private void loadVideosFromVolume(String relativePath, String volumeName) {
        Cursor cursor;
        final String[] PROJECTION = new String[]{
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.DURATION
        };

        // Match videos by relative path and volume.
        final String SELECTION =
                MediaStore.Video.Media.RELATIVE_PATH
                        + "=? AND " + MediaStore.Video.Media.VOLUME_NAME + "=?";
        final String[] SELECTION_ARGS = {relativePath, volumeName};

        Uri contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

        // Sorted by TITLE; a null cursor skips the loop, adds nothing and is not closed.
        cursor = getContentResolver().query(contentUri,
                PROJECTION,
                SELECTION,
                SELECTION_ARGS,
                MediaStore.Video.Media.TITLE);

        while (cursor != null && cursor.moveToNext()) {
            long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media._ID));
            String name = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME));
            String duration = PlayerActivity.formatTime(cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media.DURATION)));
            // The item URI is a content URI, the volume's video collection with the row id
            // appended, not a file path; this is what loadThumbnail and PlayerActivity receive.
            Uri uri = ContentUris.withAppendedId(
                    MediaStore.Video.Media.getContentUri(volumeName),
                    id);
            VideoInfo videoInfo = new VideoInfo();
            videoInfo.title = name;
            videoInfo.duration = duration;
            videoInfo.uri = uri.toString();
            // Unlike the path loader, these rows carry relativePath and volumeName for
            // PlayerActivity.
            videoInfo.relativePath = relativePath;
            videoInfo.volumeName = volumeName;
            videos.add(videoInfo);
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_videos_list);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        applicationContext = getApplicationContext();
        // Holds the last played video keys read by the floating button and the tutorial flags
        // reset from the menu.
        preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Uri lastVideoUri = null;
                int lastPlayedPosition = 0;
                String lastTitle = "";
                String lastRelativePath = "";
                String lastVolumeName = "";

                // An empty stored URI stands for no video, leaving lastVideoUri null so the tap
                // does nothing.
                String storedUri = preferences.getString("last_played_video_uri", "");
                if (!"".equals(storedUri)) {
                    lastVideoUri = Uri.parse(storedUri);
                }
                lastPlayedPosition = preferences.getInt("last_played_video_position", 0);

                lastTitle = preferences.getString("last_played_video_title", "");
                lastRelativePath = preferences.getString("last_played_video_relative_path", "");
                lastVolumeName = preferences.getString("last_played_video_volume_name", "");

                // Resume the last played video, if there is one.
                if (lastVideoUri != null) {
                    // Extras use the same names as the row click below, plus seek_position for the
                    // stored position, which defaults to 0.
                    Intent i = new Intent(getApplicationContext(), PlayerActivity.class);
                    i.setData(lastVideoUri);
                    i.putExtra("seek_position", lastPlayedPosition);
                    i.putExtra("title", lastTitle);
                    i.putExtra("volume_name", lastVolumeName);
                    i.putExtra("relative_path", lastRelativePath);
                    startActivity(i);
                }
            }
        });

        // getSupportActionBar is non-null here because the toolbar was set as the action bar just
        // above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        String folderName = intent.getStringExtra("folder_name");
        // Used as a file path prefix before Android 10 and as a relative path from Android 10,
        // matching the loader chosen below.
        folderPath = intent.getStringExtra("folder_path");
        volumeName = intent.getStringExtra("folder_volume");


        setTitle(folderName);
        videos = new ArrayList<>();
        listView = findViewById(R.id.listVideos);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
                // position indexes videos directly, which holds because the adapter wraps this
                // same list.
                Uri videoUri = Uri.parse(videos.get(position).uri);
                Intent intent = new Intent(getApplicationContext(), PlayerActivity.class);
                intent.setData(videoUri);
                intent.putExtra("title", videos.get(position).title);
                intent.putExtra("relative_path", videos.get(position).relativePath);
                intent.putExtra("volume_name", videos.get(position).volumeName);
                startActivity(intent);
            }
        });

        emptyView = findViewById(R.id.empty_view);
        listView.setEmptyView(emptyView);
        adView = findViewById(R.id.belowListAdView);
        AdRequest request = new AdRequest.Builder().build();
        adView.loadAd(request);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.d("O", "ad failed with error code " + errorCode);
                super.onAdFailedToLoad(errorCode);
                // A network error shrinks the banner to a 1 px slot. Any other error keeps a
                // visible 100 px slot.
                if (errorCode == AdRequest.ERROR_CODE_NETWORK_ERROR) {
                    System.out.println("ad failed");
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) adView.getLayoutParams();
                    layoutParams.height = 1;
                    adView.requestLayout();
                } else {
                    System.out.println("ad ffff");
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) adView.getLayoutParams();
                    layoutParams.height = 100;
                    adView.requestLayout();
                    adView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAdLoaded() {
                System.out.println("ad loaded");
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) adView.getLayoutParams();
                // WRAP_CONTENT lets the banner take its own height, undoing a 1 or 100 px height
                // left by an earlier failure.
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                adView.requestLayout();
                adView.setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }
        });
        emptyView.setText(R.string.no_videos_found);
        // Empties the list before one of the loaders appends to it.
        videos.clear();

       // RELATIVE_PATH, VOLUME_NAME and ContentResolver.loadThumbnail exist only from Android 10,
       // so older releases take the file path route.
       if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            loadVideosFromPath(folderPath);
        } else {
            loadVideosFromVolume(folderPath,volumeName);
        }

        // The adapter is created after loading, so the first layout shows the full list, or the
        // empty view when nothing was found.
        adapter = new VideosAdapter(getApplicationContext(), R.layout.videos_adapter_view, videos);
        listView.setAdapter(adapter);
    }

    private class VideosAdapter extends ArrayAdapter<VideoInfo> {
        /**
         * The same list object as the activity's videos, so positions in both agree.
         */
        private ArrayList<VideoInfo> items;

        public VideosAdapter(Context context, int layoutResourceId, ArrayList<VideoInfo> items) {
            super(context, layoutResourceId, items);
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            ViewHolder holder;

            // A row is inflated only when there is no view to recycle; the holder keeps its three
            // child views in the tag, so recycled rows skip the lookups.
            if (v == null) {
                LayoutInflater vi = getLayoutInflater();
                // With a null parent the root layout parameters from the row XML are not resolved
                // against the list.
                v = vi.inflate(R.layout.videos_adapter_view, null);
                holder = new ViewHolder();
                holder.titleView = v.findViewById(R.id.tv_folder_name);
                holder.durationView = v.findViewById(R.id.tv_file_count);
                holder.thumbnailView = v.findViewById(R.id.folder_icon);
                v.setTag(holder);
            } else
                holder = (ViewHolder) v.getTag();

            final VideoInfo info = items.get(position);
            System.out.println("Folder: " + info.title);
            holder.titleView.setText(info.title);
            holder.durationView.setText(info.duration);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // Before Android 10 info.uri is a file path from DATA, which Glide loads and
                // center-crops into the image view; a new request on the same view replaces any
                // earlier one.
                RequestBuilder<Drawable> drawableRequestBuilder = Glide.with(getApplicationContext())
                        .load(info.uri)
                        .centerCrop();
                drawableRequestBuilder.into(holder.thumbnailView);
            } else {
                Uri fileUri = Uri.parse(info.uri);
                Bitmap bitmap;
                try {
                    // Takes the content URI built by loadVideosFromVolume and returns a bitmap
                    // sized around 640 x 480, or throws IOException when no thumbnail can be
                    // produced.
                    bitmap = getApplicationContext().getContentResolver().loadThumbnail(fileUri, new Size(640, 480), null);
                    holder.thumbnailView.setImageBitmap(bitmap);
                } catch (IOException e) {
                    e.printStackTrace();
                    // A recycled row must not keep the previous video's thumbnail.
                    holder.thumbnailView.setImageDrawable(null);
                }
            }

            return v;
        }

        class ViewHolder {
            public TextView titleView, durationView;
            public ImageView thumbnailView;
        }
    }

    /**
     * Plain record filled by the loaders; relativePath and volumeName are set only by
     * loadVideosFromVolume.
     */
    private class VideoInfo {
        public String title, uri, duration, relativePath, volumeName;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_videos_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            Intent startSettingsActivity = new Intent(getApplicationContext(), SettingsActivity.class);
            startActivity(startSettingsActivity);
        } else if (id == R.id.action_tutorial) {
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            // The three flags are reset to false, and the toast says the tutorial starts with the
            // next video played; commit writes them synchronously before the toast appears.
            preferencesEditor.putBoolean("played_before", false);
            preferencesEditor.putBoolean("floated_before", false);
            preferencesEditor.putBoolean("music_only_before", false);
            preferencesEditor.commit();
            Toast toast = Toast.makeText(applicationContext, "Play any video to start tutorial", Toast.LENGTH_LONG);
            toast.show();
        } else if (id == R.id.action_contact_us) {
            // Create the intent.
            Intent email = new Intent(Intent.ACTION_SENDTO);
            email.setType("text/plain");
            email.putExtra(Intent.EXTRA_SUBJECT, "Floating Player");
            email.putExtra(Intent.EXTRA_TEXT, "");

            // Add data to the intent, the receiving app will decide
            // what to do with it.
            email.setData(Uri.parse("mailto:support@mail.example"));
            email.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                // resolveActivity checks for an app that can handle the intent before the chooser
                // opens; an ActivityNotFoundException is caught as well and reported by a toast.
                if (email.resolveActivity(getPackageManager()) != null) {
                    startActivity(Intent.createChooser(email, "Send email..."));
                } else {
                    Toast.makeText(this, "There are no email clients installed or configured.", Toast.LENGTH_SHORT).show();
                }
            } catch (ActivityNotFoundException e) {
                // cannot send email for some reason
                Toast toast = Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT);
                toast.show();
            }
        }

        // Every item, handled or not, still falls through to the superclass, whose result is
        // returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
