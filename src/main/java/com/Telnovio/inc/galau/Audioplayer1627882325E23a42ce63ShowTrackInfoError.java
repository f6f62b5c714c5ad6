/*
 * Runnable that, when run, removes the player's dialog with id 3 and shows a long toast saying the
 * track info could not be obtained.
 */
package com.Telnovio.inc.galau;

import android.widget.Toast;

final class Audioplayer1627882325E23a42ce63ShowTrackInfoError
 implements Runnable {
	final Audioplayer_1627882325_e23a42ce63 player;

    Audioplayer1627882325E23a42ce63ShowTrackInfoError(Audioplayer_1627882325_e23a42ce63 player) {
    	this.player = player;
        
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
