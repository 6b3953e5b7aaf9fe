/*
 * Presents a list of radio tracks with play, pause and stop controls, and drives playback by
 * sending action intents to a bound AudioService while reflecting the service's broadcasts back
 * into the views. The playlist comes either straight from resource arrays or, when those arrays
 * mark it expandable, from Radio250700_PlaylistManager, which loads, expands and saves it and
 * reports back through local broadcasts that replace the playlist field. onStart binds the service
 * and registers three receivers; onStop unbinds, unregisters and saves an expandable playlist.
 * Most UI reactions run only while the service is playing this same playlist. Shuffle and repeat
 * choices persist in a private preferences file, and the list scroll row in the activity's own
 * preferences.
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
 * Acts as the click listener for its own control buttons and as both track-list callbacks, which
 * is why refreshPlaylistView passes this instance three times to the TrackListAdapter constructor.
 */
public class Radio250700 extends MivorioActivity
        implements View.OnClickListener, TrackListAdapter.OnTrackClickListener, TrackListAdapter.OnTrackMenuListener {
    /**
     * Control views are found lazily with findViewById whenever the field is null, so a view
     * cleared in onStop or playTrackAt is simply looked up again on next use.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * These flags gate both the entries onCreateTrackMenu adds and the branches
     * onContextItemSelected runs. They are private and never reassigned here, so the context menu
     * only ever gets the share entry and, for non-null tracks, the track-info entry.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Initial values until applyToolbarColors runs from onCreate; accentColor then tints the play,
     * pause and stop icons and colors the title and time texts.
     */
    private int accentColor = 0xDFFFFFFF;
    private int contrastColor = 0xDFFFFFFF;

    private static final String ANALYTICS_ACTIVITY_TYPE = "Radio";

    /**
     * One static checker shared by every instance; isParentReachable asks it about the material
     * feature with the current activity as context.
     */
    private static MivorioActivity.FeatureChecker featureChecker = new MivorioActivity.FeatureChecker();
    @Override
    protected boolean isParentReachable() {
        return featureChecker.isEnabled(this, "material");
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_ACTIVITY_TYPE;
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio250700_activity_title);
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Stays -1 until onCreate resolves it through ActivityStateResolver; both share actions use it
     * to name the activity when no track text is available.
     */
    int activityLabelId = -1;
    /**
     * Set only by onToolbarSwatchReady when it reports a background other than -1, and then
     * painted onto the music controls layout.
     */
    private int toolbarColor;

    /**
     * Name of the private preferences file holding PLAYLIST_MODE and REPEAT_MODE. The list scroll
     * row goes to getPreferences instead, which is a separate per-activity file.
     */
    private static final String LOCAL_PREFS = "com.mivorio.dev665279.app896739.AudioActivity";

    private static boolean initialized = true;

    /**
     * Carry a sound request across permission dialogs and the system settings screen:
     * pendingRequestCode holds the RQ_ code, pendingRingtoneType holds the playlist index passed
     * from the context menu. -1 in either means nothing is pending, and every outcome path resets
     * both.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;

    /**
     * Text shown by the track-info dialog. applyTrackInfo fills these, onPrepareDialog reads them,
     * and onSaveInstanceState stores them so the dialog can be refilled after the activity is
     * recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; it is saved with
     * instance state and compared against the no_track string by the service receiver.
     */
    private String statusText;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerMode playbackMode = PlayerMode.STREAM;

    /**
     * Taken from the LocalBinder's reference on connect and kept after onStop unbinds, until
     * onDestroy clears it; it can be null at any point, so each use checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * audioCacheService stays null until cacheServiceConnection connects; cache actions then call
     * it directly, and otherwise fall back to starting AudioCacheService with an intent.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;
    private CacheService cacheStatusHandler;
    /**
     * bindRequested marks that bindService was called, serviceBound that the connection arrived.
     * onStart binds only when both are false, and onStop unbinds when either is true and clears
     * both, so each bind is paired with one unbind.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, so task callbacks post their dialog changes
     * through it onto that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Adopts the service when it connects, reconciles the playlists held by activity and service,
     * then runs any pending autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a LocalBinder, or the cast throws. The referenced service may
            // still come back null, so every use below checks audioService first.
            audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
            serviceBound = true;
            // Title, time and play or pause state are refreshed before the paused check, so a
            // paused track shows its position while it blinks.
            updatePlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                startBlink();
            }
            // With a non-empty service playlist, the activity takes the service's instance only
            // when isSameAs holds, so both sides share one object and one cursor; a different
            // service playlist is left as it is.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setStartPaused(false);
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The playlist is handed over with start-paused off; binding alone never starts
                    // audio.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setStartPaused(false);
                }
                // An index from the launch intent wins over autoplay-at-start. Both are cleared
                // after use, so a later reconnection, such as after onStop and onStart, does not
                // restart playback.
                if (autoPlayIndex >= 0) {
                    playTrackAt(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayOnStart = false;
                    return;
                }
                if (autoPlayOnStart) {
                    playTrackAt(0);
                    autoPlayOnStart = false;
                }
            }
        }

        // Only serviceBound is cleared; audioService keeps its last reference, so the null checks
        // elsewhere still pass until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect it points the cache service at two fixed cache files, switchCache first and
     * loadIfNotNotFound second; on disconnect it clears the bound flag and cacheStatusHandler but
     * leaves audioCacheService set.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.loadIfNotNotFound("Radio250700_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheStatusHandler = null;
        }
    };

    // Toggles the visibility of the current time view while playback is paused
    private RepeatingTimer blinker = new RepeatingTimer(new Runnable() {
        // Each tick shows the view when blinkVisible is true and hides it otherwise, then flips
        // the flag, so visibility alternates from tick to tick.
        @Override
        public final void run() {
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

    /**
     * Reads the service position on each run and reposts itself after 1000 ms only while the
     * service reports playing, so the loop ends on its own after a pause or stop. A position of -1
     * is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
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
                        seekBar.postDelayed(Radio250700.this.progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar, only the time text changes and the repost goes through
                // currentTimeView instead.
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(Radio250700.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * True only when the service and playlist both exist and the service holds the same playlist;
     * most UI reactions to playback depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    private Toast toast = null;

    /**
     * One Toast is created and reused, so repeated calls replace the text instead of queueing new
     * toasts; null or empty text shows nothing.
     */
    private void showToast(String text) {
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

    private SharedPreferences getPrefs() {
        return getSharedPreferences(LOCAL_PREFS, MODE_PRIVATE);
    }

    /**
     * Precedence: saved preference, then the local playlist's mode, then the service's, then
     * SEQUENTIAL. A stored value must be a PlayMode constant name, as setPlaylistMode writes,
     * because valueOf throws on anything else.
     */
    private Playlist.PlayMode getPlaylistMode() {
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.PlayMode result = savedMode != null ? Playlist.PlayMode.valueOf(savedMode) : null;
        if (result == null) {
            if (playlist != null) {
                result = playlist.playMode;
            } else if (audioService != null) {
                result = audioService.getPlayMode();
            } else {
                result = Playlist.PlayMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Falls back to OFF when nothing is stored; as in getPlaylistMode, the stored string must be a
     * constant name for valueOf.
     */
    private Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    /**
     * Null until resources or the playlist manager provide one. It is replaced wholesale by
     * manager broadcasts and may be swapped for the service's instance on connect.
     */
    private Playlist playlist;

    /**
     * A color of -1 means take the primary color of the toolbar_theme attribute; when that theme
     * is missing, accentColor keeps its previous value. contrastColor starts as the accent and is
     * derived from it only when the theme exists. For example, onCreate passes -1 and gets the
     * theme color, while onToolbarSwatchReady passes a concrete text color.
     */
    private void applyToolbarColors(int toolbarColor) {
        if (toolbarColor == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, themeId));
            }
        } else {
            accentColor = toolbarColor;
        }
        contrastColor = accentColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            contrastColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, themeId), accentColor);
        }
        // Apply color to button drawables and texts
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The pause button shows only when playing is true and the service plays this playlist, and
     * the play button shows otherwise, so exactly one of the two is visible when both views exist.
     * For instance, playing true on another playlist still shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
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

    /**
     * The intent carries only the action and file name; the playlist itself is handed over through
     * the manager's static setter, which is set before startService so it is in place when the
     * request is handled.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev665279.app896739.Radio250700.PlaylistManager.action.SAVE", null,
                this, Radio250700_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev665279.app896739.PlaylistManager.extra.FILENAME", "Radio250700_playlist.json");
        Radio250700_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * maxAgeMillis goes along with the file name; onCreate passes one day, or 0 while track info
     * is open, and onRestart passes one day. PlaylistManagerReceiver handles the PLAYLIST_LOADED
     * and PLAYLIST_NOT_LOADED replies.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev665279.app896739.Radio250700.PlaylistManager.action.LOAD", null,
                this, Radio250700_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev665279.app896739.PlaylistManager.extra.FILENAME", "Radio250700_playlist.json");
        intent.putExtra("com.mivorio.dev665279.app896739.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Both are set up in onCreate; layoutManager also provides the first visible row for
     * saveListState and restoreScrollPosition.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * A negative index from the adapter is ignored instead of being passed to playTrackAt.
     */
    @Override
    public final void onTrackClick(int index) {
        if (index < 0) {
            return;
        }
        playTrackAt(index);
    }

    /**
     * Each item's id is the track index and its group id the action, as decoded by
     * onContextItemSelected. An invalid index adds no items at all; a null track gets the generic
     * title and no info entry.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem track = playlist.getItem(index);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, the same check setItemAsSound repeats
            // later.
            if (ringtoneEnabled && isTelephonyAvailable()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * A null view is ignored, and ids without a case do nothing.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            switch (view.getId()) {
                // Hands the playlist to the service and starts PLAY at the playlist's current
                // index, or 0 with no playlist. Nothing happens until the service is connected.
                case R.id.play: {
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this,
                                audioService.getClass());
                        int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.mivorio.dev665279.app896739.extra.TRACK_INDEX", index);
                        intent.putExtra("com.mivorio.dev665279.app896739.extra.PLAYER_TYPE", 3);
                        startService(intent);
                    }
                }
                break;
                // Pause and stop go straight to the service, whichever playlist it is playing.
                case R.id.pause: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
                case R.id.stop: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
                // When the service plays this playlist, the service moves to the previous track;
                // otherwise only the local cursor moves and the list redraws to show the new
                // current row.
                case R.id.prev: {
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getPrevAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
                case R.id.next: {
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.moveToNext(Playlist.MoveReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
                // Any mode other than SEQUENTIAL counts as on, so a tap always lands on SEQUENTIAL
                // or SHUFFLE.
                case R.id.indicator_shuffle: {
                    Playlist.PlayMode playlistMode = getPlaylistMode();
                    if (playlistMode == Playlist.PlayMode.SEQUENTIAL) {
                        playlistMode = Playlist.PlayMode.SHUFFLE;
                        String message = getString(R.string.audio_shuffle_is_on);
                        setPlaylistMode(playlistMode, message);
                    } else {
                        playlistMode = Playlist.PlayMode.SEQUENTIAL;
                        String message = getString(R.string.audio_shuffle_is_off);
                        setPlaylistMode(playlistMode, message);
                    }
                }
                break;
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the new
                // mode.
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF: {
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            String message = getString(R.string.repeating_current_song);
                            setRepeatMode(repeatMode, message);
                        }
                        break;
                        case ONE_TRACK: {
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            String message = getString(R.string.repeating_all_songs);
                            setRepeatMode(repeatMode, message);
                        }
                        break;
                        case ALL_TRACKS: {
                            repeatMode = Playlist.RepeatMode.OFF;
                            String message = getString(R.string.repeat_is_off);
                            setRepeatMode(repeatMode, message);
                        }
                        break;
                        default:
                            break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Applies the mode to the service, the local playlist and the preferences. commit writes
     * synchronously, so the next getRepeatMode already sees the value; options-menu calls pass a
     * null message and so show no toast.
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
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Updates the local playlist and the service's playlist object separately, since they may be
     * different instances, then persists the mode for getPlaylistMode.
     */
    private void setPlaylistMode(Playlist.PlayMode playbackOrder, String message) {
        if (playlist != null) {
            playlist.playMode = playbackOrder;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.playMode = playbackOrder;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playbackOrder.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Order matters here: the controls stub is inflated before the buttons are looked up, and
     * recyclerView exists before refreshPlaylistView can show any playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must exist before onStart registers the receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio250700_activity_title);

        // The controls layout is swapped into the stub and inflated; if inflation yields no view,
        // the stub is hidden.
        ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated view keeps the id set in radio_controls rather than taking
            // the stub's id.
            controls.setInflatedId(View.NO_ID);
            View controlsView = controls.inflate();
            if (controlsView == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // All three button listeners route to onClick, which switches on the view id.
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

        // Initialize the list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true); // Improve performance if size doesn't change
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once, since the field starts at -1.
        if (activityLabelId == -1) {
            activityLabelId = ActivityStateResolver.resolveId(this);
        }

        // The local flag also turns true when a fetch was in progress, while the field keeps the
        // saved value; the local value only affects the max-age choice below.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7HTML);
            // A track whose info fetch was interrupted is restored, so onPrepareDialog for the
            // progress dialog can start it again.
            pendingTrackInfo = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingTrackInfo != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // Restoring the status text puts the last title back on screen before the service
            // reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // progressRunning lets onCreateOptionsMenu resume a refresh animation that was running
            // before recreation.
            progressRunning = savedInstanceState.getBoolean(PROGRESS_RUNNING);
            refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
        }

        // The launching intent can name a track to autoplay; -1 means none.
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            autoPlayIndex = intent.getIntExtra(AUTOPLAY_TRACK_INDEX, -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay from the first track happens only on a fresh launch that did not come from a
        // notification. A rotation brings savedInstanceState and so never autoplays.
        autoPlayOnStart = (savedInstanceState == null && !fromNotification);

        // When the manager is idle, an expandable playlist is loaded from its saved file, and a
        // plain one is built directly from the resource arrays and shown at once. When the manager
        // is already loading, no new request is sent.
        if (!Radio250700_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio250700_track_types, R.array.Radio250700_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                long maxAgeMillis;
                if (!this.showingTrackInfo && !showingTrackInfo) {
                    // One day. 0 is used while track info is up.
                    maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                } else {
                    maxAgeMillis = 0L;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // Titles, descriptions and types come from parallel resource arrays; the saved
                // shuffle and repeat modes are applied before build.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.source = "Radio250700/radio_playlist_3";
                Playlist.PlaylistExpander resourceExpander = expander.setTracks(this,
                        R.array.Radio250700_track_files,
                        R.array.Radio250700_track_titles,
                        R.array.Radio250700_track_descriptions,
                        R.array.Radio250700_track_types);
                resourceExpander.type = Playlist.PlaylistType.AUTOMATIC;
                resourceExpander.playMode = getPlaylistMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            // Flags are recomputed only on a fresh start; after recreation the values restored
            // above stay.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio250700_track_types, R.array.Radio250700_track_files);
                refreshNeeded = playlistExpandable;
            }
            // An expansion that is already running gets its refresh animation back.
            if (Radio250700_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The content ad goes into contentAdLayout; onDelayedAdLoad repeats the same call.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adLayout, AdSettings.AdPlacement.CONTENT);

        // The current display rotation is recorded in lastRotation.
        final Display disp = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (disp != null) {
            lastRotation = disp.getRotation();
        }

        // Passing -1 takes the toolbar colors from the theme until onToolbarSwatchReady supplies
        // real ones.
        applyToolbarColors(-1);
    }

    /**
     * The menu item id carries the playlist index and the group id selects the action. Groups 1 to
     * 4 and 6 are the ones added in onCreateTrackMenu. Any other group, or an id of -1,
     * goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int index = menuItem.getItemId();
        if (index != -1) {
            int groupId = menuItem.getGroupId();
            switch (groupId) {
                // Groups 15 and 14 both just play the selected track.
                case 15: {
                    playTrackAt(index);
                }
                break;
                case 14: {
                    playTrackAt(index);
                }
                break;
                // Deletes the cached copy of the track, directly when the cache service is bound,
                // otherwise through a DELETE intent.
                case 19: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev665279.app896739.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev665279.app896739.extra.FROM_URI", selectedItem.url);
                                startService(intent);
                            } else {
                                audioCacheService.deleteCache(selectedItem.url);
                            }
                        }
                    }
                }
                break;
                // Cancelling a download needs the bound cache service; without it this does
                // nothing.
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.url);
                        }
                    }
                }
                break;
                // Downloads only downloadable, non-live items; the fallback intent sets AUTOPLAY
                // to false so the download does not start playback.
                case 12: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev665279.app896739.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev665279.app896739.extra.FROM_URI", selectedItem.url);
                                intent.putExtra("com.mivorio.dev665279.app896739.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.downloadItem(selectedItem.url);
                            }
                        }
                    }
                }
                break;
                // Download-then-play: a PLAY intent for this track is wrapped in a PendingIntent
                // and given either to the cache service or to a DOWNLOAD intent with AUTOPLAY
                // true, to be fired later.
                case 11: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            // A fresh request code from IdGenerator keeps this PendingIntent
                            // distinct from others built for the same service, since
                            // PendingIntents with equal intents and request codes are shared and
                            // extras do not count toward that equality.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String selectedTitle = selectedItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev665279.app896739.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev665279.app896739.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.mivorio.dev665279.app896739.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev665279.app896739.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev665279.app896739.extra.PLAYLIST_MANAGER_PREFIX", Radio250700_PlaylistManager.getActionPrefix());
                            if (selectedTitle != null && !selectedTitle.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev665279.app896739.extra.TITLE", selectedTitle);
                            }
                            // The playlist manager's load intent for the same file rides along as
                            // its own PendingIntent extra.
                            Intent loadIntent = Radio250700_PlaylistManager.createLoadIntent(this, "Radio250700_playlist.json");
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                            playIntent.putExtra("com.mivorio.dev665279.app896739.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(selectedItem.url, false, true, pendingIntent);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev665279.app896739.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev665279.app896739.extra.FROM_URI", selectedItem.url);
                                    intent.putExtra("com.mivorio.dev665279.app896739.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev665279.app896739.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
                case 18: {
                    if (audioService != null && playlist != null) {
                        // Stop-and-reset only touches the service when it is playing this playlist
                        // and the index is its current track. Otherwise only the cached progress is reset,
                        // and only if the cache service is bound.
                        boolean usingThisPlaylist = (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index));
                        boolean handled = false;

                        if (usingThisPlaylist) {
                            audioService.playerType = 3;
                            audioService.setStartPaused(false);
                            audioService.releasePlayer();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUrl(index), 0);
                            }
                            handled = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUrl(index), 0);
                            handled = true;
                        }

                        if (handled) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
                // Stop and pause in groups 17 and 16 act only on the track the service is
                // currently playing from this playlist.
                case 17: {
                    if (audioService != null && playlist != null) {
                        boolean usingThisPlaylist = (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index));

                        if (usingThisPlaylist) {
                            audioService.playerType = 3;
                            audioService.setStartPaused(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
                case 16: {
                    if (audioService != null && playlist != null) {
                        boolean usingThisPlaylist = (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index));

                        if (usingThisPlaylist) {
                            audioService.playerType = 3;
                            audioService.setStartPaused(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
                // Only records the track and opens the progress dialog; onPrepareDialog starts the
                // actual fetch.
                case 6: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            pendingTrackInfo = track;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                }
                break;
                // Shares a text describing the track through the system share sheet; the
                // activity-name fallback applies when the description is empty.
                case 4: {
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(index);
                            if (track != null) {
                                String text = describeTrack(track);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, ActivityStateResolver.resolveName(this, activityLabelId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                }
                break;
                // Groups 3, 2 and 1 set the track as alarm, notification or ringtone. Without
                // write-settings access, the user is first sent through
                // requestWriteSettingsPermission, and onActivityResult resumes the request.
                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setAsSoundAfterPermission(RQ_ALARM_SOUND, index);
                        } else {
                            requestWriteSettingsPermission(RQ_ALARM_SOUND, index);
                        }
                    }
                }
                break;
                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setAsSoundAfterPermission(RQ_NOTIFICATION_SOUND, index);
                        } else {
                            requestWriteSettingsPermission(RQ_NOTIFICATION_SOUND, index);
                        }
                    }
                }
                break;
                case 1: {
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setAsSoundAfterPermission(RQ_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(RQ_RINGTONE, index);
                        }
                    }
                }
                break;
                default: {
                    return super.onContextItemSelected(menuItem);
                }
            }
            // All groups in the switch report handled, even when a null check left them with
            // nothing to do.
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * refreshNeeded decides whether the refresh menu item is kept; progressRunning remembers a
     * refresh animation requested before that item existed; playlistExpandable tells whether the
     * playlist comes from the manager rather than directly from resources.
     */
    private boolean refreshNeeded;
    private boolean progressRunning;
    private MenuItem refreshMenuItem;
    private boolean playlistExpandable;

    /**
     * Without a menu item yet, the request is stored in progressRunning and replayed by
     * onCreateOptionsMenu; with one, the action view expands at once and the pending flag is
     * cleared.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressRunning = false;
        } else {
            progressRunning = true;
        }
    }

    /**
     * Clears progressRunning in both cases, so a pending request does not start after the work has
     * ended.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRunning = false;
    }

    /**
     * The adapter is created on the first call and later only given the new playlist, so row views
     * and listeners are kept. The scroll position is restored, then any autoplay runs.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio250700));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        // Both autoplay flags survive when the service or playlist is missing, so
        // onServiceConnected can still act on them.
        if (playlist != null && audioService != null) {
            // An explicit index plays only when the service is stopped, or paused on a different
            // playlist, so returning to the screen does not interrupt what is already playing.
            // Example: paused on this same playlist, nothing plays but both flags are still
            // cleared.
            if (autoPlayIndex >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else {
                // Without an index, autoplay starts track 0 under the same condition.
                if (!autoPlayOnStart) {
                    return;
                }
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * Ids for the managed dialogs: 2 shows the info, 3 is the progress dialog shown while info is
     * fetched.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GET_TRACK_INFO = 3;
    /**
     * True while the info dialog is visible; OK and cancel clear it, and onSaveInstanceState reads
     * the dialog's scroll position only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The running fetch, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    InfoTask trackInfoTask;
    private View trackInfoView;
    /**
     * Track whose info is being fetched; non-null means a fetch is pending, and it is saved as a
     * Parcelable across recreation.
     */
    AudioItem pendingTrackInfo;
    /**
     * A live stream whose URL equals this value gets empty info without a fetch. The value is
     * saved and restored with instance state, and it is volatile so a write from another thread is
     * seen here.
     */
    volatile String lastBadHtml;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // The view is inflated once and kept in trackInfoView, so onPrepareDialog and
            // onSaveInstanceState can reach its children later.
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            break;
            // An indeterminate spinner; cancelling it cancels the task and removes the dialog so
            // it is built fresh next time. With no task running, cancel does nothing extra.
            case DIALOG_GET_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfo = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
            }
            break;
            default: {
                dialog = super.onCreateDialog(id);
            }
            break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section (artist, album, year, Shoutcast and description) is shown only when its
        // text is non-empty, and its heading and divider follow the text. An empty title falls
        // back to track_has_no_title.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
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
                        // Posting the scroll lets it run after the new text is laid out, restoring
                        // the offset saved before recreation.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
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
        } else if (id == DIALOG_GET_TRACK_INFO) {
            final AudioItem track = pendingTrackInfo;
            // A null pending track leaves only the progress dialog to dismiss, which happens at
            // the end.
            if (track != null) {
                // Live streams use StreamInfoTask unless their URL equals lastBadHtml. In that
                // case the dialog opens at once with empty info.
                if (track.type.isLiveStream()) {
                    if (canFetchTrackInfo(track.url)) {
                        pendingTrackInfo = track;
                        InfoTask.ResultHandler shoutcastCallback = new InfoTask.ResultHandler() {
                            @Override
                            public void onSuccess(TrackInfo trackInfo) {
                                onTrackInfoReady(track, trackInfo);
                            }
                        };
                        StreamInfoTask shoutcastTask = new StreamInfoTask(shoutcastCallback);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{track.url});
                        return;
                    }
                    onTrackInfoReady(track, TrackInfo.none());
                    return;
                }
                // Non-live tracks read their metadata either from a bundled asset file or, for any
                // other location, from the URL.
                pendingTrackInfo = track;
                InfoTask.ResultHandler callback = new InfoTask.ResultHandler() {
                    @Override
                    public void onSuccess(TrackInfo trackInfo) {
                        onTrackInfoReady(track, trackInfo);
                    }
                };
                if (track.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    trackInfoTask = assetTask;
                    try {
                        String uri = track.url;
                        String folder = playlist.audioFolder;
                        // Example: folder audio and url a.mp3 give audio/a.mp3; a null or empty
                        // folder leaves a.mp3 as the path.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfo = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_GET_TRACK_INFO);
                                    applyTrackInfo(track, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }
                // Every other non-live track fetches its metadata from the URL through
                // ShoutcastInfoTask.
                ShoutcastInfoTask urlTask = new ShoutcastInfoTask(callback);
                trackInfoTask = urlTask;
                urlTask.execute(new String[]{track.url});
                return;
            }
            // The removal is posted to handler, so it runs after this preparation returns.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GET_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * A null URL also counts as not fetchable.
     */
    private boolean canFetchTrackInfo(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Called from task callbacks. The task and pending track are cleared at once, and the dialog
     * swap (progress dialog out, info dialog in, scroll reset to the top) is posted to handler's
     * thread.
     */
    void onTrackInfoReady(final AudioItem track, final TrackInfo trackInfo) {
        trackInfoTask = null;
        pendingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    applyTrackInfo(track, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Checks run in order: storage mounted, playlist present, valid item, not a live stream, and a
     * phone radio for ringtones; each failure shows its own toast. The work itself goes to
     * SetRingtoneService, whose result broadcasts SetRingtoneReceiver is registered for.
     */
    private void setItemAsSound(int index, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            AudioItem selectedItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (selectedItem == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            if (selectedItem.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                return;
            }
            if (!isTelephonyAvailable() && soundType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev665279.app896739.SetRingtoneService.AUDIO_ITEM", selectedItem);
            intent.putExtra("com.mivorio.dev665279.app896739.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
            intent.putExtra("com.mivorio.dev665279.app896739.SetRingtoneService.RINGTONE_TYPE", soundType);
            startService(intent);
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException, so callers pass only those constants.
     */
    private String getSoundTypeName(int soundType) {
        int resId = 0; // Ensure a value
        switch (soundType) {
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                }
                break;
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                }
                break;
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                }
                break;
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
                }
        }
        return getString(resId);
    }

    /**
     * With real info, the description is appended to the title after a blank line, and the status
     * and listener lines go into the Shoutcast section. Artist, album and year are blanked, so
     * those sections are hidden. TrackInfo.none() is compared by identity and counts as no info.
     */
    private void applyTrackInfo(final AudioItem track, TrackInfo trackInfo) {
        String trackTitle;
        String trackInfoText;
        int resId;
        if (trackInfo != null && trackInfo != TrackInfo.none()) {
            String newLine = System.getProperty("line.separator");
            // Example: track title Station and song title News give Station, a blank line, then
            // News; an empty song title leaves just Station.
            if (trackInfo.getSongTitle().length() > 0) {
                trackTitle = track.title + newLine + newLine
                        + trackInfo.getSongTitle();
            } else {
                trackTitle = track.title;
            }
            // Any nonzero serverStatus reads as online; the listener counts and bitrate fill the
            // following lines.
            resId = (trackInfo.serverStatus != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline;
            trackInfoText = getString(resId) + newLine
                    + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)
                    + newLine
                    + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
                    + newLine
                    + getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
                    + newLine
                    + getString(R.string.metadata_bitrate, trackInfo.bitrate);
        } else {
            trackTitle = track.title;
            trackInfoText = "";
        }
        trackInfoTitle = trackTitle;
        trackInfoShoutcast = trackInfoText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description always comes from the playlist item, never from the fetched info.
        trackInfoDescription = track.description;
    }

    /**
     * Moves the playlist cursor first, then looks the item up through the adapter, so nothing
     * plays while there is no adapter or the adapter has no item at that index.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            // Start-paused is turned off first, and the PLAY intent then carries the index that
            // starts playback.
            audioService.setStartPaused(false);

            // The PLAY intent starts the service; when the activity is not yet bound, the same
            // intent also binds it, and onServiceConnected refreshes the UI later.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev665279.app896739.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing trackTitleView makes updatePlaybackUi fetch the now-playing text from the
            // service again.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Runs only while the service plays this playlist. The title is refreshed only when
     * trackTitleView is null, the time comes from the service with -1 shown as 0:00, and
     * progressUpdater starts when playing.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getCurrentPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void startBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Acts only when the time view is known, and forces it visible so the last tick cannot leave
     * it hidden.
     */
    private void stopBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only when the cache service is bound, the path is non-empty and the file mapped through
     * getItemPath exists; this touches the disk, and CacheSyncTask calls it from its background
     * thread.
     */
    private boolean isCachedFile(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getItemPath(path)).exists();
    }

    /**
     * Devices without a TelephonyManager are treated as having telephony; otherwise
     * PHONE_TYPE_NONE means no phone radio.
     */
    private boolean isTelephonyAvailable() {
        boolean result = true; // Default is true for tablets...
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    /**
     * Below Android M the result is always true; from M on it is Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.System.canWrite(this))
                || (Build.VERSION.SDK_INT < Build.VERSION_CODES.M);
    }

    /**
     * autoPlayOnStart asks for track 0 once service and playlist are ready; it is cleared after
     * the first autoplay decision.
     */
    private boolean autoPlayOnStart;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;
    /**
     * Track named by the launch intent, -1 for none; reset to -1 once used.
     */
    private int autoPlayIndex = -1;
    private int lastRotation = -1;

    /**
     * Builds the text for sharing a track. Example: title Song, artist A, no album, year 1999
     * gives Song (A, 1999); with no title the URL alone is used; a web URL is appended after a
     * space. The result is always wrapped in the listening_to string, even for a null track.
     */
    private String describeTrack(AudioItem track) {
        String trackInfo = "";
        if (track != null) {
            String trackTitle = track.title;
            if (trackTitle == null || trackTitle.length() <= 0) {
                if (track.url != null && track.url.length() > 0) {
                    trackInfo = track.url;
                }
            } else {
                String trackArtist = track.artist;
                String trackAlbum = track.album;
                String trackYear = track.year;
                boolean hasTrackArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasTrackAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasTrackYear = trackYear != null && trackYear.length() > 0;
                if (hasTrackArtist || hasTrackAlbum || hasTrackYear) {
                    trackInfo = track.title + " (";
                    if (hasTrackArtist) {
                        trackInfo += trackArtist;
                        if (hasTrackAlbum) {
                            trackInfo += ", " + trackAlbum;
                        }
                        if (hasTrackYear) {
                            trackInfo += ", " + trackYear;
                        }
                    } else if (hasTrackAlbum) {
                        trackInfo += trackAlbum;
                        if (hasTrackYear) {
                            trackInfo += ", " + trackYear;
                        }
                    } else if (hasTrackYear) {
                        trackInfo += trackYear;
                    }
                    trackInfo += ")";
                } else {
                    trackInfo = track.title;
                }
                if (track.isWebUrl()) {
                    if (trackInfo.length() > 0) {
                        trackInfo += " ";
                    }
                    trackInfo += track.url;
                }
            }
        }
        return getString(R.string.listening_to, trackInfo);
    }
    /**
     * The second argument is the playlist index, stored in pendingRingtoneType. Without storage
     * permission, a rationale dialog may come first, and the request then uses the RQ_ code so
     * onRequestPermissionsResult knows which sound type to set. With permission, the code maps to
     * a RingtoneManager type at once and the pending values are cleared.
     */
    private void setAsSoundAfterPermission(int requestCode, int type) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = type;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String permissionRationale = getString(R.string.file_save_permission_request);
                showConfirmDialog(permissionRationale,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // pendingRequestCode still holds the RQ_ code stored
                                        // above, so the result is routed to the right sound type.
                                        ActivityCompat.requestPermissions(Radio250700.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                    }
                                    break;
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                    }
                                    break;
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            switch (requestCode) {
                case RQ_RINGTONE: {
                    setItemAsSound(type, RingtoneManager.TYPE_RINGTONE);
                }
                break;
                case RQ_NOTIFICATION_SOUND: {
                    setItemAsSound(type, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
                case RQ_ALARM_SOUND: {
                    setItemAsSound(type, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Stores the request, explains the need, and on OK opens the system write-settings screen for
     * this package. onActivityResult then rechecks access and resumes through
     * setAsSoundAfterPermission; cancel and dismissal drop the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int type) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = type;

        String permissionRationale = getString(R.string.write_settings_permission_request);
        showConfirmDialog(permissionRationale,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                Uri uri = Uri.parse("package:com.mivorio.dev665279.app896739");
                                intent.setData(uri);
                                startActivityForResult(intent, RQ_WRITE_SETTINGS_PERMISSION);
                            }
                            break;
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                            break;
                            default: {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                }
        );
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument.
     */
    private void showConfirmDialog(String bodyText, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(bodyText)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * The time view is looked up the first time it is needed and cached.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * statusText is updated even when no title view exists, so the text still survives recreation.
     */
    private void setTrackTitle(String titleText) {
        statusText = titleText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    /**
     * The only place that looks up the seek bar; until it runs, the seek-bar paths in
     * progressUpdater and the receiver are skipped.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * True only for the MEDIA_MOUNTED state; read-only storage counts as unavailable.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Only the write-settings screen is handled here. With access granted and both pending values
     * set, the sound request resumes; otherwise it is dropped. super still receives every result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RQ_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    setAsSoundAfterPermission(pendingRequestCode, pendingRingtoneType);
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

    /**
     * The share item is forced into the toolbar with its icon when enabled. The refresh item stays
     * only when refreshNeeded, and a refresh animation requested earlier starts now that the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Loads the content ad again into the same layout when the base class signals a delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.AdPlacement.CONTENT);
    }

    /**
     * Cancels any info fetch and drops the service reference; unbinding already happened in
     * onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handled items skip super; the repeat items do nothing without a playlist, and the two
     * shuffle items change the mode but still fall through to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // Always shows the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh: {
                saveListState();
                expandPlaylist();
                handled = true;
            }
            break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String text = "";
                // The service's now-playing text is preferred unless it equals no_track, with the
                // current item's web URL appended. Without a current track, the playlist's current
                // item is described instead, and the activity name is the last fallback.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isWebUrl()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeTrack(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, ActivityStateResolver.resolveName(this, activityLabelId)) : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
            }
            break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlayMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlayMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The first visible row and playback cursor are saved on every pause; restoreScrollPosition
     * reads the row back.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingConfig = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * pendingRingtoneType holds the playlist index here. The sound is set only when the first
     * permission was granted, and the pending values are cleared after every result, including
     * denials and codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RQ_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case RQ_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case RQ_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * For an expandable playlist, the manager's stored status decides what happens on return:
     * EXPANDED asks for expansion again, SAVED reloads the file with a one-day max age, and any
     * other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Radio250700_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

    /**
     * Marks that the activity is being recreated with retained state; onPause clears it again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The info dialog's scroll offset is read only while it is visible; otherwise the last known
     * value is saved. pendingTrackInfo is written only when set, and so restores as null
     * otherwise.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfo != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrackInfo);
        }
        outState.putString(LAST_BAD_7HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(PROGRESS_RUNNING, progressRunning);
        outState.putBoolean(NEED_REFRESH, refreshNeeded);
        outState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        playbackMode = PodcastPreferences.getPlayerMode(this);
        // Binding uses the START action with the player type, and bindRequested is set before the
        // call so a second onStart before connection does not bind again.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev665279.app896739.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev665279.app896739.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null, and onStop unregisters and
        // nulls it, keeping registrations one to one.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app896739.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev665279.app896739.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev665279.app896739.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev665279.app896739.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev665279.app896739.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app896739.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev665279.app896739.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app896739.Radio250700.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev665279.app896739.Radio250700.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev665279.app896739.Radio250700.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev665279.app896739.Radio250700.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev665279.app896739.Radio250700.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        // audioService may still hold the reference from an earlier connection, so the UI can
        // refresh before the new bind completes.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on every stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Radio250700_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds whenever a bind was requested, even if the connection never arrived, and clears
        // both flags so onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Views are dropped so they are looked up again; stopRefreshAnimation also clears any
        // pending animation request.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A background of -1 leaves the controls untouched; the text color always goes to
     * applyToolbarColors, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns playlist manager replies into UI updates: LOADED and EXPANDED adopt the manager's
     * playlist, NOT_LOADED starts expansion, and ERROR stops the animation when expansion failed.
     * SAVED needs nothing here.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev665279.app896739.Radio250700.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the service with the old
                // playlist; a service without any playlist counts as the same.
                boolean isSamePlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayMode playbackOrder = getPlaylistMode();
                Playlist currentPlaylist = Radio250700_PlaylistManager.getCurrentPlaylist();
                // The new playlist takes the saved modes, is merged with the service's current
                // track, shown and saved again, and goes to the service only when the service held
                // the old list or none.
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = playbackOrder;
                    mergePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.mivorio.dev665279.app896739.Radio250700.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing saved or fresh enough was found, so the manager rebuilds the playlist
                // from resources.
                expandPlaylist();
            } else if ("com.mivorio.dev665279.app896739.Radio250700.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as LOADED but without saving here, since the expand request already
                // carries SAVE_AFTER_EXPANDING; the refresh animation stops afterwards.
                boolean isSamePlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayMode playbackOrder = getPlaylistMode();
                Playlist currentPlaylist = Radio250700_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = playbackOrder;
                    mergePlaylist(playlist);
                    refreshPlaylistView();
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if (!"com.mivorio.dev665279.app896739.Radio250700.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev665279.app896739.Radio250700.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status must be a PlaylistStatus name because valueOf throws otherwise; only
                // ERROR_EXPANDING has an effect.
                String status = intent.getStringExtra("com.mivorio.dev665279.app896739.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                        }
                        break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored while the service plays another playlist or none, so only
            // playback of this list changes these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev665279.app896739.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev665279.app896739.extra.STATE");
                switch (AudioService.PlayerState.valueOf(state)) {
                    // Preparing already shows the pause button, resets progress and takes the new
                    // title.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // A stop clears the title unless it shows no_track.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                // After any state change the list redraws so rows can reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // A missing position extra counts as 0.
            if ("com.mivorio.dev665279.app896739.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev665279.app896739.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                    return;
                }
                int position = intent.getIntExtra("com.mivorio.dev665279.app896739.extra.SEEK_POSITION", 0);
                setCurrentTimeText(TimeFormatter.format(position));
                return;
            }
            // An empty or missing text becomes no_track; a non-empty text arriving while stopped
            // blanks the title, unless the title currently shows no_track.
            if ("com.mivorio.dev665279.app896739.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev665279.app896739.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
                return;
            }
            if (!"com.mivorio.dev665279.app896739.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev665279.app896739.broadcast.ERROR".equals(action)) {
                // Error messages replace the title; TRACK_CHANGED needs nothing.
                String errorMessage = intent.getStringExtra("com.mivorio.dev665279.app896739.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Both callers pass the field itself, so the parameter and this.playlist are the same object
     * there. A service playlist that neither matches nor isSameAs this one keeps the service as it
     * is; otherwise the service's current track is located in the new list, its player state
     * copied over, and the list handed to the service.
     */
    private void mergePlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    // Example: after a reload, index 3 of the service playlist no longer holds the
                    // service's current item; the item is then searched by identity, then by URL,
                    // and found at 5, which becomes the new cursor. Not found leaves -1 and the
                    // cursor unchanged.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        // Find the track the service is currently on in the new playlist
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = playlist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = playlist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (playlist.isValidIndex(trackIndex)) {
                        playlist.setCurrentIndex(trackIndex);
                    }
                }
                // With any service playlist, the player state is copied even when the lists
                // matched.
                playlist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    /**
     * Reads the saved first visible row from the activity's own preferences, 0 when absent.
     */
    private void restoreScrollPosition() {
        final SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
        if (state != null) {
            int firstVisibleItem = state.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItem);
            }
        }
    }

    /**
     * NO_POSITION, when no row is fully visible, is stored as 0. The player state and cursor are
     * saved alongside when a playlist exists; only the row is read back in this class. commit
     * writes synchronously.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }
            final SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
            if (state != null) {
                final SharedPreferences.Editor editor = state.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, firstVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The playlist set on the manager here has source, type, modes and owner but no tracks; the
     * track arrays travel as resource ids for the manager to fill.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev665279.app896739.Radio250700.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio250700_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.source = "Radio250700/radio_playlist_3";
        expander.type = Playlist.PlaylistType.AUTOMATIC;
        expander.playMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Radio250700_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev665279.app896739.PlaylistManager.extra.FILES_RES_ID", R.array.Radio250700_track_files);
        intent.putExtra("com.mivorio.dev665279.app896739.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio250700_track_titles);
        intent.putExtra("com.mivorio.dev665279.app896739.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio250700_track_descriptions);
        intent.putExtra("com.mivorio.dev665279.app896739.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio250700_track_types);
        // The result is written to the same file name that loadPlaylist and savePlaylist use.
        intent.putExtra("com.mivorio.dev665279.app896739.PlaylistManager.extra.FILENAME", "Radio250700_playlist.json");
        intent.putExtra("com.mivorio.dev665279.app896739.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The animation runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives, or until onStop.
        startRefreshAnimation();
    }

    /**
     * Codes 1 to 3 double as storage-permission request codes and select the sound type; 50 tags
     * the write-settings screen result.
     */
    private static final int RQ_NOTIFICATION_SOUND = 2;
    private static final int RQ_ALARM_SOUND = 3;
    private static final int RQ_RINGTONE = 1;
    private static final int RQ_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Keys for the saved instance state bundle, except LIST_INDEX, which keys the activity
     * preferences, and AUTOPLAY_TRACK_INDEX, which is a launch intent extra.
     */
    private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String PROGRESS_RUNNING = "StartProgressWhenActionReady";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATUS_TEXT = "StatusText";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String LIST_INDEX = "listIndex";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String NEED_REFRESH = "NeedRefreshAction";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String AUTOPLAY_TRACK_INDEX = "AutoPlayTrack";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_BAD_7HTML = "LastBad7Html";

    /**
     * Reconciles each playlist item's cache entry with the network, the files on disk and the
     * service's playback state, and redraws the list when anything changed. It reads activity
     * fields from the background thread, so activity must be assigned before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio250700 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean hasChanged = false;
            Radio250700 activity = this.activity;
            Playlist playlist = activity.playlist;
            // Without a bound cache service or a playlist, nothing is checked and false is
            // returned.
            if (playlist != null && activity.audioCacheService != null) {
                boolean onWifi = NetworkUtils.isOnWifi();
                boolean onNetwork = NetworkUtils.isConnected();
                if (activity.audioService != null) {
                    boolean matchesPlaylist = playlist.isSameAs(activity.audioService.getPlaylist());
                    // Items are compared with AudioItem.empty() when the service plays another
                    // playlist; matchesCurrent then has no effect, because each use pairs it with
                    // matchesPlaylist.
                    AudioItem currentItem = matchesPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    for (int index = 0; index < size && !isCancelled(); ++index) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String uri = item.url;
                            boolean matchesCurrent = item.isSameAs(currentItem);
                            // Only items with a cache entry go through the pinning and status
                            // rules; the current-track update further down applies to any item.
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                boolean isPinned = cacheItem.isCached;
                                // A pinned entry stays pinned only while online and while its
                                // file exists on disk.
                                if (isPinned) {
                                    if (!onNetwork || !activity.isCachedFile(cacheItem.filePath)) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        hasChanged = true;
                                    }
                                } else {
                                    boolean downloaded = cacheItem.state == CacheItem.CacheState.DOWNLOADED;
                                    // An unpinned downloaded entry becomes pinned when online
                                    // and its file exists. Otherwise it is reset to NONE.
                                    if (downloaded) {
                                        if (onNetwork && activity.isCachedFile(cacheItem.filePath)) {
                                            activity.audioCacheService.setItemFlag(uri, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        hasChanged = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading only on Wi-Fi,
                                // and only for cacheable, non-live items.
                                if (onWifi && state == CacheItem.CacheState.QUEUED) {
                                    boolean canBeCached = item.isDownloadable() && !item.type.isLiveStream();
                                    if (canBeCached) {
                                        activity.audioCacheService.downloadItem(item.url);
                                    }
                                } else {
                                    // A track still marked playing or streaming but no longer
                                    // current becomes STOPPED.
                                    boolean statusPlaying = state == CacheItem.CacheState.PLAYING;
                                    if (statusPlaying || state == CacheItem.CacheState.STREAMING) {
                                        if (!matchesPlaylist || !matchesCurrent) {
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                            hasChanged = true;
                                        }
                                    }
                                }
                            }
                            // The current track's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged when stopped.
                            if (matchesPlaylist && matchesCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    hasChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    hasChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service, only the pinning rules run; playback statuses are left
                    // as they are.
                    int playlistSize = playlist.size();
                    for (int index = 0; index < playlistSize && !isCancelled(); ++index) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String uri = item.url;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.isCached) {
                                    if (!onNetwork || !activity.isCachedFile(cacheItem.filePath)) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        hasChanged = true;
                                    }
                                } else {
                                    boolean statusDownloaded = cacheItem.state == CacheItem.CacheState.DOWNLOADED;
                                    if (statusDownloaded) {
                                        if (onNetwork && activity.isCachedFile(cacheItem.filePath)) {
                                            activity.audioCacheService.setItemFlag(uri, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        hasChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Boxed into a Boolean that onPostExecute reads.
            return hasChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws only when something changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean hasChanged = (Boolean) result;
            if (!isCancelled() && hasChanged) {
                Radio250700 activity = this.activity;
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

}
