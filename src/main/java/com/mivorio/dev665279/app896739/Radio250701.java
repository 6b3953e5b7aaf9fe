/*
 * Runs a radio playlist screen: a list of tracks backed by a Playlist object, a bound AudioService
 * that does the playing, and several helper services driven by intents. onCreate picks one of
 * three ways to get the playlist. It can build the list straight from resource arrays, or ask
 * Radio250701_PlaylistManager to load a saved file or to expand the list; the manager's results
 * come back through a static slot and a local broadcast caught by PlaylistManagerReceiver. onStart
 * binds the audio service and registers three local receivers, and onStop undoes both and saves
 * the playlist, so these hooks must stay paired. Player commands go out as service intents, and
 * AudioServiceReceiver turns state, position and text broadcasts into updates of the control bar
 * and list. Track context menus offer track information dialogs, sharing, cache actions and a
 * ringtone flow that keeps its pending request in two fields across permission screens.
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
import android.text.format.DateUtils;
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
 * This class implements an activity which uses an internal AudioService
 * to play audio media files locally, select files, and manage playlist
 */
public class Radio250701 extends MivorioActivity implements View.OnClickListener,
        TrackListAdapter.OnTrackClickListener, TrackListAdapter.OnTrackMenuListener {

    // Values for dialog ID's used by the activity
    final static int TRACK_INFO_DIALOG_ID = 2; // Dialog ID for playlist track information dialog
    final static int GETTING_TRACK_INFO_DIALOG_ID = 3; // Dialog ID for progress dialog when getting track information

    // Values for context menu IDs used by the activity
    private final static int GET_TRACK_INFO_CONTEXT_MENU_ITEM = 6;

    /**
     * Holds -1 until onCreate resolves it through ActivityStateResolver.resolveId. The resolved id
     * is later passed to ActivityStateResolver.resolveName to build the fallback share text.
     */
    int activityLabelId = -1;

    // Values for analytics data.
    private static final String APP_TITLE = "Radio";

    // Set when the activity instance is retained for a configuration change
    private boolean retainingInstance;

    /**
     * The analytics type is a fixed constant, while the title comes from string resources and so
     * follows the device locale.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return APP_TITLE;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio250701_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it about the "material" key on each call.
     */
    private static MivorioActivity.FeatureChecker featureChecker = new MivorioActivity.FeatureChecker();

    private static boolean autoPlayEnabled = true;

    /**
     * Whether the parent screen can be reached depends on a runtime feature check rather than a
     * constant, so the answer can differ between devices or runs.
     */
    @Override
    protected boolean isParentReachable() {
        return featureChecker.isEnabled(this, "material");
    }

    /**
     * Parent class names come from a string-array resource, so editing that resource changes the
     * navigation targets without touching this class.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    // Pending Permission Request Codes used to track pending user requests for permissions when referencing the track position
    private int pendingPermissionRequest = -1;
    /**
     * This field and pendingPermissionRequest form a pair that remembers which track and which
     * sound type the user chose while an asynchronous permission screen or dialog is open. -1 in
     * both means nothing is pending. Every outcome path (grant, deny, cancel, result) resets both
     * together.
     */
    private int pendingPermissionItem = -1;

    /**
     * Second stage of the sound-setting flow: it checks the storage write permission. If the
     * platform wants a rationale, a confirm dialog decides whether to request it. Otherwise the
     * permission is requested directly, with the answer arriving in onRequestPermissionsResult. If
     * the permission is already granted, the work runs immediately. Request codes 1, 2 and 3 stand
     * for ringtone, notification and alarm, the same numbers used as context menu group ids; for
     * example code 2 with position 5 ends in startSetRingtone(5, TYPE_NOTIFICATION).
     */
    private void setAudioWithPermission(int requestCode, int position) {
        pendingPermissionRequest = requestCode;
        pendingPermissionItem = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // One listener serves both buttons, because showConfirmDialog attaches the same
                // listener to OK and Cancel; the which argument tells them apart.
                DialogInterface.OnClickListener positiveClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                           case DialogInterface.BUTTON_NEGATIVE:
                               pendingPermissionRequest = -1;
                               pendingPermissionItem = -1;
                               break;
                           case DialogInterface.BUTTON_POSITIVE:
                               // The request code stored in the pending field is reused here, so
                               // onRequestPermissionsResult can map the answer back to the right
                               // sound type.
                               ActivityCompat.requestPermissions(Radio250701.this,
                                       new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                       pendingPermissionRequest);
                               break;
                           default:
                               pendingPermissionRequest = -1;
                               pendingPermissionItem = -1;
                               break;
                        }
                    }
                };

                // Dismissing the dialog with back or an outside touch clears the pending pair just
                // as the Cancel button does.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                    }
                };

                // The rationale dialog only asks; the real permission request happens in the
                // positive branch of the listener above.
                showConfirmDialog(getString(R.string.file_save_permission_request), positiveClickListener, cancelListener);

            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                // Any request code other than 1, 2 or 3 does nothing here, but the pending pair
                // below is still cleared.
                case 1:
                    startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // The work has already started synchronously, so nothing is left pending.
            pendingPermissionRequest = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Shared by both permission stages: the same click listener handles OK and Cancel, and the
     * separate cancel listener covers dismissal without a button press.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Maps the permission answer back to a sound type, using the track position saved before the
     * request. An empty grantResults array, which happens when the request is interrupted, or a
     * denial, leaves the sound unchanged. Codes other than 1 to 3 belong to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // If the activity was recreated while the system dialog was open, the pending position
            // has gone back to -1, and startSetRingtone then reports that it could not get the
            // selected item.
            case 1: {
                // If the permission has been granted...
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // and set the ringtone
                    startSetRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                // If the permission has been granted...
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // and set the notification sound
                    startSetRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                // If the permission has been granted...
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // and set the alarm sound
                    startSetRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Cleared on every path, including codes passed to the superclass, so a stale position
        // cannot leak into a later request.
        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Kept apart from the 1 to 3 permission codes, so the settings screen result can be told apart
     * in onActivityResult.
     */
    private static final int PERMISSION_REQUEST_CODE_CHANGE_SETTINGS = 50;

    /**
     * Returning from the system write-settings screen re-checks the permission. When it is granted
     * and both pending values are still set, the flow continues into the storage permission stage,
     * which stores the pair again. Otherwise the pair is dropped. The superclass always sees the
     * result as well.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE_CHANGE_SETTINGS:
                // The result code is not used; the permission is read again because the user can
                // leave the settings screen without changing anything.
                if (canWriteSettings()) {
                    // Make sure we have something to process
                    if (pendingPermissionRequest != -1 &&
                            pendingPermissionItem != -1) {

                        // We have a permission request, but still need to set the track
                        setAudioWithPermission(pendingPermissionRequest, pendingPermissionItem);
                    }

                } else {

                    pendingPermissionRequest = -1;
                    pendingPermissionItem = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * First stage of the two-stage flow for setting a sound: the system write-settings permission.
     * The pair is stored before the dialog so onActivityResult can resume with the same track and
     * type.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {

        pendingPermissionRequest = requestCode;
        pendingPermissionItem = position;

        DialogInterface.OnClickListener positiveClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                   case DialogInterface.BUTTON_NEGATIVE:
                       pendingPermissionRequest = -1;
                       pendingPermissionItem = -1;
                       break;
                   case DialogInterface.BUTTON_POSITIVE:
                       // Opens the per-app write-settings screen and waits for its result under
                       // request code 50.
                       Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                       // The settings screen opens for the package named in this URI, so the
                       // literal has to match the app's package name.
                       intent.setData(Uri.parse("package:com.mivorio.dev665279.app896739"));
                       startActivityForResult(intent, PERMISSION_REQUEST_CODE_CHANGE_SETTINGS);
                       break;
                   default:
                       pendingPermissionRequest = -1;
                       pendingPermissionItem = -1;
                       break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionItem = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), positiveClickListener, cancelListener);
    }

    /**
     * Before API 23 there is no runtime write-settings permission, so the short circuit returns
     * true and Settings.System.canWrite, which exists only from API 23, is never called there.
     */
    private boolean canWriteSettings() {
        // Don't translate since the SDK may be different than support library and will throw exception
        return (Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this));
    }

    /**
     * Asks the playlist manager service to rebuild the playlist. An empty Playlist carrying the
     * current shuffle and repeat modes is built first, with no tracks set here unlike onCreate's
     * direct path, and placed in the manager's static slot. The intent then names the resource
     * arrays the tracks come from. Completion arrives as PLAYLIST_EXPANDED or ERROR in
     * PlaylistManagerReceiver, and both paths stop the refresh animation.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev665279.app896739.Radio250701.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio250701_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.source = "Radio250701/radio_playlist_4";
        expander.type = Playlist.PlaylistType.AUTOMATIC;
        expander.playMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Playlist currentPlaylist = expander.build();

        // The static hand-off has to happen before startService so the service finds this playlist
        // when it handles the intent.
        Radio250701_PlaylistManager.setCurrentPlaylist(currentPlaylist);

        // Set additional values for playlist manager expansion...
        intent.putExtra("com.mivorio.dev665279.app896739.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio250701_track_files);
        intent.putExtra("com.mivorio.dev665279.app896739.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio250701_track_titles);
        intent.putExtra("com.mivorio.dev665279.app896739.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio250701_track_descriptions);
        intent.putExtra("com.mivorio.dev665279.app896739.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio250701_track_types);
        // The same file name is used by load and save, so an expanded list is what the next load
        // reads.
        intent.putExtra("com.mivorio.dev665279.app896739.PlaylistManager.extra.FILENAME", "Radio250701_playlist.json");
        // The manager is asked to write the file after expanding, so the expanded branch of
        // PlaylistManagerReceiver does not save again.
        intent.putExtra("com.mivorio.dev665279.app896739.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Start expanding the playlist
        startService(intent);

        // Show refresh animation on the app bar
        startRefreshAnimation();
    }

    /**
     * Starts an asynchronous load of the saved playlist file, passing on the maximum age in
     * milliseconds. onCreate passes 0 when track information was showing or being fetched, and a
     * day otherwise; onRestart passes a day. The answer is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED,
     * and the latter leads to expandPlaylist.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev665279.app896739.Radio250701.PlaylistManager.action.LOAD", null,
                this, Radio250701_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev665279.app896739.PlaylistManager.extra.FILENAME", "Radio250701_playlist.json");
        intent.putExtra("com.mivorio.dev665279.app896739.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The activity's playlist goes into the manager's static slot before the service starts, which
     * is how the service receives the data to write; completion comes back as PLAYLIST_SAVED.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev665279.app896739.Radio250701.PlaylistManager.action.SAVE", null,
                this, Radio250701_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev665279.app896739.PlaylistManager.extra.FILENAME", "Radio250701_playlist.json");
        Radio250701_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Computed in onCreate from the track type and file arrays and kept across recreation through
     * instance state. It decides whether the playlist is loaded from file at creation, saved in
     * onStop, and reloaded in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification. The first place that can
     * start playback (onServiceConnected or refreshPlaylistAdapter) plays track 0 and clears it,
     * so playback starts once at most.
     */
    private boolean autoStartPending;

    /**
     * A single Toast is reused, so a new shuffle or repeat message replaces the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * applyToolbarTheme overwrites this value from onCreate, so the initial value only shows when
     * the toolbar theme attribute resolves to 0.
     */
    private int activeColor = 0xDFFFFFFF; // The app style toolbar icons text color
    private int toolbarColor;
    private int secondaryColor = 0xDFFFFFFF; // The app style toolbar dark icons text color

    /**
     * The activity's view of the playlist: null until built or loaded. It may be replaced by the
     * service's own instance when the two are the same list, so that index and state changes are
     * shared.
     */
    private Playlist playlist;

    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStop clears both after unbinding, which keeps binds and unbinds paired.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private SeekBar seekBar;
    private TextView currentTimeView;

    /**
     * Taken from the LocalBinder's serviceRef in onServiceConnected and cleared in onDestroy. Most
     * UI paths check it for null, because commands before the connection arrives have no target.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * These flags gate both the context menu entries in onCreateTrackMenu and their handlers in
     * onContextItemSelected, so a flag has to be true in both places for an action to work.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item stays in the menu or is removed.
     */
    private boolean showShareAction = true;

    private TextView trackTitleView;

    private LocalBroadcastManager broadcastManager;

    /**
     * True while the track information dialog is meant to be visible. It is saved in instance
     * state, and on recreation it makes onCreate load the playlist file with a maximum age of 0.
     * The dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;

    private View trackInfoView;

    /**
     * Cached dialog content, filled by showTrackInfo, read by onPrepareDialog, and saved in
     * instance state so the dialog can be refilled after recreation without fetching again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The last text passed to setTrackTitle, kept even when the view is missing. Stop handling
     * compares it with the no_track string to decide whether to blank the title, and it is
     * restored in onCreate.
     */
    private String statusText;
    private PlayerMode sourceMode = PlayerMode.STREAM;

    /**
     * Recorded from the default display in onCreate.
     */
    private int displayRotation = -1;

    /**
     * A track index requested through the AutoPlayTrack intent extra; -1 means none. It takes
     * priority over autoStartPending and is reset to -1 once acted on.
     */
    private int autoPlayTrack = -1;

    /**
     * Created while the activity is being built on the main thread, so runnables posted from task
     * callbacks run on the UI thread, where dialogs and toasts can be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Flipped on each tick of progressBlinker to alternate the time text between visible and
     * invisible.
     */
    private boolean blinkVisible = false;

    // Used during onStart to (re)bind to the audio service
    @Override
    public void onStart() {
        super.onStart();

        // The player mode is read again on each start, so a preference change made elsewhere takes
        // effect when the screen returns.
        sourceMode = PodcastPreferences.getPlayerMode(this);

        // Skips binding while a bind is already in progress or done, for example after playTrack
        // has bound with its own intent.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev665279.app896739.audio.action.START", null, this,
                    AudioService.class);
            // Carries the same player type value that is assigned to audioService.playerType
            // throughout this activity.
            intent.putExtra("com.mivorio.dev665279.app896739.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if it is not running; the reference arrives
            // later in playerConnection.onServiceConnected.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created only when null, and onStop unregisters and nulls them, so each
        // start and stop cycle registers each receiver exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev665279.app896739.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev665279.app896739.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev665279.app896739.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev665279.app896739.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev665279.app896739.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            // broadcastManager is set in onCreate, which runs before onStart. These broadcasts are
            // local to the app process.
            broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev665279.app896739.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev665279.app896739.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev665279.app896739.Radio250701.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev665279.app896739.Radio250701.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev665279.app896739.Radio250701.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev665279.app896739.Radio250701.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev665279.app896739.Radio250701.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }

        // Does nothing until the service is connected or while it plays another playlist;
        // onServiceConnected calls it again once the reference exists.
        updateNowPlayingUi();
    }

    /**
     * Scrolls back to the index stored by saveListPosition, or to 0 when none was stored.
     * getPreferences gives a file private to this activity, separate from the shared audio
     * preferences.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row. findFirstCompletelyVisibleItemPosition returns -1 when
     * no row is fully visible, for example in an empty list, and that is stored as 0. commit
     * writes synchronously, so the value is on disk before onPause returns.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1){
                pos = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();

                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", pos);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Undoes onStart in a fixed order: save the playlist unless a save is already running, cancel
     * the cache task, unbind, unregister the receivers, then drop cached view references and stop
     * the refresh animation.
     */
    @Override
    public void onStop() {
        super.onStop();

        // The save is skipped while the manager is already saving, so two writes of the same file
        // don't overlap.
        if (playlistExpandable && (!Radio250701_PlaylistManager.isSaving(this))) {
            savePlaylistFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding is also needed when a bind was requested but not yet connected, because
        // bindService has already registered the connection.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // Dropping these references makes the next updates look the views up again, and a null
        // trackTitleView tells updateNowPlayingUi to refill the title.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // cancel(true) also interrupts the background work if it is running, and the task
        // reference is dropped with the activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the player binding. On connect it stores the service, refreshes the controls, and
     * reconciles playlists. A service with no playlist or an empty one is given this activity's
     * list. A service holding the same list has its instance adopted here and in the adapter. A
     * service playing a different list is left alone. After that, any pending automatic playback
     * runs.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updateNowPlayingUi();

            // A paused service playing this list starts the time blinker, matching what the Paused
            // state broadcast does.
            if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getPlayerState() == AudioService.PlayerState.Paused)) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist currentPlaylist = audioService.getPlaylist();

                if ((currentPlaylist == null) || (currentPlaylist.size() == 0)) {
                    // Empty or invalid playlist, so use the current playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setStartPaused(false);
                } else {
                    // Using the service's instance means that index moves made by the service show
                    // up in this activity's list without copying.
                    if (playlist.isSameAs(currentPlaylist))  {
                        // Playlists are the same, so use the current one
                        playlist = currentPlaylist;
                        audioService.playerType = 3;
                        audioService.setStartPaused(false);
                        TrackListAdapter trackListAdapter = (TrackListAdapter)recyclerView.getAdapter();
                        if (trackListAdapter != null) {
                            trackListAdapter.setPlaylist(currentPlaylist);
                        }
                    }
                }

                // Check for any pending action before selecting track
                if (autoPlayTrack >= 0) {
                    // autoPlayTrack is reset here, so refreshPlaylistAdapter will not start the
                    // same track a second time.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoStartPending = false;
                } else if (autoStartPending) {
                    // Track 0 is played only when no explicit track was requested, because the
                    // autoPlayTrack branch has priority.
                    playTrack(0);
                    autoStartPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Cache service state; audioCacheService is filled by cacheConnection, and the cache actions
     * in the context menu fall back to start intents while it is null.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheSyncTask;
    private CacheService cacheCallback;

    /**
     * True only when the cache service is known, the name is non-empty, and the path the service
     * builds for that name exists on disk. A null or empty name returns false without touching the
     * file system.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Walks the playlist in the background and reconciles each track's cache record with the files
     * on disk and the player state. It returns whether any record changed so the list can redraw.
     * With a bound audio service it also keeps playing, streaming and paused states current and
     * starts queued downloads on unmetered networks; without one it only corrects the cached and
     * downloaded markers.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {

        /**
         * Must be set before execute, since doInBackground reads it without a null check.
         */
        Radio250701 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            Playlist currentList = activity.playlist;
            boolean changed = false;

            if ((currentList != null) && (activity.audioCacheService != null)) {
                // Network state is sampled once per pass, so every track in the pass is judged
                // against the same connectivity.
                boolean isNetworkAvailable = NetworkUtils.isConnected();
                boolean isUnmetered = NetworkUtils.isOnWifi();

                if (activity.audioService != null) {
                    boolean isPlaylistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist is playing, an empty item stands in for the current
                    // track, so no track here is treated as current.
                    AudioItem currentTrack = (isPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    int trackCount = activity.playlist.size();

                    // isCancelled is checked before each track, so cancelling from onStop ends the
                    // pass part-way.
                    for (int i = 0; (i < trackCount) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null) {
                            // Bad value, skip this item
                            continue;
                        }

                        String trackUri = item.url;

                        boolean isCurrentTrackItem = item.isSameAs(currentTrack);

                        if (activity.audioCacheService.hasItem(trackUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackUri);

                            // A cached marker survives only when the network is up and the file
                            // exists. Either condition failing clears the flag and counts as a
                            // change.
                            if (cacheItem.isCached) {
                                // We expect this item to be in the cache
                                if (!(isNetworkAvailable && activity.cacheFileExists(cacheItem.filePath))) {

                                    // File was not found in cache, so set flag to false
                                    activity.audioCacheService.setItemFlag(trackUri, false);
                                    changed = true;
                                }

                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Check if the downloaded item is in the cache
                                if (isNetworkAvailable && activity.cacheFileExists(cacheItem.filePath)) {

                                    // File exists in cache, so set flag to true
                                    activity.audioCacheService.setItemFlag(trackUri, true);

                                } else {

                                    // File was not found in cache, so set state to none
                                    activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;

                            // Check for unmetered network to see if we need to start downloads
                            if ((isUnmetered) && (state == CacheItem.CacheState.QUEUED)) {

                                if (item.isDownloadable() && (!item.type.isLiveStream())) {
                                    activity.audioCacheService.downloadItem(item.url);
                                }
                            } else if (((state == CacheItem.CacheState.PLAYING) ||
                                    (state == CacheItem.CacheState.STREAMING)) &&
                                    ((!isPlaylistPlaying) || (!isCurrentTrackItem))) {
                                // Item is no longer the current track, so change it to stopped
                                activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current track of the playing list takes its state from the service:
                        // STREAMING or PLAYING while playing, PAUSED while paused. A stopped
                        // service leaves the record unchanged.
                        if (isPlaylistPlaying && isCurrentTrackItem) {

                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {

                                activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }

                } else {
                    // With no audio service only the cache markers are checked; the playing-state
                    // handling above needs the service.
                    int trackCount = activity.playlist.size();

                    for (int i = 0; (i < trackCount) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        String trackUri = item.url;

                        if (activity.audioCacheService.hasItem(trackUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackUri);

                            if (cacheItem.isCached) {
                                // We expect this item to be in the cache
                                if (isNetworkAvailable && activity.cacheFileExists(cacheItem.filePath)) {
                                    // A cached file that is still present skips the change flag at
                                    // the end of the loop.
                                    continue;
                                }

                                // File was not found in cache, so set flag to false
                                activity.audioCacheService.setItemFlag(trackUri, false);

                            } else {
                                // Items that are neither cached nor DOWNLOADED have nothing to
                                // reconcile.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }

                                if (isNetworkAvailable && activity.cacheFileExists(cacheItem.filePath)) {

                                    // File exists in cache, so set flag to true
                                    activity.audioCacheService.setItemFlag(trackUri, true);

                                } else {

                                    // File was not found in cache, so set state to none
                                    activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
                                }
                            }

                            changed = true;
                        }
                    }
                }
            }

            return changed;
        }

        /**
         * Runs on the UI thread; the full list is redrawn only when a record changed and the task
         * was not cancelled.
         */
        @Override
        protected void onPostExecute(Boolean changed) {
            if ((!isCancelled()) && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * On connect, the service switches to the shared cache file first and then the per-screen
     * cache file is loaded, and that order is kept. Disconnection only clears the flag and the
     * callback.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.loadIfNotNotFound("Radio250701_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheCallback = null;
        }
    };

    /**
     * Syncs the control bar with the service, but only while it plays this activity's playlist.
     * With a current track it refills the title if the view reference was dropped and shows the
     * position, or 0:00 when the position is -1. While playing it starts the once-a-second
     * progressUpdater loop. It always sets the play and pause buttons.
     */
    private void updateNowPlayingUi() {
        if ((audioService != null) && isPlayingThisPlaylist()) {

            if (audioService.hasCurrentTrack()) {
                // In case we were restoring and current track wasn't known, set it now...
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getCurrentPosition();

                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }

                if ((audioService.isPlaying()) && (currentTimeView != null)) {
                    // Starts the one-second refresh loop; progressUpdater keeps rescheduling
                    // itself while the service reports playing.
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Hands a track to SetRingtoneService as a ringtone, notification or alarm sound after checks
     * made in order. The checks are: external storage mounted, playlist present, index valid, not
     * a live stream, and phone hardware when a ringtone is wanted. Each failed check shows a toast
     * and returns. Outcomes come back as RINGTONE_SET or ERROR broadcasts to SetRingtoneReceiver.
     */
    private void startSetRingtone(int itemPosition, int ringtoneType) {

        if (!isExternalStorageMounted()) {
            Toast.makeText(Radio250701.this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(Radio250701.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;

        // The index is checked first, so a cleared pending position of -1 ends in the error toast
        // instead of a lookup.
        if (playlist.isValidIndex(itemPosition)) {
            // Make sure the position is valid before selecting playlist item
            item = playlist.getItem(itemPosition);
        }

        if (item == null) {
            Toast.makeText(Radio250701.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // Make sure that the user hasn't selected a live stream.
        if (item.type.isLiveStream()) {
            Toast.makeText(Radio250701.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        // Don't allow ringtone selection on devices that don't have phone hardware
        if ((!hasPhoneHardware()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(Radio250701.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(Radio250701.this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev665279.app896739.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev665279.app896739.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
        intent.putExtra("com.mivorio.dev665279.app896739.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Plays a list position. The playlist index moves first, so the selection changes even when
     * nothing can play yet. The item comes from the adapter, and the method returns when the
     * adapter or service is missing. Otherwise the service gets this playlist and a play intent
     * carrying the index. An unbound activity then binds with that same intent, and a bound one
     * refreshes the controls.
     */
    private void playTrack(int position) {

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();

        AudioItem item = (adapter != null ? adapter.getItem(position) : null);

        if ((item == null) || (audioService == null)) {
            return;
        }

        audioService.setPlaylist(playlist);

        audioService.playerType = 3;
        audioService.setStartPaused(false);

        // The action and component both come from the service object, so the intent reaches the
        // service's actual class.
        Intent intent =  new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev665279.app896739.extra.TRACK_INDEX", position);
        startService(intent);

        // Forces the title to be fetched again for the new track in updateNowPlayingUi.
        trackTitleView = null;

        // Binding with the play intent connects the activity when the play request comes before
        // onStart's bind.
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateNowPlayingUi();
        }
    }

    /**
     * Gate for most UI updates: true only when both objects exist and the service's playlist
     * isSameAs this one.
     */
    private boolean isPlayingThisPlaylist() {
        return ((audioService != null) && (playlist != null)
                && (playlist.isSameAs(audioService.getPlaylist())));
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev665279.app896739.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev665279.app896739.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Merge the state of the service's current playlist into the loaded playlist
    private void syncWithServicePlaylist(Playlist loadedPlaylist) {
        // Called right after playlist has been set to loadedPlaylist, so both names refer to the
        // same object. Nothing happens without a service or a loaded list.
        if ((audioService != null) && (loadedPlaylist != null)) {
            Playlist currentPlaylist = audioService.getPlaylist();

            if (currentPlaylist != null) {

                // When the service plays an unrelated list, the method returns early and that list
                // is left in the service. When it plays the same list, the current index is
                // carried over to the loaded copy.
                if (!currentPlaylist.matches(playlist)) {
                    if (!currentPlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }

                    // Loaded playlist is same as current playlist so determine current track
                    int currentPosition = currentPlaylist.getCurrentIndex();

                    // The service's own index is trusted only if the item at that index is still
                    // the service's current item. Example: index 3 now holds a different track
                    // after the file changed, and the current item is found at 5 in the loaded
                    // list, so 5 is used.
                    if ((currentPosition == -1) || (!AudioItem.areSame(currentPlaylist.getItem(currentPosition), audioService.getCurrentItem()))) {
                        // Current track not found or does not match, so use current track to index loaded playlist
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            currentPosition = loadedPlaylist.indexOf(currentItem);
                            if (currentPosition == -1) {
                                // Falls back to matching by address when no item compares equal,
                                // for example when only the title or metadata differ.
                                currentPosition = loadedPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            currentPosition = -1;
                        }
                    }

                    // An index that is still -1 or out of range leaves the loaded list's own index
                    // alone.
                    if (loadedPlaylist.isValidIndex(currentPosition)) {
                        loadedPlaylist.setCurrentIndex(currentPosition);
                    }
                }

                // Make sure loaded playlist has correct play state
                loadedPlaylist.playerState = audioService.getPlayerState();
            }

            // The service always receives the loaded list from here on, which is why the early
            // return above is the only way to keep a different list playing.
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Turns manager outcomes into playlist updates. LOADED and EXPANDED install the manager's list
     * with the saved modes and sync it with the service. NOT_LOADED falls back to expanding, and
     * ERROR with ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev665279.app896739.Radio250701.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so the comparison uses the old list: the
                // service is moved to the file copy only if it had no list or was already playing
                // this one.
                boolean pushToService = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Saved preferences override the modes stored in the file, so the user's latest
                // shuffle and repeat choices win.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Radio250701_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = shuffleMode;

                    // Make sure that the loaded playlist matches what is playing now
                    syncWithServicePlaylist(playlist);

                    // Refresh the adapter with loaded playlist and save file
                    refreshPlaylistAdapter();
                    // Writes the loaded list back with the current modes and the index taken from
                    // the service.
                    savePlaylistFile();

                    if (pushToService) {
                        // Force the service to use the file playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();

                    // Same blink rule as onServiceConnected, so a list loaded while the player is
                    // paused shows the blinking time as well.
                    if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getPlayerState() == AudioService.PlayerState.Paused)) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev665279.app896739.Radio250701.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // If we couldn't load the file, then re-expand to build file
                expandPlaylist();

            } else if ("com.mivorio.dev665279.app896739.Radio250701.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the loaded case, except there is no save here because the
                // expansion request already asked the manager to save.
                boolean pushToService = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Radio250701_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = shuffleMode;

                    // Make sure that the loaded playlist matches what is playing now
                    syncWithServicePlaylist(playlist);

                    // Refresh the adapter with loaded playlist
                    refreshPlaylistAdapter();

                    if (pushToService) {
                        // Force the service to use the file playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Runs whether or not a playlist came back, so the animation never stays running
                // after an expansion ends.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev665279.app896739.Radio250701.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev665279.app896739.Radio250701.PlaylistManager.broadcast.ERROR".equals(action)) {

                PlaylistStatus status = null;
                String statusString = intent.getStringExtra("com.mivorio.dev665279.app896739.PlaylistManager.extra.STATUS");

                if (null != statusString) {
                    // valueOf throws IllegalArgumentException when the extra holds a name that is
                    // not a PlaylistStatus constant.
                    status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                        } break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Attaches the current playlist to the list and then handles pending automatic playback. The
     * first call creates the adapter with this activity as context and as both listeners; later
     * calls only swap the playlist. Scroll position is then restored. Without a playlist or
     * service the pending values stay for onServiceConnected.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            TrackListAdapter adapter = new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio250701);
            recyclerView.setAdapter(adapter);
        } else {
            TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if ((playlist != null) && (audioService != null)) {
            // An explicit track starts when the service is stopped, or when it is paused on a
            // different list. A service paused on this list, or playing, keeps its state, and the
            // request is dropped anyway. Example: autoPlayTrack 2 while paused on this list plays
            // nothing and resets it to -1.
            if (autoPlayTrack >= 0) {
                boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped()) {
                    playTrack(autoPlayTrack);
                } else if (audioService.isPaused()) {
                    // Playlist is paused, so only start track if it is a different playlist
                    if (!isServicePlaylist) {
                        playTrack(autoPlayTrack);
                    }
                }

                autoPlayTrack = -1;

            } else if (autoStartPending) {
                // Same rule as above, applied to track 0 for a fresh launch.
                boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped()) {
                    playTrack(0);
                } else if (audioService.isPaused()) {
                    // Playlist is paused, so only start track if it is a different playlist
                    if (!isServicePlaylist) {
                        playTrack(0);
                    }
                }

            } else {
                // With nothing pending, autoStartPending is left as it is.
                return;
            }

            // Reached after either auto-play branch, so the fresh-launch start is attempted only
            // once.
            autoStartPending = false;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies player broadcasts to the control bar. Every broadcast is ignored unless the service
     * plays this activity's playlist. STATE_CHANGED updates buttons, seek bar, time text, blinker
     * and title by state, then redraws the list so row indicators follow. POSITION_CHANGED moves
     * the time, NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows the message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev665279.app896739.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev665279.app896739.extra.STATE");

                // valueOf throws on a missing or unknown state name, so the service must send a
                // PlayerState constant name.
                switch (AudioService.PlayerState.valueOf(state)) {
                    case Stopped:
                        // Looked up again because onStop drops the reference.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        // The blinker may have left the time INVISIBLE, so after stopping it the
                        // view is made visible again.
                        if ((progressBlinker != null) && (currentTimeView != null)) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Blanks the title after a stop unless it already shows the no-track text;
                        // the same rule appears in the NOW_PLAYING_TEXT_CHANGED branch.
                        if (statusText != null && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing counts as playing for the buttons, so pause shows while the stream
                    // is still opening.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if ((progressBlinker != null) && (currentTimeView != null)) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:

                        // updateNowPlayingUi also restarts the one-second progress loop, which
                        // stopped rescheduling while paused.
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);

                        if ((progressBlinker != null) && (currentTimeView != null)) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused shows the play button and starts blinking the time until the next
                    // state change stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Rows show per-track state, so the whole list is redrawn on every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev665279.app896739.broadcast.POSITION_CHANGED".equals(action)) {

                // The position extra defaults to 0; the time text is updated even when the seek
                // bar cannot be found.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev665279.app896739.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev665279.app896739.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }

            } else if ("com.mivorio.dev665279.app896739.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String text = intent.getStringExtra("com.mivorio.dev665279.app896739.extra.NOW_PLAYING_TEXT");

                // Missing or empty text becomes the no-track string. While stopped, any other text
                // is blanked, keeping the title consistent with the Stopped state handling.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if ((audioService != null) && audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
                        (statusText != null && (!statusText.equals(getString(R.string.no_track))))) {
                    text = "";
                }

                setTrackTitle(text);

            } else if ("com.mivorio.dev665279.app896739.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev665279.app896739.broadcast.ERROR".equals(action)) {

                String error = intent.getStringExtra("com.mivorio.dev665279.app896739.extra.ERROR_MESSAGE");

                // A broadcast without a message leaves the current title alone.
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Stores the text in statusText first, so it can be saved and restored even when the view does
     * not exist yet, then sets it on the lazily found title view.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Builds the screen in order: broadcast manager, toolbar title, inflated controls, button
     * wiring and list view. It then restores saved state, reads the launch intent, decides on
     * automatic start and obtains the playlist. Finally it sets the volume stream, loads the ad,
     * records rotation and tints the controls. broadcastManager must be set here because onStart
     * registers receivers with it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio250701_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id given in its own layout.
            controlsStub.setInflatedId(View.NO_ID);
            View inflated = controlsStub.inflate();

            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // The activity is the click listener for all three buttons, and onClick dispatches on the
        // view id.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The list's size doesn't depend on its contents, which lets RecyclerView skip relayout
        // when items change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks activityLabelId as not yet resolved.
        if (activityLabelId == -1) {
            activityLabelId = ActivityStateResolver.resolveId(this);
        }

        // Set when track information was being shown or fetched before the activity was recreated
        boolean trackInfoPending = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Track information counts as pending if the dialog was showing or a fetch was in
            // progress; either way the playlist file is loaded with a maximum age of 0 further
            // down.
            trackInfoPending = showingTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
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
                setTrackTitle(statusText);
            }
            // The refresh animation state is restored so onCreateOptionsMenu can resume it once
            // the menu exists.
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // A launch from a notification must not start playback automatically, because the user is
        // returning to what is already playing.
        boolean fromNotification = false;
        Intent intent = getIntent();

        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // True only for a fresh creation not opened from a notification. Example: a launcher start
        // gives true; a rotation brings a saved state and gives false.
        autoStartPending = (savedInstanceState == null && (!fromNotification));

        // A load already running in the manager is not started again here; this instance waits for
        // its result broadcast.
        if (Radio250701_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                // Recomputed only on fresh creation; a recreated instance keeps the value restored
                // from its saved state.
                playlistExpandable = Playlist.isExpandable(Radio250701.this,
                        R.array.Radio250701_track_types,
                        R.array.Radio250701_track_files
                );

                refreshActionNeeded = playlistExpandable;
            }

            // If the running job is an expansion, the refresh animation is requested; until the
            // menu exists it is only remembered.
            if (Radio250701_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(Radio250701.this,
                    R.array.Radio250701_track_types,
                    R.array.Radio250701_track_files
            );

            if (playlistExpandable) {
                refreshActionNeeded = true;
                // A maximum age of 0 while track information was involved, otherwise
                // DateUtils.DAY_IN_MILLIS, which is 86,400,000 ms.
                long maxAgeMilliseconds = ((showingTrackInfo || trackInfoPending) ? 0 : DateUtils.DAY_IN_MILLIS);

                loadPlaylistFile(maxAgeMilliseconds);
            } else {
                // Non-expandable lists are built synchronously from the four resource arrays and
                // attached at once, without the manager or any broadcast.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.source = "Radio250701/radio_playlist_4";
                expander = expander.setTracks(this,
                        R.array.Radio250701_track_files,
                        R.array.Radio250701_track_titles,
                        R.array.Radio250701_track_descriptions,
                        R.array.Radio250701_track_types
                );
                expander.type = Playlist.PlaylistType.AUTOMATIC;
                expander.playMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                playlist = expander.build();

                refreshPlaylistAdapter();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        View contentAdLayout = findViewById(R.id.contentAdLayout);

        AdLoader.load(this, (LinearLayout)contentAdLayout, AdSettings.AdPlacement.CONTENT);

        // The display rotation is recorded while the activity is being created.
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);

        Display display = windowManager.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks for colors from the toolbar theme; onToolbarSwatchReady may apply a real color
        // later.
        applyToolbarTheme(-1);
    }

    /**
     * Runs before each showDialog. For the information dialog it fills the inflated view from the
     * cached trackInfo fields, hiding each heading, divider and text group whose value is null or
     * empty. For the progress dialog it starts the matching background fetch for pendingItem, and
     * every fetch reports to showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // trackInfoView exists only after onCreateDialog has inflated it, hence the null check.
        if ((id == TRACK_INFO_DIALOG_ID) && showingTrackInfo && (trackInfoView != null)) {
            // Set the dialog title from the current track
            TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                // A missing or empty title is replaced by a placeholder string, so the title row
                // is never blank.
                String title = (trackInfoTitle != null && trackInfoTitle.length() > 0
                    ? trackInfoTitle : (this).getString(R.string.track_has_no_title));
                textView.setText(title);
            }

            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView)trackInfoView.findViewById(R.id.album_text);

            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView)trackInfoView.findViewById(R.id.year_text);

            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView)trackInfoView.findViewById(R.id.description_text);

            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    // The saved offset is applied in a posted runnable so it runs after the text
                    // has been laid out; the offset comes from onSaveInstanceState or is 0 for a
                    // new fetch.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable(){
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

        } else if (id == GETTING_TRACK_INFO_DIALOG_ID) {
            // pendingItem comes from the context menu or from restored instance state. There are
            // three fetchers: live streams use StreamInfoTask unless their address equals
            // lastBadUrl, assets use AssetInfoTask on an opened file descriptor, and other items
            // use ShoutcastInfoTask.
            final AudioItem item = pendingItem;

            if (item != null) {
                if (item.type.isLiveStream()) {

                    // An address that failed before is not fetched again; the dialog shows only
                    // the item's own title.
                    if (canFetchTrackInfo(item.url)) {
                        pendingItem = item;
                        InfoTask.ResultHandler listener = new InfoTask.ResultHandler() {

                            @Override
                            public void onSuccess(TrackInfo info) {
                                showTrackInfo(item, info);
                            }
                        };

                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        // Kept so the progress dialog's cancel and onDestroy can stop the fetch.
                        pendingTask = streamTask;
                        streamTask.execute(new String[]{item.url});
                    } else {
                        // The stream was reported bad before, so just show empty data
                        showTrackInfo(item, TrackInfo.none());
                    }

                } else {
                    pendingItem = item;
                    InfoTask.ResultHandler listener = new InfoTask.ResultHandler() {

                        @Override
                        public void onSuccess(TrackInfo info) {
                            showTrackInfo(item, info);
                        }
                    };

                    if (item.isAsset()) {

                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        pendingTask = assetTask;
                        try {
                            String fileName = item.url;
                            String resourceFolder = playlist.audioFolder;
                            // The playlist's audio folder is prefixed when set. Example: folder
                            // "audio" and url "a.mp3" open "audio/a.mp3"; a null or empty folder
                            // opens "a.mp3".
                            String assetPath = (resourceFolder != null && !"".equals(resourceFolder))
                                    ? resourceFolder + "/" + fileName
                                    : fileName;
                            // openFd throws IOException when the asset can't be opened as a file
                            // descriptor, which leads to the catch below.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            // Removal is posted so it runs after onPrepareDialog for this same
                            // dialog has returned, then the missing asset is named in a toast.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                                        String message = String.format(getString(R.string.asset_not_found), item.url);
                                        Toast.makeText(Radio250701.this, message, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(listener);
                        pendingTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.url});
                    }
                }

            } else {

                // Without an item there is nothing to fetch, so the progress dialog is closed from
                // a posted runnable.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    });
                }
            }
        }
    }

    /**
     * Called once per id until removeDialog discards the dialog. The information dialog inflates
     * its view into trackInfoView for onPrepareDialog to fill, and OK or cancel clear
     * showingTrackInfo. The progress dialog is indeterminate, and cancelling it stops the fetch
     * and removes the dialog so the next request builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case GETTING_TRACK_INFO_DIALOG_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running fetch and clears its state, so a late result cannot
                // reopen the information dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface arg0) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * pendingTask and pendingItem describe the fetch in flight and are cleared together by
     * showTrackInfo, cancellation or onDestroy. pendingItem is also saved in instance state.
     */
    InfoTask pendingTask;
    AudioItem pendingItem;
    /**
     * volatile, so a value written on another thread is seen by canFetchTrackInfo on the UI
     * thread.
     */
    volatile String lastBadUrl;

    /**
     * False for a null address and for the address that last failed; any other address may be
     * fetched.
     */
    private boolean canFetchTrackInfo(String url) {
        return ((url != null) && (!url.equals(lastBadUrl)));
    }

    /**
     * Receives a fetch result, which may arrive off the UI thread, and does all UI work through
     * the handler. It clears the pending fetch, closes the progress dialog, builds the dialog
     * strings and stores them in the cached fields, then opens the information dialog.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {

        pendingTask = null;
        pendingItem = null;

        if (handler != null) {

            handler.post(new Runnable() {
                @Override
                public void run() {

                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);

                    String summary, description, album, artist, year;

                    // Empty info is recognised by identity with TrackInfo.none(). In that case
                    // only the item title is shown.
                    if ((info == null) || info == TrackInfo.none()) {
                        // Bad stream info
                        summary = "";
                        // With no usable info only the item title is shown, and the other sections
                        // are hidden by their empty values.
                        description = item.title;
                        album = "";
                        artist = "";
                        year = "";

                    } else {
                        // Status line (online when serverStatus is non-zero), then current and
                        // unique listeners, peak, maximum and bitrate, one per line.
                        summary = new StringBuilder()
                                .append(getString(info.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                                .append(System.getProperty("line.separator"))
                                .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners))
                                .append(System.getProperty("line.separator"))
                                .append(getString(R.string.metadata_peak_listeners, info.peakListeners))
                                .append(System.getProperty("line.separator"))
                                .append(getString(R.string.metadata_max_listeners, info.maxListeners))
                                .append(System.getProperty("line.separator"))
                                .append(getString(R.string.metadata_bitrate, info.bitrate))
                                .toString();
                        // The song title, when present, goes under the item title after a blank
                        // line; otherwise the item title is used alone.
                        description = (info.getSongTitle().length() > 0 ? new StringBuilder()
                                .append(item.title)
                                .append(System.getProperty("line.separator"))
                                .append(System.getProperty("line.separator"))
                                .append(info.getSongTitle())
                                .toString() : item.title);

                        album = "";
                        artist = "";
                        year = "";
                    }

                    // The dialog title field takes the combined description, the summary goes to
                    // trackInfoShoutcast, and the description section shows the item's own
                    // description.
                    trackInfoTitle = description;
                    trackInfoAlbum = album;
                    trackInfoArtist = artist;
                    trackInfoYear = year;
                    trackInfoShoutcast = summary;
                    trackInfoDescription = item.description;
                    // A new result starts at the top; only a restored dialog reuses a saved
                    // offset.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                }
            });
        }
    }

    /**
     * Null or empty messages are ignored. The shared Toast is created once and its text replaced
     * on each call.
     */
    private void showToast(String message) {

        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(Radio250701.this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Applies the repeat mode to the service, the activity's playlist and the shared audio
     * preferences under REPEAT_MODE, then optionally shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getAudioPreferences();

        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on this activity's playlist and separately on the service's playlist, which
     * can be a different list, then stores it under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.PlayMode shuffleMode, String message) {

        if (playlist != null) {
            playlist.playMode = shuffleMode;
        }

        Playlist currentPlaylist = null;

        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        }

        if (currentPlaylist != null) {
            currentPlaylist.playMode = shuffleMode;
        }

        SharedPreferences prefs = getAudioPreferences();

        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The stored preference wins. Without one the mode comes from the playlist, then the service,
     * then SEQUENTIAL. valueOf throws if the stored name is not a PlayMode constant.
     */
    private Playlist.PlayMode getShuffleMode() {
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.PlayMode shuffleMode = savedMode != null ? Playlist.PlayMode.valueOf(savedMode) : null;

        if (shuffleMode == null) {

            if (playlist != null) {
                shuffleMode = playlist.playMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getPlayMode();
            } else {
                shuffleMode = Playlist.PlayMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Defaults to OFF when nothing is stored; a stored name must be a RepeatMode constant or
     * valueOf throws.
     */
    private Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    /**
     * A named preferences file, separate from the per-activity file used for the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev665279.app896739.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing and the service
     * holds this playlist. Example: the service playing another list still shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPlayButton = !(isPlaying && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPlayButton) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (!showPlayButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Inflates the options menu, then tailors it. The share item is kept or removed by
     * showShareAction. The refresh item is kept only when refreshActionNeeded, and it is stored in
     * refreshMenuItem so a deferred refresh animation can start now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Customize our options menu
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Keeping the item reference lets startRefreshAnimation and stopRefreshAnimation expand
        // and collapse its action view later.
        if (refreshActionNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressStartPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Finish up by calling onCreateOptionsMenu() in the super class
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.AdPlacement.CONTENT);
    }

    private boolean refreshActionNeeded;
    private MenuItem refreshMenuItem;
    /**
     * Set when an animation was requested before the menu existed; it is saved in instance state
     * and replayed in onCreateOptionsMenu.
     */
    private boolean progressStartPending;

    /**
     * Expands the refresh action view when the menu item exists; otherwise it records the request
     * for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressStartPending = false;
        } else {
            progressStartPending = true;
        }
    }

    /**
     * Collapses the action view if present and always clears the pending request, so a later menu
     * creation doesn't restart it.
     */
    private void stopRefreshAnimation() {

        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressStartPending = false;
    }

    /**
     * Assumes phone hardware when the TelephonyManager is unavailable; otherwise PHONE_TYPE_NONE
     * means there is no telephony.
     */
    private boolean hasPhoneHardware() {
        boolean hasPhoneHardware = true;

        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null) {
            hasPhoneHardware = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return hasPhoneHardware;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Menu handling: refresh rebuilds the list, stop asks the service to stop, share sends text,
     * and the mode items change shuffle or repeat. The shuffle items leave handled false, so the
     * superclass also sees them. The repeat items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.refresh:
                // The position is saved first so the restore in refreshPlaylistAdapter returns to
                // this row after the expansion.
                saveListPosition();
                expandPlaylist();

                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlayMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlayMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // This entry only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(Radio250701.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.share:
                {
                    String description = "";
                    String title = "";

                    // Share text prefers the service's now-playing text, unless it is the no-track
                    // string, plus the item's address for web items. Otherwise it uses the
                    // playlist's current item. With neither, it uses a default naming this screen.
                    // Example: text "Song" on a web item gives listening_to with "Song" followed
                    // by a space and the address.
                    if ((audioService != null) && audioService.hasCurrentTrack()) {
                        title = audioService.getNowPlayingText();
                        if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
                            description = getString(R.string.listening_to, title);
                        }

                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.isWebUrl()) {

                            // Append the item's address to the current song text
                            if (description.length() > 0) {
                                description += " ";
                            }

                            description += currentItem.url;
                        }
                    } else if ((playlist != null) && playlist.getCurrentIndex() != -1) {
                        // Build share text from the current item
                        description = buildListeningText(playlist.getCurrentItem());
                    }

                    if (description.length() == 0) {
                        // Use default text
                        description = getString(R.string.listening_to, ActivityStateResolver.resolveName(Radio250701.this, activityLabelId));
                    }

                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, description);
                    startActivity(shareIntent);
                    handled = true;
                }
                break;
        }

        if (handled) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the track information state, including the scroll offset read from the live dialog,
     * plus the refresh and expandability flags and the current title text, for onCreate to
     * restore.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadUrl);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The offset is read only while the dialog is showing; otherwise the previous value is not
        // saved again.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshActionNeeded);

        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * The list position is saved on every pause, so it survives any later stop or process death.
     */
    @Override
    public void onPause() {

        super.onPause();

        // Save the list position to restore later
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Marks that the activity is being kept for a configuration change; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Negative positions, as for a click that no longer maps to a row, are ignored.
     */
    @Override
    public void onTrackClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
    }

    /**
     * Builds a track's context menu. The group id selects the action and the item id carries the
     * position, which onContextItemSelected decodes. Track information needs a real item, the
     * ringtone entry also needs phone hardware, and every other entry depends on its flag.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GET_TRACK_INFO_CONTEXT_MENU_ITEM, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhoneHardware()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Only expandable lists are refreshed, based on the manager's last recorded status: EXPANDED
     * repeats the expansion, SAVED reloads the file with a one-day maximum age, and other statuses
     * do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.reset();

            // Reload the playlist, if need be
            PlaylistStatus status = Radio250701_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Builds share text for an item. It is the title plus a bracket with album, year and genre,
     * joined by commas and skipping empty ones, then the address for web items. Without a title it
     * falls back to the address. Example: title "Blue", album "Live", genre "Jazz" gives "Blue
     * (Live, Jazz)". The result is wrapped in the listening_to string even when empty.
     */
    private String buildListeningText(AudioItem item) {
        String listeningTo = "";

        if (item != null) {
            String title = item.title;

            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                boolean hasAlbum = ((album != null) && album.length() > 0);
                String year = item.year;
                boolean hasYear = (year != null && year.length() > 0);
                String genre = item.genre;
                boolean hasGenre = (genre != null && genre.length() > 0);

                String text = title;

                if (hasAlbum || hasYear || hasGenre) {
                    final String record_info_separator = ", ";
                    final int OPEN_PAREN = 0;
                    final int CLOSE_PAREN = 1;
                    Object[] separator_information = {" (", ")"};

                    text += separator_information[OPEN_PAREN];
                    if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += record_info_separator + year;
                        }
                        if (hasGenre) {
                            text += record_info_separator + genre;
                        }
                    } else if (hasYear) {
                        text += year;
                        if (hasGenre) {
                            text += record_info_separator + genre;
                        }
                    } else if (hasGenre) {
                        text += genre;
                    }
                    text += separator_information[CLOSE_PAREN];
                }

                if (item.isWebUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.url;
                }

                listeningTo = text;
            } else {
                // An item with no title is described by its address alone.
                String text = item.url;
                if ((text != null) && (text.length() > 0)) {
                    listeningTo = text;
                }
            }
        }

        return getString(R.string.listening_to, listeningTo);
    }

    /**
     * Item id -1 marks a standard entry for the superclass. Groups 1 to 3 start the two-stage
     * sound flow, 4 shares, 11 to 13 download or cancel, 14 to 17 play, pause or stop, 18 resets
     * progress, and 19 deletes the cached file. Unknown groups return the superclass result, and
     * the others return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // First, check for standard item selected
        if (item.getItemId() == -1) {
            return super.onContextItemSelected(item);
        }

        int trackPosition = item.getItemId();
        int actionId = item.getGroupId();

        // Group id selects the action and item id carries the track position, as set in
        // onCreateTrackMenu. Unknown groups go to the superclass.
        switch (actionId) {
            case GET_TRACK_INFO_CONTEXT_MENU_ITEM:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackPosition);
                    if (trackItem != null) {

                        pendingItem = trackItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    }
                }
                break;

            case 1:
                if (ringtoneAllowed) {
                    // Write-settings permission comes first; the storage stage runs from
                    // setAudioWithPermission once it is granted.
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(1, trackPosition);
                    } else {
                        setAudioWithPermission(1, trackPosition);
                    }
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(2, trackPosition);
                    } else {
                        setAudioWithPermission(2, trackPosition);
                    }
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(3, trackPosition);
                    } else {
                        setAudioWithPermission(3, trackPosition);
                    }
                }
                break;

            case 4:
                if (shareAllowed) {
                    Intent sendIntent = null;

                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackPosition);

                        if (trackItem != null) {

                            String shareText = buildListeningText(trackItem);

                            // If message is empty, share the activity name
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, ActivityStateResolver.resolveName(this, activityLabelId));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;

            case 11:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackPosition);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code because Android treats
                        // PendingIntents with the same component and request code as one, even
                        // when their extras differ.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = trackItem.title;

                        Intent playIntent = new Intent("com.mivorio.dev665279.app896739.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev665279.app896739.extra.TRACK_INDEX", trackPosition);
                        playIntent.putExtra("com.mivorio.dev665279.app896739.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev665279.app896739.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev665279.app896739.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio250701_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev665279.app896739.extra.TITLE", title);
                        }
                        // The load request is wrapped in its own PendingIntent so the player can
                        // reload this playlist file when the download finishes.
                        Intent loadIntent = Radio250701_PlaylistManager.loadIntent(this, "Radio250701_playlist.json");
                        playIntent.putExtra("com.mivorio.dev665279.app896739.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (autoplayIntent != null) {
                            // A bound cache service is called directly; otherwise the same
                            // download, autoplay flag and intent are sent as a start command.
                            if (audioCacheService != null) {
                                audioCacheService.download(trackItem.url, false, true, autoplayIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev665279.app896739.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.mivorio.dev665279.app896739.extra.FROM_URI", trackItem.url);
                                intent.putExtra("com.mivorio.dev665279.app896739.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev665279.app896739.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(intent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackPosition);
                    if (trackItem != null && trackItem.isDownloadable() && (!trackItem.type.isLiveStream())) {
                        if (audioCacheService == null) {
                            Intent cacheIntent = new Intent("com.mivorio.dev665279.app896739.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);

                            cacheIntent.putExtra("com.mivorio.dev665279.app896739.extra.FROM_URI", trackItem.url);
                            cacheIntent.putExtra("com.mivorio.dev665279.app896739.extra.AUTOPLAY", false);

                            startService(cacheIntent);
                        } else {

                            audioCacheService.downloadItem(trackItem.url);
                        }
                    }
                }
                break;

            case 13:
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem trackItem = playlist.getItem(trackPosition);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.url);
                    }
                }
                break;

            case 14:
            case 15:
                // Both groups simply play the chosen position.
                playTrack(trackPosition);
                break;

            case 16:
                // Pause and stop act only on the service's current track of this list; for any
                // other row they do nothing.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackPosition)) {
                    audioService.playerType = 3;
                    audioService.setStartPaused(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackPosition)) {
                    audioService.playerType = 3;
                    audioService.setStartPaused(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 18:
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;

                    // On the current track the player is released before the saved progress is
                    // reset; on other rows only the progress is reset, and only when the cache
                    // service is bound.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackPosition)) {
                        audioService.playerType = 3;
                        audioService.setStartPaused(false);
                        audioService.releasePlayer();

                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUrl(trackPosition), 0);
                        }
                        changed = true;

                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUrl(trackPosition), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackPosition);
                    if (trackItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteCacheIntent = new Intent("com.mivorio.dev665279.app896739.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteCacheIntent.putExtra("com.mivorio.dev665279.app896739.extra.FROM_URI", trackItem.url);

                            startService(deleteCacheIntent);
                        } else {

                            audioCacheService.deleteCache(trackItem.url);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Control bar clicks. Play hands this playlist to the service and plays its current index, or
     * 0 without a playlist. Previous and next go through the service while it plays this list, and
     * otherwise only move the local index and redraw. The shuffle indicator toggles, and the
     * repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(View v) {

        if (v == null) {
            return;
        }

        switch (v.getId()) {

            case R.id.play:
                if (audioService != null) {
                    // Play always pushes this activity's playlist, so pressing play moves the
                    // service over from any other list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent =  new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev665279.app896739.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev665279.app896739.extra.PLAYER_TYPE", 3);
                    startService(intent);
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.prev:

                if (isPlayingThisPlaylist()) {

                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {

                    if (playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    } else {
                        // While the service plays another list, previous and next only change the
                        // selection here without starting playback.
                        playlist.moveToPrevious();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case R.id.next:

                if (isPlayingThisPlaylist()) {

                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {

                    if (playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    } else {
                        playlist.moveToNext(Playlist.MoveReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case R.id.indicator_shuffle:
                if (getShuffleMode() == Playlist.PlayMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlayMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlayMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:

                switch (getRepeatMode()) {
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
                break;

            default:
                break;
        }
    }

    /**
     * -1 means no background color; foreground -1 makes applyToolbarTheme use the theme's colors.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {

        if (backgroundColor != -1) {

            toolbarColor = backgroundColor;

            LinearLayout mediaControls = (LinearLayout) findViewById(R.id.music_controls);

            if (mediaControls != null) {
                // Fill the media control background
                mediaControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Picks the tint color, from the theme's primary color when foregroundColor is -1 and from the
     * argument otherwise, then derives secondaryColor from the theme. Play, pause, stop, the title
     * and the time text are tinted with activeColor.
     */
    private void applyToolbarTheme(int foregroundColor) {

        if (foregroundColor == -1) {

            final int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        } else {
            activeColor = foregroundColor;
        }

        secondaryColor = activeColor;

        final int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarTheme), activeColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Throws IllegalArgumentException for any type other than alarm, notification or ringtone;
     * callers pass only those three.
     */
    private String getRingtoneTypeName(int type) {
        String ringtoneType = null;

        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                ringtoneType = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneType = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneType = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return ringtoneType;
    }

    /**
     * Pulls the position from the service each run. -1 is shown as 0:00 on the time and as -1 on
     * the seek bar. While playing it reposts itself one second later on the seek bar or, without
     * one, on the time view, so the loop ends when playback stops.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int position = audioService.getCurrentPosition();

                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {

                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                int position = audioService.getCurrentPosition();

                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Looks the time view up lazily so the text can be set after onStop or before the view
     * reference has been taken.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    // Blinks the current time text while playback is paused
    private RepeatingTimer progressBlinker = new RepeatingTimer(new Runnable() {

        @Override
        public void run() {
            // Each tick flips visibility; callers that stop the blinker set the view VISIBLE,
            // because the last tick may have hidden it.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
}
