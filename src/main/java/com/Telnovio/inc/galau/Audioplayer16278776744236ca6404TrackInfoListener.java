/*
 * Passes retrieved track info for one item to the owner's static showTrackInfo. On error it stores
 * the failing path in the owner only for codes -3 and -1 and ignores any other code.
 */
package com.Telnovio.inc.galau;

final class Audioplayer16278776744236ca6404TrackInfoListener implements TrackInfoRetriever.TrackInfoListener
{
	final Audioplayer_1627877674_4236ca6404 owner;
	final AudioItem item ;
	
	Audioplayer16278776744236ca6404TrackInfoListener(Audioplayer_1627877674_4236ca6404 owner,AudioItem item) { this.owner=owner; this.item=item; }
	
	@Override
	public final void onTrackInfo(TrackInfo info) { Audioplayer_1627877674_4236ca6404.showTrackInfo(owner,item,info); }
	@Override
	public final void onTrackInfoError(String path,int error)
	{ if(error==-3 || error==-1) { owner.lastErrorPath=path; } }
}
