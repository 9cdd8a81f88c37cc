/*
 * Either hands an incoming video straight to a player or, when launched without one, lists the
 * device's video folders. onCreate first seeds default preferences on a fresh install, or shows
 * the what's-new dialog and its preference migrations after an upgrade. It then branches on the
 * launching intent's data URI. With a URI it runs the read-permission and overlay-permission
 * checks that end in startPlayback. Without one it builds the list UI and sets loadOnResume, so
 * onResume queries MediaStore, sorts the FolderInfo entries by name and binds them through
 * FolderAdapter. Permission answers return through onRequestPermissionsResult (request code 1) and
 * onActivityResult (request code 2).
 */
package com.prirelin.floatingplayer;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class PlayerCumListActivity extends AppCompatActivity {
    private Context context;
    private Intent serviceIntent;
    private AdView adView;

    private TextView emptyView;
    private ListView foldersList;
    private ArrayList<FolderInfo> folders;
    private FolderAdapter adapter;

    /**
     * Set by the permission path and read by onResume; nothing in this class sets it back to
     * false, so once true every later resume reloads the folder list.
     */
    private boolean loadOnResume = false;
    /**
     * Data URI of the launching intent; null selects list mode, non-null selects direct playback.
     */
    private android.net.Uri videoUri;
    private SharedPreferences preferences;
    /**
     * Overwritten in onCreate from "saved_version_code", which also defaults to 1, so an install
     * that never stored a code runs every migration block in showWhatsNew.
     */
    private int savedVersionCode = 1;

    /**
     * Read from the "FloatingMode" extra; when true it forces startPlayback into the
     * floating-service branch whatever the startup preference says.
     */
    boolean floatingMode = false;

    /**
     * Read from the "YoutubeVideo" extra and forwarded unchanged to FloatingService under the same
     * key.
     */
    private boolean youtubeVideo = false;

    /**
     * Mode "0" opens PlayerActivity and mode "1" starts FloatingService, both with videoUri as
     * data. Any other value, including the empty default when the preference is unset, returns
     * before finish, so the activity stays open. Example: preference "0" with floatingMode true
     * becomes "1" and goes to the service.
     */
    private void startPlayback()
    {
        String mode = preferences.getString("preference_startup_mode", "");
        if(floatingMode)
            mode = "1";
        switch (mode)
        {
            case "0":
                Intent i = new Intent(context, PlayerActivity.class);
                i.setData(videoUri);
                startActivity(i);
                break;
            case "1":
                serviceIntent.putExtra("YoutubeVideo", youtubeVideo);
                serviceIntent.setData(videoUri);
                startService(serviceIntent);
                break;
                default:
                    return;
        }
        finish();
    }

    /**
     * On M and above, if overlay drawing is not allowed, shows a dialog whose OK opens the system
     * overlay settings with request code 2, answered in onActivityResult; if it is allowed, it
     * plays at once. Below M it does nothing, and every caller checks the SDK level first.
     */
    private void requestOverlayPermission()
    {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(getApplicationContext()))
            {
                System.out.println("Can't draw");
                AlertDialog dialog = new AlertDialog.Builder(this).create();
                dialog.setTitle("Floating Player");
                dialog.setMessage("Floating Player needs to get some permissions to work");
                dialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The "package:" URI scopes the settings screen to this app's own entry.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:"+ getPackageName()));
                        startActivityForResult(intent,2);
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
            else
            {
                startPlayback();
            }
        }
    }

    /**
     * Branches on the permission state and on whether a video is waiting. Granted with no video
     * defers the load to onResume. Granted with a video goes on to the overlay check, or to
     * playback below M. Denied shows a request prompt: a snackbar in list mode, or a dialog whose
     * cancel button finishes the activity in video mode. Both prompts use request code 1, which
     * onRequestPermissionsResult matches.
     */
    private void checkReadPermission()
    {
        System.out.println("Checking read");
        int permission = ContextCompat.checkSelfPermission(context, "android.permission.READ_EXTERNAL_STORAGE");
        System.out.println(permission);
        switch (permission)
        {
            case PackageManager.PERMISSION_GRANTED:
                if(videoUri == null)
                {
                    // No load happens here; onResume runs after onCreate and acts on this flag.
                    loadOnResume = true;
                }
                else if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    requestOverlayPermission();
                }
                else
                {
                    startPlayback();
                }
                break;
            case PackageManager.PERMISSION_DENIED:
                System.out.println("Permission Denied");
                if(videoUri == null)
                {
                    // LENGTH_INDEFINITE keeps the prompt on screen until its action is tapped. The
                    // layout it anchors to exists only because setupViews ran first in list mode.
                    Snackbar snackbar = Snackbar.make(getWindow().getDecorView().findViewById(R.id.player_cum_list_layout), "Floating Player requires permission to list videos.", Snackbar.LENGTH_INDEFINITE);
                    snackbar.setAction("OK", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ActivityCompat.requestPermissions(PlayerCumListActivity.this,
                                    new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},
                                    1);
                        }
                    });
                    snackbar.show();
                }
                else
                {
                    System.out.println("This");
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.app_name);
                    builder.setMessage("Floating Player requires permission to read files.");
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(PlayerCumListActivity.this,
                                    new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},
                                    1);
                        }
                    });
                    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            PlayerCumListActivity.this.finish();
                        }
                    });
                    builder.create().show();
                }
                break;
                default:
                    break;
        }
    }

    /**
     * Compares Build.MANUFACTURER to one exact, case-sensitive string and, on a match, shows an
     * informational dialog whose OK handler is empty and only dismisses it. It is called only from
     * the fresh-install branch of onCreate.
     */
    private void showXiaomiWarning()
    {
        if(android.os.Build.MANUFACTURER.equals("Xiaomi"))
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.AppTheme_MaterialDialogTheme);
            builder.setTitle(getString(R.string.app_name));
            builder.setMessage(getString(R.string.warning_xiaomi_phones));
            builder.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.create().show();
        }
    }

    /**
     * Sets the content view, toolbar, resume button, folder list and ad, and must run before
     * onResume touches foldersList or emptyView. It is called only in list mode.
     */
    private void setupViews()
    {
        System.out.println("initialise");
        setContentView(R.layout.activity_player_cum_list);
        androidx.appcompat.widget.Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FloatingActionButton fab = findViewById(R.id.fab);
        // Replays the last played video from the stored URI, seek position, title, relative path
        // and volume name; when no URI was ever stored the tap does nothing.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                android.net.Uri uri = null;
                String lastPlayedUri = preferences.getString("last_played_video_uri","");
                // An empty string marks that nothing has been recorded yet, so uri stays null.
                if(!TextUtils.isEmpty(lastPlayedUri))
                    uri = android.net.Uri.parse(lastPlayedUri);
                int position = preferences.getInt("last_played_video_position",0);
                String title = preferences.getString("last_played_video_title","");
                String relativePath = preferences.getString("last_played_video_relative_path","");
                String volumeName = preferences.getString("last_played_video_volume_name","");
                if(uri != null)
                {
                    Intent intent = new Intent(getApplicationContext(),PlayerActivity.class);
                    intent.setData(uri);
                    intent.putExtra("seek_position",position);
                    intent.putExtra("title",title);
                    intent.putExtra("relative_path",relativePath);
                    intent.putExtra("volume_name",volumeName);
                    startActivity(intent);
                }
            }
        });
        foldersList = findViewById(R.id.listFolders);
        foldersList.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i indexes folders directly because the adapter wraps that same list. On
                // the pre-Q path volumeName is never filled, so the volume extra is then null.
                String folderName = folders.get(i).name;
                String folderRelativePath = folders.get(i).path;
                String folderVolume = folders.get(i).volumeName;
                Intent intent = new Intent(context, VideosListActivity.class);
                intent.putExtra("folder_name", folderName);
                intent.putExtra("folder_path", folderRelativePath);
                intent.putExtra("folder_volume", folderVolume);
                startActivity(intent);
            }
        });
        emptyView = findViewById(R.id.empty_view);
        // The list shows emptyView while the adapter is unset or empty; its "no folders" text is
        // only set in onResume after a load has finished.
        foldersList.setEmptyView(emptyView);

        MobileAds.initialize(this, getString(R.string.admob_app_id));
        adView = findViewById(R.id.belowListAdView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        // Resizes the ad slot by outcome: a network error shrinks it to 1 pixel high, any other
        // error sets 100 pixels and makes it visible, and a successful load switches to
        // wrap-content and makes it visible.
        adView.setAdListener(new AdListener()
        {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.d("O","ad failed with error code " + errorCode);
                super.onAdFailedToLoad(errorCode);
                if(errorCode == AdRequest.ERROR_CODE_NETWORK_ERROR)
                {
                    System.out.println("ad failed");
                    ((RelativeLayout.LayoutParams) adView.getLayoutParams()).height = 1;
                    adView.requestLayout();
                }
                else
                {
                    System.out.println("ad ffff");
                    ((RelativeLayout.LayoutParams) adView.getLayoutParams()).height = 100;
                    adView.requestLayout();
                    adView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAdLoaded() {
                System.out.println("ad loaded");
                ((RelativeLayout.LayoutParams) adView.getLayoutParams()).height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                adView.requestLayout();
                adView.setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }
        });
    }

    /**
     * Makes the database do the grouping: the first projection column strips the display name from
     * the full DATA path, leaving the folder path, and the second counts rows per group. Results
     * are ordered by DATA. Example: DATA "/storage/emulated/0/Movies/Trip/a.mp4" with display name
     * "a.mp4" gives PATHS "/storage/emulated/0/Movies/Trip/"; the trailing slash is then cut to
     * "/storage/emulated/0/Movies/Trip", and "Trip" becomes the name.
     */
    private void loadFoldersLegacy()
    {
        android.net.Uri collection = android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        String[] projection = new String[]
                {
                        "REPLACE (" + android.provider.MediaStore.MediaColumns.DATA + "," + MediaStore.MediaColumns.DISPLAY_NAME + ",'') AS PATHS",
                        "COUNT(" + android.provider.MediaStore.MediaColumns.DATA + ")"
                };
        // Selection closes the WHERE clause early to group the rows by folder path
        String selection = "REPLACE (_data,_display_name,'') IS NOT NULL) GROUP BY (PATHS";
        Cursor cursor = getContentResolver().query(
                collection,
                projection,
                selection,
                null,
                android.provider.MediaStore.MediaColumns.DATA
        );
        // A null cursor leaves folders as onResume left it, which is empty, so the empty view
        // shows.
        if (cursor == null)
        {
            System.err.println("Query failed");
        }
        else if (cursor.moveToFirst())
        {
            System.out.println("Some content received" + cursor.getCount() + "items.");
            do
            {
                FolderInfo folder = new FolderInfo();
                String path = cursor.getString(0);
                // The cut at the last '/' drops the trailing slash that REPLACE left behind, so
                // the next lastIndexOf finds the folder's own name; path keeps the slash.
                String nameWPath = path.substring(0, path.lastIndexOf('/'));
                String name = nameWPath.substring(nameWPath.lastIndexOf('/') + 1);
                // The count column is read as text; four rows give "4 videos".
                String videoCount = cursor.getString(1) + " videos";
                folder.name = name;
                folder.path = path;
                folder.videoCountText = videoCount;
                folders.add(folder);
                System.out.println(name + "\t" + path + "\t" + videoCount);
            }
            while (cursor.moveToNext());
            cursor.close();
        }
        else
        {
            System.out.println("No media on device");
            cursor.close();
        }
        System.out.println(folders);
    }

    /**
     * Used from Android Q on. It reads every video row and tallies rows under a
     * "volume/relativePath" key, then splits each key back apart. Example: volume
     * "external_primary" and relative path "Movies/Trip/" give key
     * "external_primary/Movies/Trip/", hence volume "external_primary", name "Trip" and path
     * "Movies/Trip/"; three such rows give "3 videos".
     */
    private void loadFoldersFromVolumes()
    {
        Cursor cursor = getApplicationContext().getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                null, null, null, null);

        HashMap<String, Integer> videoCounts = new HashMap<>();

        // A null cursor skips the loop, and the list stays empty.
        while (cursor != null && cursor.moveToNext()) {
            String key = cursor.getString((cursor.getColumnIndex(android.provider.MediaStore.MediaColumns.VOLUME_NAME))) + "/" +
                    cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.MediaColumns.RELATIVE_PATH));

            if (videoCounts.get(key) == null) {
                videoCounts.put(key, 1);
            } else {
                videoCounts.put(key, videoCounts.get(key) + 1);
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        // HashMap iteration order is unspecified; onResume sorts the list afterwards.
        for (String entry : videoCounts.keySet()) {
            String volume = entry.substring(0, entry.indexOf("/"));
            String nameWPath = entry.substring(0, entry.lastIndexOf("/"));
            String name = nameWPath.substring(nameWPath.lastIndexOf("/") + 1);
            FolderInfo folder = new FolderInfo();
            folder.videoCountText = videoCounts.get(entry) + " videos";
            folder.name = name;
            folder.path = entry.substring(entry.indexOf("/") + 1);
            folder.volumeName = volume;
            folders.add(folder);
        }
    }

    /**
     * Only the dialog's OK button saves anything, so a dialog dismissed another way comes back at
     * the next launch. On OK it stores the installed version code and applies every block whose
     * threshold is above savedVersionCode, in ascending order, so later blocks override earlier
     * ones. Example: saved code 7 runs the blocks for 8, 9, 11 and 13 only. Saved code 1 runs all
     * of them, and its player size ends as "1".
     */
    private void showWhatsNew()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.AppTheme_MaterialDialogTheme);
        AlertDialog dialog = builder.create();
        dialog.setTitle("What's new");
        dialog.setMessage(getString(R.string.whats_new_message));
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int currentVersionCode;
                PackageInfo pInfo = null;
                try {
                    pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                currentVersionCode = pInfo.versionCode;
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("saved_version_code",currentVersionCode);
                if(savedVersionCode < 2)
                {
                    editor.putString("preference_player_size", "0");
                    editor.putBoolean("preference_close_after_completion", false);
                }
                if(savedVersionCode < 5)
                {
                    editor.putBoolean("played_before", false);
                    editor.putBoolean("floated_before", false);
                }
                if(savedVersionCode < 6)
                {
                    editor.putBoolean("preference_autoplay_next", false);
                }
                if(savedVersionCode < 7)
                {
                    editor.putBoolean("preference_autoswitch_mode", true);
                    editor.putString("preference_player_size", "1");
                }
                if(savedVersionCode < 8)
                {
                    editor.putString("preference_startup_orientation","VideoDependent");
                    editor.putString("preference_edge_scrolling","2");
                    editor.putBoolean("floated_before", false);
                }
                if(savedVersionCode < 9)
                {
                    editor.putBoolean("preference_full_brightness", false);
                }
                if(savedVersionCode < 11)
                {
                    editor.putBoolean("preference_youtube_assistant", false);
                    editor.putBoolean("preference_start_yta_on_boot", true);
                    editor.putString("preference_yta_quality", "2");
                    // The deprecation toast appears once, when upgrading from a code below 11.
                    DialogUtils.showDeprecatedToast(context);
                }
                if(savedVersionCode < 13)
                {
                    editor.putBoolean("preference_floating_autoplay_next", false);
                }
                // commit writes synchronously, so the new saved code is on disk before the dialog
                // closes.
                editor.commit();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Sets up preferences, then decides between playback mode and list mode from the intent data.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getApplicationContext();
        preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // Reads the flag file that PreferenceManager.setDefaultValues writes, so this branch runs
        // until defaults have been applied once.
        SharedPreferences sp = context.getSharedPreferences("_has_set_default_values", Context.MODE_PRIVATE);
        if(!sp.getBoolean("_has_set_default_values",false))
        {
            // The first call, with readAgain false, sets the flag. The next three pass true so
            // their XML defaults are still applied after the flag is set.
            PreferenceManager.setDefaultValues(context, R.xml.pref_general, false);
            PreferenceManager.setDefaultValues(context,R.xml.pref_fullscreenplayer,true);
            PreferenceManager.setDefaultValues(context,R.xml.pref_floatingplayer,true);
            PreferenceManager.setDefaultValues(context, R.xml.pref_youtubeassistant, true);
            // A fresh install starts at the installed version, so a later launch neither shows
            // what's new nor runs the migrations over these defaults.
            try {
                preferences.edit().putInt("saved_version_code", getPackageManager().getPackageInfo(getPackageName(), 0).versionCode).commit();
            } catch (Exception e) {
                e.printStackTrace();
            }

            DialogUtils.showDeprecatedToast(context);
            showXiaomiWarning();
        }
        else
        {
            // A missing key yields 1, so all migrations apply when showWhatsNew runs.
            savedVersionCode = preferences.getInt("saved_version_code", 1);
            int currentVersionCode;
            PackageInfo pInfo = null;
            try {
                pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            currentVersionCode = pInfo.versionCode;
            // What's new shows only on an upgrade; an equal or lower code shows nothing.
            if(currentVersionCode > savedVersionCode)
            {
                showWhatsNew();
            }
        }

        // Built once and shared by startPlayback and onActivityResult, which both add the data and
        // extra just before starting the service.
        serviceIntent = new Intent(context, FloatingService.class);

        videoUri = null;
        folders = new ArrayList<>();
        try {
            videoUri = getIntent().getData();
            floatingMode = getIntent().getBooleanExtra("FloatingMode",false);
            youtubeVideo = getIntent().getBooleanExtra("YoutubeVideo", false);
            Log.i("PlayerCumListActivity","isYoutubeVideo "+youtubeVideo);
            System.out.println("Uri: " + videoUri);
        }
        catch (Exception e)
        {
            System.err.println("Exception: " + e.getMessage());
        }
        // Playback mode never calls setupViews, so the list fields stay null; onResume's null
        // check relies on this.
        if(videoUri != null)
        {
            System.out.println("Intent");
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                checkReadPermission();
            }
            else
            {
               startPlayback();
            }
        }
        else
        {
            System.out.println("Intent not");
            setupViews();
            // Below M storage permission is granted at install, so the folder load is simply
            // deferred to onResume.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                checkReadPermission();
            }
            else
            {
                loadOnResume = true;
            }
            System.out.println("Going to resume");
        }
    }

    /**
     * Request code 2 returns from the overlay settings screen. The result code is ignored and the
     * permission is checked again directly. When it is granted, the floating service starts
     * without consulting the startup-mode preference; when it is not, the activity stays open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2)
        {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(this))
                {
                    System.out.println("Permission not granted.");
                }
                else
                {
                    serviceIntent.putExtra("YoutubeVideo", youtubeVideo);
                    serviceIntent.setData(videoUri);
                    startService(serviceIntent);
                    finish();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
         getMenuInflater().inflate(R.menu.menu_player_cum_list, menu);
        return true;
    }

    /**
     * Settings opens SettingsActivity, Tutorial clears the three "before" flags so the next
     * playback shows the tutorial again, Share sends a text chooser, and Contact opens an email
     * chooser. Every id, handled or not, falls through to the superclass result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Toast toast;
        if (id == R.id.action_settings) {
            Intent intent = new Intent(getApplicationContext(),SettingsActivity.class);
            startActivity(intent);
        }
        else if (id == R.id.action_tutorial)
        {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("played_before",false);
            editor.putBoolean("floated_before",false);
            editor.putBoolean("music_only_before",false);
            editor.commit();
            toast = Toast.makeText(context,"Play any video to start tutorial",Toast.LENGTH_LONG);
            toast.show();
        }
        else if (id == R.id.action_share_app)
        {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, "Take a look at Floating Player.\n\nhttps://play.google.com/store/apps/details?id=com.example.floatingplayer");
            Intent i = Intent.createChooser(shareIntent, "Share");
            startActivity(i);
        }
        else if (id == R.id.action_contact_us)
        {
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
            emailIntent.setType("text/plain");
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Floating Player");
            emailIntent.putExtra(Intent.EXTRA_TEXT,"");
            emailIntent.setData(Uri.parse("mailto:contact@floatingplayer.example"));
            emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try
            {
                // resolveActivity tests for an email handler before the chooser starts, and the
                // catch reports the no-client case if starting still fails.
                if (emailIntent.resolveActivity(getPackageManager()) != null)
                {
                    startActivity(Intent.createChooser(emailIntent, "Send email..."));
                }
                else
                {
                    Toast.makeText(this, "There are no email clients installed or configured.", Toast.LENGTH_SHORT).show();
                }
            }
            catch (ActivityNotFoundException ex) {
                toast = Toast.makeText(this,"There are no email clients installed.",Toast.LENGTH_SHORT);
                toast.show();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Request code 1 is the read-permission request from either prompt. A grant calls recreate, so
     * onCreate runs again and now sees the permission as granted. A denial, or an empty result
     * from a cancelled request, finishes the activity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch(requestCode)
        {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    Log.d("PlayerCumListActivity","Read granted");
                    this.recreate();
                    loadOnResume = true;
                }
                else
                {
                    Log.d("PlayerCumListActivity","Read not granted");
                    this.finish();
                }
                break;
        }
    }

    /**
     * Holds the same list object as folders, so the sort in onResume is what the rows show. Rows
     * are recycled: a fresh row is inflated only when convertView is null, and its two TextViews
     * are cached in a ViewHolder stored as the view tag.
     */
    private class FolderAdapter extends ArrayAdapter<FolderInfo>
    {
        private ArrayList<FolderInfo> items;

        public FolderAdapter(Context context, int textViewResourceId, ArrayList<FolderInfo> objects) {
            super(context, textViewResourceId, objects);
            this.items = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = getLayoutInflater();
                v = vi.inflate(R.layout.folder_adapter_view, null);
                ViewHolder vh = new ViewHolder();
                vh.folderName = v.findViewById(R.id
                        .tv_folder_name);
                vh.fileCount = v.findViewById(R.id.tv_file_count);
                v.setTag(vh);

            }
            // Works for both fresh and recycled rows, because every inflated row received its
            // holder tag above.
            final ViewHolder vh = (ViewHolder) v.getTag();
            FolderInfo folder = items.get(position);
            System.out.println("Folder: " + folder.name);
            vh.folderName.setText(folder.name);
            vh.fileCount.setText(folder.videoCountText);
            return v;
        }

        class ViewHolder {
            public TextView folderName;
            public TextView fileCount;
        }
    }

    /**
     * One list row, built by either loader. compareTo orders by name ignoring case;
     * Collections.sort is stable, so two folders with the same name keep their query order.
     */
    private class FolderInfo implements Comparable<FolderInfo>
    {
        public String name;
        public String path;
        public String videoCountText;
        public String volumeName;

        @Override
        public int compareTo(FolderInfo folderInfo)
        {
            return name.compareToIgnoreCase(folderInfo.name);
        }
    }

    /**
     * Runs after onCreate and again on every return to this screen. It reloads only when
     * loadOnResume is set, choosing the loader by SDK level because the VOLUME_NAME and
     * RELATIVE_PATH columns exist only from Android Q.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if(loadOnResume)
        {
            System.out.println("Called");
            // Clearing first stops a repeated resume from appending duplicate folders.
            folders.clear();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
                loadFoldersLegacy();
            else
                loadFoldersFromVolumes();
            Collections.sort(folders);
            adapter = new FolderAdapter(this, R.layout.folder_adapter_view, folders);
            // foldersList and emptyView are null when setupViews never ran, i.e. when the activity
            // was launched with a video; recreate then goes through onCreate again.
            if(foldersList == null)
            {
                this.recreate();
            }
            else
            {
                // The "no folders" text is set only now, after a load has finished, so it does not
                // appear while the list is still loading.
                emptyView.setText(R.string.no_folders_found);
                foldersList.setAdapter(adapter);
            }
        }
    }
}
