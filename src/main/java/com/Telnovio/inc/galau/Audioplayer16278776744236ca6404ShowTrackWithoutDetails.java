/*
 * Runnable that shows track info built only from the item's title and path. It dismisses dialog 3,
 * stops the retriever and clears the recorded error. It then blanks artist, album, genre and
 * comment, replaces any existing info dialog and shows dialog 2.
 */
package com.Telnovio.inc.galau;

final class Audioplayer16278776744236ca6404ShowTrackWithoutDetails implements Runnable
{
	final Audioplayer_1627877674_4236ca6404 owner;
	final AudioItem item;
	
	Audioplayer16278776744236ca6404ShowTrackWithoutDetails(Audioplayer_1627877674_4236ca6404 owner,AudioItem item)
	{ this.owner=owner; this.item=item; }
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Audioplayer_1627877674_4236ca6404.stopRetriever(owner);
		Audioplayer_1627877674_4236ca6404.clearTrackInfoError(owner);
		owner.infoTitle=item.title;
		 owner.infoArtist="";
		 owner.infoAlbum="";
		 owner.infoGenre="";
		 owner.infoComment="";
		 owner.infoPath=item.path;
		Audioplayer_1627877674_4236ca6404.removeTrackInfoDialog(owner);
		owner.trackInfoShown=true;
		owner.showDialog(2);
	}
}
