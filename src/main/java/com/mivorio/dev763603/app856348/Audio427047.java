/*
 * Drives an audio playlist screen. It builds a Playlist from resource arrays, or has
 * Audio427047_PlaylistManager load, expand and save it, and shows it in a RecyclerView through
 * PlaylistAdapter. Play, pause, stop, previous and next requests go to a bound AudioService as
 * Intents passed to startService. onStart binds AudioService and AudioCacheService and registers
 * local broadcast receivers for playback, playlist-manager and cache events, and onStop undoes all
 * of these. When the player connects, the service either takes this screen's playlist or lends its
 * own equal copy, and any pending auto-play runs. Shuffle and repeat modes live in shared
 * preferences and are pushed to both playlists. Context-menu actions cover track info dialogs,
 * setting a track as a system sound after permission checks, sharing, and cache download or
 * deletion.
 */
package com.mivorio.dev763603.app856348;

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

/**
 * The activity is the click listener for its own control buttons and the item-click and
 * context-menu handler for PlaylistAdapter; refreshList passes this activity into the adapter
 * constructor for those roles.
 */
public class Audio427047 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {
  protected RecyclerView trackList;
  protected LinearLayoutManager layoutManager;
  /**
   * -1 until onCreate fills it with the app-name resource id from AppInfo. Share texts fall back
   * to the app name built from it when a track gives no text.
   */
  int fallbackId = -1;
  /**
   * refreshSpinning records a request to expand the refresh action that came before the options
   * menu existed; onCreateOptionsMenu replays it once refreshItem is found. needRefresh decides
   * whether the refresh action stays in the menu at all.
   */
  private MenuItem refreshItem;
  private boolean refreshSpinning;
  private boolean needRefresh;
  /**
   * The track info dialog's contents live in these fields, not only in its views, so
   * onSaveInstanceState can store them and onPrepareDialog can fill the dialog again after the
   * screen is recreated.
   */
  boolean showingTrackInfo;
  String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
  int trackInfoScrollY;
  /**
   * playlistExpandable chooses the PlaylistManager path (load, expand, save) over building the
   * playlist straight from resources. autoPlayPending asks for track 0 to start once both the
   * service and a playlist are present.
   */
  private boolean playlistExpandable, autoPlayPending, retainingInstance;
  /**
   * The running info loader and the item it is for. pendingTrackItem is set before showDialog(3)
   * and read by onPrepareDialog; both are cleared when results reach showTrackInfo, when the
   * progress dialog is cancelled, or in onDestroy.
   */
  TrackInfoLoader infoTask;
  AudioItem pendingTrackItem;
  private static boolean ready = true;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private AudioServiceReceiver audioServiceReceiver;
  private AudioCacheServiceReceiver cacheReceiver;
  private boolean showShareAction = true;
  /**
   * Both start as a translucent white. applyToolbarColors replaces primaryColor with a contrast
   * color from the toolbar theme or the palette, and derives accentColor from it as an inactive
   * shade. Active mode indicators take primaryColor and inactive ones accentColor.
   */
  private int primaryColor = 0xDFFFFFFF;
  private int accentColor = 0xDFFFFFFF;
  private int toolbarColor;
  /**
   * Last text given to setTrackTitle, kept even when no title view exists. It survives recreation
   * through the instance state, and refreshPlaybackUi replaces it with the service's now-playing
   * text only when it is null or the no-track string.
   */
  private String statusText;
  private AudioService audioService;
  /**
   * serviceBinding is set when bindService is called and serviceBound when the connection arrives.
   * onStart skips binding while either is true, and onStop unbinds and clears both when either is
   * true.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private SeekBar seekBar;
  /**
   * Track index from the AutoPlayTrack extra, -1 when absent. Whichever of the player connection
   * or refreshList first finds both a service and a playlist plays it and resets it to -1.
   */
  private int autoPlayTrackIndex = -1;
  private Playlist playlist;
  /**
   * Reloaded from PodcastPreferences on each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  private AudioCacheService cacheService;
  private boolean cacheBound;
  private boolean ringtoneAllowed = true;
  private boolean notificationAllowed = true;
  private boolean alarmAllowed = true;
  private boolean shareAllowed = true;
  private LocalBroadcastManager broadcastManager;
  private AudioCacheListener serviceHolder;
  private Toast toast = null;
  private CacheSyncTask cacheTask;
  private View trackInfoView;
  private int rotation = -1;
  private boolean blinkOn = false;
  /**
   * Each run flips the current-time label between visible and invisible, so the time of a paused
   * track blinks; blinkOn holds the state to show next. The null check lets it run before the
   * label has been looked up.
   */
  private Blinker blinkTask = new Blinker(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
        blinkOn = !blinkOn;
      }
    }
  });
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
  private final Handler handler = new Handler();
  /**
   * Polls the service once a second while it plays. Each run copies the position into the seek bar
   * and label, and reposts itself only while isPlaying is true, so the loop ends by itself on
   * pause or stop. A position of -1 shows 0:00. Once onStop nulls seekBar, the loop stops
   * reposting.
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
          setCurrentTimeText(formatTime(position));
        }
        else {
          seekBar.setProgress(position);
          setCurrentTimeText("0:00");
        }
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000);
        }
      }
      else {
        isProgressLogging();
      }
    }
  };

  /**
   * Handles the AudioService binding: it reads the service from the binder, refreshes the
   * controls, reconciles the two playlists and then runs any pending auto-play.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      // The service comes from the binder's serviceRef through get(); the null checks below cover
      // a null result, while the UI refresh runs either way.
      LocalBinder binder = (LocalBinder) service;
      audioService = (AudioService) binder.serviceRef.get();
      serviceBound = true;

      // The controls are refreshed before any playlist swap so they match the service as bound; a
      // paused playback of this playlist then restarts the blinking time.
      refreshPlaybackUi();
      isProgressLogging();
      if (audioService != null && isPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
        startCurrentTimeBlink();

      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();

        // An empty service takes this activity's playlist. If the service already holds the same
        // playlist, the activity adopts the service's instance instead, so both share one object
        // and its current index, and the adapter is pointed at it. A different non-empty playlist
        // in the service is left in place.
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.resumePosition = 0;
          audioService.setCacheEnabled(isCacheEnabled());
        }
        else if (playlist.isSamePlaylist(servicePlaylist)) {
          playlist = servicePlaylist;
          audioService.resumePosition = 0;
          audioService.setCacheEnabled(isCacheEnabled());
          isCacheEnabled();
          PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          }
        }
        isCacheEnabled();

        // Pending auto-play runs here only when a playlist already exists at connection time;
        // otherwise refreshList handles it after the playlist arrives. An explicit index wins over
        // autoPlayPending, and both are cleared after one use.
        if (autoPlayTrackIndex >= 0) {
          playTrackAt(autoPlayTrackIndex);
          autoPlayTrackIndex = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending) {
          playTrackAt(0);
          autoPlayPending = false;
        }
      }
      // The shuffle and repeat indicators are redrawn after every connection, whether or not a
      // playlist was present.
      updateModeIndicators();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Only serviceBound is cleared here; audioService keeps its reference until onDestroy sets
      // it to null.
      serviceBound = false;
    }
  };

  /**
   * Handles the cache service binding. It points the service at its data file, merges a second
   * cache file into it, and starts a CacheSyncTask to reconcile cache entries with the playlist
   * off the main thread.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      LocalBinder binder = (LocalBinder) service;
      cacheService = (AudioCacheService) binder.serviceRef.get();
      cacheBound = true;
      // The current file is set before the merge, so the merged entries go into that file's set.
      cacheService.setCurrentFile("audio_cache.dat");
      cacheService.mergeCache("Audio427047_cache.dat");
      isCacheEnabled();
      // The task reads everything through its activity field, so the field is assigned before
      // execute; onStop cancels the task and drops it.
      cacheTask = new CacheSyncTask();
      cacheTask.activity = Audio427047.this;
      cacheTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      serviceHolder = null;
      isCacheEnabled();
    }
  };

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  /*
  * Implementation of PlaylistAdapter.ItemClickListener interface
  */
  @Override
  public void onItemClick(int position) {
    // Negative positions are ignored. Others go to playTrackAt, which also moves the playlist's
    // current index.
    if (position < 0) {
      return;
    }
    playTrackAt(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  /*
  * Implementation of PlaylistAdapter.ContextMenuCreator interface
  */
  @Override
  public void createContextMenu(ContextMenu menu, int position) {
    // Each entry's group id names the action and its item id carries the track position, which
    // onContextItemSelected reads back with getItemId. Group 6 is track info, and groups 1 to 4
    // are ringtone, notification sound, alarm sound and share, each added only while its flag
    // allows it. The ringtone entry also needs telephony. Nothing is added for an invalid index.
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneAllowed && hasTelephony())
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      if (notificationAllowed)
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      if (alarmAllowed)
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      if (shareAllowed)
        menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }

  /**
   * Sets up the controls and list, restores saved state, and starts one of three playlist paths:
   * wait for a manager already at work, load a saved expandable playlist, or build the playlist
   * directly from resource arrays.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio427047_activity_title);

    // The music controls are inflated from a stub; a stub that is missing or inflates to nothing
    // leaves the screen without a control bar, and the null checks below allow for that.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // With NO_ID the inflated root keeps the id from its own layout rather than taking one from
      // the stub.
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }
    // The play and pause buttons are cached in fields because updatePlayPauseButtons swaps their
    // visibility on every state change.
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
    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }
    trackList = (RecyclerView) findViewById(R.id.recycler);
    trackList.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    trackList.setLayoutManager(layoutManager);
    // The app-name resource id is looked up only once, on the first onCreate of this instance.
    if (fallbackId == -1) {
      fallbackId = AppInfo.getAppNameResId(this);
    }
    boolean wasShowingTrackInfo = false;
    boolean wasGettingTrackInfo = false;
    // Restores what onSaveInstanceState wrote, under the same keys. A restored pending item means
    // a track info request was in flight when the screen was recreated; onPrepareDialog starts it
    // again when the managed dialog is shown.
    if (savedInstanceState != null) {
      wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = wasShowingTrackInfo;
      lastBadUrl = savedInstanceState.getString("LastBad7Html");
      pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
      wasGettingTrackInfo = pendingTrackItem != null;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // Restoring the title here refills the title view before the service is bound.
      if (statusText != null)
        setTrackTitle(statusText);
      refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    Intent intent = getIntent();
    if (intent != null) {
      // -1 means no track was asked for; a value of 0 or more is played once the service and
      // playlist are both ready.
      autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;
    // While the manager is still working, no new load starts; the playlist arrives later through
    // PlaylistManagerReceiver. On a fresh start needRefresh and playlistExpandable are computed
    // from the resource arrays, while after recreation they come from saved state. A running
    // expansion restarts the refresh spinner.
    if (Audio427047_PlaylistManager.isLoading(this)) {
      if (savedInstanceState == null)
        needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio427047_track_types, R.array.Audio427047_track_files);
      if (Audio427047_PlaylistManager.isExpanding(this))
        startRefreshSpin();
    }
    else {
      // Expandable playlists are loaded from the saved JSON file and keep the refresh action.
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio427047_track_types, R.array.Audio427047_track_files);
      if (playlistExpandable) {
        needRefresh = true;
        // The maximum age is 0 when a track info dialog was showing or being fetched, and
        // otherwise 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one day.
        loadPlaylist(wasShowingTrackInfo || wasGettingTrackInfo ? 0 : 24 * 60 * 60 * 1000);
      } else {
        // Non-expandable playlists are built straight from the resource arrays. The four arrays
        // are parallel, one entry per track. The id is the class name, which isSamePlaylist later
        // compares against the service playlist.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio427047/playlist_856348_763603_427047";
        builder = builder.addTracks(this, R.array.Audio427047_track_files, R.array.Audio427047_track_titles, R.array.Audio427047_track_descriptions, R.array.Audio427047_track_types);
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        playlist = builder.build();
        refreshList();
      }
    }
    // Hardware volume keys adjust the music stream while this screen is shown.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null)
      rotation = display.getRotation();

    // -1 means no palette color is known yet, so the contrast color of the toolbar theme is used.
    applyToolbarColors(-1);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Receives the toolbar's palette colors, with -1 standing for an absent color. A toolbar color
   * paints the control bar background; the content color, or the theme default when -1, tints the
   * controls.
   */
  @Override
  protected void onToolbarSwatchReady(int toolbarColor, int contentColor) {
    if (toolbarColor != -1) {
      this.toolbarColor = toolbarColor;
      LinearLayout musicLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (musicLayout != null) {
        musicLayout.setBackgroundColor(this.toolbarColor);
      }
    }
    applyToolbarColors(contentColor);
  }

  /**
   * Recolors every control. The plain buttons and text take primaryColor, and the shuffle and
   * repeat indicators take accentColor until the update methods switch an active one to
   * primaryColor.
   */
  private void applyToolbarColors(int color) {
    // When no color is given and the theme attribute resolves to 0, primaryColor keeps its
    // previous value.
    if (color == -1) {
      int colorTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (colorTheme != 0) {
        color = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, colorTheme));
        primaryColor = color;
      }
    }
    else {
      primaryColor = color;
    }
    // accentColor starts equal to primaryColor and becomes the inactive shade only when the
    // toolbar theme resolves.
    accentColor = primaryColor;
    int colorTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (colorTheme != 0) {
      accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeColor(this, colorTheme), primaryColor);
    }
    ImageView playImage = (ImageView) findViewById(R.id.play);
    if (playImage != null) {
      playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseImage = (ImageView) findViewById(R.id.pause);
    if (pauseImage != null) {
      pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitleView = (TextView) findViewById(R.id.track_title);
    if (trackTitleView != null) {
      trackTitleView.setTextColor(primaryColor);
    }
    TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
    if (currentTimeTextView != null) {
      currentTimeTextView.setTextColor(primaryColor);
    }
    ImageView prevImage = (ImageView) findViewById(R.id.prev);
    if (prevImage != null) {
      prevImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextImage = (ImageView) findViewById(R.id.next);
    if (nextImage != null) {
      nextImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleImage != null) {
      shuffleImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatImage != null) {
      repeatImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
    if (totalTimeTextView != null) {
      totalTimeTextView.setTextColor(primaryColor);
    }
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Cancels any running info loader with interruption and drops the references to it, its item and
   * the service before the base class tears down.
   */
  @Override
  protected void onDestroy() {
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingTrackItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onUserLeaveHint() {}

  /**
   * Binds the player with BIND_AUTO_CREATE and a START action with player type 0, and the cache
   * service whenever cacheBound is false. Each receiver is registered only while its field is
   * null, and onStop nulls the fields, so a start registers each receiver once.
   */
  @Override
  protected void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    // Skipping while a binding is under way stops a second bindService with the same connection
    // before the first connects.
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      final Intent intent = new Intent("com.mivorio.dev763603.app856348.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev763603.app856348.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound) {
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // Playback broadcasts are received through LocalBroadcastManager, so only senders inside this
    // process reach these receivers.
    if (audioServiceReceiver == null) {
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

    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev763603.app856348.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev763603.app856348.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null)
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
    }
    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev763603.app856348.Audio427047.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev763603.app856348.Audio427047.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev763603.app856348.Audio427047.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev763603.app856348.Audio427047.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev763603.app856348.Audio427047.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null)
        broadcastManager.registerReceiver(playlistReceiver, filter);
    }
    if (cacheReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev763603.app856348.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.mivorio.dev763603.app856348.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.mivorio.dev763603.app856348.AudioCache.broadcast.DELETED");
      filter.addAction("com.mivorio.dev763603.app856348.AudioCache.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      cacheReceiver = new AudioCacheServiceReceiver();
      broadcastManager.registerReceiver(cacheReceiver, filter);
    }
    // While audioService is still null this shows the idle controls; the player connection
    // refreshes them again once the service arrives.
    refreshPlaybackUi();
  }

  /**
   * On return from the background an expandable playlist is resynced. An EXPANDED status from the
   * manager starts expandPlaylist again, and a SAVED status reloads the saved file with a one-day
   * maximum age, 86,400,000 ms.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdHelper.reset();
      PlaylistStatus status = Audio427047_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(24 * 60 * 60 * 1000L);
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * The list position and playback state are written to preferences each time the screen leaves
   * the foreground.
   */
  @Override
  protected void onPause() {
    super.onPause();
    savePlaybackPosition();
    retainingInstance = false;
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Writes under the keys onCreate reads. The pending item is stored only when a request is in
   * flight, so onCreate sees null otherwise.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    outState.putString("LastBad7Html", lastBadUrl);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the open dialog only while the info dialog shows; otherwise
    // the key is not written and onCreate reads the default 0.
    if (showingTrackInfo && trackInfoView != null) {
      View scroll = trackInfoView.findViewById(R.id.scrollview);
      if (scroll != null) {
        trackInfoScrollY = scroll.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
    outState.putBoolean("NeedRefreshAction", needRefresh);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * Saves an expandable playlist unless the manager is already saving, cancels the cache sync, and
   * undoes every binding and receiver from onStart.
   */
  @Override
  protected void onStop() {
    super.onStop();
    // The manager takes the playlist from its static slot, which savePlaylist fills just before
    // starting the save.
    if (playlistExpandable && !Audio427047_PlaylistManager.isSaving(this))
      savePlaylist();
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    // A binding is undone also when it has not connected yet; onStart always binds the cache.
    if (serviceBound || serviceBinding) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    unbindService(cacheConnection);
    cacheBound = false;
    if (cacheReceiver != null) {
      broadcastManager.unregisterReceiver(cacheReceiver);
      cacheReceiver = null;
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
    // titleView and seekBar are nulled so the next refresh looks them up again. With seekBar null,
    // progressUpdater stops reposting.
    titleView = null;
    seekBar = null;
    stopRefreshSpin();
  }

  /**
   * Request code 50 comes back from the write-settings screen opened by
   * requestWriteSettingsPermission. When the permission was granted there and a request is
   * pending, its group and position are retried through requestSoundPermissionAndSet; otherwise
   * the pending request is dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingPermissionRequest != -1 && pendingPermissionPosition != -1) {
          requestSoundPermissionAndSet(pendingPermissionRequest, pendingPermissionPosition);
        }
      }
      else {
        pendingPermissionRequest = -1;
        pendingPermissionPosition = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Receives the storage-permission answer asked for by requestSoundPermissionAndSet. The track
   * position comes from pendingPermissionPosition, since the callback carries only the request
   * code.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Request codes 1, 2 and 3 are the menu groups for ringtone, notification and alarm. They map
    // to the RingtoneManager sound types. The pending state is cleared whatever the result.
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setAsSound(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setAsSound(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setAsSound(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingPermissionRequest = -1;
    pendingPermissionPosition = -1;
  }

  /*
  * Implementation of View.OnClickListener interface
  */
  @Override
  public void onClick(View view) {
    // A null view is ignored; otherwise the view id selects the action.
    if (view == null) {
      return;
    }
    int id = view.getId();
    // Play hands this activity's playlist to the service and starts it at the playlist's current
    // index, or 0 without a playlist. Nothing happens while no service is bound.
    if (id == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.resumePosition = 0;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev763603.app856348.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        intent.putExtra("com.mivorio.dev763603.app856348.extra.PLAYER_TYPE", 0);
        startService(intent);
        getEventName();
        getActivityTitleForAnalytics();
      }
    }
    else if (id == R.id.pause) {
      if (audioService != null)
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
    }
    else if (id == R.id.stop) {
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
    }
    else if (id == R.id.prev) {
      // Prev and next go through the service only when it holds this playlist, which also
      // guarantees audioService is non-null. Otherwise they only move the local current index and
      // redraw the list, without starting playback.
      if (isPlaylistActive())
        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
      else if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter adapter = trackList.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.next) {
      if (isPlaylistActive())
        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
      else if (playlist != null) {
        playlist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = trackList.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.indicator_shuffle) {
      // Anything other than SEQUENTIAL switches to SEQUENTIAL, so the toggle only ever yields one
      // of the two modes.
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      else
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    }
    else if (id == R.id.indicator_repeat) {
      // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast with the new mode.
      Playlist.RepeatMode repeatMode = getRepeatMode();
      switch (repeatMode) {
      case OFF:
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
        break;
      case ONE_TRACK:
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
        break;
      case ALL_TRACKS:
        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
        break;
      }
    }
  }

  /**
   * Dialog 2 shows track info and dialog 3 is the progress dialog shown while the info is fetched;
   * other ids go to the base class.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;

    switch (id) {
    case 2:
      LayoutInflater inflater = LayoutInflater.from(this);
      // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
      // onSaveInstanceState can read its scroll offset. Closing the dialog with OK or cancel
      // clears showingTrackInfo, so it is not restored after recreation.
      trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
      dialog = new AlertDialog.Builder(this)
          .setTitle(R.string.track_info_dialog_title)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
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

    case 3:
      ProgressDialog progressDialog = new ProgressDialog(this);
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      // Cancelling the progress dialog stops the loader, forgets the item and removes the dialog,
      // so the next request builds a fresh one. Nothing happens if no loader is running.
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialog) {
          if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
            pendingTrackItem = null;
            removeDialog(3);
          }
        }
      });
      dialog = progressDialog;
      break;

    default:
      dialog = super.onCreateDialog(id);
    }
    return dialog;
  }

  /**
   * Last stream URL compared by isDifferentFromLastBadUrl. It is saved and restored under
   * "LastBad7Html". It is volatile because loader callbacks may run on another thread.
   */
  volatile String lastBadUrl;

  /**
   * Runs each time a managed dialog is shown, including after recreation. For dialog 2 it fills
   * the info view from the fields. For dialog 3 it starts the fetch, so showing dialog 3 with
   * pendingTrackItem set is how track info is requested.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
    case 2:
      if (showingTrackInfo && trackInfoView != null) {
        TextView textView;

        // The title always shows, falling back to the no-title string. Each of the artist, album,
        // year, stream statistics and description sections below shows its heading, divider and
        // text only when its text is non-empty, and is GONE otherwise.
        textView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (textView != null) {
          textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
        }

        View headingView = trackInfoView.findViewById(R.id.artist_heading);
        View lineView = trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (headingView != null)
            headingView.setVisibility(View.VISIBLE);
          if (lineView != null)
            lineView.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (headingView != null)
            headingView.setVisibility(View.GONE);
          if (lineView != null)
            lineView.setVisibility(View.GONE);
          if (textView != null)
            textView.setVisibility(View.GONE);
        }

        headingView = trackInfoView.findViewById(R.id.album_heading);
        lineView = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (headingView != null)
            headingView.setVisibility(View.VISIBLE);
          if (lineView != null)
            lineView.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (headingView != null)
            headingView.setVisibility(View.GONE);
          if (lineView != null)
            lineView.setVisibility(View.GONE);
          if (textView != null)
            textView.setVisibility(View.GONE);
        }

        headingView = trackInfoView.findViewById(R.id.year_heading);
        lineView = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (headingView != null)
            headingView.setVisibility(View.VISIBLE);
          if (lineView != null)
            lineView.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (headingView != null)
            headingView.setVisibility(View.GONE);
          if (lineView != null)
            lineView.setVisibility(View.GONE);
          if (textView != null)
            textView.setVisibility(View.GONE);
        }

        headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (headingView != null)
            headingView.setVisibility(View.VISIBLE);
          if (lineView != null)
            lineView.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (headingView != null)
            headingView.setVisibility(View.GONE);
          if (lineView != null)
            lineView.setVisibility(View.GONE);
          if (textView != null)
            textView.setVisibility(View.GONE);
        }

        headingView = trackInfoView.findViewById(R.id.description_heading);
        lineView = trackInfoView.findViewById(R.id.description_line);
        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (headingView != null)
            headingView.setVisibility(View.VISIBLE);
          if (lineView != null)
            lineView.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);
            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
              // The scroll is posted so it runs after layout, once the scroll view knows its
              // content height. trackInfoScrollY is the restored offset, or 0 for freshly fetched
              // info.
              scroll.post(new Runnable() {
                public void run() {
                  scroll.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else {
          if (headingView != null)
            headingView.setVisibility(View.GONE);
          if (lineView != null)
            lineView.setVisibility(View.GONE);
          if (textView != null)
            textView.setVisibility(View.GONE);
        }
      }
      break;

    case 3:
      // The item is read once into a local; a null item posts a failure handler instead of
      // starting a loader.
      final AudioItem item = pendingTrackItem;
      if (item != null) {
        // Live streams fetch server statistics only when the URL differs from lastBadUrl. Otherwise
        // the dialog shows just the item's own fields.
        if (item.type.isLive()) {
          if (isDifferentFromLastBadUrl(item.url)) {
            pendingTrackItem = item;
            UrlInfoLoader.FileLoadListener callback = new Audio427047_ShoutcastStatsListener(this, item);
            UrlInfoLoader task = new UrlInfoLoader(callback);
            infoTask = task;
            task.execute(item.url);
          } else {
            showTrackInfo(item, ShoutcastStats.empty());
          }
        }
        else {
          pendingTrackItem = item;
          TrackInfoListener callback = new Audio427047_TrackTagsListener(this, item);
          // Bundled assets are read from the APK through AssetInfoLoader, and other non-live items
          // go through RemoteInfoLoader with their URL.
          if (item.isAsset()) {
            AssetInfoLoader task = new AssetInfoLoader(callback);
            infoTask = task;
            try {
              String assetName = item.url;
              // A dialog restored with a recreated screen comes before its playlist is loaded
              // again.
              String assetFolder = playlist != null ? playlist.assetFolder : null;
              if (assetFolder != null && !"".equals(assetFolder))
                assetName = assetFolder + "/" + assetName;
              // An asset folder prefixes the name, so folder "audio" with url "a.mp3" opens
              // "audio/a.mp3". openFd throws an IOException when the asset is missing or stored
              // compressed; that case clears the request and posts a fallback built from the item
              // alone.
              task.execute(getAssets().openFd(assetName));
            }
            catch (IOException e) {
              e.printStackTrace();
              infoTask = null;
              pendingTrackItem = null;
              if (handler != null)
                handler.post(new Audio427047_ItemInfoFallback(this, item));
            }
          } else {
            // The loader is kept in infoTask so cancelling the progress dialog or onDestroy can
            // stop it.
            RemoteInfoLoader task = new RemoteInfoLoader(callback);
            infoTask = task;
            task.execute(item.url);
          }
        }
      } else {
        // Posting to the handler defers the failure work until onPrepareDialog has returned.
        if (handler != null)
          handler.post(new Audio427047_TrackInfoFailure(this));
      }
      break;
    }
  }

  /**
   * A null url never counts as different, so a live item without a URL shows only its own fields.
   * With lastBadUrl null, any non-null url is different.
   */
  private boolean isDifferentFromLastBadUrl(String url) {
    return url != null && !url.equals(lastBadUrl);
  }

  /**
   * Can be called from a loader callback. It clears the request state at once and posts the UI
   * work to the handler, created on the main thread, which removes the progress dialog, fills the
   * fields, resets the scroll to the top and shows dialog 2.
   */
  void showTrackInfo(final AudioItem item, final ShoutcastStats stats) {
    infoTask = null;
    pendingTrackItem = null;
    if (handler != null)
      handler.post(new Runnable() {
        public void run() {
          removeDialog(3);
          setTrackInfo(item, stats);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isDifferentFromLastBadUrl(item.url);
        }
      });
  }

  /**
   * Only the title, stream statistics and description come from here; artist, album and year are
   * set empty, so onPrepareDialog hides their sections.
   */
  private void setTrackInfo(AudioItem item, ShoutcastStats stats) {
    String shoutcastText;
    // Statistics count only when present and not the value returned by ShoutcastStats.empty(),
    // compared by reference. A non-empty stream title makes the dialog title the item title, a
    // blank line, then the stream title. The statistics text has five lines: online when
    // serverStatus is nonzero and offline when it is 0, current and unique listeners, peak,
    // maximum, and bitrate.
    if (stats != null && stats != ShoutcastStats.empty()) {
      String rn = System.getProperty("line.separator");
      trackInfoTitle = stats.getTitle().length() > 0 ? item.title + rn + rn + stats.getTitle() : item.title;
      shoutcastText = getString(stats.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + rn +
          getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + rn +
          getString(R.string.metadata_peak_listeners, stats.peakListeners) + rn +
          getString(R.string.metadata_max_listeners, stats.maxListeners) + rn +
          getString(R.string.metadata_bitrate, stats.bitrate);
    } else {
      trackInfoTitle = item.title;
      shoutcastText = "";
    }
    trackInfoShoutcast = shoutcastText;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * The group id names the action and the item id carries the track position set in
   * createContextMenu. Sound actions (groups 1 to 3) first need the write-settings grant on API 23
   * and later, then storage permission. The pending group and position are stored so either
   * permission callback can finish the job.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int menuItemId = item.getItemId();
    // -1 cannot be a track position, so such items go to the base class.
    if (menuItemId == -1) {
      return super.onContextItemSelected(item);
    }
    int groupId = item.getGroupId();
    // A disabled action breaks out of the switch and still ends in the final return true, so the
    // menu treats it as handled.
    switch (groupId) {
      case 1:
        // With the write-settings grant present the storage-permission step runs now; otherwise
        // the settings screen is offered first and onActivityResult continues from request code
        // 50.
        if (!ringtoneAllowed) break;
        if (canWriteSettings()) {
          requestSoundPermissionAndSet(1, menuItemId);
        } else {
          requestWriteSettingsPermission(1, menuItemId);
        }
        return true;
      case 2:
        if (!notificationAllowed) break;
        if (canWriteSettings()) {
          requestSoundPermissionAndSet(2, menuItemId);
        } else {
          requestWriteSettingsPermission(2, menuItemId);
        }
        return true;
      case 3:
        if (!alarmAllowed) break;
        if (canWriteSettings()) {
          requestSoundPermissionAndSet(3, menuItemId);
        } else {
          requestWriteSettingsPermission(3, menuItemId);
        }
        return true;
      // Share builds its text with describeTrack and falls back to the app name when that text is
      // empty. A missing item or playlist shows an error toast instead of a share sheet.
      case 4:
        if (!shareAllowed) break;
        int messageId = 0;
        Intent shareIntent = null;
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(menuItemId);
          if (audioItem != null) {
            String text = describeTrack(audioItem);
            if (text.length() == 0) {
              text = getString(R.string.listening_to, AppInfo.getAppName(this, fallbackId));
            }
            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
          } else {
            messageId = R.string.error_could_not_get_selected_item;
          }
        } else {
          messageId = R.string.error_no_playlist;
        }
        if (shareIntent != null) {
          startActivity(shareIntent);
          return true;
        }
        if (messageId != 0) {
          Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
        }
        return true;
      // Only stores the item and shows the progress dialog; onPrepareDialog for dialog 3 then
      // starts the loader.
      case 6:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(menuItemId);
          if (audioItem != null) {
            audioItem.type.isLive();
            pendingTrackItem = audioItem;
            showDialog(3);
          }
        }
        return true;
      case 11:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(menuItemId);
          // Download-and-play is offered only for cacheable, non-live items. The play request is
          // wrapped in a PendingIntent with a fresh IdGenerator id as request code, so requests
          // for different tracks do not replace one another.
          if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
            int notifyId = IdGenerator.nextId();
            Playlist currentPlaylist = playlist;
            String title = audioItem.title;
            // Play request handed to the cache service to start once the track is downloaded.
            Intent playIntent = new Intent("com.mivorio.dev763603.app856348.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev763603.app856348.extra.TRACK_INDEX", menuItemId);
            playIntent.putExtra("com.mivorio.dev763603.app856348.extra.PLAYER_TYPE", 0);
            if (currentPlaylist != null)
              playIntent.putExtra("com.mivorio.dev763603.app856348.extra.PLAYLIST_ID", currentPlaylist.id);
            playIntent.putExtra("com.mivorio.dev763603.app856348.extra.PLAYLIST_MANAGER_PREFIX", Audio427047_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty())
              playIntent.putExtra("com.mivorio.dev763603.app856348.extra.TITLE", title);
            Intent loadIntent = Audio427047_PlaylistManager.createLoadIntent(this, "Audio427047_playlist.json");
            // A second PendingIntent, with its own id, carries the manager's load request for the
            // saved playlist file.
            playIntent.putExtra("com.mivorio.dev763603.app856348.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
            PendingIntent pendingAutoPlayIntent = PendingIntent.getService(this, notifyId, playIntent, 0);
            if (pendingAutoPlayIntent == null) {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return true;
            }
            // A bound cache service is called directly; otherwise the same download goes out as an
            // explicit DOWNLOAD intent with autoplay on and the PendingIntent attached.
            if (cacheService != null) {
              cacheService.download(audioItem.url, false, true, pendingAutoPlayIntent);
            } else {
              Intent intent = new Intent("com.mivorio.dev763603.app856348.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev763603.app856348.extra.FROM_URI", audioItem.url);
              intent.putExtra("com.mivorio.dev763603.app856348.extra.AUTOPLAY", true);
              intent.putExtra("com.mivorio.dev763603.app856348.extra.AUTOPLAY_INTENT", pendingAutoPlayIntent);
              startService(intent);
            }
            getEventName();
            getActivityTitleForAnalytics();
            return true;
          }
        }
        break;
      // Queues a download without autoplay, directly on a bound cache service or through a
      // DOWNLOAD intent with AUTOPLAY false.
      case 12:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(menuItemId);
          if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
            if (cacheService != null) {
              cacheService.enqueueDownload(audioItem.url);
              return true;
            }
            Intent intent = new Intent("com.mivorio.dev763603.app856348.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev763603.app856348.extra.FROM_URI", audioItem.url);
            intent.putExtra("com.mivorio.dev763603.app856348.extra.AUTOPLAY", false);
            startService(intent);
            return true;
          }
        }
        break;
      // Cancelling needs a bound cache service; without one the action falls through to the final
      // return true.
      case 13:
        if (playlist != null && cacheService != null) {
          AudioItem audioItem = playlist.getItem(menuItemId);
          if (audioItem != null) {
            cacheService.cancelDownload(audioItem.url);
            return true;
          }
        }
        break;
      // Both groups play the chosen position through playTrackAt.
      case 14:
      case 15:
        playTrackAt(menuItemId);
        getEventName();
        getActivityTitleForAnalytics();
        return true;
      // Pause and stop act only when the service holds this playlist and the chosen row is its
      // current track. Caching is turned off and resumePosition reset before the request is sent.
      case 16:
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId))
        {
          audioService.resumePosition = 0;
          audioService.setCacheEnabled(false);
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
          return true;
        }
        break;
      case 17:
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId))
        {
          audioService.resumePosition = 0;
          audioService.setCacheEnabled(false);
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
          return true;
        }
        break;
      // Restarts a track from the start. The current track of the service's playlist also seeks to
      // 0; in both cases the cache service's stored progress for the URL goes to 0.
      case 18:
        if (audioService != null && playlist != null) {
          boolean handled = false;
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId))
          {
            audioService.resumePosition = 0;
            audioService.setCacheEnabled(false);
            audioService.seekTo(0);
            if (cacheService != null) {
              cacheService.setProgress(playlist.getUrl(menuItemId), 0);
            }
            handled = true;
          }
          else if (cacheService != null) {
            cacheService.setProgress(playlist.getUrl(menuItemId), 0);
            handled = true;
          }
          // The list is redrawn, and the method returns inside, only when an adapter exists;
          // otherwise control reaches the final return true anyway.
          if (handled) {
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
              return true;
            }
          }
        }
        break;
      // Deletes the cached file, directly through a bound cache service or through a DELETE
      // intent.
      case 19:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(menuItemId);
          if (audioItem != null) {
            if (cacheService != null) {
              cacheService.deleteCache(audioItem.url);
              return true;
            }
            Intent intent = new Intent("com.mivorio.dev763603.app856348.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev763603.app856348.extra.FROM_URI", audioItem.url);
            startService(intent);
            return true;
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
    }
    return true;
  }

  /**
   * Hands the chosen track to SetRingtoneService. type is a RingtoneManager type: ringtone,
   * notification or alarm; getSoundTypeName throws for any other value. External storage must
   * be mounted, and live streams are refused.
   */
  private void setAsSound(int index, int type) {
    // The storage check comes first, so an unmounted card refuses every sound type before the
    // playlist is looked at.
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      if (playlist != null) {
        boolean valid = playlist.isValidIndex(index);
        AudioItem item = null;
        if (valid) {
          item = playlist.getItem(index);
        }
        if (item != null) {
          // Live streams are refused before anything else, and ringtones are refused on devices
          // without telephony; notification and alarm sounds need no phone.
          if (item.type.isLive()) {
            String text = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
          }
          else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
          else {
            // The service receives the item, the playlist's asset folder and the sound type as
            // extras.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev763603.app856348.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev763603.app856348.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
            intent.putExtra("com.mivorio.dev763603.app856348.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
          }
        }
        else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else {
      String text = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
      Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Reuses one Toast, so a fast series of mode changes replaces the text instead of stacking
   * toasts. Null or empty messages are ignored.
   */
  private void showToast(String msg) {
    if (msg != null && msg.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(msg);
        toast.show();
      }
    }
  }

  /**
   * Moves the playlist's current index first, even without a service, so a later Play starts
   * there. The item comes from the adapter; with no adapter or a bad position it is null and no
   * service call is made.
   */
  private void playTrackAt(int position) {
    if (playlist != null)
      playlist.setCurrentIndex(position);
    PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
    AudioItem item = adapter != null ? adapter.getItem(position) : null;
    if (item == null)
      return;
    // The service takes this playlist with caching off and is started with a PLAY action for the
    // position. titleView is nulled so the next refresh looks the title up again.
    if (audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.resumePosition = 0;
      audioService.setCacheEnabled(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev763603.app856348.extra.TRACK_INDEX", position);
      startService(intent);
      titleView = null;
      // The same intent doubles as the bind intent when no connection exists yet; otherwise the
      // controls refresh at once.
      if (!serviceBound) {
        serviceBinding = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      }
      else {
        refreshPlaybackUi();
      }
    }
  }

  /**
   * Creates the adapter on first use or gives the existing one the new playlist, then scrolls to
   * the row stored by savePlaybackPosition.
   */
  void refreshList() {
    if (trackList == null) {
      return;
    }
    if (trackList.getAdapter() == null) {
      trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio427047));
    }
    else {
      PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    // listIndex defaults to 0, so a first run shows the top of the list.
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
    // Auto-play is handled here only when the service is already bound; otherwise the player
    // connection does it. The index, or track 0 for autoPlayPending, plays when the service is
    // stopped, or paused on a different playlist, because && binds tighter than ||. A paused same
    // playlist is left alone.
    if (playlist != null && audioService != null) {
      if (autoPlayTrackIndex >= 0) {
        boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
        // Whatever the outcome, the index and autoPlayPending are cleared so the request runs at
        // most once.
        if (audioService.isStopped() || audioService.isPaused() && !sameList) {
          playTrackAt(autoPlayTrackIndex);
        }
        autoPlayTrackIndex = -1;
      }
      else {
        if (!autoPlayPending) {
          return;
        }
        boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !sameList) {
          playTrackAt(0);
        }
      }
      autoPlayPending = false;
    }
  }

  /**
   * Stores in the activity's private preferences the first fully visible row, 0 when none is fully
   * visible. With a playlist it also stores the playback state name and current index. commit
   * writes synchronously.
   */
  private void savePlaybackPosition() {
    if (layoutManager == null) {
      return;
    }
    // NO_POSITION, -1, is returned when no row is fully visible, such as for an empty list.
    int position = layoutManager.findFirstCompletelyVisibleItemPosition();
    if (position == RecyclerView.NO_POSITION) {
      position = 0;
    }
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs == null) {
      return;
    }
    SharedPreferences.Editor editor = prefs.edit();
    if (editor != null) {
      editor.putInt("listIndex", position);
      if (playlist != null) {
        editor.putString("playerState", playlist.playbackState.name());
        editor.putInt("currentTrack", playlist.getCurrentIndex());
      }
      editor.commit();
    }
  }

  /**
   * Resynchronises the controls with the service and looks the seek bar up again each time, since
   * onStop nulls it.
   */
  private void refreshPlaybackUi() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar == null) {
      return;
    }
    // Without a service holding this playlist the controls show the idle state: disabled bar, 0:00
    // times, the no-track title, no blinking, play visible, and a redrawn list.
    if (audioService == null || !isPlaylistActive()) {
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTimeText("0:00");
      setTotalTimeText("0:00");
      setTrackTitle(getString(R.string.no_track));
      showCurrentTimeBlink();
      RecyclerView.Adapter adapter = trackList.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
      return;
    }
    seekBar.setEnabled(true);
    if (!audioService.isPrepared()) {
      seekBar.setProgress(0);
    }
    else {
      // The bar's maximum is the service's duration, in the same units that getCurrentPosition,
      // setProgress and seekTo use, so progress maps straight to a seek position.
      seekBar.setMax(audioService.getDuration());
      // The service's now-playing text replaces the title only when no title view is cached or the
      // title is empty of content (null or no-track); otherwise an error or other message stays.
      if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
        setTrackTitle(audioService.getNowPlayingText());
      }
      int position = audioService.getCurrentPosition();
      if (position != -1) {
        seekBar.setProgress(position);
        setCurrentTimeText(TimeFormatter.format(position));
      }
      else {
        seekBar.setProgress(0);
        setCurrentTimeText("0:00");
      }
      int duration = audioService.getDuration();
      if (duration != -1)
        setTotalTimeText(TimeFormatter.format(duration));
      else
        setTotalTimeText("0:00");
      // A playing service starts the once-a-second progressUpdater loop.
      if (audioService.isPlaying())
        seekBar.postDelayed(progressUpdater, 1000);
    }
    // Each call installs a fresh listener. Only drags by the user seek, and only while this
    // playlist is active, but the label follows the thumb either way.
    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (!fromUser || audioService == null) {
          return;
        }
        if (isPlaylistActive())
          audioService.seekTo(progress);
        setCurrentTimeText(formatTime(progress));
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
      }
    });
    updatePlayPauseButtons(audioService.isPlaying());
  }

  /**
   * Looks the seek bar up again if onStop cleared it, then zeroes both the bar and the time label.
   */
  private void resetProgress() {
    if (seekBar == null)
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null)
      seekBar.setProgress(0);
    setCurrentTimeText("0:00");
  }

  private void startCurrentTimeBlink() {
    if (blinkTask != null)
      blinkTask.start();
  }

  /**
   * Stops the blinker and leaves the label visible, so a stop or play never leaves the time hidden
   * mid-blink.
   */
  void showCurrentTimeBlink() {
    if (blinkTask == null || currentTimeView == null)
      return;
    blinkTask.stop();
    currentTimeView.setVisibility(View.VISIBLE);
  }

  private void setCurrentTimeText(String timeText) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(timeText);
    }
  }

  private void setTotalTimeText(String timeText) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(timeText);
    }
  }

  /**
   * Applies the mode to both the local and the service playlist and reshuffles each on SHUFFLE.
   * The mode is stored under PLAYLIST_MODE in the file getShuffleMode reads, and a non-empty label
   * is toasted.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String label) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE)
        playlist.shuffle();
    }
    Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
      // The service playlist is reshuffled only when hasSameOrder reports an order different from
      // the local playlist, or when there is no local playlist.
      if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
          servicePlaylist.shuffle();
    }
    updateShuffleIndicator(mode);
    // commit writes at once, so a getShuffleMode call right after sees the new mode.
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if (label != null && label.length() > 0) {
      showToast(label);
    }
  }

  /**
   * Sets the mode on the service and the local playlist, redraws the indicator, stores it under
   * REPEAT_MODE and toasts a non-empty label.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String label) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIndicator(mode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (label != null && label.length() > 0) {
      showToast(label);
    }
  }

  private void updateModeIndicators() {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  /**
   * SHUFFLE tints the indicator with primaryColor and keeps its drawable; any other mode shows the
   * plain shuffle icon in accentColor.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffle) {
    int color;
    ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (indicator == null) {
      return;
    }
    switch (shuffle) {
    case SEQUENTIAL:
      indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
      color = accentColor;
      break;
    case SHUFFLE:
      color = primaryColor;
      break;
    default:
      indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
      color = accentColor;
    }
    indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
  }

  /**
   * ONE_TRACK shows the repeat-one icon, and OFF and ALL_TRACKS the plain repeat icon. The active
   * modes end in primaryColor and OFF in accentColor, set by the final SRC_IN filter.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeat) {
    int color;
    ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (indicator == null) {
      return;
    }
    switch (repeat) {
    case OFF:
      indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
      color = accentColor;
      break;
    case ONE_TRACK:
      indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
      color = primaryColor;
      break;
    case ALL_TRACKS:
      indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
      int accentColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
      indicator.setColorFilter(accentColor);
      color = primaryColor;
      break;
    default:
      indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
      color = this.accentColor;
    }
    indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
  }

  /**
   * statusText is updated even when no title view exists, so the text survives into saved state.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(title);
    }
  }

  /**
   * Expands the refresh action view when the menu exists. Before the menu is created it only sets
   * refreshSpinning, and onCreateOptionsMenu calls this again.
   */
  private void startRefreshSpin() {
    if (refreshItem != null) {
      MenuItemCompat.expandActionView(refreshItem);
      refreshSpinning = false;
    }
    else {
      refreshSpinning = true;
    }
  }

  private void stopRefreshSpin() {
    if (refreshItem != null) {
      MenuItemCompat.collapseActionView(refreshItem);
    }
    refreshSpinning = false;
  }

  /**
   * Inflates the options menu and shows the share action always when showShareAction is set,
   * removing it otherwise.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (showShareAction) {
      MenuItem shareAction = menu.findItem(R.id.share);
      if (shareAction != null) {
        shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareAction.setIcon(R.drawable.ic_share_black_24dp);
      }
    }
    else {
      menu.removeItem(R.id.share);
    }
    // refreshItem is kept only while needRefresh holds. Left null, it makes startRefreshSpin and
    // stopRefreshSpin only record state.
    if (needRefresh) {
      refreshItem = menu.findItem(R.id.refresh);
      if (refreshSpinning) {
        startRefreshSpin();
      }
    }
    else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Items not handled here, repeat items without a playlist, and both shuffle items (which leave
   * retVal false after acting) are passed on to the base class.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean retVal = false;
    switch (item.getItemId()) {
    case R.id.repeat_mode_off:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        retVal = true;
      }
      break;
    case R.id.repeat_mode_single:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        retVal = true;
      }
      break;
    case R.id.repeat_mode_all:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        retVal = true;
      }
      break;
    case R.id.shuffle_mode_off:
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      break;
    case R.id.shuffle_mode_on:
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      break;
    case R.id.stop:
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
      retVal = true;
      break;
    case R.id.refresh:
      savePlaybackPosition();
      expandPlaylist();
      getEventName();
      getActivityTitleForAnalytics();
      retVal = true;
      break;
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      retVal = true;
      break;
    // Prefers the service's now-playing text when it has prepared media, appending the URL for
    // remote items; otherwise it describes the playlist's current item. Empty text falls back to
    // the app name.
    case R.id.share:
      String text = "";
      if (audioService != null && audioService.isPrepared()) {
        String title = audioService.getNowPlayingText();
        if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
          text = getString(R.string.listening_to, title);
        }
        AudioItem dataSource = audioService.getCurrentItem();
        if (dataSource != null && dataSource.isRemote()) {
          if (text.length() > 0) {
            text += " ";
          }
          text += dataSource.url;
        }
      }
      else if (playlist != null && playlist.getCurrentIndex() != -1) {
        text = describeTrack(playlist.getCurrentItem());
      }
      if (text.length() == 0) {
        text = getString(R.string.listening_to, AppInfo.getAppName(this, fallbackId));
      }
      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_TEXT, text);
      startActivity(intent);
      retVal = true;
      break;
    default:
      break;
    }
    if (!retVal) {
      retVal = super.onOptionsItemSelected(item);
    }
    return retVal;
  }

  /**
   * Checks the submenu items that match the stored modes. Any repeat mode other than ALL_TRACKS
   * and ONE_TRACK checks the off item.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      SubMenu submenu = item.getSubMenu();
      if (submenu != null) {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem shuffleItem = submenu.findItem(id);
        if (shuffleItem != null) {
          shuffleItem.setChecked(true);
        }
      }
    }
    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      SubMenu submenu = item.getSubMenu();
      if (submenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int id = R.id.repeat_mode_off;
        switch (repeatMode) {
        case ALL_TRACKS:
          id = R.id.repeat_mode_all;
          break;
        case ONE_TRACK:
          id = R.id.repeat_mode_single;
          break;
        default:
          break;
        }
        MenuItem repeatItem = submenu.findItem(id);
        if (repeatItem != null) {
          repeatItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * One listener serves both buttons and tells them apart by the which argument; back or an
   * outside touch goes to cancelListener.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener dlgListener, DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, dlgListener).setNegativeButton(android.R.string.cancel, dlgListener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Pause shows instead of play only when playback is starting and the service holds this
   * playlist. If both views exist, one of the two is visible after the call.
   */
  private void updatePlayPauseButtons(boolean startingPlayback) {
    boolean setTrue = startingPlayback && isPlaylistActive();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (setTrue) {
        playButton.setVisibility(View.GONE);
      }
      else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (setTrue) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * The manager gets, through setLoadedPlaylist, a playlist built with this screen's name, id and
   * modes but no tracks added, and the four resource array ids through extras. It is asked to save
   * the result to the JSON file afterwards. PlaylistManagerReceiver stops the spinner on
   * PLAYLIST_EXPANDED or on an ERROR with status ERROR_EXPANDING.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.mivorio.dev763603.app856348.Audio427047.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio427047_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.name = "Audio427047/playlist_856348_763603_427047";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.id = getClass().getName();
    Playlist loadedPlaylist = builder.build();
    Audio427047_PlaylistManager.setLoadedPlaylist(loadedPlaylist);
    intent.putExtra("com.mivorio.dev763603.app856348.PlaylistManager.extra.FILES_RES_ID", R.array.Audio427047_track_files);
    intent.putExtra("com.mivorio.dev763603.app856348.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio427047_track_titles);
    intent.putExtra("com.mivorio.dev763603.app856348.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio427047_track_descriptions);
    intent.putExtra("com.mivorio.dev763603.app856348.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio427047_track_types);
    intent.putExtra("com.mivorio.dev763603.app856348.PlaylistManager.extra.FILENAME", "Audio427047_playlist.json");
    intent.putExtra("com.mivorio.dev763603.app856348.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshSpin();
  }

  /**
   * With title T, composer C, no performer and orchestra O this gives "T (C, O)", and remote items
   * get a space and their URL appended. Without a title only the URL is used, and with neither the
   * text is empty. The result is always wrapped in the listening_to string.
   */
  private String describeTrack(AudioItem audioItem) {
    String text = "";
    if (audioItem != null) {
      String trackTitle = audioItem.title;
      if (trackTitle != null && trackTitle.length() > 0) {
        // Title (Composer, Performer, Orchestra)
        String composer = audioItem.composer;
        String performer = audioItem.performer;
        String orchestra = audioItem.orchestra;
        boolean haveComposer = composer != null && composer.length() > 0;
        boolean havePerformer = performer != null && performer.length() > 0;
        boolean haveOrchestra = orchestra != null && orchestra.length() > 0;
        if (haveComposer || havePerformer || haveOrchestra) {
          text = trackTitle + " (";
          if (haveComposer) {
            text += composer;
            if (havePerformer)
              text += ", " + performer;
            if (haveOrchestra)
              text += ", " + orchestra;
          }
          else if (havePerformer) {
            text += performer;
            if (haveOrchestra)
              text += ", " + orchestra;
          }
          else if (haveOrchestra)
            text += orchestra;
          text += ")";
        }
        else
          text = trackTitle;
        if (audioItem.isRemote()) {
          if (text.length() > 0)
            text += " ";
          text += audioItem.url;
        }
      }
      else {
        String itemUrl = audioItem.url;
        if (itemUrl != null && itemUrl.length() > 0)
          text = audioItem.url;
      }
    }
    return getString(R.string.listening_to, text);
  }

  /**
   * The manager reads the playlist from its static slot, so setLoadedPlaylist must run before
   * startService.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev763603.app856348.Audio427047.PlaylistManager.action.SAVE", null, this, Audio427047_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev763603.app856348.PlaylistManager.extra.FILENAME", "Audio427047_playlist.json");
    Audio427047_PlaylistManager.setLoadedPlaylist(playlist);
    startService(intent);
  }

  /**
   * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as none.
   */
  private boolean hasTelephony() {
    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Before API 23 (M) there is no runtime write-settings grant, so it reports true.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * The sound request awaiting a permission answer: the context-menu group (1 ringtone, 2
   * notification, 3 alarm) and the track position. -1 means no request is pending.
   */
  private int pendingPermissionRequest = -1;
  private int pendingPermissionPosition = -1;

  /**
   * Needs WRITE_EXTERNAL_STORAGE before setting a sound. When the platform suggests a rationale, a
   * dialog explains first and its OK button asks for the permission with the stored request code;
   * cancel or back drops the request.
   */
  private void requestSoundPermissionAndSet(final int requestCode, final int position) {
    pendingPermissionRequest = requestCode;
    pendingPermissionPosition = position;
    String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
    if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Audio427047.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingPermissionRequest = -1;
                pendingPermissionPosition = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
            pendingPermissionRequest = -1;
            pendingPermissionPosition = -1;
          }
        });
        return;
      }
      // The answer arrives in onRequestPermissionsResult with the same request code, which maps it
      // back to a sound type.
      ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      return;
    }
    // With the permission already granted the sound is set at once and the pending state cleared.
    switch (requestCode) {
      case 1:
        setAsSound(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        setAsSound(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        setAsSound(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
        break;
    }
    pendingPermissionRequest = -1;
    pendingPermissionPosition = -1;
  }

  /**
   * Opens the system write-settings screen for this package with request code 50, which
   * onActivityResult matches. Declining or cancelling the dialog clears the pending request.
   */
  private void requestWriteSettingsPermission(final int requestCode, final int position) {
    pendingPermissionRequest = requestCode;
    pendingPermissionPosition = position;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.mivorio.dev763603.app856348"));
            startActivityForResult(intent, 50);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingPermissionRequest = -1;
            pendingPermissionPosition = -1;
            break;
        }
      }
    }, new DialogInterface.OnCancelListener() {
      public void onCancel(DialogInterface dialog) {
        pendingPermissionRequest = -1;
        pendingPermissionPosition = -1;
      }
    });
  }

  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  private static String formatTime(int position) {
    return TimeFormatter.format(position);
  }

  // Constant switches; their calls have no effect.
  private static boolean shouldRefreshUi() {
    return true;
  }

  private static boolean isProgressLogging() {
    return false;
  }

  private static boolean shouldShowNowPlaying() {
    return true;
  }

  private static boolean isCacheEnabled() {
    return false;
  }

  /**
   * True only with a bound cache service, a non-empty name, and a cache path for it that exists on
   * disk.
   */
  private boolean cachedFileExists(String fileName) {
    return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getCachePath(fileName)).exists();
  }

  /**
   * Maps a RingtoneManager type to its display string for error messages.
   */
  private String getSoundTypeName(int type) {
    int resId;
    switch (type) {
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
      throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(resId);
  }

  /**
   * Whether the service currently holds the same playlist as this screen, judged by
   * isSamePlaylist. A true result also means audioService is non-null, which callers rely on.
   */
  private boolean isPlaylistActive() {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * The manager replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which PlaylistManagerReceiver
   * turns into an expansion.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent intent = new Intent("com.mivorio.dev763603.app856348.Audio427047.PlaylistManager.action.LOAD", null, this, Audio427047_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev763603.app856348.PlaylistManager.extra.FILENAME", "Audio427047_playlist.json");
    intent.putExtra("com.mivorio.dev763603.app856348.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * A named preferences file holding the shuffle and repeat modes, separate from the activity
   * preferences that getPreferences returns for list position and playback state.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.mivorio.dev763603.app856348.AudioActivity", MODE_PRIVATE);
  }

  /**
   * The stored name, OFF by default, is parsed with valueOf, which throws IllegalArgumentException
   * for an unknown name. Since valueOf never returns null, the playlist and service fallbacks
   * apply only when prefs is null.
   */
  private Playlist.RepeatMode getRepeatMode() {
    SharedPreferences prefs = getPrefs();
    Playlist.RepeatMode repeatPref = null;
    if (prefs != null)
      repeatPref = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    return repeatPref != null ? repeatPref : (playlist != null ? playlist.repeatMode : (audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF));
  }

  /**
   * Same lookup as getRepeatMode, with SEQUENTIAL as the default name.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    SharedPreferences prefs = getPrefs();
    Playlist.ShuffleMode shufflePref = null;
    if (prefs != null)
      shufflePref = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    return shufflePref != null ? shufflePref : (playlist != null ? playlist.shuffleMode : (audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL));
  }

  /**
   * Moves a freshly loaded playlist into the service while keeping its place. Without a service
   * playlist the new one is set directly.
   */
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService == null || newPlaylist == null) {
      return;
    }
    Playlist servicePlaylist = audioService.getPlaylist();
    if (servicePlaylist != null) {
      Playlist.getSyncObject();
      // If the service playlist is not equal to the current one, it must still be the same
      // playlist or nothing changes. Its current index is kept when it still holds the service's
      // current item; otherwise that item is looked up in the new list by indexOf, then by
      // indexOfUrl.
      if (!servicePlaylist.isEqualTo(playlist)) {
        if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
          return;
        }
        int position = servicePlaylist.getCurrentIndex();
        // Example: service index 3 no longer holds the playing item, indexOf finds it at 5 in the
        // new list, so the new list's current index becomes 5. A result of -1 leaves the new
        // list's index as it was.
        if (position == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(position), audioService.getCurrentItem())) {
          AudioItem serviceCurrent = audioService.getCurrentItem();
          if (serviceCurrent != null) {
            position = newPlaylist.indexOf(serviceCurrent);
            if (position == -1) {
              position = newPlaylist.indexOfUrl(serviceCurrent.url);
            }
          } else {
            position = -1;
          }
        }
        if (newPlaylist.isValidIndex(position)) {
          newPlaylist.setCurrentIndex(position);
        }
      }
      // The playback state is copied across so the list rows show the same state as before the
      // swap.
      newPlaylist.playbackState = audioService.getPlaybackState();
    }
    audioService.setPlaylist(newPlaylist);
    audioService.resumePosition = 0;
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio427047_activity_title);
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Runs on a worker thread, reading the activity's playlist and both services through its
   * activity field. It reconciles each cache entry with the disk and the player, and reports
   * whether anything changed.
   */
  final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
    Audio427047 activity;

    // Called on the Worker Thread for you to do background processing.
    @Override
    protected Boolean doInBackground(Void... args) {
      Playlist currentPlaylist = activity.playlist;
      boolean changed = false;

      if (currentPlaylist == null || activity.cacheService == null) {
        return changed;
      }

      // Free Wi-Fi only gates re-queueing; plain Wi-Fi gates every file-existence check.
      boolean onWifi = ConnectivityChecker.isOnWifi();
      boolean onFreeWifi = ConnectivityChecker.isOnFreeWifi();
      if (activity.audioService != null) {
        boolean onPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
        // When the service plays another playlist, the empty AudioItem stands in for the active
        // item that each track is compared with by matches.
        AudioItem activeItem = onPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
        int trackCount = activity.playlist.size();
        for (int track = 0; track < trackCount && !isCancelled(); ++track) {
          AudioItem item = activity.playlist.getItem(track);
          if (item == null)
            continue;
          String url = item.url;
          boolean active = item.matches(activeItem);
          if (activity.cacheService.hasItem(url)) {
            CacheItem cacheItem = activity.cacheService.getCacheItem(url);
            if (cacheItem.saved) {
              // Off Wi-Fi the existence check is skipped and the file counts as missing, so a
              // saved entry loses its saved flag and a downloaded one goes to NONE.
              boolean isCached = onWifi && activity.cachedFileExists(url);
              if (!isCached) {
                activity.cacheService.setSaved(url, false);
                changed = true;
              }
            }
            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
              boolean exists = onWifi && activity.cachedFileExists(url);
              if (exists)
                activity.cacheService.setSaved(url, true);
              else
                activity.cacheService.setState(url, CacheItem.CacheState.NONE);
              changed = true;
            }
            CacheItem.CacheState itemState = cacheItem.state;
            // On free Wi-Fi, queued entries are handed to the download queue again if the item is
            // still cacheable and not live. A PLAYING or STREAMING mark left on a track that is
            // not the active one becomes STOPPED.
            if (onFreeWifi && itemState == CacheItem.CacheState.QUEUED) {
              if (item.isCacheable() && !item.type.isLive())
                activity.cacheService.enqueueDownload(item.url);
            }
            else if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) {
              if (!onPlaylist || !active) {
                activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                changed = true;
              }
            }
          }
          // Only the track the service is on, in this playlist, goes on to take the player's
          // state.
          if (!onPlaylist || !active)
            continue;
          // Playing gives STREAMING or PLAYING, paused gives PAUSED, and any other state leaves
          // the entry untouched.
          CacheItem.CacheState newState = activity.audioService.isPlaying() ? (activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING) : (activity.audioService.isPaused() ? CacheItem.CacheState.PAUSED : null);
          if (newState != null) {
            activity.cacheService.setState(url, newState);
            changed = true;
          }
        }
      }
      else {
        // Without a player, only the saved and downloaded checks run; each skipped case continues
        // before changed is set.
        int trackCount = activity.playlist.size();
        for (int track = 0; track < trackCount && !isCancelled(); ++track) {
          AudioItem item = activity.playlist.getItem(track);
          if (item == null)
            continue;
          String url = item.url;
          if (!activity.cacheService.hasItem(url))
            continue;
          CacheItem cacheItem = activity.cacheService.getCacheItem(url);
          if (cacheItem.saved) {
            boolean isCached = onWifi && activity.cachedFileExists(url);
            if (isCached)
              continue;
            activity.cacheService.setSaved(url, false);
          }
          else {
            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
              continue;
            boolean exists = onWifi && activity.cachedFileExists(url);
            if (exists)
              activity.cacheService.setSaved(url, true);
            else
              activity.cacheService.setState(url, CacheItem.CacheState.NONE);
          }
          changed = true;
        }
      }
      return changed;
    }

    @Override
    protected void onCancelled() {
    }

    // Called once the background processing has completed.
    @Override
    protected void onPostExecute(Boolean changed) {
      // The list is redrawn only when the task was not cancelled and something changed.
      if (!isCancelled() && changed && activity.trackList != null) {
        RecyclerView.Adapter adapter = activity.trackList.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      isCacheEnabled();
    }
  }

  /**
   * Receives the manager's results; the playlist itself comes through the static getLoadedPlaylist
   * slot, not the intent.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev763603.app856348.Audio427047.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // True when there is a service and it has no playlist or the same one as the old playlist;
        // it is computed before the field is replaced. In that case the service gets the new
        // playlist again after syncing.
        boolean matchingLists = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio427047_PlaylistManager.getLoadedPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshList();
          updateModeIndicators();
          savePlaylist();
          // LOADED also saves the playlist again and refreshes the playback controls; EXPANDED
          // does neither, but stops the refresh spinner even when no playlist came back.
          if (matchingLists) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
          }
          shouldRefreshUi();
          refreshPlaybackUi();
          isProgressLogging();
          if (audioService != null && isPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            startCurrentTimeBlink();
          isCacheEnabled();
        }
      } else if ("com.mivorio.dev763603.app856348.Audio427047.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // With no saved playlist to load, an expansion from the resource arrays starts instead.
        expandPlaylist();
      } else if ("com.mivorio.dev763603.app856348.Audio427047.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean matchingLists = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio427047_PlaylistManager.getLoadedPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshList();
          updateModeIndicators();
          if (matchingLists) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
          }
          isCacheEnabled();
        }
        stopRefreshSpin();
      } else if ("com.mivorio.dev763603.app856348.Audio427047.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.mivorio.dev763603.app856348.Audio427047.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusString = intent.getStringExtra("com.mivorio.dev763603.app856348.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          // valueOf throws IllegalArgumentException for a status name it does not know.
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status) {
            case ERROR_SAVING: break;
            case ERROR_LOADING: break;
            case ERROR_EXPANDING:
              stopRefreshSpin();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Mirrors playback broadcasts from the service onto the controls.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlaylistActive()) {
        // Only process broadcasts that apply to the current playlist.
        return;
      }
      if ("com.mivorio.dev763603.app856348.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.mivorio.dev763603.app856348.extra.STATE");
        intent.getIntExtra("com.mivorio.dev763603.app856348.extra.PLAYER_TYPE", 0);
        // STATE_CHANGED carries the state's enum name; valueOf throws on a missing or unknown
        // name.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

        // Stopped resets progress and blanks the title unless it shows no-track. Preparing shows
        // the now-playing text with pause visible. Playing does a full refresh, which restarts
        // progress polling. Paused shows play and starts the blinking time.
        switch (state) {
        case Stopped:
          resetProgress();
          updatePlayPauseButtons(false);
          showCurrentTimeBlink();
          if (statusText != null && !statusText.equals(getString(R.string.no_track)))
            setTrackTitle("");
          break;
        case Preparing:
          if (audioService != null) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          updatePlayPauseButtons(true);
          showCurrentTimeBlink();
          if (seekBar != null)
            seekBar.setProgress(0);
          setCurrentTimeText("0:00");
          break;
        case Playing:
          shouldRefreshUi();
          refreshPlaybackUi();
          updatePlayPauseButtons(true);
          showCurrentTimeBlink();
          break;
        case Paused:
          updatePlayPauseButtons(false);
          startCurrentTimeBlink();
          break;
        default:
          break;
        }
        // Rows are redrawn after each state change so the playing row shows its new state.
        RecyclerView.Adapter adapter = trackList.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.mivorio.dev763603.app856348.broadcast.POSITION_CHANGED".equals(action)) {
        // The service pushes the new position after a seek, so the bar and label follow even while
        // polling is stopped.
        if (seekBar != null) {
          int position = intent.getIntExtra("com.mivorio.dev763603.app856348.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(formatTime(position));
        }
        else {
          isProgressLogging();
        }
      }
      else if ("com.mivorio.dev763603.app856348.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        shouldShowNowPlaying();
        String msg = intent.getStringExtra("com.mivorio.dev763603.app856348.extra.NOW_PLAYING_TEXT");
        // An empty text shows the no-track string. A non-empty text while the service is stopped
        // blanks the title, unless it already shows no-track.
        if (msg == null || msg.length() == 0) {
          msg = getString(R.string.no_track);
        }
        else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
          msg = "";
        }
        setTrackTitle(msg);
      }
      else if (!"com.mivorio.dev763603.app856348.broadcast.TRACK_CHANGED".equals(action)
          && "com.mivorio.dev763603.app856348.broadcast.ERROR".equals(action)) {
        // An error message replaces the title; a missing message leaves it unchanged.
        String msg = intent.getStringExtra("com.mivorio.dev763603.app856348.extra.ERROR_MESSAGE");
        if (msg != null) {
          setTrackTitle(msg);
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
}
