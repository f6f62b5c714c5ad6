package com.Telnovio.inc.galau;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

// What the three player screens share: the screen's playlist from its own PlaylistManager, listed by
// title, and the track info of a chosen track (progress dialog 3, then dialog 2 or a toast).
abstract class PlayerScreen extends ListActivity {
    /**
     * Prefix of the extras of the EXPAND request.
     */
    private static final String EXTRA = "com.Telnovio.inc.galau.PlaylistManager.extra.";

    TrackInfoRetriever retriever;
    private Playlist playlist;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing playlist is expanded; LOADED and EXPANDED both show the manager's current
            // playlist.
            if ((getPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                expandPlaylist();
            } else {
                showPlaylist(getCurrentPlaylist());
            }
        }
    };

    // The screen's PlaylistManager
    abstract Intent createLoadIntent(String filename);
    abstract String getPrefix();
    abstract Playlist getCurrentPlaylist();
    abstract void setCurrentPlaylist(Playlist playlist);

    // The screen's TrackInfoListener for a track
    abstract TrackInfoRetriever.TrackInfoListener createTrackInfoListener(AudioItem item);

    // The fields dialog 2 shows, the title first
    abstract String[] getTrackInfo();

    // The path of the album art that dialog 2 shows as its icon, if the screen has one
    String getAlbumArt() {
        return null;
    }

    // The name of the screen's file and resources: audioplayer_<id>
    private String getPlayerName() {
        // E.g. Audioplayer_1627877366_520cec897c gives audioplayer_1627877366_520cec897c.
        return getClass().getSimpleName().toLowerCase(Locale.ROOT);
    }

    private int getResourceId(String suffix, String type) {
        // 0 when the screen has no resource of that name.
        return getResources().getIdentifier(getPlayerName() + suffix, type, getPackageName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter();
        // Registered before the load is started, so its reply broadcast finds the receiver.
        filter.addAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(createLoadIntent(getPlayerName() + ".playlist"));
    }

    @Override
    protected void onDestroy() {
        // The retriever is stopped too, so it does not keep reading for a screen that is gone.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        stopRetriever();
        super.onDestroy();
    }

    // No saved playlist yet: expand an empty one with the screen's arrays and save it (same service and FILENAME as LOAD)
    private void expandPlaylist() {
        setCurrentPlaylist(new Playlist(getPlayerName(), getString(getResourceId("_name", "string"))));
        startService(createLoadIntent(getPlayerName() + ".playlist")
            .setAction(getPrefix() + "action.EXPAND")
            .putExtra(EXTRA + "FILES_RES_ID", getResourceId("_files", "array"))
            .putExtra(EXTRA + "TITLES_RES_ID", getResourceId("_titles", "array"))
            .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", getResourceId("_descriptions", "array"))
            .putExtra(EXTRA + "TRACK_TYPES_RES_ID", getResourceId("_track_types", "array"))
            .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    private void showPlaylist(Playlist playlist) {
        this.playlist = playlist;
        setTitle(playlist.name);
        List<String> titles = new ArrayList<>();
        for (AudioItem track : playlist.tracks) {
            titles.add(track.title);
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }

    // Track info: dialog 3 while the retriever reads the track in the background
    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // Position matches the playlist index, as the adapter lists the same tracks in the same
        // order.
        AudioItem item = playlist.tracks.get(position);
        // Any earlier read is interrupted before the new one starts.
        stopRetriever();
        showDialog(3);
        retriever = new TrackInfoRetriever(item.path, getCacheDir(), createTrackInfoListener(item));
        retriever.start();
    }

    void stopRetriever() {
        if (retriever != null) {
            retriever.interrupt();
            // Set to null so that a second call does nothing.
            retriever = null;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setIndeterminate(true);
            return progress;
        }
        // Dialog 2 is built once and reused until removeDialog(2); the screens remove it before
        // each show so new fields appear.
        if (id == 2) {
            String[] info = getTrackInfo();
            List<String> lines = new ArrayList<>();
            // Starts at 1, as element 0 is the title. Empty and null fields are left out: {"Song",
            // "", "Album"} gives the title Song and the message "Album".
            for (int i = 1; i < info.length; i++) {
                if (!TextUtils.isEmpty(info[i])) {
                    lines.add(info[i]);
                }
            }
            return new AlertDialog.Builder(this)
                .setTitle(info[0])
                .setIcon(TextUtils.isEmpty(getAlbumArt()) ? null : Drawable.createFromPath(getAlbumArt()))
                .setMessage(TextUtils.join("\n", lines))
                .setPositiveButton(android.R.string.ok, null)
                .create();
        }
        return super.onCreateDialog(id);
    }
}
