/*
 * Receives track details for one item and copies them into the player's track fields. It removes
 * dialog 3, stops the retriever and clears the stored error before showing dialog 2.
 */
package com.Telnovio.inc.galau;

final class Audioplayer1627877366520cec897cTrackDetailsListener implements TrackDetailsListener
{
	final Audioplayer_1627877366_520cec897c player;
	final AudioItem item;
	
	Audioplayer1627877366520cec897cTrackDetailsListener(final Audioplayer_1627877366_520cec897c player, final AudioItem item)
	{
		this.player = player;
		this.item = item;
	}
	
	@Override
	public final void onTrackDetails(final TrackDetails trackDetails) {
		player.removeDialog(3);
		Audioplayer_1627877366_520cec897c.stopRetriever(player);
		player.trackTitle = item.title;
		// A null result still leaves no null fields: artist, album and art become empty strings.
		if (trackDetails != null) {
			player.trackArtist = trackDetails.artist;
			player.trackAlbum = trackDetails.album;
			player.trackAlbumArt = trackDetails.albumArt;
		} else {
			player.trackArtist = "";
			player.trackAlbum = "";
			player.trackAlbumArt = "";
		}
		// The comment is blanked in both branches.
		player.trackComment = "";
		player.trackPath = item.path;
		Audioplayer_1627877366_520cec897c.removeTrackInfoDialog(player);
		player.trackDetailsReady = true;
		Audioplayer_1627877366_520cec897c.clearTrackInfoError(player);
		player.showDialog(2);
	}
}
