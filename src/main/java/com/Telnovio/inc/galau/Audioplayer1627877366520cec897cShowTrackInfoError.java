/*
 * Runnable that removes the player's dialog 3 and shows a long toast saying the track info could
 * not be obtained.
 */
package com.Telnovio.inc.galau;

import android.widget.Toast;

final class Audioplayer1627877366520cec897cShowTrackInfoError implements Runnable
{
	final Audioplayer_1627877366_520cec897c player;
	
	Audioplayer1627877366520cec897cShowTrackInfoError(final Audioplayer_1627877366_520cec897c player)
	{
		this.player = player;
	}
	
	@Override
	public final void run()
	{
		player.removeDialog(3);
		
		Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
