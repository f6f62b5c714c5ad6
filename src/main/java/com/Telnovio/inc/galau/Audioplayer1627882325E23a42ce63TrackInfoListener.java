/*
 * Passes the retriever's callbacks to the player. A successful result goes to the player's static
 * showTrackInfo together with the audio item, while error types -3 and -1 record the failing file
 * path on the player.
 */
package com.Telnovio.inc.galau;

final class Audioplayer1627882325E23a42ce63TrackInfoListener
 implements TrackInfoRetriever.TrackInfoListener {

    final Audioplayer_1627882325_e23a42ce63 player;
    final AudioItem audioItem;

    Audioplayer1627882325E23a42ce63TrackInfoListener(Audioplayer_1627882325_e23a42ce63 player, AudioItem audioItem) {
        this.player = player;
        this.audioItem = audioItem;
        
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        Audioplayer_1627882325_e23a42ce63.showTrackInfo(player, audioItem, info);
    }

    @Override
    public final void onTrackInfoError(String audioFilePath, int errorType) {
        // Any other error type leaves unreadableTrackPath unchanged.
        if (errorType == -3) {
        	player.unreadableTrackPath = audioFilePath;
        } else if (errorType == -1) {
        	player.unreadableTrackPath = audioFilePath;
        }
    }
}
