/*
 * Receives track details for one AudioItem and fills the owner's info fields from them. It
 * dismisses dialog 3 and stops the retriever before showing dialog 2. Title and path always come
 * from the item, comment is always empty, and a null details object leaves artist, album and genre
 * empty.
 */
package com.Telnovio.inc.galau;

final class Audioplayer16278776744236ca6404TrackDetailsListener implements TrackDetailsListener
{
	final Audioplayer_1627877674_4236ca6404 owner;
	final AudioItem item;
	
	Audioplayer16278776744236ca6404TrackDetailsListener (Audioplayer_1627877674_4236ca6404 owner,AudioItem item)
	{ this.owner=owner; this.item=item; }
	
	@Override
	public final void onTrackDetails(TrackDetails details)
	{
		owner.removeDialog(3);
		Audioplayer_1627877674_4236ca6404.stopRetriever(owner);
		owner.infoTitle=item.title;
		
		if(details!=null)
		{
			 owner.infoArtist=details.artist;
			 owner.infoAlbum=details.album;
			 owner.infoGenre=details.genre;
		}
		else
		{
			 owner.infoArtist="";
			 owner.infoAlbum="";
			 owner.infoGenre="";
		}
		
		owner.infoComment="";
		 owner.infoPath=item.path;
		Audioplayer_1627877674_4236ca6404.removeTrackInfoDialog(owner);
		owner.trackInfoShown=true;
		Audioplayer_1627877674_4236ca6404.clearTrackInfoError(owner);
		owner.showDialog(2);
	}
}
