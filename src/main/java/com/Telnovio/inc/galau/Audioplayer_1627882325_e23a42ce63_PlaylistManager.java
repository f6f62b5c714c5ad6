/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome to the rest of the app through local broadcasts. onHandleIntent dispatches on the intent
 * action. LOAD goes through loadPlaylist. EXPAND adds tracks from string-array resources to the
 * static currentPlaylist and can then call savePlaylist. SAVE writes currentPlaylist to a file.
 * Every status change goes through setStatus, which keeps the value in a volatile field and also
 * writes it to shared preferences, so readStatus and the static is... helpers can query it from
 * any context. CANCEL is acted on in onStartCommand on the main thread, and the worker checks the
 * cancelled flag, loader and expander after each long step.
 */
package com.Telnovio.inc.galau;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1627882325_e23a42ce63_PlaylistManager extends IntentService {

    /**
     * The value last passed to setStatus; broadcastError and the not-loaded broadcast copy its
     * name into the STATUS extra, so it must be set before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Each loadPlaylist and savePlaylist call replaces this with a new loader; onStartCommand and
     * onDestroy read it from the main thread to cancel it, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent and never cleared in this class, so any LOAD or EXPAND that this
     * service instance handles afterwards also ends as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives a single service instance; it is replaced after a successful load or
     * expansion and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    /**
     * Action and broadcast names all start with getActionPrefix, so senders and receivers must
     * build them the same way.
     */
    private static final String PLAYLIST_MANAGER_ACTION_LOAD =
        getActionPrefix() + "action.LOAD";

    private static final String PLAYLIST_MANAGER_ACTION_EXPAND =
        getActionPrefix() + "action.EXPAND";

    private static final String PLAYLIST_MANAGER_ACTION_SAVE =
        getActionPrefix() + "action.SAVE";

    private static final String PLAYLIST_MANAGER_ACTION_CANCEL =
        getActionPrefix() + "action.CANCEL";

    private static final String PLAYLIST_MANAGER_BROADCAST_ERROR =
        getActionPrefix() + "broadcast.ERROR";

    private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED =
        getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED =
        getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED =
        getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED =
        getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Extra keys use a fixed package-qualified prefix rather than getActionPrefix.
     */
    private static final String PLAYLIST_MANAGER_EXTRA_FILENAME =
            "com.Telnovio.inc.galau.PlaylistManager.extra.FILENAME";

    private static final String PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING =
            "com.Telnovio.inc.galau.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PLAYLIST_MANAGER_EXTRA_FILES_RES_ID =
            "com.Telnovio.inc.galau.PlaylistManager.extra.FILES_RES_ID";

    private static final String PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID =
            "com.Telnovio.inc.galau.PlaylistManager.extra.TITLES_RES_ID";

    private static final String PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID =
            "com.Telnovio.inc.galau.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID =
            "com.Telnovio.inc.galau.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String PLAYLIST_MANAGER_EXTRA_STATUS =
            "com.Telnovio.inc.galau.PlaylistManager.extra.STATUS";

    private static final String PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID =
            "com.Telnovio.inc.galau.PlaylistManager.extra.PLAYLIST_ID";

    private static final String PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS =
            "com.Telnovio.inc.galau.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Key under which setStatus stores the status and readStatus looks it up.
     */
    private static final String STATUS = "STATUS";

    // Default maximum age of a saved playlist when no age is given in the intent
    static final long MILLIS_MAX_STALE_PAUSED_PLAYLIST = 60 * 60 * 24 * 1000;

    /**
     * Builds an explicit LOAD intent for this service. Because the maximum age is 0, a load
     * started this way can end FRESH, NOT_FOUND, ERROR_LOADING or cancelled, but never STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(PLAYLIST_MANAGER_ACTION_LOAD, null, context,
            Audioplayer_1627882325_e23a42ce63_PlaylistManager.class);

        intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
        // A maximum age of 0 disables the staleness check
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Static so the static final action names can call it while the class is initialised.
     */
    public static String getActionPrefix() {
        return
            "com.Telnovio.inc.galau.Audioplayer_1627882325_e23a42ce63.PlaylistManager.";
    }

    /**
     * The name passed to IntentService is used for its worker thread; the public no-argument
     * constructor lets the system create the service.
     */
    public Audioplayer_1627882325_e23a42ce63_PlaylistManager() {
        super(Audioplayer_1627882325_e23a42ce63_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // All broadcasts go through this in-process manager, so only receivers registered with
        // LocalBroadcastManager in this app see them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is loading or saving is flagged CANCELLED, except while status is SAVING,
        // so a save that is in progress is not flagged.
        if (status != PlaylistStatus.SAVING && loader != null &&
        (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // An expander that has started or is running is cancelled so the worker's isCancelled
        // checks stop the expansion.
        if (expander != null && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }

        // super.onDestroy is called last, after both cancellations have been requested.
        super.onDestroy();
    }

    /**
     * Runs on the worker thread and handles one queued intent at a time in arrival order; each
     * branch ends by setting a status and sending a broadcast, except SAVE, which reports through
     * savePlaylist.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        final String filenameParam;
        String playlistId = null;

        // A null intent carries no action, so nothing is done.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (PLAYLIST_MANAGER_ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            filenameParam = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
            // The one-day default applies only when the extra is absent; createLoadIntent always
            // puts 0 there.
            long maxAgeMilliseconds = intent.getLongExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS,
                MILLIS_MAX_STALE_PAUSED_PLAYLIST);
            // A missing or empty filename ends as ERROR_LOADING. broadcastError leaves out a null
            // filename, but an empty one is still put into the broadcast.
            if (filenameParam == null || "".equals(filenameParam)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filenameParam, null /*playlistId*/);
                return;
            }

            final Playlist playlist;

            // loadPlaylist sets the status itself (FRESH, STALE, NOT_FOUND or ERROR_LOADING) and
            // returns null on any failure.
            playlist = loadPlaylist(filenameParam, maxAgeMilliseconds);

            // Checked after the load, so a load that finishes while a CANCEL arrives is discarded
            // and reported as CANCELLED_LOADING even if a playlist was read. An expander left
            // cancelled by an earlier EXPAND on this instance also causes this result.
            if (cancelled || (loader != null && loader.isCancelled()) ||
                (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filenameParam, null /*playlistId*/);
                return;
            }

            if (playlist != null) {
                Intent loadedPlaylistMessage = new Intent();
                loadedPlaylistMessage.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED);
                loadedPlaylistMessage.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist is replaced before the broadcast is sent, so receivers calling
                // getCurrentPlaylist get the new playlist.
                currentPlaylist = playlist;
                loadedPlaylistMessage.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME,
                        filenameParam);
                loadedPlaylistMessage.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(loadedPlaylistMessage);
            } else {
                Intent notloadedPlaylistMessage = new Intent();
                notloadedPlaylistMessage.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
                notloadedPlaylistMessage.addCategory(Intent.CATEGORY_DEFAULT);
                // The status name lets receivers tell a STALE file from NOT_FOUND or
                // ERROR_LOADING.
                notloadedPlaylistMessage.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS,
                    status.name());
                notloadedPlaylistMessage.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME,
                    filenameParam);
                broadcastManager.sendBroadcast(notloadedPlaylistMessage);
            }
        } else if (PLAYLIST_MANAGER_ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Takes a local copy of the static playlist so that a setCurrentPlaylist call during
            // the expansion does not change the source.
            final Playlist sourcePlaylist = currentPlaylist;
            if (sourcePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            playlistId = sourcePlaylist.id;

            // Each missing extra defaults to 0, so callers must supply all four string-array
            // resource IDs for getStringArray to find them.
            final int filesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_FILES_RES_ID, 0),
                    titlesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID, 0),
                    descriptionsResId = intent.getIntExtra(
                            PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID, 0),
                    trackTypesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID,
                            0);
            filenameParam = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
            // Saving requires the flag and a filename that is not empty. A null filename still
            // passes this test, and savePlaylist then reports ERROR_SAVING.
            final boolean saveAfterExpanding =
                    !"".equals(filenameParam) &&
                    intent.getBooleanExtra(PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist playlist = null;
            // A cancel that arrived before this point stops the work before any resources are
            // read.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylist.id);
                return;
            } else if (sourcePlaylist != null) {
                final Resources res = getResources();
                if (res != null) {
                    expander = new Playlist.PlaylistExpander(sourcePlaylist.id,
                            sourcePlaylist.name);
                    if (expander != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        // The expander starts from the source playlist's tracks; addTracks
                        // receives the four parallel arrays, and build produces the expanded
                        // playlist.
                        expander.tracks = sourcePlaylist.tracks;
                        playlist = expander.addTracks(files, titles, descriptions, trackTypes).
                                build();
                    }
                }
            }
            // Checked again after the work, so an expansion cancelled while it ran is discarded
            // rather than published.
            if (cancelled || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (playlist != null) {
                // On success, the status becomes EXPANDED, AudioService is told, then
                // currentPlaylist is replaced and the broadcast is sent.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);
                if (playlist != null) {
                    Intent expandedPlaylistMessage = new Intent();
                    expandedPlaylistMessage.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED);
                    expandedPlaylistMessage.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    expandedPlaylistMessage.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID,
                        playlist.id);
                    broadcastManager.sendBroadcast(expandedPlaylistMessage);
                }

                // The save follows the EXPANDED broadcast, and the status moves on to SAVING and
                // then SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filenameParam);
                }
            }  else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (PLAYLIST_MANAGER_ACTION_SAVE.equals(action)) {
            // Writes whatever currentPlaylist holds; with no playlist or no filename, savePlaylist
            // reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist,
                    intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME));
        } else if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    // Handles cancel requests right away, before the queued intents are processed
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, possibly while onHandleIntent is working on the worker thread,
        // so it flags the shared volatile state that the worker checks between steps, then asks
        // the service to stop, after which onDestroy cancels again.
        if (intent != null && PLAYLIST_MANAGER_ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }
        // The CANCEL intent is still handed to super and queued like any other; onHandleIntent
        // does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Sends the current status with the filename or playlist ID when they are non-null; callers
     * set the failing status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent message = new Intent();
        message.setAction(PLAYLIST_MANAGER_BROADCAST_ERROR);
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
        if (filename != null) {
            message.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            message.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID,
                    playlistId);
        }
        broadcastManager.sendBroadcast(message);
    }

    /**
     * The saved broadcast carries only the filename.
     */
    private void broadcastSaved(String filename) {
        Intent message = new Intent();
        message.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED);
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(message);
    }

    /**
     * The static helpers read the stored status rather than the field, so they work without a
     * service instance; the value is whatever setStatus last wrote, even after the service has
     * stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the file, rejects it if it is stale, then parses it. Example: with a maximum of
     * 86,400,000 ms and a file modified 90,000,000 ms ago, the age exceeds the maximum, so the
     * result is STALE and null. A modification time in the future gives a negative age, which is
     * also STALE, and a maximum of 0 skips the check.
     */
    private Playlist loadPlaylist(String filename, long maxStaleMilliseconds) {
        Playlist playlist = null;

        // Stored in the field before loading so that a cancel on the main thread can reach it.
        loader = new Playlist.PlaylistLoader();

        if (loader == null) {
            return playlist;
        }
        try {
            final long now = System.currentTimeMillis(),
                lastModified, age;
            loader.load(this, filename);
            // A cancelled load returns null without changing the status; only a failure sets
            // ERROR_LOADING.
            if (loader.isCancelled() || loader.hasFailed()) {
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }

            lastModified = loader.lastModified;

            age = now - lastModified;

            if (maxStaleMilliseconds > 0 && (age < 0 || age > maxStaleMilliseconds)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            // Parsing happens only after the age check passes; AudioService is told after the
            // status becomes FRESH.
            playlist = loader.parse(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, final String filename) {
        // Rejects a null playlist and a null or empty filename; the error broadcast includes the
        // filename when it is not null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field so onStartCommand can flag it, while onDestroy leaves it alone
        // as long as the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            // SAVED is set and broadcast only after save returns; an IOException ends as
            // ERROR_SAVING with an error broadcast.
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes before returning on the worker thread; the preferences file name must match
     * the one readStatus opens.
     */
    private void storeStatus(String key, PlaylistStatus status) {
        final SharedPreferences prefs =
            getSharedPreferences("com.Telnovio.inc.galau.Audioplayer_1627882325_e23a42ce63.PlaylistManager",
            Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored. valueOf works only because setStatus stores
     * enum names.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs =
            context.getSharedPreferences("com.Telnovio.inc.galau.Audioplayer_1627882325_e23a42ce63.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        } else {
            return status;
        }
        return status;
    }

    /**
     * The field is updated first, then the stored copy read by the static helpers.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(STATUS, status);
    }

    /**
     * Gives other classes the playlist last loaded or expanded, or the one set below.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Replaces the playlist that later EXPAND and SAVE intents act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
