/*
 * Runnable that dismisses the owner's dialog 3 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.Telnovio.inc.galau;

import android.widget.Toast;

final class Audioplayer16278776744236ca6404ShowTrackInfoError implements Runnable
{
	final Audioplayer_1627877674_4236ca6404 owner;
	
	Audioplayer16278776744236ca6404ShowTrackInfoError(Audioplayer_1627877674_4236ca6404 owner)
	{ this.owner=owner; }
	
	@Override
	public final void run()
	{
		 owner.removeDialog(3);
		 Toast.makeText(owner,R.string.unable_to_get_track_info,Toast
		.LENGTH_LONG).show();
	}
}
