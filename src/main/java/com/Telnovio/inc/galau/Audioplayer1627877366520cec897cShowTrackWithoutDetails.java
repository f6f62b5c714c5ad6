/*
 * Runnable that fills the player's track fields from the item alone, with artist, album, art and
 * comment set to empty strings, then marks the details ready and shows dialog 2.
 */
package com.Telnovio.inc.galau;

final class Audioplayer1627877366520cec897cShowTrackWithoutDetails implements Runnable
{
	final Audioplayer_1627877366_520cec897c player;
	final AudioItem item;
	
	Audioplayer1627877366520cec897cShowTrackWithoutDetails(final Audioplayer_1627877366_520cec897c player, final AudioItem item)
	{
		this.player = player;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		player.removeDialog(3);
		Audioplayer_1627877366_520cec897c.stopRetriever(player);
		Audioplayer_1627877366_520cec897c.clearTrackInfoError(player);
		player.trackTitle = item.title;
		player.trackArtist = "";
		player.trackAlbum = "";
		player.trackAlbumArt = "";
		player.trackComment = "";
		player.trackPath = item.path;
		Audioplayer_1627877366_520cec897c.removeTrackInfoDialog(player);
		// Raised only after every track field above is written, so any check of this flag finds a
		// complete set.
		player.trackDetailsReady = true;
		player.showDialog(2);
	}
}
