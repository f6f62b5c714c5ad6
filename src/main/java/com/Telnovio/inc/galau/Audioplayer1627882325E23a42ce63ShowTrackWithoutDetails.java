/*
 * Runnable that closes the player's dialog 3, stops its retriever and clears its track info error.
 * It then fills the player's dialog fields from the audio item alone, blanking artist, album,
 * genre and comment, marks track info as shown and opens dialog 2.
 */
package com.Telnovio.inc.galau;

final class Audioplayer1627882325E23a42ce63ShowTrackWithoutDetails
 implements Runnable {
	final Audioplayer_1627882325_e23a42ce63 player;
    final AudioItem audioItem;
	
    Audioplayer1627882325E23a42ce63ShowTrackWithoutDetails(Audioplayer_1627882325_e23a42ce63 player, AudioItem audioItem) {
        this.player = player;
        this.audioItem = audioItem;
        
    }

    @Override
    public final void run() {
    	player.removeDialog(3);
    	Audioplayer_1627882325_e23a42ce63.stopRetriever(player);
    	Audioplayer_1627882325_e23a42ce63.clearTrackInfoError(player);
        player.dialogTitle = audioItem.title;
        // Fields with no source here get empty strings rather than null.
        player.dialogArtist = "";
        player.dialogAlbum = "";
        player.dialogGenre = "";
        player.dialogComment = "";
        player.dialogDescription = audioItem.description;
        Audioplayer_1627882325_e23a42ce63.removeTrackInfoDialog(player);
        player.trackInfoShown = true;
        player.showDialog(2);
    }
}
