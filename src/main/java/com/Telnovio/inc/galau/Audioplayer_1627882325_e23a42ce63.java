/*
 * A player screen that binds PlayerScreen's playlist and track info flow to
 * Audioplayer_1627882325_e23a42ce63_PlaylistManager, taking the prefix from its getActionPrefix.
 * The dialog fields feed dialog 2, and showTrackInfo posts the details, the error or the bare
 * dialog to the UI thread.
 */
package com.Telnovio.inc.galau;

import android.content.Intent;

public class Audioplayer_1627882325_e23a42ce63 extends PlayerScreen {
    /**
     * Error flag: when set, a null result shows the error and resets the field, else dialog 2
     * opens without details.
     */
    String unreadableTrackPath;
    String dialogTitle;
    String dialogArtist;
    String dialogAlbum;
    String dialogGenre;
    String dialogComment;
    String dialogDescription;
    boolean trackInfoShown;

    @Override
    Intent createLoadIntent(String filename) {
        // PlayerScreen uses this for both LOAD and EXPAND with the file
        // audioplayer_1627882325_e23a42ce63.playlist.
        return Audioplayer_1627882325_e23a42ce63_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String getPrefix() {
        // Builds the PLAYLIST_LOADED, PLAYLIST_NOT_LOADED and PLAYLIST_EXPANDED filter and the
        // EXPAND action.
        return Audioplayer_1627882325_e23a42ce63_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1627882325_e23a42ce63_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1627882325_e23a42ce63_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackInfoRetriever.TrackInfoListener createTrackInfoListener(AudioItem audioItem) {
        return new Audioplayer1627882325E23a42ce63TrackInfoListener(this, audioItem);
    }

    @Override
    String[] getTrackInfo() {
        // dialogTitle becomes the title; the other five, in this order, become the message lines,
        // empty ones skipped.
        return new String[] {dialogTitle, dialogArtist, dialogAlbum, dialogGenre, dialogComment, dialogDescription};
    }

    // Called by the retriever (on its thread): dialog 2 with the details, else the toast after an error, else dialog 2 without details
    static void showTrackInfo(final Audioplayer_1627882325_e23a42ce63 player, final AudioItem audioItem, final TrackInfo info) {
        if (info != null) {
            final TrackDetails details = new TrackDetails(info.artist, info.album, info.albumArt, info.genre);
            // Posted to the UI thread, as the retriever thread must not touch the dialogs.
            player.runOnUiThread(() -> new Audioplayer1627882325E23a42ce63TrackDetailsListener(player, audioItem).onTrackDetails(details));
        } else if (player.unreadableTrackPath != null) {
            clearTrackInfoError(player);
            player.runOnUiThread(new Audioplayer1627882325E23a42ce63ShowTrackInfoError(player));
        } else {
            player.runOnUiThread(new Audioplayer1627882325E23a42ce63ShowTrackWithoutDetails(player, audioItem));
        }
    }

    // Drops the old dialog 2, so that showDialog(2) builds it from the new fields
    static void removeTrackInfoDialog(Audioplayer_1627882325_e23a42ce63 player) {
        player.removeDialog(2);
    }

    // Stops the retriever
    static void stopRetriever(Audioplayer_1627882325_e23a42ce63 player) {
        player.stopRetriever();
    }

    // Clears the recorded error
    static void clearTrackInfoError(Audioplayer_1627882325_e23a42ce63 player) {
        player.unreadableTrackPath = null;
    }
}
