/*
 * Shows a playlist of audio tracks and drives playback through a bound AudioService, with cache
 * state kept by a bound AudioCacheService. onCreate builds the playlist in one of two ways:
 * straight from four resource arrays, or, when the tracks are expandable, by asking the
 * Audio427052_PlaylistManager service to load or expand it and waiting for its PLAYLIST_LOADED or
 * PLAYLIST_EXPANDED broadcast. onStart binds both services and registers the local broadcast
 * receivers, and onStop undoes all of it, so the two callbacks must stay paired. Buttons, rows and
 * menus send action intents to the service, and the service reports back through
 * AudioServiceReceiver, which updates the seek bar, title and play/pause buttons. The playlist
 * field and the audioService reference are shared by nearly every method; shuffle and repeat modes
 * persist in a named preference file.
 */
package com.mivorio.dev763603.app856348;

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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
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

public class Audio427052 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {
    /**
     * Static flag that is shared by every instance of this activity.
     */
    private static boolean enabled = true;
    /**
     * A single static checker shared by all instances; isParentReachable asks it about the
     * "material" parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Resource id of the app label, with -1 meaning not resolved yet. onCreate fills it from
     * AppInfo, and both share paths use it to build the fallback "listening to" text when no track
     * text can be built.
     */
    int appLabelRes = -1;
    /**
     * Ringtone request (1 ringtone, 2 notification, 3 alarm) kept across permission dialogs and
     * the system settings screen, -1 when none is pending. It is paired with pendingTrackIndex,
     * and both are reset together on cancel, refusal or completion.
     */
    private int pendingRingtoneType = -1;
    /**
     * Playlist row the pending ringtone request applies to, -1 when none.
     * onRequestPermissionsResult reads it after the system permission prompt returns.
     */
    private int pendingTrackIndex = -1;
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Background reconciliation of cache records with the playlist. It is started when the cache
     * service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one already showing
     * instead of queueing behind it.
     */
    private Toast toast = null;
    private LocalBroadcastManager localBroadcaster;
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Reference to the bound service taken from its binder. It stays set after
     * onServiceDisconnected, so code that uses it also checks isPlayingThisPlaylist or
     * serviceBound.
     */
    private AudioService audioService;
    /**
     * Set once the service connection reports connected, cleared on disconnect and in onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is requested, so onStart does not bind a second time while a connection
     * is still pending. onStop clears it with serviceBound.
     */
    private boolean serviceBinding = false;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheListener cacheHolder;
    private AudioCacheService cacheService;
    /**
     * Guards onStart against binding the cache service again while a binding is already in place.
     */
    private boolean cacheBound;
    /**
     * Text last written to the track title. It is kept even when the view is missing, saved in the
     * instance state, and compared with the no_track string to decide whether a new title may
     * overwrite it.
     */
    private String statusText;
    /**
     * True when the track resource arrays need expanding by the playlist manager. Only then is the
     * playlist loaded from and saved to Audio427052_playlist.json, and only then does the refresh
     * menu item appear.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or playlist view refresh starts playback at index 0,
     * unless autoPlayTrack asks for a specific track. It is cleared once used.
     */
    private boolean startFromFirstTrack;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configurationChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Records that the refresh animation was asked for before the refresh menu item existed.
     * onCreateOptionsMenu starts the animation once the item is created, and the flag survives
     * recreation through the saved state.
     */
    private boolean refreshPending;
    /**
     * Whether the options menu keeps the refresh item. It is true for expandable playlists and
     * saved with the instance state.
     */
    private boolean refreshNeeded;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Colour for active controls. applyThemeColors replaces it from the toolbar theme, or from the
     * swatch passed to onToolbarSwatchReady.
     */
    private int accentColor = 0xDFFFFFFF;
    /**
     * Colour for the shuffle and repeat indicators when their mode is off. applyThemeColors
     * derives it from the toolbar colour and accentColor.
     */
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * Feature switches read by createContextMenu and onContextItemSelected. A switched-off action
     * neither appears in the row menu nor runs if its group arrives.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true, the share action shows as a toolbar icon; when false, onCreateOptionsMenu removes
     * it.
     */
    private boolean shareActionVisible = true;
    private int toolbarColor;
    /**
     * Phase of the paused-state blink; each blinker tick shows or hides the current-time view and
     * flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, so runnables posted to it, such as
     * dialog updates from loader callbacks, run on that thread's looper.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. Whichever of
     * onServiceConnected or refreshPlaylistView finds both a playlist and a service first consumes
     * it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * True while track info dialog 2 is open. It is saved across recreation, and on restore it
     * forces a zero max age on the playlist load.
     */
    boolean showingTrackInfo;
    /**
     * Fields shown by dialog 2; onPrepareDialog hides each section whose value is null or empty.
     * They are saved in and restored from the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched for dialog 3. It is parcelled into the saved state so a
     * recreated activity can resume the fetch.
     */
    AudioItem pendingItem;
    /**
     * Running info loader, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoLoader pendingTask;
    /**
     * URL isNewUrl compares against to skip a Shoutcast stats request. It is volatile so a write
     * from one thread is seen by the others.
     */
    volatile String lastBadUrl;
    /**
     * Inflated body of dialog 2, kept for onPrepareDialog and for reading its scroll position in
     * onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info text, restored by a post after the dialog lays out; reset
     * to 0 for each new info display.
     */
    int trackInfoScrollY;
    /**
     * Handles the AudioService binding: it takes the service from the binder, reconciles the
     * service's playlist with this one, and then runs any pending auto-play request.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds the service through serviceRef, and get() can return null, which is
            // why every use below checks audioService.
            LocalBinder binder = (LocalBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Refreshes the UI before the playlist is reconciled, so the seek bar and title
            // reflect whatever the service is already doing.
            refreshPlaybackUi();
            // Resumes the time blink when the service is paused on this very playlist, matching
            // what the Paused broadcast does.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                // An empty or missing service playlist is replaced with this one. Playback from
                // the cache stays off.
                if (p == null || p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setCacheEnabled(false);
                } else if (playlist.isSamePlaylist(p)) {
                    playlist = p;
                    audioService.resumePosition = 0;
                    audioService.setCacheEnabled(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(p);
                    }
                }
                // A specific auto-play index wins over startFromFirstTrack. Both are cleared so a
                // reconnect does not restart playback.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    startFromFirstTrack = false;
                } else if (startFromFirstTrack) {
                    playTrackAt(0);
                    startFromFirstTrack = false;
                }
            }
            // Re-applies the indicators after connecting, since getShuffleMode and getRepeatMode
            // can fall back to the service when preferences are unavailable.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Handles the AudioCacheService binding. It selects and merges the cache files before starting
     * CacheSyncTask, so the task reconciles against the merged records.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeCache("Audio427052_cache.dat");
            // A fresh task for each connection. It is given the activity explicitly because
            // doInBackground reads the activity's fields.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio427052.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Clears cacheHolder; the cacheService reference itself is kept.
            cacheHolder = null;
        }
    };

    /**
     * Tick action for the paused-state blink. It does nothing until the current-time view has been
     * looked up by setCurrentTimeText.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView == null) {
                return;
            }
            currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
        }
    });

    /**
     * Seek bar poller first posted by refreshPlaybackUi. It re-posts itself every 1000 ms only
     * while the service reports playing, so it ends on its own after a pause or stop. A position
     * of -1 shows as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int curTime = audioService.getCurrentPosition();
                    if (curTime != -1) {
                        seekBar.setProgress(curTime);
                        setCurrentTimeText(TimeFormatter.format(curTime));
                    } else {
                        seekBar.setProgress(curTime);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The localized activity title doubles as the analytics title.
        return getString(R.string.Audio427052_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        // Layout audio_main holds the recycler, the controls stub and the ad container that
        // onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcasts are how the audio, cache, ringtone and playlist services report back;
        // the receivers are registered in onStart.
        localBroadcaster = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio427052_activity_title);

        // Inflates the transport controls into the stub. With NO_ID as the inflated id, the
        // inflated root keeps the id from the music_controls layout, which onToolbarSwatchReady
        // looks up later.
        ViewStub music = (ViewStub) findViewById(R.id.music_controls);
        if (music != null) {
            music.setLayoutResource(R.layout.music_controls);
            music.setInflatedId(View.NO_ID);
            if (music.inflate() == null) {
                music.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPauseButtons toggles their
        // visibility on every state change. The other controls only need their click listener.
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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The recycler and its layout manager must exist before any refreshPlaylistView, since
        // that method restores the scroll position through layoutManager.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelRes == -1) {
            appLabelRes = AppInfo.getAppNameResId(this);
        }

        // Becomes true when dialog 2 was showing or a track info fetch was in flight. Either case
        // makes the later playlist load use a max age of 0.
        boolean checkedInstanceState = false;
        if (savedInstanceState != null) {
            checkedInstanceState = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = checkedInstanceState;
            // "LastBad7Html" is the saved key for lastBadUrl. Changing the key drops that
            // value on the next restore.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            // A restored pendingItem means dialog 3 was open; onPrepareDialog for dialog 3 picks
            // the fetch up again from this field.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                checkedInstanceState = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the title text right away so it is visible before the service connects.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            // The three refresh flags are restored here so onCreateOptionsMenu can decide on the
            // refresh item and its animation.
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which leaves auto-play off.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        startFromFirstTrack = false;

        // If the manager is not already loading or expanding, this instance decides now. Otherwise
        // a previous instance's request is still running, and its broadcast will deliver the
        // playlist.
        if (!Audio427052_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio427052_track_types,
                    R.array.Audio427052_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // One day in milliseconds: 1000 × 60 × 60 × 24 = 86,400,000, sent as the max age.
                // It drops to 0 when track info was showing or pending.
                long maxAge = 1000 * 60 * 60 * 24L;
                if (showingTrackInfo || checkedInstanceState) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // For a non-expandable list, the playlist is built synchronously from the files,
                // titles, descriptions and types arrays, with the saved shuffle and repeat modes
                // and the class name as its id.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio427052/playlist_856348_763603_427052";
                builder = builder.addTracks(this, R.array.Audio427052_track_files, R.array.Audio427052_track_titles,
                        R.array.Audio427052_track_descriptions, R.array.Audio427052_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the expandable flag is computed so the refresh item appears. After
            // recreation the restored flags are used instead.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio427052_track_types,
                        R.array.Audio427052_track_files);
                refreshNeeded = playlistExpandable;
            }
            // Shows the spinner for an expansion started earlier; startRefreshAnimation defers it
            // if the menu item is not ready.
            if (Audio427052_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            lastRotation = d.getRotation();
        }
        // -1 asks applyThemeColors to derive the accent colour from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker whether the "material" parent is reachable from here.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the ad again into the same container used in onCreate.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Binds the current playlist to the list, restores the saved scroll row, and then handles a
     * pending auto-play request like onServiceConnected does. Here, however, playback only starts
     * when the service is idle or paused on another list.
     */
    void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio427052));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Activity-private preferences (getPreferences) that hold the list scroll position and
        // playback snapshot, separate from the mode file returned by getPrefs.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // The requested track only starts if the service is stopped, or is paused on a
                // different playlist. If the service is busy with this same playlist, the request
                // is dropped rather than interrupting it. Either way the request is cleared.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                startFromFirstTrack = false;
            } else if (startFromFirstTrack) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
                startFromFirstTrack = false;
            }
        }
    }

    /**
     * Named preference file holding REPEAT_MODE and PLAYLIST_MODE, the stored shuffle and repeat
     * modes that getRepeatMode, getShuffleMode and their setters use.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev763603.app856348.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Returns the stored repeat mode, defaulting to OFF when none is stored. valueOf throws
     * IllegalArgumentException for a stored name that is not a RepeatMode constant. The playlist
     * and service fallbacks are reached only when getPrefs returns null, because valueOf never
     * yields null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Applies a repeat mode everywhere it lives: the service, the local playlist, the indicator
     * and the preference file, in that order. It shows the optional message only when it is
     * non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String s) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so the mode is stored before the toast appears and
                // before the next getRepeatMode.
                editor.commit();
            }
        }
        if (s != null && s.length() > 0) {
            showToast(s);
        }
    }

    /**
     * Chooses the indicator drawable and tint for a repeat mode. ONE_TRACK uses the repeat-one
     * icon in the accent colour, ALL_TRACKS the plain icon in the accent colour, and OFF or
     * anything else the plain icon in the inactive colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            switch (mode) {
                case ONE_TRACK:
                    icon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    icon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    icon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    icon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Same lookup as getRepeatMode for the PLAYLIST_MODE key, defaulting to SEQUENTIAL. An unknown
     * stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Applies a shuffle mode to the local playlist and the service's playlist, updates the
     * indicator, and stores the mode.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String s) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist service = audioService != null ? audioService.getPlaylist() : null;
        if (service != null) {
            service.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when hasSameOrder reports an order
                // different from the local list, or when there is no local list.
                if (playlist != null ? !service.hasSameOrder(playlist) : true) {
                    service.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (s != null && s.length() > 0) {
            showToast(s);
        }
    }

    /**
     * Recolours the shuffle button for a mode. SHUFFLE only changes the tint, while SEQUENTIAL and
     * any other value also reset the drawable to the shuffle icon in the inactive colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button == null) {
            return;
        }
        switch (mode) {
            case SHUFFLE:
                button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Saves the first fully visible row (0 when none is fully visible), plus the playlist's
     * playback state name and current index, to the activity preferences. It is called from
     * onPause and before a refresh.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when a service is bound and its playlist is the same as this one. Service
     * broadcasts, the seek bar, and prev/next routing all depend on this check.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Asks the manager service to load Audio427052_playlist.json with the given max age. The
     * outcome arrives later as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers an
     * expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev763603.app856348.Audio427052.PlaylistManager.action.LOAD",
                null, this, Audio427052_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev763603.app856348.PlaylistManager.extra.FILENAME", "Audio427052_playlist.json");
        intent.putExtra("com.mivorio.dev763603.app856348.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The intent carries only the file name, so the playlist itself is handed over through the
     * manager's static setCurrentPlaylist, which must run before startService.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.mivorio.dev763603.app856348.Audio427052.PlaylistManager.action.SAVE",
                null, this, Audio427052_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev763603.app856348.PlaylistManager.extra.FILENAME", "Audio427052_playlist.json");
        Audio427052_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * From API 23 on, changing system sounds needs the user-granted write-settings permission; on
     * earlier versions it is treated as granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE, as on
     * Wi-Fi-only devices, blocks ringtone setting.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Keeps the request in the pending fields, then explains the need in a dialog. OK opens the
     * system write-settings page for this package with request code 50, and cancel or dismissal
     * clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestType, int index) {
        pendingRingtoneType = requestType;
        pendingTrackIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev763603.app856348"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case Dialog.BUTTON_NEGATIVE:
                    default: {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(message, okListener, cancelListener);
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument; the
     * cancel listener covers back-press dismissal.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okClick,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okClick).setNegativeButton(android.R.string.cancel, okClick).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Result of the write-settings screen (request 50). The permission is re-checked because the
     * screen's result code does not say whether it was granted. If it was granted, the stored
     * request resumes with the storage permission check.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Inflates the options menu, then shows or removes share and keeps or removes refresh.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When share stays, it is forced into the toolbar with its icon.
        if (shareActionVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when refreshNeeded, and its reference is saved so
        // start/stopRefreshAnimation can expand or collapse it. An animation requested before the
        // menu existed starts here.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles the options menu. Share builds the text from the service when it is prepared,
     * otherwise from the local current item, and falls back to "listening to <app name>". For a
     * prepared service playing a remote item titled Intro, the text is the listening_to string for
     * Intro, a space, then the item URL.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelRes));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle cases leave handled false, so the item is also passed to the superclass
            // afterwards.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            // Repeat choices are ignored without a playlist and then fall through to the
            // superclass.
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            // Stops through an intent to the service's stop action, the same path the notification
            // controls would use.
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            // Saves the scroll position first so the rebuilt list reopens at the same row, then
            // starts an expansion.
            case R.id.refresh: {
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Starts a fresh expansion. The manager receives an empty playlist carrying the name, source,
     * modes and id through setCurrentPlaylist, and the intent carries the four resource array ids,
     * the file name and SAVE_AFTER_EXPANDING. The manager fills the list and reports
     * PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        // Uses the application context so the intent does not hold this activity.
        Intent intent = new Intent("com.mivorio.dev763603.app856348.Audio427052.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio427052_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio427052/playlist_856348_763603_427052";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Playlist pl = builder.build();
        Audio427052_PlaylistManager.setCurrentPlaylist(pl);
        intent.putExtra("com.mivorio.dev763603.app856348.PlaylistManager.extra.FILES_RES_ID", R.array.Audio427052_track_files);
        intent.putExtra("com.mivorio.dev763603.app856348.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio427052_track_titles);
        intent.putExtra("com.mivorio.dev763603.app856348.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio427052_track_descriptions);
        intent.putExtra("com.mivorio.dev763603.app856348.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio427052_track_types);
        intent.putExtra("com.mivorio.dev763603.app856348.PlaylistManager.extra.FILENAME", "Audio427052_playlist.json");
        intent.putExtra("com.mivorio.dev763603.app856348.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Expands the refresh action view as a busy indicator. If the menu item does not exist yet, it
     * only records refreshPending for onCreateOptionsMenu to act on.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Clears refreshPending even when there is no item, so a later menu creation does not start a
     * stale animation.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshPending = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here means the scroll row is stored even if the activity is later killed without
        // onStop.
        savePlaylistState();
        configurationChanging = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // it.
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the track info dialog and fetch state plus the refresh flags. The keys must match the
     * ones onCreate reads.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the dialog view only while it is showing. Otherwise
        // the key is skipped, and onCreate's default of 0 applies.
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
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onDestroy() {
        // Cancels any in-flight info loader and drops the item and service references before the
        // activity goes away.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it. It then
     * cancels the cache sync, unbinds both services, unregisters all four receivers, drops cached
     * views and stops the spinner, undoing what onStart set up.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio427052_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A binding is undone also when it has not connected yet; onStart always binds the cache.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;
        // Each receiver is nulled after unregistering so onStart's null checks register a fresh
        // one next time.
        if (cacheReceiver != null) {
            localBroadcaster.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (serviceReceiver != null) {
            localBroadcaster.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcaster.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcaster.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The title and seek bar views are dropped so the next refresh looks them up again after
        // the activity returns.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * On return to an expandable playlist, the manager's recorded status decides what runs:
     * EXPANDED starts a new expansion, SAVED reloads the file with a one-day max age, and any
     * other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio427052_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24L);
            }
        }
    }

    /**
     * A primary colour of -1 means the swatch has no colour, so the controls background is left
     * alone. The text colour is always passed on to applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int primary, int text) {
        if (primary != -1) {
            toolbarColor = primary;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(text);
    }

    /**
     * Sets accentColor to the given text colour, or when text is -1, to a contrast colour for the
     * toolbar theme. It derives inactiveColor from the theme colour and the accent, then tints
     * every control.
     */
    private void applyThemeColors(int text) {
        if (text == -1) {
            int attrId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (attrId != 0) {
                int color = ThemeUtils.getThemeColor(this, attrId);
                text = ThemeUtils.getContrastColor(color);
                accentColor = text;
            }
        } else {
            accentColor = text;
        }
        // inactiveColor starts equal to the accent and keeps that value when the theme attribute
        // cannot be resolved (id 0).
        inactiveColor = accentColor;
        int attrId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (attrId != 0) {
            int color = ThemeUtils.getThemeColor(this, attrId);
            inactiveColor = ThemeUtils.getInactiveColor(color, accentColor);
        }

        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        icon = (ImageView) findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Managed-dialog refresh. Dialog 2 is filled from the trackInfo fields. Dialog 3 is the
     * progress spinner, and preparing it starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing is filled unless track info is meant to be showing and its view was inflated
            // by onCreateDialog.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                        getString(R.string.track_has_no_title);
                textView.setText(title);
            }
            // Artist, album, year, Shoutcast and description each show a heading, a divider and a
            // text. All three go GONE together when the value is null or empty, so no empty
            // labelled section remains.
            View header = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (header != null) header.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (header != null) header.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            header = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (header != null) header.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (header != null) header.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            header = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (header != null) header.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (header != null) header.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            header = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (header != null) header.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (header != null) header.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            header = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (header != null) header.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    // The restore scroll is posted so it runs after the new text is laid out;
                    // scrolling immediately would clamp against the old height.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                }
            } else {
                if (header != null) header.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Dialog 3 was shown without an item, for example after a restore that saved none. A
            // failure runnable is posted and no loader starts.
            final AudioItem item = pendingItem;
            if (item == null) {
                if (handler != null) {
                    handler.post(new Audio427052_TrackInfoFailure(this));
                }
                return;
            }
            // Live streams are queried for Shoutcast statistics instead of file tags. A URL equal
            // to lastBadUrl skips the network request and shows empty stats.
            if (item.type.isLive()) {
                // The live loader is stored in pendingTask so the progress dialog's cancel and
                // onDestroy can stop it.
                if (isNewUrl(item.url)) {
                    pendingItem = item;
                    UrlInfoLoader.FileLoadListener callback = new Audio427052_ShoutcastStatsListener(this, item);
                    UrlInfoLoader loader = new UrlInfoLoader(callback);
                    pendingTask = loader;
                    loader.execute(item.url);
                } else {
                    showTrackInfo(item, ShoutcastStats.empty());
                }
                return;
            }
            this.pendingItem = item;
            // Receives the file's own tags and shows them in the track info dialog
            TrackInfoListener cb = new Audio427052_TrackTagsListener(this, item);
            // Bundled assets are read through an AssetFileDescriptor; other items are fetched by
            // URL with RemoteInfoLoader.
            if (item.isAsset()) {
                AssetInfoLoader loader = new AssetInfoLoader(cb);
                pendingTask = loader;
                try {
                    String url = item.url;
                    // A dialog restored with a recreated screen comes before its playlist is
                    // loaded again.
                    String folder = playlist != null ? playlist.assetFolder : null;
                    if (folder != null && !"".equals(folder)) {
                        url = folder + "/" + url;
                    }
                    // Opening the asset can throw IOException. The catch clears the pending state
                    // and posts a fallback that shows the item's own info.
                    AssetFileDescriptor fd = getAssets().openFd(url);
                    loader.execute(fd);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    pendingTask = null;
                    pendingItem = null;
                    if (handler != null) {
                        handler.post(new Audio427052_ItemInfoFallback(this, item));
                    }
                }
            } else {
                RemoteInfoLoader loader = new RemoteInfoLoader(cb);
                pendingTask = loader;
                loader.execute(item.url);
            }
        }
    }

    /**
     * Returns false for a null URL or one equal to lastBadUrl, so only a new, non-null URL
     * triggers a stats request.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Fills the track info fields for a live stream. With stats whose title is "Live set" for an
     * item titled "Radio", the title becomes "Radio", two line separators, then "Live set". The
     * Shoutcast section lists online/offline, current/unique listeners, peak, max and bitrate.
     * Artist, album and year are cleared, and the description comes from the item.
     */
    private void setTrackInfo(AudioItem item, ShoutcastStats stats) {
        String shoutcast = "";
        if (stats != null && stats != ShoutcastStats.empty()) {
            String nl = System.getProperty("line.separator");
            if (stats.getTitle().length() > 0) {
                trackInfoTitle = item.title + nl + nl + stats.getTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // A non-zero server status is reported as online and zero as offline.
            if (stats.serverStatus != 0) {
                shoutcast = getString(R.string.metadata_status_online);
            } else {
                shoutcast = getString(R.string.metadata_status_offline);
            }
            shoutcast += nl;
            shoutcast += getString(R.string.metadata_current_listeners,
                    stats.currentListeners, stats.uniqueListeners);
            shoutcast += nl;
            shoutcast += getString(R.string.metadata_peak_listeners, stats.peakListeners);
            shoutcast += nl;
            shoutcast += getString(R.string.metadata_max_listeners, stats.maxListeners);
            shoutcast += nl;
            shoutcast += getString(R.string.metadata_bitrate, stats.bitrate);
        } else {
            trackInfoTitle = item.title;
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the pending fetch state at once, then, on the handler's thread, removes progress
     * dialog 3, fills the fields, resets the scroll and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastStats stats) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(item, stats);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewUrl(item.url);
                }
            });
        }
    }

    /**
     * Mirrors AudioService broadcasts into the controls. Every action is dropped unless the
     * service is playing this playlist, so another screen's playback never changes this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev763603.app856348.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev763603.app856348.extra.STATE");
                intent.getIntExtra("com.mivorio.dev763603.app856348.extra.PLAYER_TYPE", 0);
                // A missing or unknown state name makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing resets the progress to zero, shows the pause button and sets the
                    // title from the service.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    // The seek bar may have been dropped in onStop, so it is looked up again
                    // before being reset to zero.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // The title is blanked on stop unless it already reads no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    // Paused shows the play button and starts the time blink, which stopTitleBlink
                    // ends on the next state change.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows are rebound after every state change so each row's play state matches the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev763603.app856348.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev763603.app856348.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev763603.app856348.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev763603.app856348.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitleText(nowPlayingText);
            } else if (!"com.mivorio.dev763603.app856348.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev763603.app856348.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev763603.app856348.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Runs each time the menu opens and checks the shuffle and repeat submenu entries that match
     * the stored modes, so the radio marks follow changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                int selectedId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                MenuItem shuffleSelection = shuffleMenu.findItem(selectedId);
                if (shuffleSelection != null) {
                    shuffleSelection.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int selectedId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                        selectedId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatSelection = repeatMenu.findItem(selectedId);
                if (repeatSelection != null) {
                    repeatSelection.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Binds AudioService unless it is bound or a bind is already pending, and binds the cache
     * service unless it is bound. It registers each receiver only if none is held, then refreshes
     * the controls. Each step is undone in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev763603.app856348.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev763603.app856348.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service for the binding if it is not running; the
            // result arrives in serviceConnection.
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev763603.app856348.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev763603.app856348.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev763603.app856348.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev763603.app856348.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcaster.registerReceiver(cacheReceiver, filter);
        }
        // Listens for state, now-playing text, position, track change and error broadcasts from
        // AudioService.
        if (serviceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev763603.app856348.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev763603.app856348.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev763603.app856348.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev763603.app856348.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev763603.app856348.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                localBroadcaster.registerReceiver(serviceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev763603.app856348.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev763603.app856348.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcaster.registerReceiver(ringtoneReceiver, filter);
            }
        }
        // Listens for loaded, not loaded, saved, expanded and error broadcasts from this
        // playlist's manager.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev763603.app856348.Audio427052.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev763603.app856348.Audio427052.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev763603.app856348.Audio427052.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev763603.app856348.Audio427052.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev763603.app856348.Audio427052.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcaster.registerReceiver(playlistReceiver, filter);
            }
        }
        // Resets or refreshes the seek bar and buttons now; if the service is not connected yet,
        // this shows the idle state until onServiceConnected refreshes again.
        refreshPlaybackUi();
    }

    /**
     * Creates managed dialog 2, track info, and dialog 3, the fetch progress. The dialog 2 view is
     * kept in trackInfoView for onPrepareDialog and onSaveInstanceState.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so the dialog is not
                                // reopened after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner cancels the loader and removes the dialog, so the
                        // next showDialog(3) builds a new one and onPrepareDialog starts a new
                        // fetch.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Looks up the seek bar again and syncs every control with the service. When the service is
     * playing this playlist, it enables seeking, sets the range to the duration, shows the current
     * and total times, and starts the poller if playing. Otherwise it disables seeking and shows
     * zeros and no_track.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                int max = audioService.getDuration();
                seekBar.setMax(max);
                // The title is only replaced when it is missing or reads no_track, so an error
                // message set by a broadcast is not overwritten on refresh.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitleText(audioService.getNowPlayingText());
                }
                int curTime = audioService.getCurrentPosition();
                String currentText = "0:00";
                if (curTime != -1) {
                    seekBar.setProgress(curTime);
                    currentText = TimeFormatter.format(curTime);
                } else {
                    seekBar.setProgress(0);
                }
                setCurrentTimeText(currentText);
                String totalTime = "0:00";
                int duration = audioService.getDuration();
                if (duration != -1) {
                    totalTime = TimeFormatter.format(duration);
                }
                setTotalTimeText(totalTime);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }

            // A new listener is set on each refresh. Only user drags seek, since progress set by
            // the poller or broadcasts arrives with fromUser false.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            // While this playlist is not the service's, a drag only moves the time
                            // label.
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            stopTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Shows pause while playing and play otherwise, but counts as playing only when the service is
     * on this playlist. The two buttons are never visible at once.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying && isPlayingThisPlaylist()) {
            isPlaying = true;
        } else {
            isPlaying = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stops the blinker and forces the time view visible, since the blink may have stopped in its
     * hidden phase.
     */
    void stopTitleBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void showToast(String s) {
        if (s != null && s.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    private static String getEventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The time, total and title setters look up their views lazily, so they can be called before
     * the views are cached and again after onStop drops them.
     */
    private void setCurrentTimeText(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    private void setTotalTimeText(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    private void setTrackTitleText(String s) {
        // statusText is updated even when the view is missing, so the saved state and no_track
        // comparisons still see the latest text.
        statusText = s;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(s);
        }
    }

    /**
     * Moves the local cursor to index i, hands the whole playlist to the service, and sends the
     * play action with that index. Nothing is sent when the adapter has no item at i or no service
     * is connected.
     */
    private void playTrackAt(int i) {
        if (playlist != null) {
            playlist.setCurrentIndex(i);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(i);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                audioService.setCacheEnabled(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.mivorio.dev763603.app856348.extra.TRACK_INDEX", i);
                startService(intent);
                // Dropping the cached title view makes the next title update find the current
                // view.
                titleView = null;
                // When the service connection is not up yet, the same intent is used to bind, and
                // onServiceConnected refreshes the controls once it connects.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Builds the long-press menu for a row. Each entry's group id names the action (1 ringtone, 2
     * notification, 3 alarm, 4 share, 6 track info), and its item id carries the row position that
     * onContextItemSelected reads back. Ringtone also needs telephony.
     */
    @Override
    public final void createContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Routes the transport buttons. Play, pause and stop become service intents. Prev and next go
     * to the service when it plays this list, and otherwise only move the local cursor and redraw
     * rows. The indicators cycle the shuffle and repeat modes.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands over this playlist and asks for its current index, or 0 when there is
                // no playlist.
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                intent.putExtra("com.mivorio.dev763603.app856348.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev763603.app856348.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, then ONE_TRACK,
            // then ALL_TRACKS, then back to OFF, each with a toast.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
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

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Executes a context menu choice, where the item id is the row position and the group id is
     * the action. An item id of -1 and unknown groups go to the superclass, and every handled
     * group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        AudioItem audioItem;
        switch (item.getGroupId()) {
            // Groups 1 to 3 set the row as a system sound. Without write-settings permission, the
            // request is stored and the settings screen is offered first.
            case 1: // Ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2: // Notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3: // Alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            // Shares the row's text built by buildNowPlayingText, falling back to "listening to
            // <app name>" when it is empty.
            case 4: // Share
                if (shareEnabled) {
                    Intent intent = null;
                    String text;
                    if (playlist != null) {
                        AudioItem shared = playlist.getItem(position);
                        if (shared != null) {
                            text = buildNowPlayingText(shared);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appLabelRes));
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
                break;
            // Stores the row as pendingItem and shows progress dialog 3; its onPrepareDialog
            // starts the info fetch for that item.
            case 6: // Track info
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLive();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Downloads a cacheable, non-live row and plays it when the download finishes. The
            // play intent carries the index, playlist id, manager key prefix, title and a nested
            // PendingIntent that reloads the playlist file.
            case 11:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                        // Each PendingIntent gets a new request code from IdGenerator, so one
                        // download's play or reload intent is not matched to another's.
                        final int requestCode = IdGenerator.nextId();
                        final Playlist pl = playlist;
                        final String title = audioItem.title;
                        Intent playIntent = new Intent(
                                "com.mivorio.dev763603.app856348.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.mivorio.dev763603.app856348.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev763603.app856348.extra.PLAYER_TYPE", 0);
                        if (pl != null) {
                            playIntent.putExtra(
                                    "com.mivorio.dev763603.app856348.extra.PLAYLIST_ID", pl.id);
                        }
                        String prefix = Audio427052_PlaylistManager.getKeyPrefix();
                        playIntent.putExtra(
                                "com.mivorio.dev763603.app856348.extra.PLAYLIST_MANAGER_PREFIX", prefix);
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra(
                                    "com.mivorio.dev763603.app856348.extra.TITLE", title);
                        }
                        String filename = "Audio427052_playlist.json";
                        Intent loadIntent = Audio427052_PlaylistManager.createLoadIntent(
                                this, filename);
                        PendingIntent plLoadIntent = PendingIntent.getService(
                                this, IdGenerator.nextId(), loadIntent, 0);
                        playIntent.putExtra(
                                "com.mivorio.dev763603.app856348.extra.PLAYLIST_LOAD_INTENT",
                                plLoadIntent);
                        PendingIntent pendingIntent = PendingIntent.getService(
                                this, requestCode, playIntent, 0);
                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // When the cache service is bound it is called directly; otherwise a
                        // DOWNLOAD intent with AUTOPLAY and the play PendingIntent starts it.
                        if (cacheService != null) {
                            cacheService.download(audioItem.url, false, true, pendingIntent);
                        } else {
                            Intent intent = new Intent(
                                    "com.mivorio.dev763603.app856348.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev763603.app856348.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.mivorio.dev763603.app856348.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev763603.app856348.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            // Queues a download without autoplay, by direct call or by a DOWNLOAD intent with
            // AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                        if (cacheService != null) {
                            cacheService.enqueueDownload(audioItem.url);
                        } else {
                            Intent intent = new Intent(
                                    "com.mivorio.dev763603.app856348.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev763603.app856348.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.mivorio.dev763603.app856348.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; when it is not bound, nothing happens.
            case 13:
                if (playlist != null && cacheService != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            case 14:
            case 15:
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the row is the current item of the playlist the service
            // is playing.
            case 16: // Pause
                if (audioService != null && playlist != null) {
                    Playlist p = audioService.getPlaylist();
                    if (playlist.isSamePlaylist(p) && playlist.isCurrentIndex(position)) {
                        audioService.resumePosition = 0;
                        audioService.setCacheEnabled(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17: // Stop
                if (audioService != null && playlist != null) {
                    Playlist p = audioService.getPlaylist();
                    if (playlist.isSamePlaylist(p) && playlist.isCurrentIndex(position)) {
                        audioService.resumePosition = 0;
                        audioService.setCacheEnabled(false);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Reset rewinds the current playing row to 0 and clears the saved cache progress. For
            // any other row, only the cache progress is cleared, which needs the bound cache
            // service. Rows are redrawn when something changed.
            case 18: // Reset
                if (audioService != null && playlist != null) {
                    boolean itemChanged = false;
                    Playlist p = audioService.getPlaylist();
                    if (playlist.isSamePlaylist(p) && playlist.isCurrentIndex(position)) {
                        audioService.resumePosition = 0;
                        audioService.setCacheEnabled(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUrl(position), 0);
                        }
                        itemChanged = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUrl(position), 0);
                            itemChanged = true;
                        }
                    }
                    if (itemChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the row's cached file, through the bound service or a DELETE intent.
            case 19:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(audioItem.url);
                        } else {
                            Intent intent = new Intent(
                                    "com.mivorio.dev763603.app856348.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev763603.app856348.extra.FROM_URI", audioItem.url);
                            startService(intent);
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
     * Turns a RingtoneManager type into its localized name for messages; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    // requestType: 1 = ringtone, 2 = notification sound, 3 = alarm sound
    private void setRingtoneWithPermission(int requestType, int index) {
        pendingRingtoneType = requestType;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE: {
                                // Uses pendingRingtoneType as the request code as it stands when
                                // OK is pressed.
                                ActivityCompat.requestPermissions(Audio427052.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                break;
                            }
                            case Dialog.BUTTON_NEGATIVE:
                            default: {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(message, okListener, cancelListener);
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestType);
            return;
        }
        // Maps 1, 2 and 3 to the ringtone, notification and alarm types; other values set nothing.
        switch (requestType) {
            case 1:
                setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Resumes the ringtone request after the system prompt. Codes 1 to 3 use pendingTrackIndex
     * with the matching type, and only a granted first result proceeds. Any other code goes to the
     * superclass, but the pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Sets a row as a system sound through SetRingtoneService, which receives the item, the
     * playlist's asset folder and the type. The request is refused with a toast when external
     * storage is not mounted, there is no playlist or item, the item is a live stream, or a
     * ringtone is wanted on a device without telephony.
     */
    private void setAsSound(int index, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        String typeName = getRingtoneTypeName(ringtoneType);
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, typeName),
                                Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev763603.app856348.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev763603.app856348.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                    intent.putExtra("com.mivorio.dev763603.app856348.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, typeName),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds share text. A titled item gives its title, then any of artist, album and year in
     * parentheses separated by commas, then a space and the URL when the item is remote. Title
     * "Song" with artist "Band" and album "Live" gives "Song (Band, Live)". An untitled item gives
     * just its URL. The result is wrapped in the listening_to string even when it is empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String extras = "";
                    if (hasArtist) {
                        extras += artist;
                        if (hasAlbum) {
                            extras += ", " + album;
                        }
                        if (hasYear) {
                            extras += ", " + year;
                        }
                    } else if (hasAlbum) {
                        extras += album;
                        if (hasYear) {
                            extras += ", " + year;
                        }
                    } else if (hasYear) {
                        extras += year;
                    }
                    title += " (" + extras + ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }
                nowPlaying = title;
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    nowPlaying = item.url;
                }
            }
        }
        nowPlaying = getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }

    /**
     * Hands a newly loaded playlist to the service while keeping its place. If the service holds a
     * different list that is not the same playlist as the new one, the service is left untouched.
     * Otherwise the service's current item is located in the new list, first by item and then by
     * URL, and becomes the new current index. The service's playback state is copied onto the new
     * list before it is handed over.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.getSyncObject();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only when it points at the item the
                    // service is actually playing; otherwise the item is searched for in the new
                    // list.
                    if (index == -1 ||
                            !AudioItem.sameTrack(servicePlaylist.getItem(index),
                                    audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            index = newPlaylist.indexOf(serviceItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(serviceItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Applies the playlist manager's results. Loaded and expanded lists replace the local
     * playlist, keep the stored modes, go to the service and the list view, and loaded lists are
     * also saved back to file. Not loaded starts an expansion, and an expansion error stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev763603.app856348.Audio427052.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the new list is pushed to the service
                // only if the service had no list or held the old version of this one.
                boolean refreshed = false;
                if (audioService != null) {
                    Playlist p = audioService.getPlaylist();
                    refreshed = p == null || p.isSamePlaylist(playlist);
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio427052_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the loaded list back to Audio427052_playlist.json, as the mode fields
                    // were just reapplied.
                    savePlaylistToFile();
                    if (refreshed) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev763603.app856348.Audio427052.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev763603.app856348.Audio427052.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean refreshed = false;
                if (audioService != null) {
                    Playlist p = audioService.getPlaylist();
                    refreshed = p == null || p.isSamePlaylist(playlist);
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio427052_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The expansion intent asked the manager to save after expanding, so unlike
                    // the loaded case this branch does not save again.
                    if (refreshed) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if (!"com.mivorio.dev763603.app856348.Audio427052.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev763603.app856348.Audio427052.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stat = intent.getStringExtra("com.mivorio.dev763603.app856348.PlaylistManager.extra.STATUS");
                if (stat == null) {
                    return;
                }
                // An unknown status name makes valueOf throw; a missing status returns above.
                PlaylistStatus status = PlaylistStatus.valueOf(stat);
                switch (status) {
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                        break;
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev763603.app856348.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev763603.app856348.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Runs on a background thread and reconciles each playlist row's cache record with the files
     * and the service. Records marked saved lose the mark when their file is not found. DOWNLOADED
     * records become saved or NONE depending on the file. On free Wi-Fi, QUEUED rows are queued
     * again. PLAYING or STREAMING records of rows other than the current one become STOPPED. The
     * current row takes STREAMING, PLAYING or PAUSED from the service. The loop stops early once
     * the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio427052 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean onWifi = ConnectivityChecker.isOnWifi();
                boolean onFreeWifi = ConnectivityChecker.isOnFreeWifi();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, each row is compared against
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem item = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            boolean current = audioItem.matches(item);
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                // A record marked saved loses that mark when its file is gone. The
                                // file is only checked on Wi-Fi, so otherwise the mark
                                // is always cleared.
                                if (cacheItem.saved) {
                                    boolean exists = false;
                                    if (onWifi) {
                                        if (activity.cacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String file = activity.cacheService.getCachePath(url);
                                            if (new File(file).exists()) {
                                                exists = true;
                                            }
                                        }
                                    }
                                    if (!exists) {
                                        activity.cacheService.setSaved(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = false;
                                    if (onWifi) {
                                        if (activity.cacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String file = activity.cacheService.getCachePath(url);
                                            if (new File(file).exists()) {
                                                exists = true;
                                            }
                                        }
                                    }
                                    if (exists) {
                                        activity.cacheService.setSaved(url, true);
                                    } else {
                                        activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                if (onFreeWifi && status == CacheItem.CacheState.QUEUED) {
                                    // Only cacheable, non-live items are queued again.
                                    boolean downloadable = audioItem.isCacheable() && !audioItem.type.isLive();
                                    if (downloadable) {
                                        activity.cacheService.enqueueDownload(audioItem.url);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING)) {
                                    // A row still marked playing or streaming is reset unless it
                                    // is the item the service currently plays from this list.
                                    if (!samePlaylist || !current) {
                                        activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // Only the row the service currently plays gets its live state
                            // written. A service that is neither playing nor paused leaves the
                            // record as it is.
                            if (samePlaylist && current) {
                                boolean updateStatus = false;
                                CacheItem.CacheState status = CacheItem.CacheState.NONE;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        status = CacheItem.CacheState.STREAMING;
                                    } else {
                                        status = CacheItem.CacheState.PLAYING;
                                    }
                                    updateStatus = true;
                                } else if (activity.audioService.isPaused()) {
                                    status = CacheItem.CacheState.PAUSED;
                                    updateStatus = true;
                                }
                                if (updateStatus) {
                                    activity.cacheService.setState(url, status);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the saved and downloaded file checks
                    // run; no playing states are changed.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.saved) {
                                    boolean exists = false;
                                    if (onWifi) {
                                        if (activity.cacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String file = activity.cacheService.getCachePath(url);
                                            if (new File(file).exists()) {
                                                exists = true;
                                            }
                                        }
                                    }
                                    if (!exists) {
                                        activity.cacheService.setSaved(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = false;
                                    if (onWifi) {
                                        if (activity.cacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String file = activity.cacheService.getCachePath(url);
                                            if (new File(file).exists()) {
                                                exists = true;
                                            }
                                        }
                                    }
                                    if (exists) {
                                        activity.cacheService.setSaved(url, true);
                                    } else {
                                        activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // True when any record was written, which tells onPostExecute to redraw the rows.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // Rows are redrawn only when something changed and the task was not cancelled in the
            // meantime.
            if (!isCancelled() && result) {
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
