/*
 * Runs playlist loading, expanding and saving on one background worker and reports each outcome
 * through local broadcasts. A load puts its result in the static currentPlaylist; an expand reads
 * that playlist, builds a larger one from resource string arrays, replaces it, and can chain a
 * save. Cancel requests are caught in onStartCommand, so they can reach a job that is still
 * running; onHandleIntent then receives them as a no-op. Each status change is written to shared
 * preferences, so the static getters can read it from other components.
 */
package com.mivorio.dev763603.app856348;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio427050_PlaylistManager extends IntentService
{
	//
	// Static fields
	//

	private static final String ACTION_PREFIX = "com.mivorio.dev763603.app856348.Audio427050.PlaylistManager.";

	/**
	 * Shared preferences file name, used by both setStatus and the static getStatus; both must use
	 * the same name for status written here to be readable elsewhere.
	 */
	private static final String DATA_PREFS_KEY = "com.mivorio.dev763603.app856348.Audio427050.PlaylistManager";

	// Actions

	/**
	 * Request to load the current playlist.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	/**
	 * Request to save the current playlist.
	 */
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	/**
	 * Request to expand the current playlist.
	 */
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	/**
	 * Cancel any running loader/saver/expander.
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Broadcasts

	/**
	 * Broadcast when the playlist has been loaded.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED =	ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	/**
	 * Broadcast when the playlist could not be loaded.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =	ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Broadcast when the playlist has been expanded.
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	/**
	 * Broadcast when the playlist has been saved.
	 */
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	/**
	 * Broadcast when an error occurs.
	 */
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	// Extras

	private static final String EXTRA_PREFIX = "com.mivorio.dev763603.app856348.PlaylistManager.extra.";
	/**
	 * These extras are used both in request intents and in the broadcasts sent back; for example,
	 * the filename of a load is echoed in its result broadcast.
	 */
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	/**
	 * A value of zero or less turns off the age check in loadPlaylist.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	/**
	 * Resource ids of four parallel string arrays that ACTION_EXPAND turns into playlist entries;
	 * each defaults to 0 when absent.
	 */
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID	= EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	// Default for maximum saved playlist age

	private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

	// Preferences keys
	private static final String PREFKEY_STATUS = "STATUS";

	//
	// Static data
	//

	/**
	 * The current playlist.
	 */
	private static volatile Playlist currentPlaylist;

	//
	// Fields
	//

	private LocalBroadcastManager broadcastManager;

	/**
	 * Mirrors the last value passed to setStatus; volatile because onDestroy reads it on another
	 * thread while the worker writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by onStartCommand and read by the worker between steps; nothing in this class clears it,
	 * so it stays set for the life of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * The most recent loader, whether loading or saving; a cancel sets its state field directly
	 * from another thread.
	 */
	private volatile Playlist.PlaylistLoader playlistIo;
	private volatile Playlist.PlaylistBuilder expander;

	//
	// Constructors
	//

	public Audio427050_PlaylistManager()
	{
		// The name is used for the IntentService worker thread.
		super("Audio427050_PlaylistManager");
	}

	//
	// IntentService overrides
	//

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Must be set before onHandleIntent runs, because every result and error is sent through
		// it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Unless saving, stop a running loading/saving operation
		if (status != PlaylistStatus.SAVING && playlistIo != null && (playlistIo.isLoading() || playlistIo.isSaving()))
		{
			// Setting the loader state to CANCELLED is the same stop mechanism that onStartCommand
			// uses.
			playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// Stop the expander if it is running
		if (expander != null && (expander.isRunning() || expander.isFinished()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Runs for every start request before the intent is queued, so a cancel takes effect even
	 * while onHandleIntent is still busy with a long load or expand; the intent is then queued as
	 * usual and later ignored.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				// Changing the state to CANCEL will terminate loading and saving IO
				cancelled = true;
				if (playlistIo != null)
				{
					playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
					expander.cancel();
				// stopSelf leads to onDestroy, which checks the loader and expander again.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
				// We may accept playlists that are old
				final long maxPlaylistAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
				// A null or empty filename is rejected without touching the loader; the error
				// broadcast then has no filename extra when the name was null.
				if (playlistFileName == null || "".equals(playlistFileName))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFileName, null);
				}
				else
				{
					final Playlist playlist = loadPlaylist(playlistFileName, maxPlaylistAgeMilliSecs);
					Intent message;
					// The loaded playlist is discarded if anything was cancelled: the service
					// flag, this loader, or an expander left over from an earlier expand.
					// Receivers then get an error with status CANCELLED_LOADING.
					if (!cancelled &&
							((playlistIo == null || !playlistIo.isCancelled())) &&
							(expander == null || !expander.isCancelled()))
					{
						if (playlist != null)
						{
							// Playlist loaded ok
							if (playlist != null)
							{
								message = new Intent();
								message.setAction(BROADCAST_PLAYLIST_LOADED);
								message.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist; // Save playlist for expansion
								message.putExtra(EXTRA_FILENAME, playlistFileName);
								// The playlist id lets receivers match later EXPANDED broadcasts
								// to this load.
								message.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(message);
							}
						}
						else
						{
							message = new Intent();
							message.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							message.addCategory(Intent.CATEGORY_DEFAULT);
							// status here is whatever loadPlaylist set: STALE, NOT_FOUND or
							// ERROR_LOADING.
							message.putExtra(EXTRA_STATUS, status.name());
							message.putExtra(EXTRA_FILENAME, playlistFileName);
							broadcastManager.sendBroadcast(message);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFileName, null);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Taking a local copy keeps the whole expansion on one playlist, even if
				// setCurrentPlaylist swaps the static value meanwhile.
				Playlist playlist = currentPlaylist;
				if (playlist == null)
				{
					// Nothing to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlist.id;
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The save runs only if the extra is true and the filename is not empty; for
				// example, "x.pls" with the extra true saves, while "" never does.
				boolean saveWhenComplete = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				boolean abort = cancelled;
				Playlist newPlaylist = null;
				if (abort)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				else
				{
					if (playlist != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							// Create the expander
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.type);
							if (expander != null)
							{
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.artworkUrl = playlist.artworkUrl;
								expander.link = playlist.link;
								newPlaylist = expander.withEntries(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}

				// Expansion cancelled?
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (newPlaylist != null)
				{
					// Order matters: the status becomes EXPANDED, the audio service is told, the
					// broadcast goes out and currentPlaylist is replaced, and only then does the
					// optional save run. A save then ends with SAVED or ERROR_SAVING as the stored
					// status.
					setStatus(PlaylistStatus.EXPANDED);
					// Notify the audio service
					AudioService.onPlaylistExpanded(newPlaylist);
					// Announce the expanded playlist
					Intent message;
					if (newPlaylist != null)
					{
						message = new Intent();
						message.setAction(BROADCAST_PLAYLIST_EXPANDED);
						message.addCategory(Intent.CATEGORY_DEFAULT);
						// Replacing it means a later ACTION_SAVE or ACTION_EXPAND starts from the
						// expanded playlist.
						currentPlaylist = newPlaylist;
						message.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcastManager.sendBroadcast(message);
					}
					if (saveWhenComplete)
					{
						savePlaylist(newPlaylist, filename);
					}
				}
				else
				{
					// Did not expand ok
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If no load or expand has stored a playlist yet, this is null and savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}

	//
	// Utility Methods
	//

	private Playlist loadPlaylist(String filename, long maxPlaylistAgeMilliSecs)
	{
		// A fresh loader for each load replaces playlistIo, so a cancel or onDestroy acts on this
		// load.
		playlistIo = new Playlist.PlaylistLoader();
		if (playlistIo != null)
		{
			try
			{
				// The time is read before the file is read, so the age counts from the start of
				// the request.
				long now = System.currentTimeMillis();
				playlistIo.load(this, filename);
				// A cancelled or failed load falls through and returns null; a failure is reported
				// as ERROR_LOADING.
				if (playlistIo.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (!playlistIo.isCancelled() && !playlistIo.hasFailed())
				{
					// Check if the playlist is too old
					long age = now - playlistIo.timestamp;
					// Example: the default limit is 86,400,000 ms; a timestamp two days old gives
					// an age of 172,800,000, which is over the limit, so the result is STALE. A
					// future timestamp gives a negative age and is also STALE.
					if (maxPlaylistAgeMilliSecs > 0 && (age < 0 || age > maxPlaylistAgeMilliSecs))
					{
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					// The playlist is built only after the age check passes.
					Playlist playlist = playlistIo.load(this);
					setStatus(PlaylistStatus.FRESH);
					// Save in audio service for playing
					AudioService.onPlaylistLoaded(playlist);
					// Return the playlist
					return playlist;
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so this catch must come
				// first; it maps a missing file to NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// Returns null on cancel, failure, missing file or I/O error; the caller tells these apart
		// through status.
		return null;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// Check playlist and filename are ok
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Create the loader for saving
		playlistIo = new Playlist.PlaylistLoader(playlist);
		if (playlistIo == null)
		{
			// Could not create the saver
			return;
		}
		try
		{
			playlistIo.save(this, filename);
		}
		catch (IOException e)
		{
			// Can't save
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// This point is reached only when save returns without an IOException.
		setStatus(PlaylistStatus.SAVED);
		// Tell the app that the playlist has been saved
		Intent message;
		message = new Intent();
		message.setAction(BROADCAST_PLAYLIST_SAVED);
		message.addCategory(Intent.CATEGORY_DEFAULT);
		message.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(message);
	}

	//
	// Getters/Setters
	//

	private void setStatus(PlaylistStatus status)
	{
		// commit() writes synchronously on the worker thread, so getStatus in another component
		// sees the new value once this returns.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(DATA_PREFS_KEY, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREFKEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent message;
		message = new Intent();
		message.setAction(BROADCAST_ERROR);
		message.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read from the field, so every caller sets the status before calling this
		// method.
		message.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			message.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			message.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(message);
	}

	//
	// Access to the current playlist for other classes
	//

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	static Intent buildLoadIntent(Context context, String playlistFileName)
	{
		final Intent actionIntent = new Intent(ACTION_LOAD,null,context, Audio427050_PlaylistManager.class);
		actionIntent.putExtra(EXTRA_FILENAME, playlistFileName);
		// A max age of 0 skips the staleness check, so loads started this way accept a saved
		// playlist of any age.
		actionIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return actionIntent;
	}

	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus currentState = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(DATA_PREFS_KEY, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFKEY_STATUS))
		{
			// The stored string is always a name() written by setStatus; when the key is missing,
			// the result is UNKNOWN.
			currentState = PlaylistStatus.valueOf(prefs.getString(PREFKEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return currentState;
	}

	static boolean isLoading(ContextWrapper context)
	{
		final PlaylistStatus currentState = getStatus(context);
		// EXPANDING counts as loading as well.
		return currentState == PlaylistStatus.LOADING || currentState == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		final PlaylistStatus currentState = getStatus(context);
		return currentState == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context)
	{
		final PlaylistStatus currentState = getStatus(context);
		// EXPANDING counts as saving too, since an expand can end in a save.
		return currentState == PlaylistStatus.SAVING || currentState == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		// The field is volatile, so a playlist set here is seen by the worker at its next expand
		// or save.
		currentPlaylist = playlist;
	}

}
