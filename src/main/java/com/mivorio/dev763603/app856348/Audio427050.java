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
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio427050 extends MivorioActivity
                                implements View.OnClickListener,
                                PlaylistAdapter.ItemClickListener,
                                PlaylistAdapter.ContextMenuCreator
{
    /**
     * Resource id of the app name, -1 until onCreate asks AppInfo for it. Both share paths use it
     * for their fallback text when no track text could be built.
     */
    int appNameResId = -1;

    private static boolean enabledByDefault = true;
    /**
     * Static, so every instance shares one checker; isParentReachable passes it this activity and
     * the "material" key.
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

    /**
     * Set true when a non-configuration instance is retained and reset to false in onPause.
     */
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The list shown in the RecyclerView. It can be null until a PlaylistManager broadcast
     * delivers a list when the playlist is expandable, so most methods test it first.
     * onServiceConnected may replace it with the service's own instance when both describe the
     * same playlist, after which this screen and the service share one current index and playback
     * state.
     */
    private Playlist playlist;

    /**
     * Track index from the "AutoPlayTrack" intent extra, or -1 for none. Whichever of
     * onServiceConnected or refreshPlaylistView first sees both a playlist and a bound service
     * plays it, then sets it back to -1 so it runs only once.
     */
    private int autoPlayTrack = -1;

    /**
     * When set and autoPlayTrack is -1, track 0 is played at the next point where playlist and
     * service are both available, and the flag is cleared there.
     */
    private boolean autoPlayPending;

    /**
     * True when the track resources need PlaylistManager to expand them. It decides between
     * loading or expanding through the manager and building the list inline, and it makes onStop
     * save the list and onRestart reload it. It is kept in the saved instance state.
     */
    private boolean playlistExpandable;

    /**
     * Rotation of the default display when the screen was created, or -1 if no display was
     * returned.
     */
    private int displayRotation = -1;

    /**
     * The three flags below gate the context-menu entries for notification, alarm and ringtone;
     * the ringtone entry also needs hasTelephony to be true.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean ringtoneEnabled = true;

    /**
     * shareEnabled gates the share entry of the row context menu; shareMenuEnabled decides whether
     * the options menu keeps its share action or removes it.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Created lazily by showToast and reused, so each new message is set as the text of this one
     * Toast object.
     */
    private Toast toast = null;

    /**
     * needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item, and
     * refreshItem holds that item, null when removed or before the menu exists.
     * startProgressWhenReady records that the spinner was asked for before refreshItem existed, so
     * onCreateOptionsMenu can start it later; all three flags are kept in the saved instance
     * state.
     */
    private boolean needRefreshAction;
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;

    /**
     * toolbarColor is the swatch colour given to onToolbarSwatchReady. primaryColor and
     * inactiveColor are the tints for active and inactive controls; they hold these starting
     * values only until applyToolbarTheme runs at the end of onCreate.
     */
    private int toolbarColor;
    private int primaryColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Last text passed to setTrackTitle. It is saved in the instance state, restored in onCreate
     * and compared with the "no track" string to decide whether a new title may overwrite it.
     */
    private String statusText;

    /**
     * serviceBound is true between the audio connection's connect and disconnect callbacks.
     * bindInProgress is set when bindService is called and is cleared only in onStop, so onStart
     * and playTrack do not bind twice. cacheBound tracks the cache connection in the same way.
     */
    private boolean serviceBound = false;
    private boolean bindInProgress = false;
    private boolean cacheBound;

    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Next visibility the blink runnable will apply to the current-time view; it is flipped on
     * every run.
     */
    private boolean blinkState = false;
    
    /**
     * Created without a Looper argument, so it posts to the thread that constructs the activity.
     * Track-info results are posted through it so their dialog work runs there.
     */
    private final Handler handler = new Handler();

    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheListener boundTask;

    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Sync task started when the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask task;

    /**
     * Connection for AudioService. On connect it refreshes the player controls, then reconciles
     * this screen's playlist with the service's list, then runs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder is cast to LocalBinder and the service taken from its serviceRef. The
            // null checks that follow let a null from get() pass without a crash, but serviceBound
            // is set either way.
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            serviceBound = true;

            // The controls are set up before the playlist reconciliation below, so they show the
            // service's state at connect time; the reconciliation then changes only playlist data
            // and may start playback.
            bindPlayerState();

            if (audioService != null)
            {
                // The current-time blink resumes only when the service is paused on this screen's
                // own playlist.
                if (isPlayingCurrentPlaylist())
                {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkHelper != null)
                            blinkHelper.start();
                    }
                }
            }
            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // An empty or missing service playlist is filled with this screen's list, the
                // resume position is reset and cached playback is off. A non-empty playlist from
                // another screen is left alone, so its playback keeps going.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setCacheEnabled(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    // Adopting the service's instance means later calls to setCurrentIndex, next
                    // and previous move the service's own cursor. The adapter is pointed at it so
                    // its rows show the service's current item.
                    playlist = servicePlaylist;
                    audioService.resumePosition = 0;
                    audioService.setCacheEnabled(false);

                    final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // A requested index wins over the pending flag. Both paths clear their state, so a
                // later reconnect does not start playback a second time.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Indicators are drawn from the saved preferences, not from the service, so they match
            // what the options menu shows.
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService. Each connect starts a new CacheSyncTask that brings the
     * cache entries into line with the current playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            cacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheBound = true;
            // setCurrentFile and mergeCache are both called before the sync task is created and
            // started.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeCache("Audio427050_cache.dat");
            task = new CacheSyncTask();
            // The task reads the playlist and both services through this field in doInBackground,
            // so it must be set before execute.
            task.activity = Audio427050.this;
            task.execute();
        }

        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            boundTask = null;
        }
    };

    /**
     * Each run of the wrapped runnable toggles the current-time view between visible and
     * invisible. It is started when playback is paused on this playlist, and stopBlinking stops it
     * and leaves the view visible.
     */
    private Blinker blinkHelper = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);

                blinkState = !blinkState;
            }
        }
    });

    /**
     * Content of the track-info dialog, id 2. The dialog view is inflated in onCreateDialog, and
     * the string fields are filled by showTrackInfo, saved in onSaveInstanceState and restored in
     * onCreate. trackInfoScrollY keeps the description's scroll offset across recreation.
     */
    private View trackInfoView;
    boolean showingTrackInfo;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    int trackInfoScrollY;

    /**
     * infoTask is the running info loader, cancelled when the progress dialog is cancelled or the
     * screen is destroyed. lastBadUrl is volatile because loader callbacks may touch it from other
     * threads. pendingTrack is the item whose info is being fetched; it is saved as a parcelable,
     * and onCreate treats its presence as a dialog in progress.
     */
    TrackInfoLoader infoTask;
    volatile String lastBadUrl;
    AudioItem pendingTrack;

    /**
     * Reschedules itself every 1000 ms on the seek bar only while the service reports playing, so
     * the chain ends by itself once playback pauses or stops. A position of -1 is passed to the
     * seek bar as is and shown as "0:00".
     */
    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds "audio_event" from the lower-cased type name.
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio427050_activity_title);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Passes this activity and the "material" key to the shared checker and returns its
        // answer.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Names of the classes treated as parents, read from a string-array resource.
        return getResources().getStringArray(
            R.array.activity_000_classes);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Empty and without a call to super, so nothing runs here when the user leaves the screen.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Loads an ad into the same layout that onCreate fills.
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Sets up the controls and the list, restores saved state, and then either asks
     * PlaylistManager for the playlist or builds it from resources. The playlist is ready when
     * this returns only in the non-expandable case; otherwise it arrives later through
     * PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must be set here because onStart registers all four receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio427050_activity_title);

        // The control bar is swapped into the stub at run time. If inflation returns no view, the
        // stub is hidden.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking one
            // from the stub; onToolbarSwatchReady looks the bar up by R.id.music_controls.
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        ImageButton button;

        // Play and pause are kept in fields because updatePlayPauseButtons toggles them often. The
        // other buttons only need this activity as their click listener.
        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // The layout is expected to contain this view; there is no null check before
        // setHasFixedSize.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1)
            appNameResId = AppInfo.getAppNameResId(this);

        // showingInfo is a local that starts from the saved dialog flag and also becomes true when
        // a fetch was in progress. It chooses the age argument for loadPlaylist below.
        boolean showingInfo = false;
        if (savedInstanceState != null)
        {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null)
                showingInfo = true;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved status text back into the title view before any service state is
            // known.
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // Read from each new intent; the fromNotification extra is fetched but its value is
            // not kept.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When PlaylistManager is already loading, no new load is started and the result arrives
        // later by broadcast. Expandability is computed again only on a fresh start, because after
        // recreation the saved flags already hold it.
        if (Audio427050_PlaylistManager.isLoading(this))
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                                                R.array.Audio427050_track_types,
                                                R.array.Audio427050_track_files);
                needRefreshAction = playlistExpandable;
            }

            // During an expansion the refresh spinner is shown again; if the menu does not exist
            // yet, updateRefreshItem only marks it to start later.
            if (Audio427050_PlaylistManager.isExpanding(this))
                updateRefreshItem();
        }
        else
        {
            playlistExpandable = Playlist.isExpandable(this,
                                            R.array.Audio427050_track_types,
                                            R.array.Audio427050_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // An age argument of 0 is passed when a track-info dialog was showing or being
                // fetched, and 86400000L otherwise. The same larger value is used by onRestart.
                loadPlaylist(showingTrackInfo || showingInfo ? 0 : 86400000L);
            }
            else
            {
                // A non-expandable playlist is built here from four parallel string arrays, with
                // the saved shuffle and repeat modes. The id is this class's name, the same id
                // that expandPlaylist gives its list.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio427050/playlist_856348_763603_427050";
                builder = builder.addTracks(this,
                          R.array.Audio427050_track_files,
                          R.array.Audio427050_track_titles,
                          R.array.Audio427050_track_descriptions,
                          R.array.Audio427050_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getSavedShuffleMode();
                builder.repeatMode = getSavedRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();

                refreshPlaylistView();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // An argument of -1 makes applyToolbarTheme derive its colours from the theme.
        applyToolbarTheme(-1);
    }

    /**
     * A color of -1 means there is no swatch colour, so the control bar's background is left
     * alone. textColor goes to applyToolbarTheme, where -1 again means the theme decides.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        if (color != -1)
        {
            toolbarColor = color;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }
        applyToolbarTheme(textColor);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        // Share and refresh are inflated and then removed again when their flags are off, so the
        // menu resource holds the full set of actions.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                // Pins the share action to the toolbar with a fixed share icon.
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // The refresh item is kept only while the list can be refreshed. refreshItem is set to
        // null when the item is removed, so updateRefreshItem and stopRefreshSpinner then only
        // change the pending flag.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);

            // Starts a spinner that was asked for before this menu existed.
            if (startProgressWhenReady)
                updateRefreshItem();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the saved modes each time the menu opens. Example: a
     * saved SHUFFLE checks shuffle_mode_on, and a saved ONE_TRACK checks repeat_mode_single.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                int id = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem mi = subMenu.findItem(id);
                if (mi != null)
                    mi.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                // OFF has no case of its own and keeps this default id.
                int id = R.id.repeat_mode_off;

                switch (mode)
                {
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                }
                MenuItem mi = subMenu.findItem(id);
                if (mi != null)
                    mi.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handled items return true; anything not marked performed is passed to the parent, and its
     * result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean performed = false;

        int itemId = item.getItemId();
        switch (itemId)
        {
            case R.id.stop:
                if (audioService != null)
                {
                    // Stop goes through startService with the service's own stop action, not
                    // through a direct method call on it.
                    startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
                }
                performed = true;
                break;
            // The two shuffle cases leave performed false, so after switching mode the item is
            // also passed to the parent handler.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat items act only when a playlist exists; otherwise the item is passed
                // to the parent.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    performed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    performed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    performed = true;
                }
                break;
            case R.id.goto_current_track:
                performed = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The scroll position is saved before expansion replaces the list, so
                // refreshPlaylistView can scroll back to it.
                savePlaylistState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                performed = true;    
                break;
            case R.id.share:
                // Share text is built in this order. If the service is prepared, its now-playing
                // text is used unless empty or equal to "no track", and a remote item's url is
                // added after a space. Otherwise the text comes from the local playlist's current
                // item. If both give nothing, the app name is used. Example: now-playing text
                // "Song A" on a remote item gives listening_to("Song A") followed by a space and
                // the item's url.
                String track = "";

                if (audioService != null && audioService.isPrepared())
                {
                    track = audioService.getNowPlayingText();
                    if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track)))
                        track = getString(R.string.listening_to, track);
                    else
                        track = "";

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (track.length() > 0)
                            track = track + " ";

                        track = track + currentItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem currentItem = playlist.getCurrentItem();
                    track = formatNowPlaying(currentItem);
                }
                if (track.length() == 0)
                    track = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, track);

                startActivity(shareIntent);
                performed = true;
                break;
            default:
                performed = false;
        }
        if (!performed)
        {
            // Defer to parent
            if (super.onOptionsItemSelected(item))
                return true;
            return false;
        }
        return true;
    }

    /**
     * Applies the mode to the local playlist and to the service's list, redraws the indicator,
     * saves the mode under "PLAYLIST_MODE", and shows toast only when it is non-empty. commit
     * writes the preference synchronously.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = null;

        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // If the service shares the local instance, the shuffle just done leaves both in
                // the same order, so hasSameOrder is true and the list is not shuffled a second
                // time. A separate instance in a different order is shuffled on its own.
                if (playlist == null || servicePlaylist.hasSameOrder(playlist) == false)
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit ();
            }
        }
        if (toast != null && toast.length() > 0)
            showToast(toast);
    }

    /**
     * Pushes the mode to the service and the local list, redraws the indicator, and saves the mode
     * under "REPEAT_MODE" with a synchronous commit; a non-empty toast is shown.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit ();
            }
        }
        if (toast != null && toast.length() > 0)
            showToast(toast);
    }

    /**
     * Returns the mode saved under "PLAYLIST_MODE", or SEQUENTIAL when the key is missing.
     * Enum.valueOf throws IllegalArgumentException for a stored name that is not a ShuffleMode
     * constant.
     */
    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                                                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Same scheme as getSavedShuffleMode under "REPEAT_MODE", with OFF when the key is missing.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                                                    Playlist.RepeatMode.OFF.name()));
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * SHUFFLE keeps whatever drawable is set and tints it primaryColor. SEQUENTIAL and any other
     * mode put back the shuffle icon and tint it inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
        {
            switch (shuffleMode)
            {
            case SEQUENTIAL:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon in inactiveColor. ALL_TRACKS shows the same
     * icon and ONE_TRACK the repeat-one icon, both ending with a primaryColor tint in SRC_IN mode.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            switch (repeatMode)
            {
            case OFF:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * From API 23 (M) writing system settings needs a runtime grant that Settings.System.canWrite
     * reports. Earlier releases grant it at install, so true is returned.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);

        return true;
    }

    /**
     * Request code 50 is the return from the system write-settings screen opened by
     * requestWriteSettingsPermission. If the grant is now present and a code and position are
     * still pending, the flow continues with the storage permission step; if not, the pending pair
     * is dropped.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (permissionRequestCode != -1 && ringtonePosition != -1)
                    ensureStoragePermission(permissionRequestCode, ringtonePosition);
            }
            else
            {
                permissionRequestCode = -1;
                ringtonePosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults)
    {
        // Only the first grant result is checked because each request asks for
        // WRITE_EXTERNAL_STORAGE alone. An empty grantResults array, which the platform returns
        // when a request is interrupted, counts as a denial. ringtonePosition is read before the
        // reset that follows the switch.
        switch (requestCode)
        {
        // Code 3 (alarm) maps to TYPE_ALARM, as in ensureStoragePermission. A denial sets
        // nothing, and the pending state is cleared below in every case.
        case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtoneOrSound(ringtonePosition, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtoneOrSound(ringtonePosition, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtoneOrSound(ringtonePosition, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            // Codes not used by this screen go to the parent, but the pending pair is still
            // cleared after the switch.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        permissionRequestCode = -1;
        ringtonePosition = -1;
    }

    /**
     * True when no TelephonyManager is returned or when the phone type is anything but
     * PHONE_TYPE_NONE. Example: a device that reports PHONE_TYPE_NONE gives false, and the
     * ringtone entry is then hidden and refused.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Pending request code (1 ringtone, 2 notification, 3 alarm) and playlist position, -1 when
     * nothing is pending. They live in fields because the flow continues in dialog,
     * activity-result and permission callbacks after this method returns.
     */
    private int permissionRequestCode = -1;
    private int ringtonePosition = -1;

    /**
     * Stores the request first, so every later callback can read it. Without storage permission it
     * either shows a rationale dialog or asks at once, and then returns; the work continues in
     * onRequestPermissionsResult. With permission already granted the sound is set right away and
     * the pending pair is cleared.
     */
    private void ensureStoragePermission(int requestCode, int position)
    {
        permissionRequestCode = requestCode;
        ringtonePosition = position;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // alert user of need for permission
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Uses the field rather than the parameter, because this runs
                                    // later, when the user taps a dialog button.
                                    ActivityCompat.requestPermissions(
                                        Audio427050.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    permissionRequestCode = -1;
                                    ringtonePosition = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        public void onCancel(DialogInterface dialog)
                        {
                            permissionRequestCode = -1;
                            ringtonePosition = -1;
                        }
                    });
            }
            else
            {
                // No rationale is needed, so the system permission prompt is shown directly, with
                // the same code used for the later result mapping.
                ActivityCompat.requestPermissions(
                    Audio427050.this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
            return;
        }
        // Request codes 1, 2 and 3 become the RingtoneManager types. The same mapping appears in
        // onRequestPermissionsResult and getSetAsLabel.
        switch (requestCode)
        {
            case 1:
                setAsRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
                break;
        }
        // clear
        permissionRequestCode = -1;
        ringtonePosition = -1;
    }

    /**
     * Null or empty messages are ignored. The first call creates the single Toast with empty text,
     * and each later call only replaces its text and shows it again.
     */
    private void showToast(String toastMessage)
    {
        if (toastMessage != null && toastMessage.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * Hands PlaylistManager a list built with this screen's name, id and saved modes but without
     * added tracks, together with the resource ids of the four track arrays, the JSON file name
     * and a flag to save after expanding. The result comes back as a PLAYLIST_EXPANDED or ERROR
     * broadcast. The spinner is started, or marked to start, before returning.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(
            "com.mivorio.dev763603.app856348.Audio427050.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio427050_PlaylistManager.class);

        Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
        pb.name = "Audio427050/playlist_856348_763603_427050";
        pb.source = Playlist.PlaylistSource.AUTOMATIC;
        pb.shuffleMode = getSavedShuffleMode();
        pb.repeatMode = getSavedRepeatMode();
        pb.id = getClass().getName();
        Audio427050_PlaylistManager.setCurrentPlaylist(pb.build());

        intent.putExtra("com.mivorio.dev763603.app856348.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio427050_track_files);
        intent.putExtra("com.mivorio.dev763603.app856348.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio427050_track_titles);
        intent.putExtra("com.mivorio.dev763603.app856348.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio427050_track_descriptions);
        intent.putExtra("com.mivorio.dev763603.app856348.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio427050_track_types);
        intent.putExtra("com.mivorio.dev763603.app856348.PlaylistManager.extra.FILENAME", "Audio427050_playlist.json");
        intent.putExtra("com.mivorio.dev763603.app856348.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        updateRefreshItem();
    }

    /**
     * Asks PlaylistManager to read the JSON file, passing maxAgeMillis as the age limit. The
     * answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which the receiver answers by
     * expanding the list.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent(
            "com.mivorio.dev763603.app856348.Audio427050.PlaylistManager.action.LOAD", null,
                Audio427050.this, Audio427050_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev763603.app856348.PlaylistManager.extra.FILENAME", "Audio427050_playlist.json");
        intent.putExtra("com.mivorio.dev763603.app856348.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, so scroll
     * state and the adapter instance are kept. It then scrolls to the index that savePlaylistState
     * stored, and runs any pending auto-play.
     */
    void refreshPlaylistView()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio427050));
        }
        else
        {
            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        // getPreferences is this activity's own preference file, separate from the named file that
        // getPrefs returns for the modes; "listIndex" lives only here.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                boolean isCurrentPlaylist = playlist.isSamePlaylist(servicePlaylist);

                // Auto-play starts only when the service is stopped, or paused on a different
                // list. Example: coming back to a screen whose own playlist is paused leaves it
                // paused instead of restarting the requested track.
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
                    playTrack(autoPlayTrack);
                
                // Cleared even when nothing was played, so the request is dropped instead of
                // retried.
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                boolean isCurrentPlaylist = playlist.isSamePlaylist(servicePlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
                    playTrack(0);

                autoPlayPending = false;
            }
        }
    }

    private void showConfirmDialog(String prompt,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // The same listener is given to both buttons; it tells them apart by the which argument.
        // Dismissal without a button reaches cancelListener instead.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(prompt)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    /**
     * Builds "title (album, artist, description)" from the non-empty parts, adds the url for
     * remote items, and wraps the result in the listening_to string. Example: title "Song", no
     * album, artist "Band", description "Live" gives "Song (Band, Live)". With no title, the url
     * is used if it has one and otherwise an empty string, still inside the listening_to string.
     */
    private String formatNowPlaying(AudioItem item)
    {
        String title = item != null ? item.title : "";
        String album = item != null ? item.album : "";
        String artist = item != null ? item.artist : "";
        String description = item != null ? item.details : "";

        if (title != null && title.length() > 0)
        {
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasDescription = description != null && description.length() > 0;

            if (hasAlbum || hasArtist || hasDescription)
            {
                title = title + " (";
                if (hasAlbum)
                {
                    title = title + album;
                    if (hasArtist)
                        title = title + ", " + artist;
                    if (hasDescription)
                        title = title + ", " + description;
                }
                else if (hasArtist)
                {
                    title = title + artist;
                    if (hasDescription)
                        title = title + ", " + description;
                }
                else if (hasDescription)
                    title = title + description;

                title = title + ")";
            }
            // This branch is reached only with a non-empty title, and a null item yields an empty
            // title, so item is non-null here.
            if (item.isRemote())
            {
                if (title.length() > 0)
                    title = title + " ";
                title = title + item.url;
            }
        }
        else
        {
            String url = item != null ? item.url : "";
            if (url != null && url.length() > 0)
                title = item.url;
            else
                title = "";
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Each entry's group id selects the action in onContextItemSelected, and its item id carries
     * the row position. Group 6 (track info) is added only when the row has an item; groups 1 to 4
     * depend on their flags, and the ringtone entry also needs telephony.
     */
    @Override
    public void createContextMenu(final ContextMenu menu, final int position)
    {
        if (playlist != null && playlist.isValidIndex(position) == true)
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (ringtoneEnabled && hasTelephony())
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);

            if (shareEnabled)
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * The item id is the row position; the group id picks the action. Every group handled here
     * returns true even when a check fails and nothing is done. A position of -1 or an unmatched
     * group goes to the parent.
     */
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();
        if (position != -1)
        {
            switch (item.getGroupId())
            {
            // Groups 1 to 3 share one flow. If settings can already be written, the storage
            // permission step runs at once. If not, the user is sent to the system write-settings
            // screen first, and onActivityResult resumes the flow with the same code and position.
            case 1:
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        ensureStoragePermission(1, position);
                        return true;
                    }
                    requestWriteSettingsPermission(1, position);
                    return true;
                }
                return true;
            case 2:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        ensureStoragePermission(2, position);
                        return true;
                    }
                    requestWriteSettingsPermission(2, position);
                    return true;
                }
                return true;
            case 3:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        ensureStoragePermission(3, position);
                        return true;
                    }
                    requestWriteSettingsPermission(3, position);
                    return true;
                }
                return true;
            // Shares the text formatNowPlaying builds for the tapped row. A toast reports a
            // missing item or a missing playlist, and in those cases no share screen is opened.
            case 4:
                if (shareEnabled)
                {
                    Intent shareIntent = null;

                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            String track = formatNowPlaying(audioItem);
                            if (track.length() == 0)
                                track = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, track);
                        }
                        else
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                return true;
            case 6:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        audioItem.type.isLive();
                        // pendingTrack must be set before showDialog(3), because onPrepareDialog
                        // reads it to choose and start the info loader.
                        pendingTrack = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            // Builds a PLAY intent for the tapped track and wraps it in a PendingIntent that the
            // cache service fires when the download ends. A second PendingIntent, for loading the
            // playlist JSON, rides along inside it. Each PendingIntent takes a fresh request code
            // from IdGenerator, which keeps them separate instead of letting one replace the
            // other.
            case 11:
                // Download and play when done
                if (playlist != null)
                {
                    AudioItem thisItem = playlist.getItem(position);
                    if (thisItem != null && thisItem.isCacheable() && !thisItem.type.isLive())
                    {
                        int actionCode = IdGenerator.nextId();
                        String title = thisItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev763603.app856348.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev763603.app856348.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev763603.app856348.extra.PLAYER_TYPE", 0);
                        if (playlist != null)
                            playIntent.putExtra("com.mivorio.dev763603.app856348.extra.PLAYLIST_ID", playlist.id);
                        playIntent.putExtra("com.mivorio.dev763603.app856348.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio427050_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.mivorio.dev763603.app856348.extra.TITLE", title);
                        Intent loadIntent = Audio427050_PlaylistManager.buildLoadIntent(this,
                                "Audio427050_playlist.json");
                        playIntent.putExtra("com.mivorio.dev763603.app856348.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, actionCode, playIntent, 0);

                        if (autoPlayIntent != null)
                        {
                            // A bound cache service is called directly. Otherwise the same
                            // download is requested through a DOWNLOAD intent that carries the
                            // autoplay flag and the PendingIntent.
                            if (cacheService != null)
                            {
                                cacheService.download(thisItem.url, false, true, autoPlayIntent);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.mivorio.dev763603.app856348.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("com.mivorio.dev763603.app856348.extra.FROM_URI", thisItem.url);
                                downloadIntent.putExtra("com.mivorio.dev763603.app856348.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev763603.app856348.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(downloadIntent);
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                return true;
            // Queues the download with no playback afterwards, either directly or through a
            // DOWNLOAD intent whose autoplay extra is false. Live streams and non-cacheable items
            // are skipped.
            case 12:
                if (playlist != null)
                {
                    AudioItem thisItem = playlist.getItem(position);
                    if (thisItem != null && thisItem.isCacheable() && !thisItem.type.isLive())
                    {
                        if (cacheService != null)
                        {
                            cacheService.enqueueDownload(thisItem.url);
                        }
                        else
                        {
                            Intent cacheIntent = new Intent("com.mivorio.dev763603.app856348.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);

                            cacheIntent.putExtra("com.mivorio.dev763603.app856348.extra.FROM_URI", thisItem.url);
                            cacheIntent.putExtra("com.mivorio.dev763603.app856348.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                        return true;
                    }
                }
                return true;
            case 13:
            {
                // Cancelling needs the bound service, because there is no intent path for it here.
                if (playlist != null && cacheService != null)
                {
                    AudioItem thisItem = playlist.getItem(position);
                    if (thisItem != null)
                    {
                        cacheService.cancelDownload(thisItem.url);
                        return true;
                    }
                }
                return true;
            }
            case 19:
            {
                // Delete
                if (playlist != null)
                {
                    AudioItem thisItem = playlist.getItem(position);
                    if (thisItem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteCache(thisItem.url);
                        }
                        else
                        {
                            Intent menuIntent = new Intent("com.mivorio.dev763603.app856348.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);

                            menuIntent.putExtra("com.mivorio.dev763603.app856348.extra.FROM_URI", thisItem.url);
                            startService(menuIntent);
                        }
                        return true;
                    }
                }
                return true;
            }
            // Groups 14 and 15 act the same and play the tapped row.
            case 14:
            case 15:
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause and stop act only when this screen's playlist is the service's and the
                // tapped row is its current item; otherwise the tap does nothing and still returns
                // true.
                if (audioService != null && playlist != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(servicePlaylist);
                    if (isCurrentPlaylist && playlist.isCurrentIndex(position))
                    {
                        audioService.resumePosition = 0;
                        audioService.setCacheEnabled(false);
                        startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                        return true;
                    }
                }
                return true;
            case 17:
                if (audioService != null && playlist != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(servicePlaylist);
                    if (isCurrentPlaylist && playlist.isCurrentIndex(position))
                    {
                        audioService.resumePosition = 0;
                        audioService.setCacheEnabled(false);
                        startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                        return true;
                    }
                }
                return true;
            case 18:
            {
                // Rewind: if the row is the track now playing, the service seeks to 0 and the
                // cache progress is reset. For any other row only the cache progress is reset, and
                // only when the cache service is bound. The rows are redrawn whenever something
                // changed.
                if (audioService != null && playlist != null)
                {
                    boolean dataModified = false;
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(servicePlaylist);
                    if (isCurrentPlaylist && playlist.isCurrentIndex(position))
                    {
                        audioService.resumePosition = 0;
                        audioService.setCacheEnabled(false);
                        audioService.seekTo(0);
                        dataModified = true;
                        if (cacheService != null)
                            cacheService.setProgress(playlist.getUrl(position), 0);
                    }
                    else if (cacheService != null)
                    {
                        dataModified = true;
                        cacheService.setProgress(playlist.getUrl(position), 0);
                    }
                    if (dataModified)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            }
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions are ignored.
        if (position < 0)
            return;

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Looks the view up lazily, because onStop drops some view references and the first call can
     * come before any lookup.
     */
    private void setCurrentTimeText(String timeString)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(timeString);
    }

    private void setTotalTimeText(String timeString)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(timeString);
    }

    /**
     * Transport and indicator buttons. Play, pause and stop need a bound service and do nothing
     * without one. Previous and next fall back to moving the local cursor.
     */
    public void onClick(View view)
    {
        if (view != null)
        {
            switch (view.getId())
            {
            case R.id.play:
                if (audioService != null)
                {
                    // Play gives the service this whole playlist and starts at its current index,
                    // or at 0 when there is no playlist. resumePosition 0 starts the track from
                    // its beginning.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev763603.app856348.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev763603.app856348.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass()));
                break;
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
                break;
            case R.id.prev:
                // When the service is playing this list, the service moves to the previous or next
                // track. Otherwise only the local cursor moves and the rows are redrawn, so the
                // choice takes effect at the next play.
                if (isPlayingCurrentPlaylist())
                    startService(new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass()));
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingCurrentPlaylist())
                    startService(new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass()));
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                // The toggle reads the saved mode, not the playlist field, so it agrees with the
                // indicator and the menu.
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                break;
            case R.id.indicator_repeat:
                // Each tap moves one step through the cycle OFF, ONE_TRACK, ALL_TRACKS and back to
                // OFF, with a toast naming the new mode.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                switch (repeatMode)
                {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,  getString(R.string.repeat_is_off));
                    break;
                }
                break;
            }
        }
    }

    /**
     * Brings the cache entries of every playlist row into line with file presence, network state
     * and what the service is playing. doInBackground reads the activity's fields from a worker
     * thread, and onPostExecute redraws the rows on the main thread when anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        Audio427050 activity;

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Boolean dataModified)
        {
            // A cancelled run redraws nothing, even if it changed entries before it stopped.
            if (isCancelled() == false && dataModified == true && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        protected Boolean doInBackground(Void... params)
        {
            boolean dataModified = false;
            if (activity.playlist != null && activity.cacheService != null)
            {
                // Network state is read once per run and used for every row.
                final boolean onWifi = ConnectivityChecker.isOnWifi();
                final boolean onFreeWifi = ConnectivityChecker.isOnFreeWifi();

                AudioCacheService cacheService = activity.cacheService;
                if (activity.audioService != null)
                {
                    AudioService audioService = activity.audioService;
                    boolean playingCurrent = activity.playlist.isSamePlaylist(audioService.getPlaylist());

                    // AudioItem.empty() stands for "nothing current", so matches is false for
                    // every row when the service plays another playlist.
                    AudioItem currentItem = playingCurrent ? audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    // isCancelled is checked on each pass, so the cancel in onStop stops the loop
                    // between rows.
                    for (int index = 0; index < count && isCancelled() == false; index++)
                    {
                        AudioItem thisItem = activity.playlist.getItem(index);
                        if (thisItem != null)
                        {
                            String filename = thisItem.url;
                            boolean isCurrent = thisItem.matches(currentItem);
                            if (cacheService.hasItem(filename))
                            {
                                CacheItem cacheItem = cacheService.getCacheItem(filename);
                                // A non-persistent DOWNLOADED entry is promoted to persistent only
                                // on Wi-Fi and when its local file still exists.
                                // Otherwise it is reset to NONE, so the row no longer claims a
                                // download.
                                if (!cacheItem.saved)
                                {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean isDownloaded = onWifi &&
                                            cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(cacheService.getCachePath(filename)).exists();

                                        if (isDownloaded)
                                            cacheService.setSaved(filename, true);
                                        else
                                            cacheService.setState(filename, CacheItem.CacheState.NONE);

                                        dataModified = true;
                                    }
                                }
                                else
                                {
                                    boolean isDownloaded = onWifi &&
                                        cacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(cacheService.getCachePath(filename)).exists();

                                    // A persistent entry whose file has gone, or that is checked
                                    // off Wi-Fi, loses its persistent flag. It keeps its state
                                    // otherwise.
                                    if (!isDownloaded)
                                    {
                                        cacheService.setSaved(filename, false);
                                        dataModified = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads are started only on free Wi-Fi,
                                // and never for non-cacheable items or live streams.
                                if (onFreeWifi && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (thisItem.isCacheable() && !thisItem.type.isLive())
                                        cacheService.enqueueDownload(thisItem.url);
                                }
                                else if (state == CacheItem.CacheState.PLAYING ||
                                         state == CacheItem.CacheState.STREAMING)
                                {
                                    if (playingCurrent == false || isCurrent == false)
                                    {
                                        cacheService.setState(filename, CacheItem.CacheState.STOPPED);
                                        dataModified = true;
                                    }
                                }
                            }
                            // Runs after the checks above, so the current row's final state comes
                            // from the service: STREAMING or PLAYING while playing, PAUSED while
                            // paused. When the service is stopped the row keeps whatever state it
                            // had.
                            if (playingCurrent == true && isCurrent == true)
                            {
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                        cacheService.setState(filename, CacheItem.CacheState.STREAMING);
                                    else
                                        cacheService.setState(filename, CacheItem.CacheState.PLAYING);
                                    dataModified = true;
                                }
                                else if (audioService.isPaused())
                                {
                                    cacheService.setState(filename, CacheItem.CacheState.PAUSED);
                                    dataModified = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && isCancelled() == false; index++)
                    {
                        AudioItem thisItem = activity.playlist.getItem(index);
                        if (thisItem != null)
                        {
                            String filename = thisItem.url;
                            if (cacheService.hasItem(filename))
                            {
                                CacheItem cacheItem = cacheService.getCacheItem(filename);
                                if (cacheItem.saved)
                                {
                                    boolean isDownloaded = onWifi &&
                                        cacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(cacheService.getCachePath(filename)).exists();

                                    if (!isDownloaded)
                                    {
                                        cacheService.setSaved(filename, false);
                                        dataModified = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean isDownloaded = onWifi &&
                                        cacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(cacheService.getCachePath(filename)).exists();

                                    if (isDownloaded)
                                        cacheService.setSaved(filename, true);
                                    else
                                        cacheService.setState(filename, CacheItem.CacheState.NONE);

                                    dataModified = true;
                                }
                            }
                        }
                    }
                }
            }
            return dataModified;
        }
    }

    /**
     * setCurrentPlaylist must come before startService, because the SAVE action writes whatever
     * list the manager holds, under the same file name that loadPlaylist reads.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent(
            "com.mivorio.dev763603.app856348.Audio427050.PlaylistManager.action.SAVE", null,
                Audio427050.this, Audio427050_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev763603.app856348.PlaylistManager.extra.FILENAME", "Audio427050_playlist.json");
        Audio427050_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Sets up the seek bar, times, title and buttons from the service. When the service is not
     * playing this screen's list, everything is reset to the idle state and blinking stops.
     */
    private void bindPlayerState()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService == null || !isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no title view is cached, no status is set,
                    // or the status is "no track". playTrack clears trackTitleView before calling
                    // here so the new track's text is written.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int totalTime = audioService.getDuration();
                    if (totalTime != -1)
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    else
                        setTotalTimeText("0:00");

                    // Starts the one-second progress chain only while the service is playing; the
                    // chain stops itself once playback ends.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
                else
                    seekBar.setProgress(0);

                // A new listener is set on each call and replaces the old one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags act. The service seeks only when it is playing this
                        // screen's list, but the time label follows the thumb either way.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                        /* required for interface */
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                        /* required for interface */
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * True only when the service is bound, a playlist exists, and the service's list is the same
     * playlist as this screen's.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null &&
               playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Refuses with a toast when external storage is not mounted, when the item is a live stream,
     * or when a ringtone is asked for on a device without telephony. Otherwise it hands the item,
     * the playlist's asset folder and the type to SetRingtoneService. ringtoneType must already be
     * a RingtoneManager type, because getSetAsLabel throws for anything else.
     */
    private void setAsRingtoneOrSound(int position, int ringtoneType)
    {
        // check storage availability
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state))
        {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                          getSetAsLabel(ringtoneType)),
                          Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null)
        {
            AudioItem item = null;
            if (playlist.isValidIndex(position))
                item = playlist.getItem(position);

            if (item != null)
            {
                if (item.type.isLive())
                {
                    Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream,
                                  getSetAsLabel(ringtoneType)),
                                  Toast.LENGTH_LONG).show();
                    return;
                }
                // A ringtone is refused on devices without telephony. Notification and alarm
                // sounds remain allowed.
                if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(this,
                        R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                    return;
                }

                final Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);

                ringtoneIntent.putExtra("com.mivorio.dev763603.app856348.SetRingtoneService.AUDIO_ITEM", item);
                ringtoneIntent.putExtra("com.mivorio.dev763603.app856348.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                ringtoneIntent.putExtra("com.mivorio.dev763603.app856348.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                startService(ringtoneIntent);
            }
            else
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    /**
     * Throws for any type but ringtone, notification or alarm. Callers must pass the mapped
     * RingtoneManager type, not the menu request code.
     */
    private String getSetAsLabel(int ringtoneType)
    {
        int resId;
        switch (ringtoneType)
        {
        case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Does nothing while the current-time view has not been looked up. Otherwise it stops the
     * blinker and leaves the view visible, so a stop during an invisible phase does not leave the
     * time hidden.
     */
    void stopBlinking()
    {
        if (blinkHelper != null)
        {
            if (currentTimeView != null)
            {
                blinkHelper.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setTrackTitle(String title)
    {
        // The text is recorded even when no title view exists yet, so it can be saved and shown
        // again later.
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Moves the playlist cursor first and takes the item from the adapter. With no item, or no
     * service, only the cursor moves. Otherwise the service gets the list, a PLAY intent for the
     * index is sent, and the screen binds if it is not bound yet or refreshes its controls if it
     * is.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setCacheEnabled(false);

            final Intent audioIntent = new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());
            audioIntent.putExtra("com.mivorio.dev763603.app856348.extra.TRACK_INDEX", position);

            startService(audioIntent);

            trackTitleView = null;
            if (!serviceBound)
            {
                bindInProgress = true;
                // The PLAY intent is reused for binding; the connection's onServiceConnected then
                // refreshes the controls.
                bindService(audioIntent, audioConnection, BIND_AUTO_CREATE);
            }
            else
                bindPlayerState();
        }
    }

    /**
     * A textColor of -1 takes primaryColor from the theme as the contrast colour of the toolbar
     * theme colour; any other value is used as is. inactiveColor starts equal to primaryColor and
     * is replaced by a colour derived from the theme colour and primaryColor when the toolbar
     * theme resolves. Playback controls and texts are tinted primaryColor, and the two mode
     * indicators inactiveColor.
     */
    private void applyToolbarTheme(int textColor)
    {
        if (textColor == -1)
        {
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0)
            {
                int color = ThemeUtils.getThemeColor(this, resId);
                primaryColor = ThemeUtils.getContrastColor(color);
            }
        }
        else
            primaryColor = textColor;

        inactiveColor = primaryColor;

        int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0)
        {
            int color = ThemeUtils.getThemeColor(this, resId);
            inactiveColor = ThemeUtils.getInactiveColor(color, primaryColor);
        }

        ImageButton imageButton = (ImageButton)findViewById(R.id.play);
        if (imageButton != null)
            imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        imageButton = (ImageButton)findViewById(R.id.pause);
        if (imageButton != null)
            imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(primaryColor);

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(primaryColor);

        imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null)
            imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null)
            imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
            imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null)
            imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(primaryColor);
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the caller says playing and
     * the service is playing this screen's list.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        playing = playing && isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
        {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Stores the pending pair, then asks the user whether to open the system write-settings screen
     * for this package. Its result comes back to onActivityResult with code 50; declining or
     * cancelling drops the pending pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int position)
    {
        permissionRequestCode = requestCode;
        ringtonePosition = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev763603.app856348"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            permissionRequestCode = -1;
                            ringtonePosition = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                public void onCancel(DialogInterface dialog)
                {
                    permissionRequestCode = -1;
                    ringtonePosition = -1;
                }
            });
    }

    /**
     * Managed dialogs: the activity creates each id once and reuses it until removeDialog, and
     * onPrepareDialog runs on every showDialog. Id 2 is the track-info dialog, whose buttons and
     * cancel clear showingTrackInfo. Id 3 is the progress dialog; cancelling it cancels the loader
     * and removes the dialog, so the next showDialog(3) builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
        case 2:
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            return new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                })
                .create();
        case 3:
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                public void onCancel(DialogInterface dialog)
                {
                    if (infoTask != null)
                    {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingTrack = null;
                        removeDialog(3);
                    }
                }
            });
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Fills the dialogs each time they are shown. For id 2 the fields set by showTrackInfo are
     * copied in, and for id 3 the fetch for pendingTrack is started.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
        case 2:
            // Each optional row, made of heading, divider line and text, is shown only when its
            // field is non-empty and is hidden with GONE otherwise. The title alone falls back to
            // a "no title" string.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (title != null)
                    title.setText(trackTitle != null && trackTitle.length() > 0 ?
                        trackTitle : getString(R.string.track_has_no_title));

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if ((trackArtist != null) && (trackArtist.length() > 0))
                {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artist != null)
                    {
                        artist.setText(trackArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artist != null) artist.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);

                if ((trackAlbum != null) && (trackAlbum.length() > 0))
                {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (album != null)
                    {
                        album.setText(trackAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (album != null) album.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);

                if ((trackYear != null) && (trackYear.length() > 0))
                {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (year != null)
                    {
                        year.setText(trackYear);
                        year.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (year != null) year.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackShoutcast != null) && (trackShoutcast.length() > 0))
                {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcast != null)
                    {
                        shoutcast.setText(trackShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcast != null) shoutcast.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);

                if ((trackDescription != null) && (trackDescription.length() > 0))
                {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (description != null)
                    {
                        description.setText(trackDescription);
                        description.setVisibility(View.VISIBLE);

                        final ScrollView scrollView =
                            (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so that the scroll runs after layout, when the restored
                            // offset can take effect.
                            scrollView.post(new Runnable()
                            {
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
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (description != null) description.setVisibility(View.GONE);
                }
            }
            break;
        case 3:
            {
                // A null pending item posts the failure runnable instead of starting a fetch. Live
                // streams use the stats loader only when isNewBadUrl is true for the url, and are
                // shown with empty stats otherwise. Asset items read tags from the opened asset
                // file, and any other item goes through RemoteInfoLoader.
                AudioItem item = pendingTrack;
                if (item == null)
                {
                    if (handler != null)
                    {
                        handler.post(new Audio427050_TrackInfoFailure(this));
                    }
                    break;
                }
                if (item.type.isLive())
                {
                    if (isNewBadUrl(item.url))
                    {
                        pendingTrack = item;
                        UrlInfoLoader shoutcastLoader = new UrlInfoLoader(new Audio427050_ShoutcastStatsListener(this, item));
                        infoTask = shoutcastLoader;
                        shoutcastLoader.execute(item.url);
                    }
                    else
                        showTrackInfo(item, ShoutcastStats.empty());
                }
                else
                {
                    pendingTrack = item;
                    TrackInfoListener listener = new Audio427050_TrackTagsListener(this, item);
                    if (item.isAsset())
                    {
                        // The loader is stored in infoTask before the asset is opened. If openFd
                        // throws, the task and the pending item are cleared and a fallback
                        // runnable is posted, so the progress dialog is not left waiting.
                        AssetInfoLoader assetLoader = new AssetInfoLoader(listener);
                        infoTask = assetLoader;

                        AssetFileDescriptor fd = null;
                        try
                        {
                            String filename = item.url;
                            // A dialog restored with a recreated screen comes before its
                            // playlist is loaded again.
                            String assetFolder = playlist != null ? playlist.assetFolder : null;
                            String assetFilename = assetFolder != null &&
                                !"".equals(assetFolder) ?
                                assetFolder + "/" + filename : filename;
                            fd = getAssets().openFd(assetFilename);
                            assetLoader.execute(fd);

                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            infoTask = null;
                            pendingTrack = null;
                            if (handler != null)
                            {
                                handler.post(new Audio427050_ItemInfoFallback(this, item));
                            }
                        }
                    }
                    else
                    {
                        RemoteInfoLoader remoteLoader = new RemoteInfoLoader(listener);
                        infoTask = remoteLoader;
                        remoteLoader.execute(item.url);
                    }
                }
            }
            break;
        }
    }

    /**
     * Clears the fetch state at once, then posts the dialog swap to the handler so it runs on the
     * handler's thread. A non-empty stream title is added under the track title after two line
     * separators, and the stats become a five-line block of status, listeners, peak, maximum and
     * bitrate. Artist, album and year are emptied.
     */
    void showTrackInfo(AudioItem item, ShoutcastStats stats)
    {
        infoTask = null;
        pendingTrack = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                public void run()
                {
                    removeDialog(3);

                    // ShoutcastStats.empty() is compared by identity, so only that exact object
                    // counts as "no stats".
                    if (stats != null && stats != ShoutcastStats.empty())
                    {
                        String newline = System.getProperty("line.separator");

                        if (stats.getTitle().length() > 0)
                            trackTitle = item.title + newline + newline +
                                         stats.getTitle();
                        else
                            trackTitle = item.title;

                        String str = getString(stats.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                     newline + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) +
                                     newline + getString(R.string.metadata_peak_listeners, stats.peakListeners) +
                                     newline + getString(R.string.metadata_max_listeners, stats.maxListeners) +
                                     newline + getString(R.string.metadata_bitrate, stats.bitrate);
                        trackShoutcast = str;
                    }
                    else
                    {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadUrl(item.url);
                }
            });
        }
    }

    /**
     * Tag-based version: copies the loader's artist, album, year and description into the dialog
     * fields and swaps the progress dialog for the info dialog on the handler's thread.
     */
    private void showTrackInfo(AudioItem item,
                               String artist,
                               String album,
                               String year,
                               String description)
    {
        infoTask = null;
        pendingTrack = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                public void run()
                {
                    removeDialog(3);
                    trackTitle = item.title;
                    trackArtist = artist;
                    trackAlbum = album;
                    trackYear = year;
                    trackDescription = description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * True when the url is non-null and differs from lastBadUrl; a null url gives false.
     */
    private boolean isNewBadUrl(String url)
    {
        return url != null && !(url.equals(lastBadUrl));
    }

    /**
     * An expandable list is brought up to date on each restart. An EXPANDED status expands again,
     * and a SAVED status reloads the file with the same age limit used in onCreate. Other statuses
     * do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.reset();
            
            PlaylistStatus status = Audio427050_PlaylistManager.getStatus(Audio427050.this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Binds both services, registers the four local receivers, and refreshes the controls. Each
     * receiver field is null only when not registered, so repeated onStart calls without onStop do
     * not register twice.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bound with a START action and PLAYER_TYPE 0. bindInProgress stays set until onStop, so
        // playTrack does not bind again while this connection is pending.
        if (!serviceBound && !bindInProgress)
        {
            bindInProgress = true;
            Intent intent = new Intent("com.mivorio.dev763603.app856348.audio.action.START", null,
                    this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev763603.app856348.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        if (cacheReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev763603.app856348.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev763603.app856348.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev763603.app856348.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev763603.app856348.AudioCache.broadcast.ERROR");
            // LocalBroadcastManager matches categories as the platform does, so only intents whose
            // categories all appear in the filter are delivered.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev763603.app856348.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev763603.app856348.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev763603.app856348.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev763603.app856348.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev763603.app856348.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev763603.app856348.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev763603.app856348.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev763603.app856348.Audio427050.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev763603.app856348.Audio427050.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev763603.app856348.Audio427050.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev763603.app856348.Audio427050.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev763603.app856348.Audio427050.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // audioService is nulled only in onDestroy, so after a restart this call may use the
        // reference kept from before onStop while the new binding is still pending.
        bindPlayerState();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saves the scroll position and playback data on every pause.
        savePlaylistState();

        retainingConfig = false;
    }

    /**
     * Stores the first fully visible row under "listIndex", using 0 when none is (-1). The
     * playlist's playback state name and current index are stored too when a playlist exists.
     * Nothing is written when the layout manager is null.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == ListView.INVALID_POSITION)
                index = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit ();
                }
            }
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Saves the list on stop when it came from PlaylistManager, unless the manager is already
        // saving.
        if (playlistExpandable && !Audio427050_PlaylistManager.isSaving(this))
            savePlaylist();

        if (task != null)
        {
            task.cancel(true);
            task = null;
        }

        // A binding is undone also when it has not connected yet; onStart always binds the cache.
        // The flags are reset so that onStart binds again.
        if (serviceBound || bindInProgress)
        {
            unbindService(audioConnection);
            serviceBound = false;
            bindInProgress = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;
        if (cacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropped so that the next refresh finds them again.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh spinner and clears the pending start flag.
        stopRefreshSpinner();
    }

    @Override
    protected void onDestroy()
    {
        // Cancels a running info fetch and drops the pending item before the activity goes away;
        // audioService is cleared last.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrack = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * Named preference file that holds the shuffle and repeat modes. Any context that opens the
     * same name shares it, unlike getPreferences.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev763603.app856348.AudioActivity",
         Context.MODE_PRIVATE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // pendingTrack is written only when set, so a restored bundle without the key means no
        // fetch was in progress. The dialog's scroll offset is read only while the info dialog is
        // showing; otherwise the last stored value stays in the field and is not written.
        super.onSaveInstanceState(outState);
        if (pendingTrack != null)
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null) {
            ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    protected void onResume()
    {
        super.onResume();
    }

    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks the instance as being retained for a configuration change; onPause resets the
        // flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Starts the refresh spinner by expanding the action view, or records that onCreateOptionsMenu
     * must start it once refreshItem exists.
     */
    private void updateRefreshItem()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }

    private void stopRefreshSpinner()
    {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        startProgressWhenReady = false;
    }

    /**
     * Handles PlaylistManager results. LOADED and EXPANDED replace the screen's playlist with the
     * manager's and reconcile it with the service. NOT_LOADED triggers an expansion, and an
     * expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev763603.app856348.Audio427050.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the old one. It is true when the service has no list, and false when
                // there is no service.
                boolean isCurrentPlaylist = true;
                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && !servicePlaylist.isSamePlaylist(playlist))
                        isCurrentPlaylist = false;
                }
                else
                    isCurrentPlaylist = false;
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                // The manager's list replaces the local one only when it is non-null; the saved
                // modes are applied to it because the loaded list does not carry them.
                Playlist playlistTemp = Audio427050_PlaylistManager.getCurrentPlaylist();
                if (playlistTemp != null)
                {
                    playlist = playlistTemp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    if (audioService != null && playlist != null)
                    {
                        boolean updateService = true;
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (servicePlaylist != null)
                        {
                            Playlist.getSyncObject();
                            // An equal list only copies the service's playback state. A list that
                            // is the same playlist but differs has its current index taken from
                            // the service: the service's own index if it still points at the item
                            // being played, or else a search by item and then by url. A different
                            // playlist leaves the service alone. Example: the service plays the
                            // item at index 4, and the new list gains a track at the front;
                            // indexOf finds it at 5, which becomes current.
                            if (!servicePlaylist.isEqualTo(playlist))
                            {
                                if (servicePlaylist.isSamePlaylist(playlist))
                                {
                                    int currentServiceItemIndex = servicePlaylist.getCurrentIndex();

                                    if (currentServiceItemIndex == -1 ||
                                        !AudioItem.sameTrack(servicePlaylist.getItem(currentServiceItemIndex), audioService.getCurrentItem()))
                                    {
                                        // current service item and the currently playing
                                        // item in activity are not the same
                                        AudioItem currentActivityItem = audioService.getCurrentItem();
                                        if (currentActivityItem != null)
                                        {
                                            // find the matching item
                                            currentServiceItemIndex = playlist.indexOf(currentActivityItem);

                                            if (currentServiceItemIndex == -1)
                                            {
                                                // fall back to matching by url
                                                currentServiceItemIndex = playlist.indexOfUrl(currentActivityItem.url);
                                            }
                                        }
                                        else
                                            currentServiceItemIndex = -1;
                                    }
                                    if (playlist.isValidIndex(currentServiceItemIndex))
                                        playlist.setCurrentIndex(currentServiceItemIndex);
                                }
                                else
                                    updateService = false;
                            }
                            if (updateService)
                                playlist.playbackState = audioService.getPlaybackState();
                        }
                        if (updateService)
                        {
                            audioService.setPlaylist(playlist);
                            audioService.resumePosition = 0;
                        }
                    }

                    // Redraws with the new list and runs any pending auto-play now that a list
                    // exists.
                    refreshPlaylistView();

                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    // Writes the loaded list back to the file through PlaylistManager.
                    savePlaylist();

                    if (isCurrentPlaylist && audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    // Refreshes the controls and resumes the blink if the service is paused on
                    // this list.
                    bindPlayerState();

                    if (audioService != null)
                    {
                        if (isPlayingCurrentPlaylist())
                        {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                            {
                                if (blinkHelper != null)
                                    blinkHelper.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev763603.app856348.Audio427050.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A failed load falls back to building the list by expansion.
                expandPlaylist();
            }
            else if ("com.mivorio.dev763603.app856348.Audio427050.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same reconciliation as for LOADED, but the list is not saved again here, and the
                // spinner is stopped whether or not a list arrived.
                boolean isCurrentPlaylist = true;
                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && !servicePlaylist.isSamePlaylist(playlist))
                        isCurrentPlaylist = false;
                }
                else
                    isCurrentPlaylist = false;
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist playlistTemp = Audio427050_PlaylistManager.getCurrentPlaylist();
                if (playlistTemp != null)
                {
                    playlist = playlistTemp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    if (audioService != null && playlist != null)
                    {
                        boolean updateService = true;
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (servicePlaylist != null)
                        {
                            Playlist.getSyncObject();
                            if (!servicePlaylist.isEqualTo(playlist))
                            {
                                if (servicePlaylist.isSamePlaylist(playlist))
                                {
                                    int currentServiceItemIndex = servicePlaylist.getCurrentIndex();

                                    if (currentServiceItemIndex == -1 ||
                                        !AudioItem.sameTrack(servicePlaylist.getItem(currentServiceItemIndex), audioService.getCurrentItem()))
                                    {
                                        // current service item and the currently playing
                                        // item in activity are not the same
                                        AudioItem currentActivityItem = audioService.getCurrentItem();
                                        if (currentActivityItem != null)
                                        {
                                            // find the matching item
                                            currentServiceItemIndex = playlist.indexOf(currentActivityItem);

                                            if (currentServiceItemIndex == -1)
                                            {
                                                // fall back to matching by url
                                                currentServiceItemIndex = playlist.indexOfUrl(currentActivityItem.url);
                                            }
                                        }
                                        else
                                            currentServiceItemIndex = -1;
                                    }
                                    if (playlist.isValidIndex(currentServiceItemIndex))
                                        playlist.setCurrentIndex(currentServiceItemIndex);
                                }
                                else
                                    updateService = false;
                            }
                            if (updateService)
                                playlist.playbackState = audioService.getPlaybackState();
                        }
                        if (updateService)
                        {
                            audioService.setPlaylist(playlist);
                            audioService.resumePosition = 0;
                        }
                    }

                    refreshPlaylistView();

                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    if (isCurrentPlaylist && audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                stopRefreshSpinner();
            }
            else if ("com.mivorio.dev763603.app856348.Audio427050.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // nothing to update
            }
            else if ("com.mivorio.dev763603.app856348.Audio427050.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status is sent as an enum name; valueOf throws IllegalArgumentException for
                // a name that is not a PlaylistStatus constant. Only an expansion error changes
                // the screen, by stopping the spinner.
                String statusString = intent.getStringExtra("com.mivorio.dev763603.app856348.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                    case ERROR_EXPANDING:
                        stopRefreshSpinner();
                        break;
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                        break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.mivorio.dev763603.app856348.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.mivorio.dev763603.app856348.SetRingtoneService.ERROR".equals(action);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Updates the controls from AudioService broadcasts. Every broadcast is ignored unless the
     * service is playing this screen's own playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.mivorio.dev763603.app856348.broadcast.STATE_CHANGED".equals (action))
            {
                String stateString = intent.getStringExtra("com.mivorio.dev763603.app856348.extra.STATE");
                intent.getIntExtra("com.mivorio.dev763603.app856348.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
                switch (playbackState)
                {
                default:
                    break;
                // Stopped resets the seek bar and time, shows play, stops blinking, and empties
                // the title unless it already shows "no track".
                case Stopped:
                    if (seekBar == null)
                        seekBar = (SeekBar)findViewById(R.id.seekbar);

                    if (seekBar != null)
                        seekBar.setProgress(0);

                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    stopBlinking();

                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");
                    break;
                // Paused shows play and starts the current-time blink.
                case Paused:
                    updatePlayPauseButtons(false);

                    if (blinkHelper != null)
                        blinkHelper.start();
                    break;
                // Preparing shows the service's now-playing text and the pause button, and resets
                // the position while the track loads.
                case Preparing:
                    if (audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());

                    updatePlayPauseButtons(true);
                    stopBlinking();

                    if (seekBar != null)
                        seekBar.setProgress(0);

                    setCurrentTimeText("0:00");
                    break;
                case Playing:
                    // Playing refreshes all controls through bindPlayerState, which also restarts
                    // the one-second progress chain.
                    bindPlayerState();

                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                }

                // Rows are redrawn after every state change so the adapter can mark the current
                // row.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev763603.app856348.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing position extra counts as 0.
                    int seekPos = intent.getIntExtra("com.mivorio.dev763603.app856348.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            }
            else if ("com.mivorio.dev763603.app856348.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String trackTitle = intent.getStringExtra("com.mivorio.dev763603.app856348.extra.NOW_PLAYING_TEXT");
                // Empty text becomes "no track". Non-empty text that arrives while the service is
                // stopped is shown as an empty title, unless the current status is null or "no
                // track".
                if (trackTitle == null || trackTitle.length() == 0)
                    trackTitle = getString(R.string.no_track);
                else
                {
                    if (audioService != null)
                    {
                        AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                        if (playbackState == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                            trackTitle = "";
                    }
                }
                setTrackTitle(trackTitle);
            }
            else if ("com.mivorio.dev763603.app856348.broadcast.TRACK_CHANGED".equals(action))
            {
                // nothing to update
            }
            else if ("com.mivorio.dev763603.app856348.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.mivorio.dev763603.app856348.extra.ERROR_MESSAGE");
                // A service error message replaces the track title.
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Each receiver field is null whenever its receiver is not registered, which is the test
     * onStart and onStop use.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Local broadcast manager through which all four receivers are registered, set in onCreate.
     */
    private LocalBroadcastManager broadcastManager;
}
