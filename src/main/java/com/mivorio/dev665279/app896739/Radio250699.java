/*
 * Lists a fixed set of radio tracks and drives their playback through a bound AudioService,
 * keeping the service's playlist and this screen's playlist in step. On create, the playlist is
 * either built straight from resource arrays or, when the tracks need expanding, requested from
 * Radio250699_PlaylistManager. That manager answers by local broadcast and hands the result over
 * through its static current playlist. onStart binds the audio service and registers three local
 * receivers, and onStop saves the playlist, unbinds and unregisters them, so service updates reach
 * the UI only while the activity is started. Row context menus set ringtones after a permission
 * flow, share text, show track info in a dialog, or send download, cache and transport intents.
 * Play and repeat modes are kept in shared preferences and reapplied to every playlist that is
 * loaded or expanded.
 */
package com.mivorio.dev665279.app896739;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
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
import android.graphics.PorterDuff;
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport buttons and as the row click and row menu listener
 * for TrackListAdapter, so one instance handles every user action on the screen.
 */
public class Radio250699 extends MivorioActivity implements View.OnClickListener,
        TrackListAdapter.OnTrackClickListener, TrackListAdapter.OnTrackMenuListener {
    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to resume
     * a ringtone request that was waiting for that setting.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * These codes also name the pending action: requestStoragePermissionThen and
     * onRequestPermissionsResult map 1, 2 and 3 to the ringtone, notification and alarm types of
     * RingtoneManager.
     */
    private static final int PERMISSION_REQUEST_STORAGE_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_STORAGE_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_STORAGE_ALARM = 3;

    /**
     * Ids for the showDialog, onCreateDialog and onPrepareDialog mechanism; preparing the fetching
     * dialog starts the info lookup, and the info dialog shows its result.
     */
    private static final int DIALOG_TRACK_INFO_ID = 2;
    private static final int DIALOG_FETCHING_TRACK_INFO_ID = 3;

    /**
     * Context menu group ids; onContextItemSelected switches on the group and takes the row
     * position from the item id, so every entry must be added with its position as its id.
     * onCreateTrackMenu adds only the info, ringtone, notification, alarm and share groups.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_REMOVE_FILE = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_NOW = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET_DOWNLOAD = 18;
    private static final int MENU_GROUP_DELETE = 19;

    // Player type handed to the AudioService
    private static final int PLAYER_TYPE = 3;

    /**
     * PLAYLIST_ID becomes the expander's source, and PLAYLIST_FILENAME names the file that the
     * playlist manager loads and saves for every load, save and expand request.
     */
    private static final String PLAYLIST_ID = "Radio250699/radio_playlist_2";
    private static final String PLAYLIST_FILENAME = "Radio250699_playlist.json";
    private static final String ANALYTICS_TYPE = "Radio";

    private static boolean enabled = true;
    /**
     * Static, so one checker serves all instances; isParentReachable asks it whether the
     * "material" feature is enabled.
     */
    private static MivorioActivity.FeatureChecker featureChecker = new MivorioActivity.FeatureChecker();
    private int toolbarColor;
    private String statusText;
    /**
     * Set by serviceConnection from the binder and cleared in onDestroy; nearly every method
     * checks it for null, because controls can be used before the bind completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Set only by cacheConnection; while it is null, the download and delete menu actions fall
     * back to starting AudioCacheService with intents.
     */
    private AudioCacheService cacheService;
    /**
     * A non-null receiver means it is registered with broadcastManager: onStart creates and
     * registers each one only when null, and onStop unregisters it and sets it back to null.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * The track info fields hold the dialog's text. setTrackInfo fills them, onPrepareDialog shows
     * them, and onSaveInstanceState stores them, so an open dialog can be rebuilt after the
     * activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is set before the fetching dialog is shown, read
     * when that dialog is prepared, cleared once the result is shown or the fetch is cancelled,
     * and saved under "GettingTrackInfo".
     */
    AudioItem pendingItem;
    /**
     * The running lookup is kept so that cancelling the progress dialog, or onDestroy, can cancel
     * it.
     */
    InfoTask infoTask;
    /**
     * canFetchTrackInfo refuses a stream lookup for a URL equal to this value. Being volatile
     * makes writes from any thread visible to the main thread; it is saved and restored with the
     * instance state.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe tracks that the playlist manager must expand. It
     * decides whether onCreate and onRestart load through the manager and whether onStop saves the
     * playlist.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from the notification. The first point where
     * both a playlist and a bound service exist plays track 0 and clears the flag.
     */
    private boolean autoPlayPending;
    /**
     * Set when the instance is retained across a configuration change and cleared again in
     * onPause.
     */
    private boolean retainedForConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * refreshItem is the refresh menu entry, or null when the menu has none. startProgress
     * remembers a refresh that was requested before the menu existed. needRefresh decides whether
     * the entry is kept in the menu at all.
     */
    private MenuItem refreshItem;
    private boolean startProgress;
    private boolean needRefresh;
    /**
     * True while the track info dialog is meant to be visible. The dialog's OK and cancel
     * listeners clear it, and it is saved across recreation.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheService trackInfoLoader;
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Resolved once in onCreate; -1 means not yet resolved. The share actions use it to name the
     * activity when there is no track text.
     */
    int activityLabelId = -1;
    /**
     * -1 means nothing is pending. The second field holds the row position, whatever its name
     * says, and both carry a ringtone request across the rationale dialog, the permission prompt
     * and the system settings screen.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    private PlayerMode playerMode = PlayerMode.STREAM;
    private Toast toast = null;
    /**
     * The placeholder colours last only until applyToolbarTheme replaces them, which onCreate
     * always calls.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * serviceBound turns true once the connection arrives. bindRequested stays true from the
     * bindService call until onStop unbinds, so onStart never binds twice and onStop unbinds even
     * before the connection has arrived.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * The ringtone, notification and alarm menu entries are added only when their flag is true;
     * all three start false, while sharing starts enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flipped on every blinker tick, so the time text alternates between visible and invisible.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int rotation = -1;
    /**
     * Taken from the launch intent's "AutoPlayTrack" extra, with -1 meaning none. When it is set,
     * it is played instead of track 0 and clears autoPlayPending as well.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Stores the service, shows what is already playing, reconciles the two playlists, then
        // runs any pending auto-play, so auto-play can happen here when the playlist was ready
        // before the bind.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // Assumes the binder is this app's LocalBinder; the reference is read from its
            // serviceRef field.
            audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
            serviceBound = true;
            updateNowPlaying();
            // If the service is paused on our playlist when we connect, the time starts blinking,
            // just as a Paused broadcast would make it.
            if (audioService != null && isPlayingOurTrack()
                    && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist audioServiceList = audioService.getPlaylist();
                if (audioServiceList != null && audioServiceList.size() != 0) {
                    // The service already holds our playlist, so use its copy
                    if (playlist.isSameAs(audioServiceList)) {
                        playlist = audioServiceList;
                        audioService.playerType = PLAYER_TYPE;
                        audioService.setStartPaused(isCacheEnabled());
                        // recyclerView is always set in onCreate, which runs before onStart binds,
                        // so it is not null here.
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServiceList);
                        }
                    }
                } else {
                    // The service has no playlist yet, so hand it ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setStartPaused(isCacheEnabled());
                }
                // A specific track wins over the default. For example, a launch with AutoPlayTrack
                // 3 plays index 3 and clears both flags, and the return skips the first-track
                // case.
                if (autoPlayTrack >= 0) {
                    // Play the selected track
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    // Play the first track
                    playTrack(0);
                    // When the playlist is still null at connect time, neither flag is consumed
                    // here, and refreshList runs auto-play once the playlist arrives.
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; bindRequested stays true, so onStart will not bind again
            // until onStop has unbound.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // Selects the shared cache file first and then loads this activity's own cache file
            // through loadIfNotNotFound, so the order of these two calls matters.
            cacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.switchCache("audio_cache.dat");
            cacheService.loadIfNotNotFound("Radio250699_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // trackInfoLoader is dropped together with the cache binding.
            trackInfoLoader = null;
        }
    };

    // Toggles the time text while playback is paused
    private RepeatingTimer blinker = new RepeatingTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick applies the current blinkVisible and then flips it; stopBlinking stops the
            // timer and forces the text visible so it cannot stay hidden.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            // Polls the position once a second and reposts itself only while the service is
            // playing, so the loop ends by itself after a pause or stop; updateNowPlaying starts
            // it again.
            if (audioService != null) {
                if (progressBar != null) {
                    int pos = audioService.getCurrentPosition();
                    // -1 means the service has no position; the text then shows 0:00 while the bar
                    // is given the value as it is.
                    if (pos != -1) {
                        progressBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        progressBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressRunnable, 1000L);
                    }
                    return;
                }
                // With no progress bar only the time text is updated. setTimeText has just looked
                // up currentTimeView, and the repost runs on that view.
                int pos = audioService.getCurrentPosition();
                if (pos != -1) {
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    // Feature switches fixed at build time
    private static boolean isCacheEnabled() {
        // Always false, so every setStartPaused call that uses it asks the service not to start
        // paused.
        return false;
    }

    private static Playlist.RepeatMode getDefaultRepeatMode() {
        // Used as the fallback when no REPEAT_MODE preference has been saved yet.
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Builds the share text as title plus optional details in brackets. For example, title "Song",
     * empty album, artist "Band" and year "1999" gives "Song (Band, 1999)". A web URL item also
     * gets " " and its URL. With no title the URL alone is used, and the text is always wrapped in
     * R.string.listening_to.
     */
    private String getListeningToText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String header = audioItem.title;
            if (header != null && header.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The bracket is added only when at least one detail is present, so a bare title
                // stays unchanged.
                if (hasAlbum || hasArtist || hasYear) {
                    String details = header + " (";
                    if (hasAlbum) {
                        details += album;
                        if (hasArtist) {
                            details += ", " + artist;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (!hasArtist) {
                        if (hasYear) {
                            details += year;
                        }
                    } else {
                        details += artist;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    }
                    header = details + ")";
                }
                if (audioItem.isWebUrl()) {
                    // header is non-empty on this branch, so a separating space always comes
                    // before the URL.
                    text = (header.length() > 0 ? header + " " : header) + audioItem.url;
                } else {
                    text = header;
                }
            } else {
                String audioItemUrl = audioItem.url;
                if (audioItemUrl != null && audioItemUrl.length() > 0) {
                    text = audioItem.url;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Stores the request before any prompt, because the callbacks only get the request code and
     * need the stored position. If permission is already granted, it acts at once and clears the
     * pending state. Otherwise it shows a rationale dialog when the system asks for one, or
     * requests the permission directly and leaves the rest to onRequestPermissionsResult.
     */
    private void requestStoragePermissionThen(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                switch (i) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The positive button re-requests with the stored code, so
                                        // onRequestPermissionsResult finds the action and the
                                        // position that were set when this method was entered.
                                        ActivityCompat.requestPermissions(Radio250699.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        return;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
                return;
            }
            // No rationale is needed, so the system prompt is shown at once; the pending fields
            // stay set for the result callback.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        // The permission is already held, so the stored code picks the ringtone type and the row
        // is processed right away.
        switch (requestCode) {
            case PERMISSION_REQUEST_STORAGE_RINGTONE:
                setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_REQUEST_STORAGE_NOTIFICATION:
                setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_REQUEST_STORAGE_ALARM:
                setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAge in
     * milliseconds. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev665279.app896739.Radio250699.PlaylistManager.action.LOAD", null,
                this, Radio250699_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev665279.app896739.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev665279.app896739.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Called from the info task's result handler. The task and pending item are cleared straight
     * away, while the dialog swap is posted to the handler, which belongs to the thread that built
     * the activity, so dialogs change on the UI thread.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_FETCHING_TRACK_INFO_ID);
                    setTrackInfo(item, info);
                    // New info always opens at the top; only a restored dialog reuses a saved
                    // scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_ID);
                }
            });
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, which may be the same
     * object, and commits it under PLAYLIST_MODE so getPlayMode returns it from then on. A toast
     * is shown only for non-empty messages, so menu callers pass null to stay silent.
     */
    private void setPlayMode(Playlist.PlayMode playMode, String message) {
        if (playlist != null) {
            playlist.playMode = playMode;
        }
        Playlist audioServiceList = null;
        if (audioService != null) {
            audioServiceList = audioService.getPlaylist();
        }
        if (audioServiceList != null) {
            audioServiceList.playMode = playMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString("PLAYLIST_MODE", playMode.name());
                prefsEdit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setPlayMode, except that the service is told through setRepeatMode instead
     * of by editing its playlist, and the value is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString("REPEAT_MODE", repeatMode.name());
                prefsEdit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setTrackInfo(AudioItem item, TrackInfo info) {
        String shoutcastDetails;
        // TrackInfo.none() is compared by identity, so only that exact instance means there is no
        // stream info; any other non-null result fills the Shoutcast section.
        if (info != null && info != TrackInfo.none()) {
            // Add the Shoutcast info
            String newLine = System.getProperty("line.separator");
            // The song title goes below the item title after a blank line, e.g. "Station",
            // newline, newline, "Song"; an empty song title leaves the item title alone.
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // Five lines: online or offline from a non-zero serverStatus, current and unique
            // listeners, peak, maximum, and bitrate.
            shoutcastDetails = getString(
                    info.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine
                    + getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine
                    + getString(R.string.metadata_max_listeners, info.maxListeners) + newLine
                    + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastDetails = "";
        }
        trackInfoShoutcast = shoutcastDetails;
        // Artist, album and year are always blanked, so onPrepareDialog hides those sections of
        // the dialog every time.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        // The same click listener serves both buttons, which is why the callers switch on the
        // button id.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    private void updatePlayButtons(boolean show) {
        // The pause button is shown only when asked and only when the service holds our playlist,
        // so another playlist's playback always leaves Play visible here; exactly one of the two
        // buttons is visible.
        boolean showPause = show && isPlayingOurTrack();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    private boolean isCachedFileAvailable(String cachedName) {
        // True only with a bound cache service, a non-empty name, and an existing file at the path
        // the cache service gives for that name.
        return cacheService != null && cachedName != null && cachedName.length() > 0
                && new File(cacheService.getItemPath(cachedName)).exists();
    }

    private boolean canFetchTrackInfo(String fromUrl) {
        // A null URL is refused, as is the URL last recorded in lastBadHtml; while that field is
        // null, any non-null URL is accepted.
        return fromUrl != null && !fromUrl.equals(lastBadHtml);
    }

    /**
     * On M and later, writing system settings is granted through a system screen instead of a
     * runtime prompt. The positive button opens that screen, and onActivityResult carries the
     * stored request on into requestStoragePermissionThen.
     */
    private void requestSettingsPermissionThen(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Start the system activity that grants this app the setting
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The package URI opens the settings page for this app and has to
                                // match the app's package name.
                                intent.setData(Uri.parse("package:com.mivorio.dev665279.app896739"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                return;
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    // Hands the given playlist to the AudioService, keeping its current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service's playlist neither matches ours nor is the same as the new one, the
        // method returns and another activity's playlist stays in the service. When it is the same
        // playlist but not a match, the current index is carried over before the push. If the
        // service has no playlist, the new one is pushed directly.
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                if (!audioServicePlaylist.matches(playlist)) {
                    if (!audioServicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // For example, if the service is at index 2 and its item 2 is the item it is
                    // playing, the new list gets index 2. Otherwise the playing item is looked up
                    // in the new list, first as an item and then by URL.
                    int index = audioServicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem localServiceItem = audioService.getCurrentItem();
                        if (localServiceItem != null) {
                            index = newPlaylist.indexOf(localServiceItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(localServiceItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new list's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's player state is copied across, so the rows keep showing playing or
                // paused after the swap.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE;
        }
    }

    private void showToast(String text) {
        // One Toast is created and then reused, so a new message replaces the one on screen
        // instead of queueing behind it; null or empty text is ignored.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void applyToolbarTheme(int accentColor) {
        // -1 means no accent was supplied, and the primary colour then comes from the toolbar
        // theme attribute, if one is set. The secondary colour is derived from the theme and the
        // primary colour, while the play, pause and stop icons and the title and time text are
        // tinted with the primary colour.
        if (accentColor == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, themeId));
            }
        } else {
            primaryColor = accentColor;
        }
        secondaryColor = primaryColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, themeId), primaryColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order: storage mounted, playlist present, valid row, not a live stream, and a
     * phone if the type is a ringtone. Each failure ends in a long toast. On success the item,
     * audio folder and type go to SetRingtoneService, whose result is broadcast to
     * SetRingtoneReceiver.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem selectedItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds need no phone, so only the ringtone type
                        // is refused on devices without telephony.
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            // Send the item off to the service for processing
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev665279.app896739.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            intent.putExtra("com.mivorio.dev665279.app896739.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                            intent.putExtra("com.mivorio.dev665279.app896739.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTimeText(String text) {
        // The view is looked up lazily, so the method also works before the controls have been
        // cached and after onStop has dropped other view references.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Moves the local current index first, then reads the item from the adapter, which shows the
     * same playlist. Playback starts only when that item exists and the service is known: the
     * playlist is pushed and a play intent with the index is sent.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem latestItem = (adapter != null) ? adapter.getItem(position) : null;
        if (latestItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE;
            audioService.setStartPaused(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev665279.app896739.extra.TRACK_INDEX", position);
            startService(playIntent);

            // Clearing titleView makes the next updateNowPlaying refill the title, because that
            // method writes the title only while titleView is null.
            titleView = null;

            // If the connection has not arrived yet, binding here lets onServiceConnected call
            // updateNowPlaying instead.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlaying();
        }
    }

    private void setTitleText(String text) {
        // The text is kept in statusText, so it can be saved across recreation and compared with
        // the "no track" text.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Only the three RingtoneManager types are accepted and any other value throws; every caller
     * passes one of those three constants.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int labelId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(labelId);
    }

    private void expandPlaylist() {
        // Expand the Playlist and save it
        Intent intent = new Intent("com.mivorio.dev665279.app896739.Radio250699.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio250699_PlaylistManager.class);

        // The expander only describes the playlist; the track arrays travel as resource ids in the
        // intent, and the manager fills them in.
        Playlist.PlaylistExpander cmd = new Playlist.PlaylistExpander(this);
        cmd.source = PLAYLIST_ID;
        cmd.type = Playlist.PlaylistType.AUTOMATIC;
        cmd.playMode = getPlayMode();
        cmd.repeatMode = getRepeatMode();
        cmd.ownerClassName = getClass().getName();

        // The description is published through the manager's static slot before the service
        // starts, because that is where the manager and PlaylistManagerReceiver exchange
        // playlists.
        Radio250699_PlaylistManager.setCurrentPlaylist(cmd.build());

        intent.putExtra("com.mivorio.dev665279.app896739.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio250699_track_files);
        intent.putExtra("com.mivorio.dev665279.app896739.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio250699_track_titles);
        intent.putExtra("com.mivorio.dev665279.app896739.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio250699_track_descriptions);
        intent.putExtra("com.mivorio.dev665279.app896739.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio250699_track_types);
        intent.putExtra("com.mivorio.dev665279.app896739.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Saving after expansion is why the PLAYLIST_EXPANDED branch of the receiver does not save
        // again.
        intent.putExtra("com.mivorio.dev665279.app896739.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The progress indicator stays on until a PLAYLIST_EXPANDED broadcast or an
        // ERROR_EXPANDING status hides it.
        showRefreshAction();
    }

    private void refreshList() {
        // The adapter is created once and afterwards only given the new playlist, so the list
        // keeps its layout manager and the saved scroll position can be restored.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio250699));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play runs only when the service is stopped, or paused on a different
                // playlist, since && binds tighter than ||; a service paused on our own playlist
                // is left alone. The track flag is cleared either way.
                if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With nothing pending the method returns early, and autoPlayPending stays false.
                if (!autoPlayPending) {
                    return;
                }
                boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs() {
        // Play and repeat modes live in this named preference file, so any activity that opens the
        // same name reads the same modes.
        return getSharedPreferences("com.mivorio.dev665279.app896739.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.PlayMode getPlayMode() {
        // The saved preference wins, then the local playlist, then the service, then SEQUENTIAL.
        // valueOf throws IllegalArgumentException if the saved text is not a constant name.
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.PlayMode mode = savedMode != null ? Playlist.PlayMode.valueOf(savedMode) : null;

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getPlayMode();
                } else {
                    mode = Playlist.PlayMode.SEQUENTIAL;
                }
            }
        }

        return mode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Falls back to the name of the default OFF mode when nothing is saved, so a first call
        // returns OFF.
        return Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", getDefaultRepeatMode().name()));
    }

    private void restoreListPosition() {
        // getPreferences uses this activity's own preference file, separate from getPrefs; a
        // missing listIndex scrolls to row 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, such as an empty list, and is stored as 0 so the
            // restore always scrolls to a real row.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", index);
                    if (playlist != null) {
                        // The playlist's player state and current index are written in the same
                        // commit as the scroll position.
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    private void stopBlinking() {
        // Does nothing until the time view has been looked up; otherwise the timer stops and the
        // text is forced visible, so a stop during the hidden phase cannot leave it hidden.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isPlayingOurTrack() {
        // True when the service's playlist is the same as ours, whatever the player state.
        // Broadcast handling, button states and the prev and next buttons all depend on this
        // check.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before M, writing settings is an install-time permission, so the check reports true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private void resetProgress() {
        // The seek bar is looked up again when needed because onStop drops the cached reference.
        if (progressBar == null) {
            progressBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager is treated as a phone; only PHONE_TYPE_NONE counts as a
        // device without telephony.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isStorageMounted() {
        // External storage counts as available only in the MEDIA_MOUNTED state; read-only and
        // other states fail this check.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // Starts the refresh progress indicator, or remembers to do so once the menu item exists
    private void showRefreshAction() {
        // onCreateOptionsMenu checks startProgress and calls back here once refreshItem exists.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgress = false;
        } else {
            startProgress = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        // The request flag is cleared even without a menu item, so a later menu creation does not
        // restart the indicator.
        startProgress = false;
    }

    private void startBlinking() {
        // The timer's ticks run the blinker runnable until stopBlinking is called.
        if (blinker != null) {
            blinker.start();
        }
    }

    private void updateNowPlaying() {
        // Acts only when the service holds our playlist. The title is filled only while titleView
        // is null, which happens after onStop or playTrack. While playing, the progress runnable
        // is scheduled for one second later.
        if (audioService != null && isPlayingOurTrack()) {
            if (audioService.hasCurrentTrack()) {
                if (titleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int secs = audioService.getCurrentPosition();
                setTimeText(secs != -1 ? TimeFormatter.format(secs) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    private void savePlaylist() {
        // Publishes the playlist through the manager's static slot before starting the SAVE
        // action; the PLAYLIST_SAVED broadcast that follows needs no handling.
        Intent intent = new Intent("com.mivorio.dev665279.app896739.Radio250699.PlaylistManager.action.SAVE", null,
                this, Radio250699_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev665279.app896739.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio250699_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onTrackClick(int trackIndex) {
        // Negative indices are ignored, so only real rows start playback.
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
    }

    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        // Each entry uses the row position as its item id, which onContextItemSelected reads back.
        // Rows with a null item get the generic header and no info entry, and the ringtone entry
        // also needs a phone.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio250699_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_TYPE;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent is reachable only while the shared feature checker reports "material" as
        // enabled.
        return featureChecker.isEnabled(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the write-settings screen, a granted setting continues to the storage
        // step with the stored code and position; otherwise the pending request is dropped.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Both values are stored together by the settings path, so they are either both
                // set or both -1.
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    requestStoragePermissionThen(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play always pushes our playlist into the service and starts at its current
                    // index, or at 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.mivorio.dev665279.app896739.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.mivorio.dev665279.app896739.extra.PLAYER_TYPE", PLAYER_TYPE);
                    startService(playIntent);
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                // When the service plays our playlist it moves the track itself. Otherwise only
                // the local current index moves, and the list is redrawn so the highlighted row
                // follows.
                if (isPlayingOurTrack()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null,
                            this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingOurTrack()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.moveToNext(Playlist.MoveReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Only SEQUENTIAL turns shuffle on; any other mode is treated as on and switches
                // back to SEQUENTIAL.
                if (getPlayMode() == Playlist.PlayMode.SEQUENTIAL) {
                    setPlayMode(Playlist.PlayMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlayMode(Playlist.PlayMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    // This fires when a context menu entry is clicked
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set in onCreateTrackMenu; -1 marks an entry without a
        // row and is passed to the superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int group = item.getGroupId();
        AudioItem audioItem;

        switch (group) {
            case MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Let onPrepareDialog fetch and populate the track info
                        pendingItem = audioItem;
                        // showDialog calls onPrepareDialog, which starts the info lookup for
                        // pendingItem.
                        showDialog(DIALOG_FETCHING_TRACK_INFO_ID);
                    }
                }
                break;

            case MENU_GROUP_RINGTONE:
                // Write-settings comes before storage. For example, on M without that setting:
                // settings dialog, system screen, onActivityResult, storage prompt,
                // onRequestPermissionsResult, and finally setAsRingtone.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThen(PERMISSION_REQUEST_STORAGE_RINGTONE, position);
                    } else {
                        requestSettingsPermissionThen(PERMISSION_REQUEST_STORAGE_RINGTONE, position);
                    }
                }
                break;

            case MENU_GROUP_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThen(PERMISSION_REQUEST_STORAGE_NOTIFICATION, position);
                    } else {
                        requestSettingsPermissionThen(PERMISSION_REQUEST_STORAGE_NOTIFICATION, position);
                    }
                }
                break;

            case MENU_GROUP_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThen(PERMISSION_REQUEST_STORAGE_ALARM, position);
                    } else {
                        requestSettingsPermissionThen(PERMISSION_REQUEST_STORAGE_ALARM, position);
                    }
                }
                break;

            case MENU_GROUP_SHARE:
                // If the text comes out empty, it falls back to the activity's resolved name
                // wrapped in the same listening-to text.
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            String text = getListeningToText(selectedItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        ActivityStateResolver.resolveName(this, activityLabelId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            case MENU_GROUP_DOWNLOAD_AND_PLAY:
                // Download and play: a PendingIntent for the audio service's play action carries
                // the index, player type, playlist id, manager prefix, title and a second
                // PendingIntent that reloads the playlist. The cache service fires it once the
                // download finishes.
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Fresh request codes from IdGenerator keep each PendingIntent distinct;
                        // intents differing only in extras would otherwise resolve to one
                        // PendingIntent and reuse its extras.
                        int downloadCode = IdGenerator.next();

                        Playlist localPlaylist = playlist;
                        String title = audioItem.title;

                        Intent playIntent = new Intent("com.mivorio.dev665279.app896739.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev665279.app896739.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev665279.app896739.extra.PLAYER_TYPE", PLAYER_TYPE);
                        if (localPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev665279.app896739.extra.PLAYLIST_ID",
                                    localPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev665279.app896739.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio250699_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev665279.app896739.extra.TITLE", title);
                        }
                        Intent loadPlaylistIntent = Radio250699_PlaylistManager.newLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.mivorio.dev665279.app896739.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

                        PendingIntent pendingPlayIntent = PendingIntent.getService(this,
                                downloadCode, playIntent, 0);
                        if (pendingPlayIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // goes to AudioCacheService as a DOWNLOAD intent with AUTOPLAY set and
                            // the play intent attached.
                            if (cacheService != null) {
                                cacheService.download(audioItem.url, false, true, pendingPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev665279.app896739.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev665279.app896739.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.mivorio.dev665279.app896739.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev665279.app896739.extra.AUTOPLAY_INTENT",
                                        pendingPlayIntent);
                                startService(downloadIntent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case MENU_GROUP_DOWNLOAD:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Same request as above without auto-play; live streams and items that are
                        // not downloadable are skipped.
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev665279.app896739.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev665279.app896739.extra.FROM_URI", audioItem.url);
                            downloadIntent.putExtra("com.mivorio.dev665279.app896739.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.downloadItem(audioItem.url);
                        }
                    }
                }
                break;

            case MENU_GROUP_REMOVE_FILE:
                // Needs the bound cache service, since removing goes through cancelDownload on the
                // item URL.
                if (playlist != null && cacheService != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.url);
                    }
                }
                break;

            case MENU_GROUP_PLAY:
            case MENU_GROUP_PLAY_NOW:
                playTrack(position);
                break;

            case MENU_GROUP_PAUSE:
                // Pause and stop act only when the row is the current track of our playlist inside
                // the service.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setStartPaused(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case MENU_GROUP_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setStartPaused(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case MENU_GROUP_RESET_DOWNLOAD:
                if (audioService != null && playlist != null) {
                    boolean didChange = false;
                    // For the playing row the player is released first, then the download progress
                    // goes back to 0. Other rows only reset progress, which needs the cache
                    // service, and the list is redrawn only when something changed.
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.playerType = PLAYER_TYPE;
                        audioService.setStartPaused(false);
                        audioService.releasePlayer();
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUrl(position), 0);
                        }
                        didChange = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUrl(position), 0);
                        didChange = true;
                    }
                    if (didChange) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case MENU_GROUP_DELETE:
                // A bound cache service deletes the cached file directly; otherwise a DELETE
                // intent goes to AudioCacheService.
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev665279.app896739.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev665279.app896739.extra.FROM_URI", audioItem.url);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteCache(audioItem.url);
                        }
                    }
                }
                break;

            default:
                // Groups not listed here are left to the superclass; every handled group returns
                // true.
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order: controls and list views, restored state, launch extras, playlist source, volume
        // stream, ads, rotation and theme. The list must exist before refreshList runs.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio250699_activity_title);

        // Inflate the radio controls into the stub
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The radio controls layout replaces the stub; with NO_ID as the inflated id, the inflated
        // root keeps the id from its own layout.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }

        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The recycler is assumed to exist in the layout; later code calls it without a null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (activityLabelId == -1) {
            activityLabelId = ActivityStateResolver.resolveId(this);
        }

        boolean trackInfoPending = false;

        if (savedInstanceState != null) {
            // Restores everything onSaveInstanceState wrote, using the same keys; a restored
            // pending item means a fetch was in progress.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Restoring through setTitleText puts the text back on screen and keeps statusText
                // set.
                setTitleText(statusText);
            }
            startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent handledIntent = getIntent();
        if (handledIntent != null) {
            autoPlayTrack = handledIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = handledIntent.getBooleanExtra("fromNotification", false);
        }
        // For example, a rotation passes a saved state, so nothing auto-plays; a tap on the
        // notification also skips auto-play.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is not already loading, this activity decides the source itself;
        // otherwise it waits for the manager's broadcast.
        if (!Radio250699_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio250699_track_types,
                    R.array.Radio250699_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Load the playlist with a maximum age of one day, or none while track info is pending
                long maxAge = showingTrackInfo || trackInfoPending ? 0L : 60L * 60L * 24L * 1000L;
                // One day is 24 × 60 × 60 × 1000 = 86,400,000 ms; while track info is open or
                // pending, an age of 0 is passed instead.
                loadPlaylist(maxAge);
            } else {
                // The playlist can't be expanded, so build it from the resource arrays
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // A playlist that cannot be expanded is built here from the four resource arrays
                // with the saved modes, so no manager round trip is needed.
                expander.source = PLAYLIST_ID;
                Playlist.PlaylistExpander tracks = expander.setTracks(this, R.array.Radio250699_track_files,
                        R.array.Radio250699_track_titles, R.array.Radio250699_track_descriptions,
                        R.array.Radio250699_track_types);
                tracks.type = Playlist.PlaylistType.AUTOMATIC;
                tracks.playMode = getPlayMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();

                // The service may not be bound yet, in which case any auto-play waits for
                // onServiceConnected.
                refreshList();
            }
        } else {
            // With the manager busy, expandability is recomputed only on a fresh start, and
            // progress is shown if it is currently expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio250699_track_types,
                        R.array.Radio250699_track_files);
                needRefresh = playlistExpandable;
            }
            if (Radio250699_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Volume keys are tied to the music stream just before the content ad is loaded into its
        // layout.
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.AdPlacement.CONTENT);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The rotation is read from the default display of the window manager.
            rotation = display.getRotation();
        }

        // -1 means no swatch yet, so the theme colour is used until onToolbarSwatchReady supplies
        // an accent.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        switch (dialogId) {
            case DIALOG_TRACK_INFO_ID:
                // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // OK and cancel both clear the flag, so the dialog is not reopened
                                // after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_FETCHING_TRACK_INFO_ID: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the running lookup and forgets
                        // the item, so a late result is not shown; if no task exists, nothing
                        // happens.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_FETCHING_TRACK_INFO_ID);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share is always promoted to the action bar with its icon while shareMenuEnabled is true.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh entry stays only when the playlist can be refreshed, and a refresh requested
        // earlier now starts its progress indicator.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgress) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The content ad is loaded into the same layout that onCreate uses.
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.AdPlacement.CONTENT);
    }

    @Override
    public void onDestroy() {
        // The lookup is cancelled and the service reference dropped, so a late result or callback
        // has nothing left to act on.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles item selections.
     *
     * @param item A menu item from the options menu.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // goto_current_track always reports that there is no current track. Refresh saves the
        // scroll position first so refreshList can restore it after expansion.
        Playlist.RepeatMode repeatMode;
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // Save our current position so it can be restored
                saveListPosition();

                expandPlaylist();

                handled = true;
                break;

            case R.id.repeat_mode_off:
            case R.id.repeat_mode_single:
            case R.id.repeat_mode_all:
                switch (item.getItemId()) {
                    case R.id.repeat_mode_off:
                        repeatMode = Playlist.RepeatMode.OFF;
                        break;
                    case R.id.repeat_mode_single:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        break;
                    default:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        break;
                }

                // The repeat entries count as handled only when a playlist exists; otherwise they
                // fall through to the superclass.
                if (playlist != null) {
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.share: {
                String text = "";
                // The service's now-playing text is preferred unless it equals the "no track"
                // text, and web items add their URL. Without a current service track, the local
                // current item is used, and as a last resort the activity name.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isWebUrl()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getListeningToText(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, ActivityStateResolver.resolveName(this, activityLabelId))
                        : text;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            // The shuffle entries leave handled false, so the superclass also receives them after
            // the mode is set.
            case R.id.shuffle_mode_off:
                setPlayMode(Playlist.PlayMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlayMode(Playlist.PlayMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause so that a later refresh or restart can scroll
        // back to it.
        saveListPosition();
        retainedForConfig = false;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        // Runs every time showDialog is called. For the info dialog it shows or hides five
        // heading, rule and text groups; for the fetching dialog it starts the right lookup for
        // pendingItem.
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == DIALOG_TRACK_INFO_ID) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                // Update the Artist Info
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                // Each section shows its heading, rule and text only when the matching field is
                // non-empty, and hides all three otherwise.
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // Update the Album Info
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                // Update the Year Info
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                // Update the ShoutCast Info
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                // Update the Description
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout, when the description has
                        // its height and the saved offset can be reached.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once layout has finished
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (dialogId == DIALOG_FETCHING_TRACK_INFO_ID) {
            // The pending item is copied to a final local so the result handlers capture it even
            // after the field is cleared.
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams use the stream lookup unless their URL was refused; a refused URL
                // shows the dialog without stream info.
                if (item.type.isLiveStream()) {
                    if (canFetchTrackInfo(item.url)) {
                        pendingItem = item;
                        InfoTask.ResultHandler resultHandler = new InfoTask.ResultHandler() {
                            @Override
                            public void onSuccess(TrackInfo trackInfo) {
                                showTrackInfo(item, trackInfo);
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(resultHandler);
                        infoTask = streamTask;
                        streamTask.execute(new String[]{item.url});
                        return;
                    }
                    showTrackInfo(item, TrackInfo.none());
                    return;
                }
                pendingItem = item;
                InfoTask.ResultHandler resultHandler = new InfoTask.ResultHandler() {
                    @Override
                    public void onSuccess(TrackInfo trackInfo) {
                        showTrackInfo(item, trackInfo);
                    }
                };
                // Asset items are read from the app's assets: folder "audio" and file "a.mp3" give
                // "audio/a.mp3", and an empty or null folder uses the file name alone.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(resultHandler);
                    infoTask = assetTask;
                    try {
                        String filename = item.url;
                        String audioFolder = playlist.audioFolder;
                        String path = audioFolder != null && !"".equals(audioFolder)
                                ? audioFolder + "/" + filename : filename;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, TrackInfo.none());
                                }
                            });
                        }
                        return;
                    }
                }
                // Every other item goes through the Shoutcast lookup on its URL.
                ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(resultHandler);
                infoTask = shoutcastTask;
                shoutcastTask.execute(new String[]{item.url});
                return;
            }
            // Without a pending item, for instance after a restore that had none, the progress
            // dialog is removed once this preparation returns.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_FETCHING_TRACK_INFO_ID);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // pendingRingtoneType holds the row position. An empty or denied result does nothing, and
        // every path clears the pending pair afterwards.
        switch (requestCode) {
            case PERMISSION_REQUEST_STORAGE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_STORAGE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_STORAGE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only for expandable playlists, the manager's status decides what happens: EXPANDED
        // expands again, SAVED reloads with a one-day maximum age, and other states do nothing.
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Radio250699_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                long maxAge = 60L * 60L * 24L * 1000L;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is going through a configuration change; onPause clears the flag
        // again.
        retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys match the ones read in onCreate. The dialog's scroll offset is read from the
        // live view only while the dialog is shown; otherwise the key is left out and onCreate's
        // default of 0 applies.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgress);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player mode is read from the podcast preferences on every start.
        playerMode = PodcastPreferences.getPlayerMode(this);

        // Binds only once per start cycle; the START intent carries the player type for the
        // service.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev665279.app896739.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("com.mivorio.dev665279.app896739.extra.PLAYER_TYPE", PLAYER_TYPE);
            bindService(startIntent, serviceConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while null; registering through the
        // LocalBroadcastManager means only broadcasts sent within this app reach it.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app896739.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev665279.app896739.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev665279.app896739.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev665279.app896739.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev665279.app896739.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        // Listen for the results of setting a ringtone
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app896739.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev665279.app896739.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        // Listen for the PlaylistManager's results
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app896739.Radio250699.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev665279.app896739.Radio250699.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev665279.app896739.Radio250699.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev665279.app896739.Radio250699.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev665279.app896739.Radio250699.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Shows the current state right away; it does nothing until the service is known.
        updateNowPlaying();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved unless the manager is already saving.
        if (playlistExpandable && !Radio250699_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding also happens when a bind was only requested, which releases a connection that
        // has not arrived yet.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing these references makes the next updateNowPlaying refill the title and lets
        // resetProgress look the bar up again.
        titleView = null;
        progressBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int accentColor) {
        // -1 means no background colour, and the controls bar keeps its own; the accent is passed
        // on either way.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            // Now adjust our LinearLayout color
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev665279.app896739.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev665279.app896739.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev665279.app896739.Radio250699.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Push the loaded playlist to the service when it has none or already holds ours
                boolean pushToService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // pushToService was decided against the old playlist before it is replaced. The
                // saved modes are read now and applied to the loaded playlist, so the user's
                // choices override the modes stored in the file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayMode playMode = getPlayMode();

                Playlist loadedPlaylist = Radio250699_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = playMode;
                    // Sync, then refresh, then save: the list and any auto-play see the final
                    // playlist, and the save writes it with the current modes.
                    syncServicePlaylist(playlist);

                    refreshList();
                    savePlaylist();

                    if (pushToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }

                    updateNowPlaying();

                    if (audioService != null && isPlayingOurTrack()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev665279.app896739.Radio250699.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // We don't have a playlist to load, so expand it
                expandPlaylist();
            } else if ("com.mivorio.dev665279.app896739.Radio250699.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, without saving, since expandPlaylist asked the manager
                // to save after expanding; progress is hidden either way.
                boolean pushToService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayMode playMode = getPlayMode();

                Playlist expandedPlaylist = Radio250699_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = playMode;
                    syncServicePlaylist(playlist);

                    refreshList();

                    if (pushToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev665279.app896739.Radio250699.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved
            } else if ("com.mivorio.dev665279.app896739.Radio250699.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev665279.app896739.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status name must match a PlaylistStatus constant; only ERROR_EXPANDING
                    // changes the UI here.
                    PlaylistStatus resultStatus = PlaylistStatus.valueOf(status);
                    switch (resultStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Ignore broadcasts about a playlist from another activity
            if (!isPlayingOurTrack()) {
                return;
            }
            if ("com.mivorio.dev665279.app896739.broadcast.STATE_CHANGED".equals(action)) {
                String playerStateName = intent.getStringExtra("com.mivorio.dev665279.app896739.extra.STATE");
                switch (AudioService.PlayerState.valueOf(playerStateName)) {
                    // Preparing shows the service's title, switches to the pause button, stops
                    // blinking and resets progress to zero before playback begins.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        // Stopped resets progress and buttons and clears the title, but keeps the
                        // "no track" text when that is what is shown.
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlinking();
                        // Clear the title unless it shows the "No track" text
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;

                    case Playing:
                        updateNowPlaying();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;

                    // Paused shows Play and starts the blinking time display.
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }
                // Refresh the rows in case the selected track changed
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev665279.app896739.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    // A missing position extra counts as 0 and shows 0:00.
                    int pos = intent.getIntExtra("com.mivorio.dev665279.app896739.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                    return;
                }
                int pos = intent.getIntExtra("com.mivorio.dev665279.app896739.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(pos));
                return;
            }
            if ("com.mivorio.dev665279.app896739.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev665279.app896739.extra.NOW_PLAYING_TEXT");
                // An empty text shows the "no track" text. While the service is stopped, a new
                // text is replaced by an empty title unless the "no track" text is currently
                // shown.
                if (text != null && text.length() != 0) {
                    // While stopped, clear the title unless it shows the "No track" text
                    if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTitleText(text);
                return;
            }
            // The first test is implied by the second, so only ERROR broadcasts set the title, to
            // their message; TRACK_CHANGED passes through without effect.
            if (!"com.mivorio.dev665279.app896739.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev665279.app896739.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev665279.app896739.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTitleText(message);
                }
            }
        }
    }

    // Brings the cache states of the playlist items up to date
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist and services the task reads; doInBackground reads its fields
         * off the UI thread.
         */
        Radio250699 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Walks the playlist and reconciles each cached item's flag and state with the file on
            // disk and the network. Live states come from the audio service when one is known. The
            // returned Boolean tells onPostExecute whether rows changed.
            Playlist playlist = activity.playlist;
            boolean itemDataChanged = false;
            if (playlist != null && activity.cacheService != null) {
                boolean isOnline = NetworkUtils.isConnected();
                boolean isOnWifi = NetworkUtils.isOnWifi();
                if (activity.audioService != null) {
                    boolean isPlaylistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() is the comparison item,
                    // so no row of ours is treated as playing.
                    AudioItem currentItem = isPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    itemDataChanged = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String audioItemUrl = audioItem.url;
                            boolean isNowPlaying = audioItem.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(audioItemUrl)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(audioItemUrl);
                                if (cacheItem.isCached) {
                                    // A cached item keeps its flag only when online and its file
                                    // exists; for example, going offline clears the flag of every
                                    // cached row.
                                    if (!(isOnline && activity.isCachedFileAvailable(cacheItem.filePath))) {
                                        activity.cacheService.setItemFlag(audioItemUrl, false);
                                        itemDataChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isOnline && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        activity.cacheService.setItemFlag(audioItemUrl, true);
                                    } else {
                                        activity.cacheService.setItemStatus(audioItemUrl, CacheItem.CacheState.NONE);
                                    }
                                    itemDataChanged = true;
                                }
                                // The state read here comes from the cacheItem object fetched
                                // before the updates above.
                                CacheItem.CacheState cacheItemState = cacheItem.state;
                                // Queued items start downloading only on Wi-Fi and only when
                                // downloadable and not a live stream.
                                if (isOnWifi && cacheItemState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.downloadItem(audioItem.url);
                                    }
                                } else if ((cacheItemState == CacheItem.CacheState.PLAYING
                                        || cacheItemState == CacheItem.CacheState.STREAMING)
                                        && (!isPlaylistPlaying || !isNowPlaying)) {
                                    activity.cacheService.setItemStatus(audioItemUrl, CacheItem.CacheState.STOPPED);
                                    itemDataChanged = true;
                                }
                            }
                            // The current item's state is copied from the service as streaming,
                            // playing or paused; any other service state leaves it unchanged.
                            if (isPlaylistPlaying && isNowPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheState state = activity.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    activity.cacheService.setItemStatus(audioItemUrl, state);
                                    itemDataChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(audioItemUrl, CacheItem.CacheState.PAUSED);
                                    itemDataChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service, only the cached flag and the DOWNLOADED state are
                    // reconciled, and rows that need no change are skipped with continue.
                    int count = activity.playlist.size();
                    itemDataChanged = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String audioItemUrl = audioItem.url;
                            if (activity.cacheService.hasItem(audioItemUrl)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(audioItemUrl);
                                if (cacheItem.isCached) {
                                    if (isOnline && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(audioItemUrl, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isOnline && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        activity.cacheService.setItemFlag(audioItemUrl, true);
                                    } else {
                                        activity.cacheService.setItemStatus(audioItemUrl, CacheItem.CacheState.NONE);
                                    }
                                }
                                itemDataChanged = true;
                            }
                        }
                    }
                }
            }
            // Returned as a boxed Boolean, which onPostExecute casts back.
            return itemDataChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only when the task was not cancelled, something changed and the
            // list still exists.
            Boolean needListUpdate = (Boolean) result;
            if (!isCancelled() && needListUpdate && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
