/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one queued intent
 * at a time, and reports each outcome through local broadcasts. Every step writes a PlaylistStatus
 * both to a volatile field and to private SharedPreferences, so readStatus and the isLoading,
 * isSaving and isExpanding helpers can check progress from any context. A loaded or expanded
 * playlist is kept in a static field that expand and save jobs read, so an expand only succeeds
 * after a load or earlier expand has set it. Cancel intents are handled in onStartCommand on the
 * main thread and mark the running loader or expander.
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

public class Audioplayer_1627877674_4236ca6404_PlaylistManager extends IntentService {
	    /** Creates an intent that loads a playlist from file */
	    @SuppressWarnings("unused")
	    static Intent createLoadIntent(Context context, String filename) {
	        // A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age
	        // is parsed.
	        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1627877674_4236ca6404_PlaylistManager.class);
	        intent.putExtra(EXTRA_FILENAME, filename);
	        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	        return intent;
	    }

	    /** Returns the status of the playlist */
	    static PlaylistStatus readStatus(ContextWrapper context) {
	        // Falls back to UNKNOWN when nothing has been stored. The stored string is the enum
	        // name written by storeStatus, and valueOf maps it back; a name matching no constant
	        // would make valueOf throw IllegalArgumentException.
	        PlaylistStatus result = PlaylistStatus.UNKNOWN;
	        SharedPreferences prefs = context.getSharedPreferences(
	                        PREF_PREFIX, Context.MODE_PRIVATE);
	        if (prefs != null) {
	                if (prefs.contains(STATUS)) {
	                        result = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
	                }
	        }
	        return result;
	    }

	    /**
	     * True only while an expand job is recorded as running.
	     */
	    static boolean isExpanding(ContextWrapper context) {
	        return readStatus(context) == PlaylistStatus.EXPANDING;
	    }

	    static boolean isLoading(ContextWrapper context) {
	        PlaylistStatus result = readStatus(context);
	        // EXPANDING counts as both loading and saving, so while an expand runs isLoading and
	        // isSaving both report true.
	        return (result == PlaylistStatus.LOADING || result == PlaylistStatus.EXPANDING);
	    }

	    static boolean isSaving(ContextWrapper context) {
	        PlaylistStatus result = readStatus(context);
	        return (result == PlaylistStatus.SAVING || result == PlaylistStatus.EXPANDING);
	    }

	    /**
	     * Process-wide playlist set by broadcastPlaylistLoaded and broadcastPlaylistExpanded. It
	     * is the source for expand and save jobs.
	     */
	    private static Playlist currentPlaylist;

	    static void setCurrentPlaylist(Playlist value) { Audioplayer_1627877674_4236ca6404_PlaylistManager.currentPlaylist = value; }
	    static Playlist getCurrentPlaylist() { return currentPlaylist; }

	    public static String getPrefix() { return PREF_PREFIX + "."; }
	    /**
	     * Also the name of the SharedPreferences file that holds the stored status.
	     */
	    private static final String PREF_PREFIX = "com.Telnovio.inc.galau.Audioplayer_1627877674_4236ca6404.PlaylistManager";

	    /**
	     * Extras use a shorter prefix than actions and broadcasts, so receivers must read keys
	     * built from this one.
	     */
	    private static final String EXTRA_PREFIX = "com.Telnovio.inc.galau.PlaylistManager";
	    private static final String ACTION_PREFIX = "com.Telnovio.inc.galau.Audioplayer_1627877674_4236ca6404.PlaylistManager.action";
	    private static final String BROADCAST_PREFIX = "com.Telnovio.inc.galau.Audioplayer_1627877674_4236ca6404.PlaylistManager.broadcast";
	    private static final String ACTION_CANCEL = ACTION_PREFIX + ".CANCEL";
	    private static final String ACTION_LOAD = ACTION_PREFIX + ".LOAD";
	    private static final String ACTION_SAVE = ACTION_PREFIX + ".SAVE";
	    private static final String ACTION_EXPAND = ACTION_PREFIX + ".EXPAND";
	    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";
	    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
	    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
	    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
	    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";

	    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
	    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
	    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
	    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
	    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
	    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
	    /**
	     * Key in the PREF_PREFIX preferences file under which the latest status name is stored.
	     */
	    private static final String STATUS = "STATUS";

	    /**
	     * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on
	     * the worker thread.
	     */
	    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	    /**
	     * Set in onCreate; every broadcast method uses it.
	     */
	    private LocalBroadcastManager broadcaster;
	    /**
	     * Replaced for each load or save and kept in a field so the main-thread cancel paths can
	     * set its state to CANCELLED.
	     */
	    private volatile PlaylistLoader fileHandler; 
	    /**
	     * Kept in a field for the same reason, so onStartCommand and onDestroy can cancel an
	     * expansion in progress.
	     */
	    private volatile PlaylistExpander expander; 
	    /**
	     * Set by a cancel intent on the main thread and checked by onHandleIntent before and after
	     * the work.
	     */
	    private volatile boolean cancelled;
	    
	    public Audioplayer_1627877674_4236ca6404_PlaylistManager() {
	        // IntentService uses this name for its worker thread.
	        super(Audioplayer_1627877674_4236ca6404_PlaylistManager.class.getSimpleName());
	    }

	    @Override
	    public void onCreate() {
	        super.onCreate();
	        broadcaster = LocalBroadcastManager.getInstance(this);
	    }

	    @Override
	    public void onDestroy() {
	        if (status != PlaylistStatus.SAVING) { // Don't interrupt a save
	                if (fileHandler != null) {
	                        // Only a loader that is in the middle of a load or save is marked; an
	                        // idle or finished one keeps its state.
	                        if (fileHandler.isLoading() || fileHandler.isSaving()) {
	                                fileHandler.state = LoaderState.CANCELLED;
	                        }
	                }
	        }
	        // The expander is cancelled whatever the status, unlike the loader above.
	        if (expander != null) {
	                if (expander.isStarted() || expander.isRunning()) {
	                        expander.cancel();
	                }
	        }
	        super.onDestroy();
	    }

	    /**
	     * The IntentService calls this method from the default worker thread with
	     * the intent that started the service. When this method returns, IntentService
	     * stops the service, as appropriate.
	     */
	    @Override
	    protected void onHandleIntent(Intent intent) {
	        Playlist playlist;
	        // A null intent does nothing.
	        if (intent != null) {
	            final String action = intent.getAction();
	            if (ACTION_LOAD.equals(action)) {
	                // Status is written first so isLoading reports true while the file is read.
	                setStatus(PlaylistStatus.LOADING);
	                playlist = null;
	                String filename = intent.getStringExtra(EXTRA_FILENAME);
	                // Without the extra, a 24-hour limit applies: 1000*60*60*24 = 86,400,000 ms.
	                // createLoadIntent passes 0, which turns the check off.
	                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);
	                // A null or empty filename skips loading and reports ERROR_LOADING.
	                if (filename != null && ! "".equals(filename)) {
	                    playlist = loadPlaylist(filename, maxAgeMillis);
	                    // Cancellation takes priority over any result. A cancel flag, a loader
	                    // marked cancelled, or a cancelled expander still held from an expand job
	                    // each lead to CANCELLED_LOADING and an error broadcast, even when a
	                    // playlist was parsed.
	                    if (cancelled 
	                            || (! cancelled && fileHandler != null && fileHandler.isCancelled())
	                            || (expander != null && expander.isCancelled())) {
	                        setStatus(PlaylistStatus.CANCELLED_LOADING);
	                        broadcastError(filename, null);
	                    } else {
	                        // A null playlist here means no playlist was produced; status, set in
	                        // loadPlaylist, tells receivers which case applied.
	                        if (playlist != null) {
	                            // Send the fact that the playlist has been loaded
	                            broadcastPlaylistLoaded(playlist, filename);
	                        } else {
	                            // Report that the playlist could not be loaded
	                            Intent broadcastIntent = new Intent();
	                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                            // Carries the status name so receivers can tell STALE from
	                            // NOT_FOUND or ERROR_LOADING.
	                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	                            broadcaster.sendBroadcast(broadcastIntent);
	                        }
	                    }
	                } else {
	                    setStatus(PlaylistStatus.ERROR_LOADING);
	                    broadcastError(filename, null);
	                }
	            } else if (ACTION_EXPAND.equals(action)) {
	                // Adds tracks from four string-array resources to the current playlist, so a
	                // playlist must already be current.
	                setStatus(PlaylistStatus.EXPANDING);
	                playlist = null;
	                int filesArrayResId = 0;
	                int titlesArrayResId = 0;
	                int descriptionsArrayResId = 0;
	                int trackTypesArrayResId = 0;
	                boolean save = false;
	                String filename = "";
	                Playlist current = currentPlaylist;
	                if (current != null) {
	                        String playlistId = current.id;
	                        filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	                        titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                        descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                        trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                        filename = intent.getStringExtra(EXTRA_FILENAME);
	                        // A missing filename extra gives null, which passes this check;
	                        // savePlaylist then rejects the null and reports ERROR_SAVING.
	                        if (! "".equals(filename)) {
	                                save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	                        }
	                        // A cancel that arrives before expansion starts ends the job at once
	                        // with CANCELLED_EXPANDING and skips the checks below.
	                        if (! cancelled && current != null) {
	                                Resources resources = getResources();
	                                if (resources != null) {
	                                        // Load the resources so we can expand the playlist
	                                        expander = new PlaylistExpander(current.id, current.name);
	                                        if (expander != null) {
	                                        // String array containing a list of files that we will add to the playlist
	                                        String[] trackFiles = resources.getStringArray(filesArrayResId);
	                                        // String array containing a list of titles corresponding to the files
	                                        String[] trackTitles = resources.getStringArray(titlesArrayResId);
	                                        // String array containing a list of descriptions corresponding to the files
	                                        String[] trackDescriptions = resources.getStringArray(descriptionsArrayResId);
	                                        // String array containing a list of track types corresponding to the files
	                                        String[] trackTypes = resources.getStringArray(trackTypesArrayResId);

	                                        // Copy the existing playlist and expand on the copy
	                                        expander.description = current.description;
	                                        expander.artwork = current.artwork;
	                                        expander.category = current.category;
	                                        expander.tracks = current.tracks;
	                                        // The four arrays are passed in matching order, and
	                                        // index i of each describes the same track.
	                                        playlist = expander
	                                                        .addTracks(trackFiles, trackTitles, trackDescriptions, trackTypes)
	                                                        .build();
	                                        }
	                                }
	                        } else {
	                                // Expanding was cancelled before it started
	                                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                                broadcastError(null, current.id);
	                                return;
	                        }

	                        // Checked after the work, so a cancel that arrives during addTracks or
	                        // build discards the result.
	                        if (cancelled || (expander != null && expander.isCancelled())) {
	                                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                                broadcastError(null, playlistId);
	                        } else if (playlist != null) {
	                                // The service is told first, then listeners get the id;
	                                // broadcastPlaylistExpanded also replaces currentPlaylist.
	                                setStatus(PlaylistStatus.EXPANDED);
	                                AudioService.onPlaylistExpanded(playlist);
	                                broadcastPlaylistExpanded(playlist);
	                                // Saving runs in the same job, so status moves from EXPANDED
	                                // to SAVING and then to SAVED or ERROR_SAVING.
	                                if (save) {
	                                        savePlaylist(playlist, filename);
	                                }
	                        } else {
	                                setStatus(PlaylistStatus.ERROR_EXPANDING);
	                                broadcastError(null, playlistId);
	                        }
	                } else {
	                        // With no current playlist there is nothing to expand, and the error
	                        // carries neither a filename nor an id.
	                        setStatus(PlaylistStatus.ERROR_EXPANDING);
	                        broadcastError(null, null);
	                }
	            } else if (ACTION_SAVE.equals(action)) {
	                setStatus(PlaylistStatus.SAVING);
	                // Saves whatever currentPlaylist holds; a null playlist or filename ends in
	                // ERROR_SAVING.
	                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
	            } else if (ACTION_CANCEL.equals(action)) {
	                // Cancelling is handled in onStartCommand
	            }
	        }
	    }

	    @Override
	    public int onStartCommand(Intent intent, int flags, int startId) {
	        // Runs on the main thread as each intent arrives, so a cancel takes effect while an
	        // earlier job is still inside onHandleIntent instead of waiting in the queue.
	        if (intent != null) {
	            if (ACTION_CANCEL.equals(intent.getAction())) {
	                cancelled = true;
	                if (fileHandler != null) {
	                    fileHandler.state = LoaderState.CANCELLED;
	                }
	                if (expander != null) {
	                    expander.cancel();
	                }
	                stopSelf();
	            }
	        }
	        // The cancel intent is also passed on here and queued, and onHandleIntent has no work
	        // for it.
	        return super.onStartCommand(intent, flags, startId);
	    }

	    /**
	     * Returns the parsed playlist only when the file loads without being cancelled or failing
	     * and is fresh enough; otherwise it returns null, with status set to STALE, ERROR_LOADING
	     * or NOT_FOUND. A cancelled load returns null and leaves status at LOADING for the caller
	     * to change.
	     */
	    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
	        Playlist result = null;
	        fileHandler = new PlaylistLoader();
	        if (fileHandler != null) {
		        try {
		            // Age is measured from the moment before loading began.
		            long now = System.currentTimeMillis();
		 		    fileHandler.load(this, filename);
		            if (! (fileHandler.isCancelled() || fileHandler.hasFailed())) {
		                long fileLastModificationTime = fileHandler.lastModified;
		                long fileAge = now - fileLastModificationTime;
				// With maxAgeMillis at 86,400,000, a file modified 25 hours earlier has an age of
				// 90,000,000 and is STALE. A modification time in the future gives a negative age
				// and is also STALE. A limit of 0 or less skips the check.
				if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
	                    setStatus(PlaylistStatus.STALE);
				} else {
				    result = fileHandler.parse(this);
				    setStatus(PlaylistStatus.FRESH);
				    // AudioService is told here, before the caller broadcasts the load.
				    AudioService.onPlaylistLoaded(result);
				}
		            } else if (fileHandler.hasFailed()) {
		                setStatus(PlaylistStatus.ERROR_LOADING);
		            }
		        } catch (FileNotFoundException e) {
		            // FileNotFoundException is caught first because it is a subclass of
		            // IOException; reversing the two catches would not compile.
		            setStatus(PlaylistStatus.NOT_FOUND);
		        } catch (IOException e) {
		            e.printStackTrace();
		            setStatus(PlaylistStatus.ERROR_LOADING);
		        }
	        }
	        return result;
	    }

	    @SuppressWarnings("ConstantConditions")
	    private void savePlaylist(Playlist playlist, String filename) {
	        if (playlist != null && filename != null && ! "".equals(filename)) {
	                setStatus(PlaylistStatus.SAVING);
	                // Held in the field with status SAVING, so onDestroy leaves this save alone,
	                // though a cancel intent still sets its state to CANCELLED.
	                fileHandler = new PlaylistLoader(playlist);
	                if (fileHandler == null) {
	                        return;
	                }
	                try {
	                    fileHandler.save(this, filename);
	                    setStatus(PlaylistStatus.SAVED);
	                    broadcastSaved(filename);
	                    // Returning here keeps success from reaching the error path below.
	                    return;
	                } catch (IOException e) {
	                    e.printStackTrace();
	                }
	        }
	        setStatus(PlaylistStatus.ERROR_SAVING);
	        broadcastError(filename, null);
	    }

	    /**
	     * Updates the in-memory status and persists it so the static readStatus helpers see every
	     * transition; commit writes synchronously.
	     */
	    private void setStatus(PlaylistStatus value) {
	        status = value;
	        storeStatus(STATUS, value);
	    }

	    private void broadcastSaved(String filename) {
	        Intent intent = new Intent();
	        intent.setAction(BROADCAST_PLAYLIST_SAVED);
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
	        intent.putExtra(EXTRA_FILENAME, filename);
	        broadcaster.sendBroadcast(intent);
	    }

	    /**
	     * Every error broadcast carries the current status name, which tells receivers which
	     * failure or cancel happened; filename and playlist id are added only when not null.
	     */
	    private void broadcastError(String filename, String playlistId) {
	        Intent intent = new Intent();
	        intent.setAction(BROADCAST_ERROR);
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
	        intent.putExtra(EXTRA_STATUS, status.name());
	        if (filename != null) {
	            intent.putExtra(EXTRA_FILENAME, filename);
	        }
	        if (playlistId != null) {
	            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	        }
	        broadcaster.sendBroadcast(intent);
	    }

	    @SuppressWarnings("ConstantConditions")
	    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
	        if (playlist != null) {
	            // Send the ID of the newly loaded playlist
	            Intent broadcastIntent = new Intent();
	            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            // Store the new playlist
	            setCurrentPlaylist(playlist);
	            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	            broadcaster.sendBroadcast(broadcastIntent);
	        }
	    }

	    @SuppressWarnings("ConstantConditions")
	    private void broadcastPlaylistExpanded(Playlist playlist) {
	        if (playlist != null) {
	            // Send the ID of the expanded playlist
	            Intent broadcastIntent = new Intent();
	            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            // Store the new playlist
	            setCurrentPlaylist(playlist);
	            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	            broadcaster.sendBroadcast(broadcastIntent);
	        }
	    }

	    /**
	     * If prefs or editor is null, nothing is persisted and only the in-memory status changes.
	     */
	    private void storeStatus(String key, PlaylistStatus status) {
	        SharedPreferences prefs = getSharedPreferences(
	                        PREF_PREFIX, Context.MODE_PRIVATE);
	        if (prefs != null) {
	            SharedPreferences.Editor editor = prefs.edit();
	            if (editor != null) {
	                editor.putString(key, status.name());
	                editor.commit();
	            }
	        }
	    }
	}
