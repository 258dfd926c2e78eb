/*
 * Shows a podcast episode list in a RecyclerView and drives playback, downloads and sharing for
 * it. The playlist is either built at once from resource string arrays or loaded, expanded and
 * saved by the PlaylistManager service, which reports back through broadcasts. onStart binds
 * AudioService and AudioCacheService and registers four receivers, and onStop undoes all of it, so
 * every service field may be null between those calls. The playlist, audioService and
 * audioCacheService fields are shared by the callbacks, the receivers and a background
 * CacheRefreshTask. pendingType and pendingMode carry a ringtone request across the permission
 * dialogs.
 */
package net.mivorio.dev459376.app637018;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as the click listener for the transport buttons and as both the item-click and context-menu
 * listener of its PlaylistAdapter, which refreshList passes this activity for. All of these
 * callbacks read and change the shared playlist field.
 */
public class Podcast25134
        extends MivorioActivity
    implements    View.OnClickListener,
                PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener
{


    /**
     *  Return the name of this activity for use in analytics call.
     * @return The name of this activity for use in analytics call.
    */

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }


    /**
     *  Returns a {@code String[]} containing the class names of all possible parent activities.
     * @return A {@code String[]} containing the names of all activities that could possibly invoke this activity.
    */

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    /**
     *  Whether or not this activity should handle window color.
     * @return Whether or not this activity should handle window color.
     */

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }


    /**
     *  Whether or not this is a detail activity.
     * @return Whether or not this activity wants to be considered a detail activity.
     */

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }


    /**
     * The answer comes wholly from the static ParentChecker, which is asked with this activity and
     * the fixed key "material".
     */
    @Override
    protected boolean isParentReachable()
    {
        return helper.isReachable(this, "material");
    }


    /**
     *  Whether or not the toolbar is enabled for this activity.
     * @return Whether or not the toolbar is enabled.
     */

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }


    /**
     *  Keeps the toolbar color once its swatch is known.
     */

    @Override
    protected void onToolbarSwatchReady(int color, int primaryColor)
    {
        // A color of -1 means no swatch color was found, so toolbarColor keeps its earlier value,
        // which starts at 0.
        if (color != -1)
            toolbarColor = color;
    }


    /**
     *  Set the content view.
    */

    @Override
    protected void setContentView()
    {
        // The layout must supply the ids looked up later: recycler, contentAdLayout, track_title
        // and time_current.
        setContentView(R.layout.audio_main);
    }


    /**
     * Static, so one ParentChecker is shared by every instance of this activity.
     */
    private static ParentChecker helper = new ParentChecker();

    /**
     * Static switch that onCreateItemContextMenu checks before it offers the "download" and
     * "download and play" entries.
     */
    private static boolean cachingEnabled = true;

    /**
     * Set in audioConnection.onServiceConnected and cleared in onDestroy. It stays null until the
     * bind completes, so each use checks it first.
     */
    private AudioService audioService;

    /**
     * Each receiver is created and registered in onStart only while its field is null. onStop
     * unregisters it and sets the field back to null, so a second onStart cannot register it
     * twice.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Replaced whenever a service connects or the cache file reports LOADED, and cancelled in
     * onStop. Only the latest task is kept here.
     */
    private CacheRefreshTask cacheRefreshTask;

    /**
     * Inflated by onCreateDialog(2). The trackInfo fields below hold the texts that
     * onPrepareDialog puts into it, and onSaveInstanceState saves them with the scroll offset.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * pendingTrack is the item whose metadata is being fetched for the progress dialog, and
     * infoTask is the running fetch. Both are cleared when showTrackInfo runs or the wait is
     * cancelled.
     */
    AudioItem pendingTrack;
    MetadataTask infoTask;
    /**
     * Volatile so a write from another thread is seen by isNewHtml. It is saved and restored under
     * the key "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist goes through PlaylistManager (load, expand, save) instead of being
     * built from resources in onCreate. It decides whether onRestart reloads and onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshList or audio service connection starts track 0 and then clears
     * it. onCreate sets it false.
     */
    private boolean pendingRefresh;

    /**
     *  Set while a non-configuration instance is being retained.
     */
    private boolean retainingInstance;

    /**
     * Used by refreshList to scroll to the stored "listIndex" and by savePosition to record the
     * first fully visible row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The RecyclerView for our list of sounds.
     */
    protected RecyclerView recyclerView;

    /**
     * refreshItem is null until onCreateOptionsMenu finds the refresh entry. progressPending
     * remembers that a spinner was asked for before then, and needRefreshAction decides whether
     * the refresh entry is kept at all.
     */
    private MenuItem refreshItem;
    private boolean progressPending;
    private boolean needRefreshAction;

    /**
     * True while the track info dialog (id 2) is shown. Its OK button and cancel listener clear
     * it, and it is saved across recreation.
     */
    boolean showingTrackInfo;

    /**
     * cacheServiceBinding is true from bindService until onStop, and cacheServiceBound is true
     * once the connection callback runs. onStop unbinds if either is set.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private boolean cacheServiceBinding;
    private boolean cacheServiceBound;

    /**
     * The playlist on screen. It is replaced by the PlaylistManager result, and by the service's
     * own instance when both describe the same list, so index and state are then shared with the
     * service.
     */
    private Playlist playlist;

    private CacheStore pendingCache;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int toolbarColor;

    /**
     * Current status text (or null if it's not set).
     */
    private String statusText;

    /**
     *  The flag indicating that this activity is bound to the audio service.
     */
    private boolean serviceBound = false;
    /**
     * True from the bindService call until onStop. With serviceBound it stops startAudioService
     * and playTrack from binding a second time while a bind is still pending.
     */
    private boolean serviceStarting = false;

    /**
     * These flags gate the ringtone, notification and alarm actions (groups 1 to 3) in
     * onContextItemSelected. shareAllowed gates both adding and handling the share entry (group
     * 4).
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;

    /**
     * Flipped on each blinkHelper tick to make the elapsed time label alternate between visible
     * and invisible.
     */
    private boolean blinkState = false;

    private int unsetFlagsA = -536870913;
    private int unsetFlagsB = -536870913;

    /**
     * The station ID, used for sharing.
     */
    int stationId = -1;

    /**
     * pendingType is 1 for ringtone, 2 for notification and 3 for alarm, and pendingMode is the
     * track index. -1 in either means no request; both go back to -1 on every outcome.
     */
    private int pendingType = -1;
    private int pendingMode = -1;

    /**
     *  Current player mode.
     */
    private PlayMode playerMode = PlayMode.STREAM;

    /**
     * One Toast reused by setRepeatMode, so quick taps replace its text instead of queuing a new
     * toast each time.
     */
    private Toast toast = null;
    /**
     * Built with no looper argument while the activity is being created, so it posts to the main
     * thread; showTrackInfo and onPrepareDialog use it for UI work.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int rotation = -1;


    /**
     * Builds "title (artist, album, date) uri", leaving out empty parts, and always wraps the
     * result in the listening_to string. For title "Ep 1", artist "Ann", no album and year set,
     * the text is "Ep 1 (Ann, <short date>) <uri>". With no title only the uri is used, and with a
     * null item the wrapped text is empty.
     */
    private String getShareText(AudioItem item)
    {
        String text = "";

        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                // A part counts only when it is non-null and non-empty, so an empty string is the
                // same as a missing field.
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                text = title;

                if (hasArtist || hasAlbum || hasYear)
                {
                    text += " (";

                    if (hasArtist)
                    {
                        text += artist;
                        if (hasAlbum)
                            text += ", " + album;
                        // The year string is parsed by DateUtils2 and formatted by the platform as
                        // a short locale date, so the shared text shows a date, not the raw year
                        // string.
                        if (hasYear)
                            text += ", " + DateUtils.formatDateTime(this, DateUtils2.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    else if (hasAlbum)
                    {
                        text += album;
                        if (hasYear)
                            text += ", " + DateUtils.formatDateTime(this, DateUtils2.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    else if (hasYear)
                    {
                        text += DateUtils.formatDateTime(this, DateUtils2.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }

                    text += ")";
                }

                if (text.length() > 0)
                    text += " ";
                // The uri goes after a single space at the end, so the link always closes the
                // shared text.
                text += item.uri;
            }
            else
            {
                // With no title the uri alone is used, and if it is also empty the text stays ""
                // before wrapping.
                String filename = item.uri;
                if (filename != null && filename.length() > 0)
                    text = item.uri;
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Stores the request, then either asks for WRITE_EXTERNAL_STORAGE (after a rationale dialog
     * when Android says one should be shown) or, if already granted, calls setAsSound at once. An
     * asked-for permission comes back through onRequestPermissionsResult with request code 1, 2 or
     * 3, the same number as type.
     */
    private void requestStoragePermission(int type, int mode)
    {
        pendingType = type;
        pendingMode = mode;

        if (ContextCompat.checkSelfPermission(Podcast25134.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingType is the request code, so
                                    // onRequestPermissionsResult can tell which sound type to set
                                    // once the user answers.
                                    ActivityCompat.requestPermissions(Podcast25134.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingType);
                                    break;

                                // Declining the rationale drops the request, so a later grant in
                                // another flow will not set a sound by accident.
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingType = -1;
                                    pendingMode = -1;
                                    break;

                                default:
                                    pendingType = -1;
                                    pendingMode = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialogInterface)
                        {
                            pendingType = -1;
                            pendingMode = -1;
                        }
                    });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else
        {
            // Maps the type to a RingtoneManager constant. Any other type does nothing, but the
            // pending fields are still reset below.
            switch (type)
            {
                case  1:
                    setAsSound(mode, RingtoneManager.TYPE_RINGTONE);
                    break;

                case  2:
                    setAsSound(mode, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case  3:
                    setAsSound(mode, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingType = -1;
            pendingMode = -1;
        }
    }

    /**
     * Asks PlaylistManager to read Podcast25134_playlist.json if it is no older than retentionTime
     * milliseconds. The answer comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
     * makes PlaylistManagerReceiver expand instead. The usual value 24*60*60*1000 is 86,400,000
     * ms, one day; 0 is passed when the track info dialog was showing.
     */
    private void loadPlaylist(long retentionTime)
    {
        final Intent intent = new Intent("net.mivorio.dev459376.app637018.Podcast25134.PlaylistManager.action.LOAD", null, this, Podcast25134_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev459376.app637018.PlaylistManager.extra.FILENAME", "Podcast25134_playlist.json");
        intent.putExtra("net.mivorio.dev459376.app637018.PlaylistManager.extra.MAX_AGE_MILLISECS", retentionTime);
        startService(intent);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Cancelling
     * the dialog goes to onCancel instead, so callers must reset their pending state there too.
     */
    private void showPermissionDialog(String showReason, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        builder.setMessage(showReason).setPositiveButton(android.R.string.ok, onClick).setNegativeButton(android.R.string.cancel, onClick).setOnCancelListener(onCancel);

        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Called by the metadata task callbacks. It clears infoTask and pendingTrack at once so the
     * finished fetch is not restarted, then posts the UI work: close progress dialog 3, fill the
     * trackInfo fields and show dialog 2, which onPrepareDialog fills.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata info)
    {
        infoTask = null;
        pendingTrack = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);

                    // StreamMetadata.none() is compared by identity, so only that exact object
                    // counts as "no metadata".
                    if (info != null && info != StreamMetadata.none())
                    {
                        String nl = System.getProperty("line.separator");

                        // The stream title follows the item title after a blank line, for example
                        // "Morning Show", line break, line break, "Song A".
                        if (info.getTitle().length() > 0)
                            trackInfoTitle = item.title+nl+nl+info.getTitle();
                        else
                            trackInfoTitle = item.title;

                        // A non-zero streamStatus reads as online. The listener counts, the peak,
                        // the maximum and the bitrate then each go on their own line.
                        trackInfoShoutcast = info.streamStatus != 0 ? (getString(R.string.metadata_status_online)+nl) : (getString(R.string.metadata_status_offline)+nl);
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)+nl;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners)+nl;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, info.maxListeners)+nl;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always blank on this path, so onPrepareDialog
                    // hides those three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;

                    // The description starts at the top for a newly fetched track; only a saved
                    // offset from onSaveInstanceState restores another position.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }


    /**
     * Applies the mode to the service and the playlist, then stores its name under REPEAT_MODE in
     * the shared preferences file named "...SoundBoardActivity". The toast appears only for a
     * non-empty notification; the options menu passes null, so menu changes stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String notification)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        // Save the repeat mode.

        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev459376.app637018.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null)
            {
                prefEditor.putString("REPEAT_MODE", mode.name());
                // commit writes at once and blocks until it is done, so the mode is on disk before
                // the toast appears.
                prefEditor.commit();
            }
        }

        if (notification != null && notification.length() > 0)
        {
            if (notification != null && notification.length() > 0)
            {
                if (toast == null)
                {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null)
                {
                    toast.setText(notification);
                    toast.show();
                }
            }
        }
    }

    /**
     * The title view is looked up lazily because playTrack and onStop set trackTitleView to null,
     * and the next call finds it again.
     */
    private void setStatusText(String text)
    {
        statusText = text;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(text);
    }


    /**
     * True when the url is non-null and differs from lastBadHtml. While lastBadHtml is null every
     * non-null url counts as new, so onPrepareDialog starts a stream metadata fetch.
     */
    private boolean isNewHtml(String nowPlayingUrl)
    {
        return nowPlayingUrl != null && !nowPlayingUrl.equals(lastBadHtml);
    }


    /**
     * Needs a bound cache service and a non-empty uri, and checks the real file at the service's
     * path. CacheRefreshTask calls it from its background thread because the check touches
     * storage.
     */
    private boolean cachedFileExists(String uri)
    {
        return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getPath(uri)).exists();
    }


    /**
     * Stores the request and offers the system write-settings screen for this package with request
     * code 50. onActivityResult then reads canWriteSettings again and goes on to
     * requestStoragePermission only if it is now granted.
     */
    private void requestSettingsPermission(int type, int mode)
    {
        pendingType = type;
        pendingMode = mode;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent showIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            showIntent.setData(Uri.parse("package:net.mivorio.dev459376.app637018"));
                            startActivityForResult(showIntent, 50);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingType = -1;
                            pendingMode = -1;
                            break;

                        default:
                            pendingType = -1;
                            pendingMode = -1;
                            break;
                    }
                }
            },

            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialogInterface)
                {
                    pendingType = -1;
                    pendingMode = -1;
                }
            });
    }


    /**
     * Makes trackIndex current, reads the item through the adapter's playlist, hands the playlist
     * to the service and starts it with a play intent. If the cache holds a resume size of 0 or
     * more it is sent as SEEK_TO, so a track rewound through group 18 starts at 0. The service is
     * bound afterward if it is not bound yet.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        // The adapter exists only after refreshList has run. Without one, item stays null and
        // nothing is played.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null)
            item = adapter.playlist != null ? adapter.playlist.getItem(trackIndex) : null;

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.serviceType = 2;
            audioService.setActive(true);

            // Start the service with the play action.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("net.mivorio.dev459376.app637018.extra.TRACK_INDEX", trackIndex);

            if (audioCacheService != null)
            {
                int startPos = audioCacheService.getSize(item.uri);
                if (startPos >= 0)
                    playIntent.putExtra("net.mivorio.dev459376.app637018.extra.SEEK_TO", startPos);
            }

            startService(playIntent);

            // Set to null so setStatusText looks the title view up again afterwards.
            trackTitleView = null;

            // Bind to the service if not yet bound.
            if (!serviceBound)
            {
                // Binding with the same play intent keeps the service around while this activity
                // is attached. serviceStarting stops a second bind before the connection arrives.
                serviceStarting = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the item is not a live stream and, for ringtones, that the device has a phone
     * radio. It then hands the item, its folder and the type to SetRingtoneService, whose outcome
     * comes back as a RINGTONE_SET or ERROR broadcast. A device with PHONE_TYPE_NONE can still set
     * notification and alarm sounds.
     */
    private void setAsSound(int trackIndex, final int ringtoneType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            AudioItem item = null;

            if (playlist != null)
            {
                if (playlist.isValidIndex(trackIndex))
                    item = playlist.getItem(trackIndex);

                if (item != null)
                {
                    // If the item is a streaming audio source then don't attempt to use it for a ringtone.
                    if (item.type.isStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        boolean isPhone = true;
                        // With no TelephonyManager, isPhone stays true, so the ringtone is tried.
                        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        if (tm != null)
                            isPhone = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

                        if (isPhone || ringtoneType != RingtoneManager.TYPE_RINGTONE)
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("net.mivorio.dev459376.app637018.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("net.mivorio.dev459376.app637018.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("net.mivorio.dev459376.app637018.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                        else
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Gives the readable name used in the error toasts. Any type other than the three
     * RingtoneManager constants throws IllegalArgumentException, so callers must pass only those.
     */
    private String soundTypeName(int ringtoneType)
    {
        String soundTypeString = null;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeString = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeString = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                soundTypeString = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: "+ringtoneType);
        }

        return soundTypeString;
    }


    /**
     * Fills a fresh Playlist.Builder, publishes its result through the static setCurrentPlaylist
     * slot, and only then starts the EXPAND intent with the ids of the four resource arrays.
     * SAVE_AFTER_EXPANDING asks the manager to save the result. The spinner stays until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist()
    {
        final Intent intent = new Intent("net.mivorio.dev459376.app637018.Podcast25134.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast25134_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);

        // Root folder of the playlist's audio items.

        builder.path = "Podcast25134/podcast_playlist_637018_459376_25134";
        builder.sortMode = Playlist.SortMode.MANUAL;
        // The current shuffle mode is kept, while repeat starts at OFF, the same as the
        // resource-built list in onCreate.
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityName = "net.mivorio.dev459376.app637018.Podcast25134_Episode";

        Podcast25134_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("net.mivorio.dev459376.app637018.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast25134_track_files);
        intent.putExtra("net.mivorio.dev459376.app637018.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast25134_track_titles);
        intent.putExtra("net.mivorio.dev459376.app637018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast25134_track_descriptions);
        intent.putExtra("net.mivorio.dev459376.app637018.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast25134_track_types);
        intent.putExtra("net.mivorio.dev459376.app637018.PlaylistManager.extra.FILENAME", "Podcast25134_playlist.json");
        intent.putExtra("net.mivorio.dev459376.app637018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshProgress();
    }


    /**
     * Creates the adapter on the first call, passing this activity as both listeners, and later
     * only swaps its playlist and cache store. It then scrolls to the saved "listIndex" (0 if
     * none). If a refresh is pending, it starts track 0 when the service is stopped, or paused on
     * a different playlist, and clears the flag.
     */
    private void refreshList()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                // Setup an adapter.
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService));
            }
            else
            {
                // Get the current adapter and update its playlist.
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                    if (audioCacheService != null)
                        adapter.setCacheStore(audioCacheService);
                }
            }

            // Set the list position.

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }

            if (pendingRefresh && playlist != null && audioService != null)
            {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());

                // A service paused on this same playlist is left alone, so the user's paused spot
                // is not replaced by track 0.
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
                    playTrack(0);

                pendingRefresh = false;
            }
        }
    }


    /**
     *  Returns the current shuffle mode.
     * @return The current shuffle mode.
     */

    private Playlist.ShuffleMode currentShuffleMode()
    {
        Playlist.ShuffleMode mode = null;

        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else
            if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }


    /**
     * Stores the first fully visible row as "listIndex" (0 if none is fully visible) and, when a
     * playlist exists, its state name and current index. Nothing is saved while layoutManager is
     * null.
     */
    private void savePosition()
    {
        if (layoutManager != null)
        {
            int firstVisiblePos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePos == RecyclerView.NO_POSITION)
                firstVisiblePos = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor prefEditor = prefs.edit();
                if (prefEditor != null)
                {
                    prefEditor.putInt("listIndex", firstVisiblePos);

                    if (playlist != null)
                    {
                        prefEditor.putString("playerState", playlist.state.name());
                        prefEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    prefEditor.commit();
                }
            }
        }
    }


    /**
     * Needs both a bound service and a playlist. Sameness comes from Playlist.isSameAs, not from
     * object identity.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }


    /**
     * Before Android M, WRITE_SETTINGS is granted at install, so the check returns true there.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }


    /**
     * If the menu is not built yet, the request is recorded in progressPending and carried out by
     * onCreateOptionsMenu; the flag is also saved across recreation.
     */
    private void showRefreshProgress()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        }
        else
            progressPending = true;
    }


    /**
     * Always clears progressPending, so a spinner asked for before the menu existed is dropped
     * too.
     */
    private void hideRefreshProgress()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }

        progressPending = false;
    }


    /**
     * PlaylistManager receives the playlist only through the static setCurrentPlaylist slot, so it
     * must be set before the SAVE intent is started.
     */
    private void savePlaylist()
    {
        final Intent intent = new Intent("net.mivorio.dev459376.app637018.Podcast25134.PlaylistManager.action.SAVE", null, this, Podcast25134_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev459376.app637018.PlaylistManager.extra.FILENAME", "Podcast25134_playlist.json");
        Podcast25134_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }


    /**
     *  Binds to the audio service unless it is already bound or being bound.
     */

    private void startAudioService()
    {
        // Bound with BIND_AUTO_CREATE, so the system creates the service if needed and keeps it
        // while this activity is bound. PLAYER_TYPE 2 is the same value written to serviceType
        // elsewhere.
        if (!serviceBound && !serviceStarting)
        {
            serviceStarting = true;

            final Intent startServiceIntent = new Intent("net.mivorio.dev459376.app637018.audio.action.START", null, this, AudioService.class);
            startServiceIntent.putExtra("net.mivorio.dev459376.app637018.extra.PLAYER_TYPE", 2);
            bindService(startServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
    }


    /**
     * Opens the episode detail for the tapped row, sharing the playlist through the static slot.
     * The start goes through AdHelper, which is given an ActivityLauncher for the intent. Negative
     * positions are ignored.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position >= 0)
        {
            Intent detailIntent = new Intent(this, Podcast25134_Episode.class);
            detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            detailIntent.putExtra("TRACK_INDEX", position);
            Podcast25134_PlaylistManager.setCurrentPlaylist(playlist);

            AdHelper.showInterstitial(this, new ActivityLauncher(this, detailIntent));
        }
    }

    /**
     * Each entry uses its group id for the action and its item id for the row position, which
     * onContextItemSelected reads back. The first branch handles downloadable remote items not yet
     * in the cache and builds its entries from cache status. The other branch uses the playlist's
     * copied playback state and adds delete for cached files. Share is added for any valid row
     * while shareAllowed is set.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        boolean isPlayingItem = true;

        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);

            if (item != null)
                menu.setHeaderTitle(item.title);
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (audioCacheService != null)
            {
                // Local files and already cached items are excluded, so they take the
                // play/pause/delete branch instead.
                if (item != null && item.isDownloadable() && !item.isLocalFile() && !audioCacheService.isCached(item.uri))
                {
                    if (cachingEnabled)
                    {
                        CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(item.uri);
                        // An item counts as not in the cache unless it is queued, downloading,
                        // downloaded or playing. For example, a STOPPED item offers download, and
                        // download-and-play too unless it is streaming.
                        boolean notInCache = cacheStatus != CacheItem.CacheStatus.QUEUED &&
                                cacheStatus != CacheItem.CacheStatus.DOWNLOADING &&
                                cacheStatus != CacheItem.CacheStatus.DOWNLOADED &&
                                cacheStatus != CacheItem.CacheStatus.PLAYING;

                        if (notInCache)
                        {
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING)
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);

                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    boolean isDownloading = audioCacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING;

                    if (isDownloading)
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);

                    CacheItem.CacheStatus streamStatus = audioCacheService.getStatus(item.uri);
                    // Streaming is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    boolean mayStream = streamStatus != CacheItem.CacheStatus.STREAMING &&
                                           streamStatus != CacheItem.CacheStatus.DOWNLOADING &&
                                           streamStatus != CacheItem.CacheStatus.DOWNLOADED &&
                                           streamStatus != CacheItem.CacheStatus.PLAYING;

                    if (mayStream)
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);

                    // The row is the playing item only if the service has this playlist and the
                    // row is its current index.
                    if (!(audioService != null && playlist.isSameAs(audioService.getPlaylist())) || !playlist.isCurrentIndex(position))
                        isPlayingItem = false;

                    // audioService is non-null here because isPlayingItem needed it, so these
                    // calls are reached only with a bound service.
                    if (isPlayingItem && audioService.isPlaying())
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);

                    if (isPlayingItem && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0)
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    else if (audioCacheService.getSize(item.uri) > 0)
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
                else
                {
                    if (!(audioService != null && playlist.isSameAs(audioService.getPlaylist())) || !playlist.isCurrentIndex(position))
                        isPlayingItem = false;

                    // playlist.state is copied from the service by match, so the play, pause and
                    // stop choices follow the state recorded there.
                    AudioService.PlaybackState currentState = playlist.state;

                    if (!isPlayingItem || currentState != AudioService.PlaybackState.Playing)
                        menu.add(15, position, 0, R.string.audio_context_menu_play);

                    if (isPlayingItem)
                    {
                        if (currentState == AudioService.PlaybackState.Playing || currentState == AudioService.PlaybackState.Preparing)
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);

                        if (currentState != AudioService.PlaybackState.Stopped)
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);

                        if (audioService != null && audioService.getPosition() > 0)
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    else if (audioCacheService.getSize(item.uri) > 0)
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);

                    // Delete is offered only for items already in the cache.
                    if (item != null && audioCacheService.isCached(item.uri))
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                }
            }

            if (shareAllowed)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }



    /**
     * Handles the result of a sub-activity.
     *
     * @param requestCode The request code originally supplied to startActivityForResult().
     * @param resultCode  The integer result code returned by the child activity through its setResult()
     * @param intent      An Intent, which can return result data to the caller.
     */

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Check which request we're responding to
        if (requestCode == 50)
        {
            // The permission is read again instead of trusting resultCode. A pending ringtone
            // request continues into the storage permission step, and a refusal drops it.
            if (canWriteSettings())
            {
                if (pendingType != -1 && pendingMode != -1)
                    requestStoragePermission(pendingType, pendingMode);
            }
            else
            {
                pendingType = -1;
                pendingMode = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }


    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }


    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int viewId = view.getId();

            // Play hands this playlist to the service and starts it at the playlist's current
            // index, or 0 with no playlist.
            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.serviceType = 2;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("net.mivorio.dev459376.app637018.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("net.mivorio.dev459376.app637018.extra.PLAYER_TYPE", 2);
                    startService(playIntent);
                }
            }
            else
            if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else
            if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else
            if (viewId == R.id.prev)
            {
                // Previous and next go to the service only when it plays this playlist; otherwise
                // only the local playlist cursor moves and the rows are redrawn.
                if (isPlayingThisPlaylist())
                {
                    final Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else
            if (viewId == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    final Intent nextIntent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else
                if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else
            if (viewId == R.id.indicator_shuffle)
            {
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    String text = getString(R.string.audio_shuffle_is_on);
                }
                else
                {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    String text = getString(R.string.audio_shuffle_is_off);
                }
            }
            else
            if (viewId == R.id.indicator_repeat)
            {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast each time. With no playlist the current mode reads as OFF, so the first
                // tap picks ONE_TRACK.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }


    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the row position set in onCreateItemContextMenu, and the group id
        // selects the action below.
        int position = item.getItemId();
        boolean wasHandled = false;

        if (position != RecyclerView.NO_POSITION)
        {
            wasHandled = true;

            switch (item.getGroupId())
            {
                case 16:
                    // Pause and stop act only on the row the service is playing from this
                    // playlist, so a stale menu for another row does nothing.
                    boolean isPlayingItem = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                    if (isPlayingItem)
                    {
                        audioService.serviceType = 2;
                        audioService.setActive(true);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;

                case 17:
                    boolean isPlayingNow = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                    if (isPlayingNow)
                    {
                        audioService.serviceType = 2;
                        audioService.setActive(true);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;

                // Rewind seeks the service to 0 when the row is the active track and also resets
                // the stored cache size, which playTrack uses as a resume point. For any other row
                // only that stored size is reset. Rows are redrawn when something changed.
                case 18:
                    if (audioService != null && playlist != null)
                    {
                        boolean changed;
                        boolean isPlayingLatest = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                        if (isPlayingLatest)
                        {
                            audioService.serviceType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setSize(playlist.getUri(position), 0);
                            changed = true;
                        }
                        else
                        if (audioCacheService != null)
                        {
                            audioCacheService.setSize(playlist.getUri(position), 0);
                            changed = true;
                        }
                        else
                            changed = false;

                        if (changed)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                case 14:
                    playTrack(position);
                    break;

                case 15:
                    playTrack(position);
                    break;

                // For groups 1 to 3, WRITE_SETTINGS is asked for first when missing, and
                // onActivityResult then continues to the storage permission. With both granted,
                // requestStoragePermission calls setAsSound at once.
                case 1:
                    if (ringtoneAllowed)
                    {
                        if (canWriteSettings())
                            requestStoragePermission(1, position);
                        else
                            requestSettingsPermission(1, position);
                    }
                    break;

                case 2:
                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                            requestStoragePermission(2, position);
                        else
                            requestSettingsPermission(2, position);
                    }
                    break;

                case 3:
                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                            requestStoragePermission(3, position);
                        else
                            requestSettingsPermission(3, position);
                    }
                    break;

                case 4:
                    if (shareAllowed)
                    {
                        Intent shareIntent = null;

                        if (playlist != null)
                        {
                            AudioItem sharedItem = playlist.getItem(position);
                            if (sharedItem != null)
                            {
                                // getShareText always wraps its text in the listening_to string,
                                // so the feed title fallback below is used only if that string
                                // comes out empty.
                                String shareText = getShareText(sharedItem);

                                if (shareText.length() == 0)
                                    shareText = getString(R.string.listening_to, FeedHelper.getFeedTitle(this, stationId));

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }
                    break;

                // Shows progress dialog 3, and onPrepareDialog then starts the metadata fetch for
                // pendingTrack.
                case 6:
                    AudioItem audioItem;

                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            audioItem.type.isStream();
                            pendingTrack = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Download-and-play uses the bound cache service at once, or else starts
                // AudioCacheService with a DOWNLOAD intent. AUTOPLAY true makes the DOWNLOADED
                // broadcast start playback in AudioCacheServiceReceiver.
                case 11:
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.uri, false, true);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("net.mivorio.dev459376.app637018.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("net.mivorio.dev459376.app637018.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("net.mivorio.dev459376.app637018.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                // Same as download-and-play but with AUTOPLAY false, so the file is only stored.
                case 12:
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.uri, false, false);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("net.mivorio.dev459376.app637018.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("net.mivorio.dev459376.app637018.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("net.mivorio.dev459376.app637018.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                // Cancel works only through a bound cache service, unlike download and delete,
                // which fall back to an intent.
                case 13:
                    if (playlist != null && audioCacheService != null)
                    {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;


                // Deletion goes through the bound service when there is one, or else through a
                // DELETE intent. A later DELETED broadcast shows a toast if the uri is in this
                // playlist.
                case 19:
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteFile(audioItem.uri);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("net.mivorio.dev459376.app637018.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("net.mivorio.dev459376.app637018.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                default:
                    wasHandled = super.onContextItemSelected(item);
                    break;
            }
        }
        else
            wasHandled = super.onContextItemSelected(item);

        return wasHandled;
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The views are looked up after super.onCreate; the recycler must be in the content layout
        // or the next calls fail.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast25134_activity_title);

        // Get the RecyclerView that will display the sounds from our app.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        // Setup the LayoutManager for our RecyclerView.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1)
            stationId = FeedHelper.getFeedId(this);

        boolean wasShowingTrackInfo = false;

        // Restores the dialog, spinner and expandability state saved in onSaveInstanceState. A
        // saved pendingTrack means a metadata fetch was running, and it shortens the playlist load
        // age to 0 below.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null)
                wasShowingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setStatusText(statusText);

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingRefresh = false;

        // If PlaylistManager is not already loading, an expandable playlist is loaded from its
        // file, and otherwise one is built here from the four resource arrays. While a load is
        // running, for example after rotation, that load's broadcast delivers the playlist
        // instead.
        if (!Podcast25134_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // 24*60*60*1000 ms is one day. When the track info dialog was open or being
                // fetched, 0 is used instead.
                long retentionTime = 24*60*60*1000;
                if (showingTrackInfo || wasShowingTrackInfo)
                    retentionTime = 0;
                loadPlaylist(retentionTime);
            }
            else
            {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.path = "Podcast25134/podcast_playlist_637018_459376_25134";
                builder.status = Playlist.Builder.Status.LOADING;
                Resources r = getResources();
                String[] files = r.getStringArray(R.array.Podcast25134_track_files);
                String[] titles = r.getStringArray(R.array.Podcast25134_track_titles);
                String[] descriptions = r.getStringArray(R.array.Podcast25134_track_descriptions);
                String[] trackTypes = r.getStringArray(R.array.Podcast25134_track_types);

                builder.items = null;
                builder.status = Playlist.Builder.Status.LOADING;

                fill:
                {
                    // The four arrays must all exist and have the same length. Otherwise items
                    // stays null while the status still becomes LOADED, so 3 files with 2 titles
                    // give a playlist with no items.
                    if (files != null && titles != null && descriptions != null && trackTypes != null &&
                            files.length == titles.length && files.length == descriptions.length && files.length == trackTypes.length)
                    {
                        builder.items = new ArrayList<AudioItem>(files.length);
                        for (int n = 0, nMax = files.length; n < nMax; ++n)
                        {
                            // A cancelled build leaves the timestamp and status untouched.
                            if (builder.status == Playlist.Builder.Status.CANCELLED)
                                break fill;
                            String filename = files[n];
                            // valueOf throws IllegalArgumentException if a track type string does
                            // not exactly match an AudioItem.Type constant.
                            AudioItem.Type audioItemType = AudioItem.Type.valueOf(trackTypes[n]);

                            AudioItem.Builder audioItemBuilder = new AudioItem.Builder();
                            audioItemBuilder.file = filename;
                            audioItemBuilder.title = titles[n];
                            audioItemBuilder.description = descriptions[n];
                            audioItemBuilder.type = audioItemType;
                            AudioItem item = audioItemBuilder.build();
                            builder.items.add(item);
                        }
                    }

                    builder.timestamp = System.currentTimeMillis();
                    builder.status = Playlist.Builder.Status.LOADED;
                }

                builder.sortMode = Playlist.SortMode.MANUAL;
                builder.shuffleMode = currentShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.detailActivityName = "net.mivorio.dev459376.app637018.Podcast25134_Episode";
                playlist = builder.build();
                refreshList();
            }
        }
        else
        {
            // On a fresh start during a running load, expandability is worked out again because
            // there is no saved state. The spinner comes back if that load is an expansion.
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this);

            if (Podcast25134_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }

        // Volume keys change the music stream while this screen is shown, even when nothing is
        // playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.setupBanner(this, adLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();
    }


    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Managed dialogs: the platform calls this once per id until removeDialog, and
        // onPrepareDialog before every showing. Id 2 is track info and id 3 is the metadata wait.
        Dialog result;

        switch (id)
        {
            case 2:
                // A new trackInfoView is inflated each time the dialog is created, so
                // onPrepareDialog always fills the view now on screen.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        showingTrackInfo = false;
                    }
                });
                result = builder.create();
                break;

            case 3:
                // This is the "please wait" progress dialog.

                result = new ProgressDialog(this);
                ((ProgressDialog) result).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) result).setIndeterminate(true);
                ((ProgressDialog) result).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // Cancelling the wait stops the running fetch and removes the dialog, so
                        // the next request builds a fresh one.
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrack = null;

                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                result = super.onCreateDialog(id);
        }
        return result;
    }


    /**
     * The share entry is pinned as a toolbar action when showShareAction is set and removed
     * otherwise. The refresh entry is kept only when needRefreshAction is set. super's
     * three-argument overload is MivorioActivity's.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // Whether or not to show share action of the activity bar.
        if (showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Whether or not to show refresh action.
        if (needRefreshAction)
        {
            // refreshItem is kept so showRefreshProgress can attach the spinner. A spinner
            // requested earlier is applied now.
            refreshItem = menu.findItem(R.id.refresh);

            if (progressPending)
                showRefreshProgress();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }


    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // The running metadata fetch is cancelled and the service reference dropped; unbinding
        // already happened in onStop.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrack = null;

        audioService = null;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.share:
                // Share prefers the service's now-playing text plus the current item's uri, unless
                // that text equals the no_track string. Without a service playing, the playlist's
                // current item goes through getShareText, and the feed title is the last fallback.
                String text = "";

                if (audioService != null && audioService.hasNowPlaying())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                        !trackTitle.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        if (text.length() > 0)
                            text += " ";
                        text += currentItem.uri;
                    }
                }
                else
                if (playlist != null && playlist.getCurrentIndex() != -1)
                    text = getShareText(playlist.getCurrentItem());

                if (text.length() == 0)
                    text = getString(R.string.listening_to, FeedHelper.getFeedTitle(this, stationId));

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(sendIntent);

                handled = true;
                break;

            case R.id.preferences:
                final Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
                startActivity(preferencesIntent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.refresh:
                // The list position is saved before expanding, so refreshList can scroll back
                // after PLAYLIST_EXPANDED.
                savePosition();
                expandPlaylist();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                }

                // The shuffle entries set handled to false, so they fall through to
                // super.onOptionsItemSelected.
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }

                handled = false;
                break;

            // The repeat entries call setRepeatMode with no notification, so no toast appears;
            // without a playlist they fall through to super.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // The detail screen opens only when the service plays this playlist and an index is
            // current; otherwise a toast says there is no current track.
            case R.id.goto_current_track:
                if (playlist != null && audioService != null)
                {
                    boolean isCurrentPlayList = playlist.isSameAs(audioService.getPlaylist());
                    int trackIndex = playlist.getCurrentIndex();

                    if (isCurrentPlayList && trackIndex != -1)
                    {
                        Intent detailIntent = new Intent(this, Podcast25134_Episode.class);
                        detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        detailIntent.putExtra("TRACK_INDEX", trackIndex);
                        Podcast25134_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(detailIntent);
                    }
                    else
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;

                break;
        }

        if (!handled)
            handled = super.onOptionsItemSelected(item);

        return handled;
    }


    @Override
    protected void onPause()
    {
        super.onPause();

        // Saving on every pause keeps the scroll position and player state in preferences even if
        // the process is killed afterward.
        savePosition();

        retainingInstance = false;
    }


    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Each section's heading, rule and text are shown only when the matching field is
        // non-empty, and hidden with GONE otherwise. An empty title shows the track_has_no_title
        // text instead.
        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = ((TextView) trackInfoView.findViewById(R.id.title_text));

                if (titleText != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        titleText.setText(trackInfoTitle);
                    else
                        titleText.setText(getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after the new text is laid out;
                            // scrolling at once would be limited by the old content height.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else
        if (id == 3)
        {
            // Chooses a fetch from pendingTrack: a stream with a new url uses StreamMetadataTask,
            // and a stream matching lastBadHtml goes straight to showTrackInfo with none(). An
            // asset uses AssetMetadataTask and any other file uses UrlMetadataTask. Every callback
            // ends in showTrackInfo.
            AudioItem item = pendingTrack;
            if (item != null)
            {
                if (item.type.isStream())
                {
                    if (isNewHtml(item.uri))
                    {
                        pendingTrack = item;
                        final AudioItem pendingItem = item;
                        final StreamMetadataTask task = new StreamMetadataTask(new MetadataListener()
                        {
                            @Override
                            public void onMetadata(final StreamMetadata metadata)
                            {
                                showTrackInfo(pendingItem, metadata);
                            }
                        });
                        infoTask = task;
                        task.execute(new String[] { pendingTrack.uri });
                    }
                    else
                        showTrackInfo(item, StreamMetadata.none());
                }
                else
                {
                    pendingTrack = item;
                    final AudioItem pendingItem = item;
                    final MetadataListener callback = new MetadataListener()
                    {
                        @Override
                        public void onMetadata(final StreamMetadata metadata)
                        {
                            showTrackInfo(pendingItem, metadata);
                        }
                    };

                    if (item.isAsset())
                    {
                        final AssetMetadataTask task = new AssetMetadataTask(callback);
                        infoTask = task;

                        try
                        {
                            String url = pendingTrack.uri;
                            // Asset paths are relative to the playlist folder, so folder
                            // "Podcast25134" and uri "a.mp3" open "Podcast25134/a.mp3". An empty
                            // or null folder leaves the uri as it is.
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder))
                                url = folder + "/" + url;
                            task.execute(new AssetFileDescriptor[] {getAssets().openFd(url)});
                        }
                        catch (IOException ioEx)
                        {
                            // When the asset cannot be opened, the fetch state is cleared and a
                            // toast naming the uri is posted to the main thread.
                            ioEx.printStackTrace();
                            infoTask = null;
                            pendingTrack = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        Toast.makeText(Podcast25134.this, getString(R.string.unable_to_get_metadata_from_asset, pendingItem.uri), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        final UrlMetadataTask task = new UrlMetadataTask(callback);
                        infoTask = task;

                        task.execute(new String[] {pendingTrack.uri});
                    }
                }
            }
            else
            if (handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Toast.makeText(Podcast25134.this, R.string.error_no_metadata_alternate, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The go-to-current-track entry is visible only when the service plays this playlist and
        // an index is current. audioConnection calls supportInvalidateOptionsMenu so this runs
        // again once the service connects.
        MenuItem currentTrackItem = menu.findItem(R.id.goto_current_track);

        if (currentTrackItem != null)
        {
            if (playlist != null && audioService != null)
            {
                boolean isCurrentPlayList = playlist.isSameAs(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                currentTrackItem.setVisible(isCurrentPlayList && trackIndex != -1);
            }
            else
                currentTrackItem.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes 1 to 3 are the sound types stored by requestStoragePermission. An empty
        // grantResults array, as when the request is interrupted, sets nothing, and the pending
        // fields are cleared in every case.
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingMode, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingMode, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingMode, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingMode = -1;
    }


    /**
     *  The activity is about to be displayed again.  Reload or re-expand the playlist if it is expandable.
     */

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are refreshed here: an EXPANDED status asks for a new
        // expansion and SAVED reloads a file no older than one day. The interstitial state is
        // reset first.
        if (playlistExpandable)
        {
            AdHelper.resetInterstitial();

            PlaylistStatus status = Podcast25134_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(24*60*60*1000);
        }
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }


    @Override
    protected void onResume()
    {
        super.onResume();
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a non-configuration instance is being kept; onPause clears the flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     *  Save the current state, to be reloaded in the onCreate method if the activity is killed
     *  while in the background.
     *
     * @param savedInstanceState The bundle the state is written to.
     */

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);

        // The keys written here must match the ones onCreate reads. The scroll offset is captured
        // only while the track info dialog is shown, so otherwise the last stored value is kept.
        if (pendingTrack != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }


    /**
     *  Binds to the audio and cache services and registers the broadcast receivers.
     */

    @Override
    protected void onStart()
    {
        super.onStart();

        // The default play mode is read again on every start, so a change made in
        // PodcastPreferences applies on return.
        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        // Make sure we have an instance of the audio service.

        startAudioService();

        // Bound with the START action. cacheServiceBinding stops a second bind while the first is
        // pending, and onStop clears it.
        if (!cacheServiceBound && !cacheServiceBinding)
        {
            cacheServiceBinding = true;
            Intent intent = new Intent("net.mivorio.dev459376.app637018.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioCacheServiceReceiver == null)
        {
            // Each filter carries CATEGORY_DEFAULT, so a broadcast must also carry that category
            // or have none to match.
            IntentFilter filter = new IntentFilter("net.mivorio.dev459376.app637018.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("net.mivorio.dev459376.app637018.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("net.mivorio.dev459376.app637018.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("net.mivorio.dev459376.app637018.AudioCache.broadcast.DELETED");
            filter.addAction("net.mivorio.dev459376.app637018.AudioCache.broadcast.LOADED");
            filter.addAction("net.mivorio.dev459376.app637018.AudioCache.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev459376.app637018.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null)
                registerReceiver(audioCacheServiceReceiver, filter);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.mivorio.dev459376.app637018.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev459376.app637018.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev459376.app637018.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev459376.app637018.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev459376.app637018.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.mivorio.dev459376.app637018.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev459376.app637018.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.mivorio.dev459376.app637018.Podcast25134.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev459376.app637018.Podcast25134.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev459376.app637018.Podcast25134.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev459376.app637018.Podcast25134.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev459376.app637018.Podcast25134.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, filter);
        }
    }


    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is saved on stop unless PlaylistManager is already saving it.
        if (playlistExpandable && !Podcast25134_PlaylistManager.isSaving(this))
            savePlaylist();

        if (cacheRefreshTask != null)
        {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        // unbindService is also called while a bind is still pending, because bindService has
        // already registered the connection.
        if (serviceBound || serviceStarting)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        // The adapter drops the cache store before the cache service is unbound, so rows stop
        // reading from it.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
            adapter.setCacheStore(null);

        // Unbind the audio cache service.
        if (cacheServiceBound || cacheServiceBinding)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
        }

        if (audioCacheServiceReceiver != null)
        {
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so the next use looks them up again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }


    @Override
    protected void onUserLeaveHint()
    {
    }


    /**
     * Callbacks for service binding, passed to bindService().
     */

    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            ServiceBinder serviceBinder = (ServiceBinder) binder;

            audioService = (AudioService)serviceBinder.serviceReference.get();

            serviceBound = true;

            // If we have a valid playlist then update the audio service state.

            if (playlist != null && audioService != null)
            {
                Playlist currentPlaylist = audioService.getPlaylist();

                boolean serviceHasPlaylist = currentPlaylist != null && currentPlaylist.size() != 0;

                if (!serviceHasPlaylist)
                {
                    audioService.setPlaylist(playlist);
                    audioService.serviceType = 2;
                    audioService.setActive(true);
                }
                else
                if (playlist.isSameAs(currentPlaylist))
                {
                    // Adopting the service's instance makes this screen and the service share one
                    // index and state, so the adapter is switched to it too.
                    playlist = currentPlaylist;
                    audioService.serviceType = 2;
                    audioService.setActive(true);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(currentPlaylist);
                }

                cacheRefreshTask = new CacheRefreshTask();
                if (cacheRefreshTask != null)
                    cacheRefreshTask.execute();

                if (pendingRefresh)
                {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            // So the menu items show up right away
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps the old reference until onDestroy.
            serviceBound = false;
        }
    };


    /**
     * On connect, the cache service is pointed at Podcast25134_cache.dat and given to the adapter,
     * and a CacheRefreshTask starts. A service already playing this playlist is marked active
     * again. On disconnect, the adapter loses the store.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            ServiceBinder serviceBinder = (ServiceBinder) binder;

            audioCacheService = (AudioCacheService)serviceBinder.serviceReference.get();

            cacheServiceBound = true;

            audioCacheService.selectFile("Podcast25134_cache.dat");

            if (audioService != null && playlist != null)
            {
                if (playlist.isSameAs(audioService.getPlaylist()))
                    audioService.setActive(true);
            }

            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCacheStore(audioCacheService);

            cacheRefreshTask = new CacheRefreshTask();
            if (cacheRefreshTask != null)
                cacheRefreshTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            pendingCache = null;

            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCacheStore(null);
        }
    };


    /**
     * On each tick the time label alternates between visible and invisible, driven by blinkState.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkState)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                blinkState = !blinkState;
            }
        }
    });


    // Updates the seek bar and the elapsed time label.

    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    final int currentPosition = audioService.getPosition();
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        if (currentTimeView == null)
                            currentTimeView = (TextView)findViewById(R.id.time_current);
                        if (currentTimeView != null)
                            currentTimeView.setText(TimeFormat.formatTime(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(currentPosition);
                        if (currentTimeView == null)
                            currentTimeView = (TextView)findViewById(R.id.time_current);
                        if (currentTimeView != null)
                            currentTimeView.setText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };


    /**
     * Receives the RINGTONE_SET and ERROR broadcasts registered in onStart; neither branch changes
     * any state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("net.mivorio.dev459376.app637018.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else
            if ("net.mivorio.dev459376.app637018.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }


    /**
     * Handles PlaylistManager results. LOADED and EXPANDED both adopt the published playlist with
     * repeat OFF and the current shuffle mode, sync it with the service through match, and redraw.
     * NOT_LOADED falls back to expanding, and ERROR with status ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            PlaylistStatus status;

            if ("net.mivorio.dev459376.app637018.Podcast25134.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before playlist is replaced: true when the service has no playlist or
                // holds the one shown until now, so the new list is then handed to it.
                boolean isCurrentPlayList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist retrievedPlaylist = Podcast25134_PlaylistManager.getCurrentPlaylist();
                if (retrievedPlaylist != null)
                {
                    playlist = retrievedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    match(playlist);
                    refreshList();
                    // Only the loaded path saves here; the expand request already asked
                    // PlaylistManager to save through SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    if (isCurrentPlayList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.serviceType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            }
            else
            if ("net.mivorio.dev459376.app637018.Podcast25134.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else
            if ("net.mivorio.dev459376.app637018.Podcast25134.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean isCurrentPlayList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist retrievedPlaylist = Podcast25134_PlaylistManager.getCurrentPlaylist();
                if (retrievedPlaylist != null)
                {
                    playlist = retrievedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    match(playlist);
                    refreshList();

                    if (isCurrentPlayList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.serviceType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                hideRefreshProgress();
            }
            else
            if ("net.mivorio.dev459376.app637018.Podcast25134.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else
            if ("net.mivorio.dev459376.app637018.Podcast25134.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("net.mivorio.dev459376.app637018.PlaylistManager.extra.STATUS");

                if (statusString != null)
                {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    status = PlaylistStatus.valueOf(statusString);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }


    /**
     * Handles AudioCacheService broadcasts. A status change redraws the rows, and a finished or
     * already cached download with AUTOPLAY starts that track. DELETED shows a toast for items in
     * this playlist, LOADED for this activity's cache file refreshes statuses, and ERROR shows the
     * message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("net.mivorio.dev459376.app637018.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            if ("net.mivorio.dev459376.app637018.AudioCache.broadcast.DOWNLOADED".equals(action) || "net.mivorio.dev459376.app637018.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String downloadedUri = intent.getStringExtra("net.mivorio.dev459376.app637018.extra.FROM_URI");

                if (downloadedUri != null && downloadedUri.length() > 0)
                {
                    int foundAt = -1;
                    if (playlist != null)
                        foundAt = playlist.indexOf(downloadedUri);

                    // Only uris in this playlist are handled, so downloads started from other
                    // playlists do not start playback here.
                    if (foundAt != -1)
                    {
                        boolean autoPlay = intent.getBooleanExtra("net.mivorio.dev459376.app637018.extra.AUTOPLAY", false);

                        if (autoPlay)
                        {
                            if (audioService != null)
                            {
                                audioService.setPlaylist(playlist);
                                audioService.serviceType = 2;
                                audioService.setActive(true);
                            }

                            // The play intent names the action and AudioService class directly
                            // because audioService may still be null. startAudioService then binds
                            // if no bind exists or is pending.
                            Intent playIntent = new Intent("net.mivorio.dev459376.app637018.audio.action.PLAY", null, Podcast25134.this, AudioService.class);
                            playIntent.putExtra("net.mivorio.dev459376.app637018.extra.TRACK_INDEX", foundAt);
                            playIntent.putExtra("net.mivorio.dev459376.app637018.extra.PLAYER_TYPE", 2);

                            startService(playIntent);

                            startAudioService();
                        }
                    }
                }
            }
            else
            if ("net.mivorio.dev459376.app637018.AudioCache.broadcast.DELETED".equals(action))
            {
                String downloadedUri = intent.getStringExtra("net.mivorio.dev459376.app637018.extra.FROM_URI");

                if (downloadedUri != null && downloadedUri.length() > 0)
                {
                    int foundAt = -1;
                    if (playlist != null)
                        foundAt = playlist.indexOf(downloadedUri);

                    if (foundAt != -1)
                        Toast.makeText(Podcast25134.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            }
            else
            if ("net.mivorio.dev459376.app637018.AudioCache.broadcast.LOADED".equals(action))
            {
                String cacheName = intent.getStringExtra("net.mivorio.dev459376.app637018.extra.FILENAME");
                // Other screens may use other cache files, so only a LOADED broadcast for
                // Podcast25134_cache.dat refreshes this list.
                if (cacheName != null && cacheName.equals("Podcast25134_cache.dat"))
                {
                    cacheRefreshTask = new CacheRefreshTask();
                    if (cacheRefreshTask != null)
                        cacheRefreshTask.execute();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            else
            if ("net.mivorio.dev459376.app637018.AudioCache.broadcast.CANCELLED".equals(action))
            {
            }
            else
            if ("net.mivorio.dev459376.app637018.AudioCache.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("net.mivorio.dev459376.app637018.extra.ERROR_MESSAGE");

                if (errorMessage != null && errorMessage.length() > 0)
                    Toast.makeText(Podcast25134.this, errorMessage, Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * Handles AudioService broadcasts only while the service plays this playlist. A state change
     * redraws the rows, a position change updates the seek bar and time label, and an error
     * becomes the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (isPlayingThisPlaylist())
            {
                if ("net.mivorio.dev459376.app637018.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateString = intent.getStringExtra("net.mivorio.dev459376.app637018.extra.STATE");
                    int serviceType = intent.getIntExtra("net.mivorio.dev459376.app637018.extra.PLAYER_TYPE", 0);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                if ("net.mivorio.dev459376.app637018.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        // A missing SEEK_POSITION extra reads as 0 and shows "0:00".
                        int seekValue = intent.getIntExtra("net.mivorio.dev459376.app637018.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekValue);
                        if (currentTimeView == null)
                            currentTimeView = (TextView)findViewById(R.id.time_current);
                        if (currentTimeView != null)
                            currentTimeView.setText(TimeFormat.formatTime(seekValue));
                    }
                }
                else
                if ("net.mivorio.dev459376.app637018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                }
                else
                if ("net.mivorio.dev459376.app637018.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else
                if ("net.mivorio.dev459376.app637018.broadcast.ERROR".equals(action))
                {
                    String error = intent.getStringExtra("net.mivorio.dev459376.app637018.extra.ERROR_MESSAGE");

                    if (error != null)
                    {
                        setStatusText(error);
                    }
                }
            }
        }
    }


    /**
     *  Sync the given playlist with the audio service.
     * @param playlist The playlist to hand to the audio service.
     */

    private void match(Playlist playlist)
    {
        if (audioService != null && playlist != null)
        {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null)
            {
                Playlist.initialize();
                Playlist shown = this.playlist;

                boolean same;
                // Sameness is object identity or equality of every listed field. The instanceof
                // test fails only when the field is null, so a null shown list counts as
                // different.
                if (shown == serviceList)
                    same = true;
                else
                if (shown instanceof Playlist)
                {
                    Playlist other = shown;
                    same = ObjectUtils.equal(serviceList.sortMode, other.sortMode) && ObjectUtils.equal(serviceList.detailActivityName, other.detailActivityName)
                            && ObjectUtils.equal(serviceList.created, other.created) && ObjectUtils.equal(serviceList.folder, other.folder)
                            && ObjectUtils.equal(serviceList.shuffleMode, other.shuffleMode) && ObjectUtils.equal(serviceList.label, other.label)
                            && ObjectUtils.equal(serviceList.repeatMode, other.repeatMode) && ObjectUtils.equal(serviceList.options, other.options)
                            && ObjectUtils.equal(serviceList.items, other.items) && ObjectUtils.equal(serviceList.path, other.path);
                }
                else
                    same = false;

                if (!same)
                {
                    // A service list that describes a different playlist keeps its index untouched
                    // and no index is carried over.
                    if (!serviceList.isSameAs(playlist))
                        return;

                    // Carry the service's current track over to the new playlist.
                    int index = serviceList.getCurrentIndex();
                    // For example, if the service index is 4 but the service is playing "b.mp3",
                    // which is row 2 of the new list, the search sets index 2. With no current
                    // item the index becomes -1 and nothing is set.
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                        {
                            index = -1;
                            if (playlist.items != null && current != null)
                            {
                                for (int n = 0, size = playlist.items.size(); n < size; n++)
                                {
                                    if (current.equals(playlist.items.get(n)))
                                    {
                                        index = n;
                                        break;
                                    }
                                }
                            }

                            if (index == -1)
                                index = playlist.indexOf(current.uri);
                        }
                        else
                            index = -1;
                    }

                    if (playlist.isValidIndex(index))
                        playlist.setCurrentIndex(index);
                }

                playlist.state = audioService.getState();
            }

            // Reached whenever a service is bound, even when it had no playlist, so the given
            // playlist always ends up in the service.
            audioService.setPlaylist(playlist);
            audioService.serviceType = 2;
        }
    }


    /**
     *  Brings the cache status of the playlist's items up to date in the background.
     */

    final class CacheRefreshTask extends AsyncTask<Void, Integer, Boolean>
    {
        @Override
        protected void onCancelled()
        {
        }


        /**
         * Checks every playlist item against the cache.
         *
         * @param params The parameters of the task.
         * @return Whether or not any cache entry was changed.
         */

        @Override
        protected Boolean doInBackground(Void... params)
        {
            boolean changed = false;
            // The fields are copied once at the start, because the main thread can replace or
            // clear them while this runs in the background.
            final Playlist playlist = Podcast25134.this.playlist;
            final AudioService audioService = Podcast25134.this.audioService;
            final AudioCacheService audioCacheService = Podcast25134.this.audioCacheService;

            if (playlist != null && audioCacheService != null)
            {
                String storageState = Environment.getExternalStorageState();
                // Reading needs storage mounted, even read-only. Writing, which resuming downloads
                // needs, is checked separately through StorageChecker.
                boolean storageReadable = Environment.MEDIA_MOUNTED.equals(storageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
                boolean storageWritable = StorageChecker.isAvailable();

                if (audioService != null)
                {
                    boolean isPlayingList = playlist.isSameAs(audioService.getPlaylist());
                    // For another playlist, the current item is AudioItem.empty(), so no row is
                    // treated as the track being played.
                    AudioItem currentItem = isPlayingList ? audioService.getCurrentItem() : AudioItem.empty();

                    // The loop checks isCancelled on each item so onStop's cancel ends it early.
                    for (int n = 0, nMax = playlist.size(); n < nMax && !isCancelled(); ++n)
                    {
                        AudioItem item = playlist.getItem(n);
                        if (item != null)
                        {
                            String mediaUri = item.uri;

                            boolean itemIsCurrentTrack = item.isSameAs(currentItem);

                            if (audioCacheService.contains(mediaUri))
                            {
                                CacheItem cacheItem = audioCacheService.getItem(mediaUri);

                                // An entry marked downloaded is reset when storage cannot be read
                                // or the file is gone. For example, with the card unmounted, every
                                // downloaded item is marked incomplete.
                                if (cacheItem.downloaded && !(storageReadable && cachedFileExists(mediaUri)))
                                {
                                    audioCacheService.setComplete(mediaUri, false);
                                    changed = true;
                                }

                                CacheItem.CacheStatus status = cacheItem.status;

                                // Queued items resume downloading only while storage is writable
                                // and the item is a downloadable non-stream.
                                if (storageWritable && status == CacheItem.CacheStatus.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isStream())
                                    {
                                        audioCacheService.download(item.uri, false, false);
                                    }
                                }
                                else
                                if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && (!isPlayingList || !itemIsCurrentTrack))
                                {
                                    audioCacheService.setStatus(mediaUri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }

                            // The active track's status is set from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and left as it is
                            // otherwise.
                            if (isPlayingList && itemIsCurrentTrack)
                            {
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                        audioCacheService.setStatus(mediaUri, CacheItem.CacheStatus.STREAMING);
                                    else
                                        audioCacheService.setStatus(mediaUri, CacheItem.CacheStatus.PLAYING);

                                    changed = true;
                                }
                                else
                                if (audioService.isPaused())
                                {
                                    audioCacheService.setStatus(mediaUri, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service, only the downloaded flags are checked against storage.
                    for (int n = 0, nMax = playlist.size(); n < nMax && !isCancelled(); ++n)
                    {
                        AudioItem item = playlist.getItem(n);
                        if (item != null)
                        {
                            String mediaUri = item.uri;
                            if (audioCacheService.contains(mediaUri) && audioCacheService.getItem(mediaUri).downloaded
                                    && !(storageReadable && cachedFileExists(mediaUri)))
                            {
                                audioCacheService.setComplete(mediaUri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else
            if (playlist != null)
            {
                AudioCacheService service = audioCacheService;
            }

            return changed;
        }


        /**
         * Runs on the main thread; the rows are redrawn only when the task finished uncancelled
         * and changed something.
         */
        @Override
        protected void onPostExecute(Boolean changed)
        {
            if (!isCancelled() && changed && recyclerView != null)
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

}
