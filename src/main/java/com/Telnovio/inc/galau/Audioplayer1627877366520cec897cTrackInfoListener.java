/*
 * Listens for track info on one item. A reported error only stores its path in the player, and a
 * result is handed to the player's showTrackInfo.
 */
package com.Telnovio.inc.galau;

final class Audioplayer1627877366520cec897cTrackInfoListener implements TrackInfoRetriever.TrackInfoListener
{
	final Audioplayer_1627877366_520cec897c player;
	final AudioItem item;
	
	Audioplayer1627877366520cec897cTrackInfoListener(final Audioplayer_1627877366_520cec897c player, final AudioItem item)
	{
		this.player = player;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoError(final String path, final int errType)
	{
		// Only error types -3 and -1 store the failing path; any other type is ignored.
		if (errType == -3
		|| errType == -1)
		{
			player.trackInfoError = path;
		}
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		Audioplayer_1627877366_520cec897c.showTrackInfo(player, item, trackInfo);
	}
}
