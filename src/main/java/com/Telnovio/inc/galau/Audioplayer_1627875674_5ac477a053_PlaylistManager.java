/*
 * IntentService that loads, expands and saves playlists on its worker thread and reports each
 * result by local broadcast. Each step writes a PlaylistStatus to a field and to private shared
 * preferences, so static helpers such as isLoading can query progress through readStatus from
 * another component. The last loaded or expanded playlist lives in a static field shared by all
 * instances, and EXPAND and SAVE act on it, so a LOAD or setLoadedPlaylist must come first. Cancel
 * requests are handled in onStartCommand on the main thread, because the worker queue would not
 * reach them until the running job ends.
 */
package com.Telnovio.inc.galau;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.Telnovio.inc.galau.Playlist.PlaylistExpander;
import com.Telnovio.inc.galau.Playlist.PlaylistLoader;
import com.Telnovio.inc.galau.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1627875674_5ac477a053_PlaylistManager extends IntentService {
	
	public static final String			ACTION_PREFIX = "com.Telnovio.inc.galau.Audioplayer_1627875674_5ac477a053.PlaylistManager.";
	public static final String			ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String			ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String			ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String			ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String			BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String			BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String			BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String			BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String			BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	public static final String			EXTRA_STATUS = "com.Telnovio.inc.galau.PlaylistManager.extra.STATUS";
	public static final String			EXTRA_FILENAME = "com.Telnovio.inc.galau.PlaylistManager.extra.FILENAME";
	public static final String			EXTRA_PLAYLIST_ID = "com.Telnovio.inc.galau.PlaylistManager.extra.PLAYLIST_ID";
	public static final String			EXTRA_MAX_AGE_MILLISECS = "com.Telnovio.inc.galau.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String			EXTRA_FILES_RES_ID = "com.Telnovio.inc.galau.PlaylistManager.extra.FILES_RES_ID";
	public static final String			EXTRA_TITLES_RES_ID = "com.Telnovio.inc.galau.PlaylistManager.extra.TITLES_RES_ID";
	public static final String			EXTRA_DESCRIPTIONS_RES_ID = "com.Telnovio.inc.galau.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String			EXTRA_TRACK_TYPES_RES_ID = "com.Telnovio.inc.galau.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String			EXTRA_SAVE_AFTER_EXPANDING = "com.Telnovio.inc.galau.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * ACTION_PREFIX without its trailing dot, giving
	 * "com.Telnovio.inc.galau.Audioplayer_1627875674_5ac477a053.PlaylistManager".
	 */
	private static final String			PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	private static final String			PREFS_KEY_STATUS = "STATUS";
	private LocalBroadcastManager		broadcastManager;
	/**
	 * Static, so it is shared by all instances and stays set between intents for as long as the
	 * process lives.
	 */
	private static Playlist				loadedPlaylist;
	/**
	 * Volatile because the worker thread writes it and onStartCommand and onDestroy on the main
	 * thread read it.
	 */
	private volatile PlaylistLoader		loader;
	private volatile PlaylistExpander	expander;
	private volatile PlaylistStatus		status = PlaylistStatus.UNKNOWN;
	/**
	 * Never cleared, so once set it applies to every remaining job this instance handles.
	 */
	private volatile boolean			cancelled;
	
	/**
	 * A max age of 0 makes loadPlaylist accept the file whatever its age, unlike the one-day
	 * default used when the extra is missing.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1627875674_5ac477a053_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the parsed playlist or null. The local status stays null on success and when the
	 * loader was cancelled, and otherwise names the failure. On success FRESH is stored and
	 * AudioService is notified.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {
		Playlist playlist = null;
		PlaylistStatus status = null;
		// Kept in the field so that a cancel or onDestroy can flag the loader in the middle of a
		// load.
		PlaylistLoader loader = this.loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the load, so the time spent loading is not counted toward the
				// file's age.
				long now = System.currentTimeMillis();
				loader.load(this, playlistFilename);
				if (!(loader.hasFailed() || loader.isCancelled())) {
					long ageMillis = now - loader.lastModified;
					// Example: maxAge 86,400,000 and a file modified two hours ago give an age of
					// 7,200,000, which is in range, so the file is parsed. A negative age, from a
					// timestamp in the future, counts as STALE unless maxAge is 0 or less.
					if ((maxAgeMillis <= 0) || ((ageMillis >= 0) && (ageMillis <= maxAgeMillis))) {
						playlist = loader.parse(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						status = PlaylistStatus.STALE;
					}
				} else if (loader.hasFailed()) {
					status = PlaylistStatus.ERROR_LOADING;
				}
			} catch (FileNotFoundException e) {
				status = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
		}
		// Left unset on a cancel, so the status stays LOADING until onHandleIntent stores
		// CANCELLED_LOADING.
		if (status != null) {
			setStatus(status);
		}
		return playlist;
	}

	/**
	 * Reads the persisted value, so it works from any ContextWrapper in the app even while the
	 * service is not running. An absent key gives UNKNOWN, and a stored string that names no
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(PREFS_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Keeps the field and the preference in step. broadcastError reads the field, so this must run
	 * before it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREFS_KEY_STATUS, status);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	public Audioplayer_1627875674_5ac477a053_PlaylistManager() {
		super("Audioplayer_1627875674_5ac477a053_PlaylistManager");
	}

	/**
	 * Runs on the main thread before the intent is queued, so the loader and expander are flagged
	 * while the worker is still busy with them. The cancel intent is still passed to super, and
	 * onHandleIntent later ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Stored first, so isLoading returns true to other components for the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of one day is 86,400,000 ms.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // Default 1 day
				Playlist playlist = null;
				
				// A null filename leaves the filename extra out of the error broadcast, while an
				// empty one is still put in it.
				if ((playlistFilename == null) || "".equals(playlistFilename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				} else {
					playlist = loadPlaylist(playlistFilename, maxAgeMillis);
					
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					} else if (playlist == null) {
						Intent broadcast = new Intent();
				        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				        broadcast.putExtra(EXTRA_STATUS, status.name());
				        broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
				        broadcastManager.sendBroadcast(broadcast);
					} else {
						if (playlist != null) {
					        Intent broadcast = new Intent();
					        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast, because the broadcast carries only the
							// filename and id and receivers fetch the playlist through
							// getLoadedPlaylist.
							loadedPlaylist = playlist;
					        broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
					        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					        broadcastManager.sendBroadcast(broadcast);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				Resources resources = null;
				// With no loaded playlist the final else sends ERROR_EXPANDING with neither
				// filename nor id.
				Playlist playlist = loadedPlaylist;
				String playlistId = null;
				String[] files = null;
				String[] titles = null;
				String[] descriptions = null;
				String[] trackTypes = null;
				Playlist expandedPlaylist = null;
				String playlistFilename = null;
				boolean savePlaylist = false;
				
				if (playlist != null) {
					playlistId = playlist.id;
					// All four ids must be supplied; 0 names no resource, so getStringArray would
					// throw Resources.NotFoundException.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, and savePlaylist then rejects it with
					// ERROR_SAVING.
					if (!"".equals(playlistFilename)) {
						savePlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					// An early check before any resources are read; the return skips the outcome
					// branches below.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if ((resources = getResources()) != null) {
						// Kept in the field so that onStartCommand or onDestroy can cancel it
						// while addTracks runs.
						expander = new PlaylistExpander(playlist.id, playlist.name);
						if (expander != null) {
							files = resources.getStringArray(filesResId);
							titles = resources.getStringArray(titlesResId);
							descriptions = resources.getStringArray(descriptionsResId);
							trackTypes = resources.getStringArray(trackTypesResId);
							// The expander starts from the existing tracks and appends entries
							// from the four arrays; build yields a new playlist.
							expander.tracks = playlist.tracks;
							expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
					
					// Checked again after building, because a cancel may arrive during addTracks,
					// and it takes priority over a non-null result.
					if (cancelled || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
					        Intent broadcast = new Intent();
					        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = expandedPlaylist;
					        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					        broadcastManager.sendBroadcast(broadcast);
						}
						// Saving here moves the status past EXPANDED to SAVING, then to SAVED or
						// ERROR_SAVING.
						if (savePlaylist) {
							savePlaylist(expandedPlaylist, playlistFilename);
						}
					} else {
						// Reached when getResources or the expander gave null or build returned
						// null.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Uses the static playlist; savePlaylist stores SAVING again when its inputs are
				// valid.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME) );
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Every failure path falls through to ERROR_SAVING and an error broadcast carrying the
	 * filename: a null playlist, a null or empty filename, or an IOException. Only success returns
	 * early.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the field, and onDestroy leaves a saving loader alone while the status is
			// SAVING.
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastPlaylistSaved(String playlistFilename) {
		Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
        broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Carries the current status name as the cause; the filename and id are added only when they
	 * are non-null.
	 */
	private void broadcastError(String playlistFilename, String playlistId) {
		Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (playlistFilename != null) {
	        broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
        }
        if (playlistId != null) {
	        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * commit writes synchronously, and every caller runs on the worker thread through
	 * onHandleIntent.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Every broadcast uses broadcastManager, so it must exist before any intent is handled.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Cancels a loading or saving loader unless the status is SAVING, which lets a save finish. It
	 * also cancels an expander that has started or is running.
	 */
	@Override
	public void onDestroy() {
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isLoading() || loader.isSaving())) {
			loader.state = LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isStarted() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Null until a load succeeds or setLoadedPlaylist is called.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING also counts as loading here.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Lets other code supply the playlist that EXPAND and SAVE act on without a LOAD.
	 */
	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Audioplayer_1627875674_5ac477a053_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}
}
