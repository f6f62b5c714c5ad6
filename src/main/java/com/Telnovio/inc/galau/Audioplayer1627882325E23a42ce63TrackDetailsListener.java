/*
 * Receives the result of a track details lookup and shows it in the player's dialog 2. It closes
 * dialog 3 and stops the retriever, then takes title and description from the audio item and
 * artist, album and genre from the details. It sets trackInfoShown, clears any track info error
 * and opens the dialog.
 */
package com.Telnovio.inc.galau;

final class Audioplayer1627882325E23a42ce63TrackDetailsListener
 implements TrackDetailsListener {
	final Audioplayer_1627882325_e23a42ce63 player;
    final AudioItem audioItem;

    Audioplayer1627882325E23a42ce63TrackDetailsListener(Audioplayer_1627882325_e23a42ce63 player, AudioItem audioItem) {
        this.player = player;
        this.audioItem = audioItem;
        
    }

    @Override
    public final void onTrackDetails(final TrackDetails trackDetails) {
    	player.removeDialog(3);
    	Audioplayer_1627882325_e23a42ce63.stopRetriever(player);
        player.dialogTitle = audioItem.title;
        // A null result still opens the dialog, with those three fields left empty.
        if (trackDetails != null) {
            player.dialogArtist = trackDetails.artist;
            player.dialogAlbum = trackDetails.album;
            player.dialogGenre = trackDetails.genre;
        } else {
        	player.dialogArtist = "";
        	player.dialogAlbum = "";
        	player.dialogGenre = "";
        }
        player.dialogComment = "";
        player.dialogDescription = audioItem.description;
        Audioplayer_1627882325_e23a42ce63.removeTrackInfoDialog(player);
        player.trackInfoShown = true;
        Audioplayer_1627882325_e23a42ce63.clearTrackInfoError(player);
        player.showDialog(2);
    }
}
