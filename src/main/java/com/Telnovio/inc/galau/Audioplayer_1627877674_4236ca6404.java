/*
 * A player screen that binds PlayerScreen's playlist and track info flow to
 * Audioplayer_1627877674_4236ca6404_PlaylistManager and its own track info listener. Its info
 * fields feed dialog 2, and showTrackInfo posts the details, the error or the bare dialog to the
 * UI thread.
 */
package com.Telnovio.inc.galau;

import android.content.Intent;

public class Audioplayer_1627877674_4236ca6404 extends PlayerScreen
{
	/**
	 * Serves as the error flag: non-null makes the next null result show the error, and
	 * clearTrackInfoError resets it.
	 */
	String lastErrorPath;
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoComment;
	String infoPath;
	boolean trackInfoShown;
	
	@Override
	Intent createLoadIntent(String filename) { return Audioplayer_1627877674_4236ca6404_PlaylistManager.createLoadIntent(this,filename); }
	@Override
	String getPrefix() { return Audioplayer_1627877674_4236ca6404_PlaylistManager.getPrefix(); }
	@Override
	Playlist getCurrentPlaylist() { return Audioplayer_1627877674_4236ca6404_PlaylistManager.getCurrentPlaylist(); }
	@Override
	void setCurrentPlaylist(Playlist playlist) { Audioplayer_1627877674_4236ca6404_PlaylistManager.setCurrentPlaylist(playlist); }
	@Override
	TrackInfoRetriever.TrackInfoListener createTrackInfoListener(AudioItem item) { return new Audioplayer16278776744236ca6404TrackInfoListener(this,item); }
	@Override
	String[] getTrackInfo() { return new String[] { infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoPath }; }
	
	// Called by the retriever (on its thread): dialog 2 with the details, else the toast after an error, else dialog 2 without details
	static void showTrackInfo(final Audioplayer_1627877674_4236ca6404 owner,final AudioItem item,final TrackInfo info)
	{
		if(info!=null)
		{
			final TrackDetails details=new TrackDetails(info.artist,info.album,info.albumArt,info.genre);
			owner.runOnUiThread(() -> new Audioplayer16278776744236ca6404TrackDetailsListener(owner,item).onTrackDetails(details));
		}
		else if(owner.lastErrorPath!=null)
		{
			// Cleared on the retriever thread before posting, so each recorded error is shown
			// once.
			clearTrackInfoError(owner);
			owner.runOnUiThread(new Audioplayer16278776744236ca6404ShowTrackInfoError(owner));
		}
		else
		{ owner.runOnUiThread(new Audioplayer16278776744236ca6404ShowTrackWithoutDetails(owner,item)); }
	}
	
	// Drops the old dialog 2, so that showDialog(2) builds it from the new fields
	static void removeTrackInfoDialog(Audioplayer_1627877674_4236ca6404 owner) { owner.removeDialog(2); }
	// Stops the retriever
	static void stopRetriever(Audioplayer_1627877674_4236ca6404 owner) { owner.stopRetriever(); }
	// Clears the recorded error
	static void clearTrackInfoError(Audioplayer_1627877674_4236ca6404 owner) { owner.lastErrorPath=null; }
}
