/*
 * A player screen that binds PlayerScreen's playlist and track info flow to
 * Audioplayer_1627877366_520cec897c_PlaylistManager and to its own track info listener. Its track
 * fields hold what dialog 2 shows, and showTrackInfo turns each retriever result into one
 * UI-thread action.
 */
package com.Telnovio.inc.galau;

import android.content.Intent;

public class Audioplayer_1627877366_520cec897c extends PlayerScreen
{
	/**
	 * While non-null, a null result from the retriever shows the error instead of dialog 2, and
	 * showTrackInfo clears it after that one use.
	 */
	String trackInfoError;
	String trackTitle;
	String trackArtist;
	String trackAlbum;
	/**
	 * Path behind getAlbumArt; PlayerScreen gives dialog 2 no icon when it is null or empty.
	 */
	String trackAlbumArt;
	String trackComment;
	String trackPath;
	boolean trackDetailsReady;
	
	@Override
	Intent createLoadIntent(String filename)
	{ return Audioplayer_1627877366_520cec897c_PlaylistManager.createLoadIntent(this,filename); }
	
	@Override
	String getPrefix()
	{ return Audioplayer_1627877366_520cec897c_PlaylistManager.getPrefix(); }
	
	@Override
	Playlist getCurrentPlaylist()
	{ return Audioplayer_1627877366_520cec897c_PlaylistManager.getCurrentPlaylist(); }
	
	@Override
	void setCurrentPlaylist(Playlist playlist)
	{ Audioplayer_1627877366_520cec897c_PlaylistManager.setCurrentPlaylist(playlist); }
	
	@Override
	TrackInfoRetriever.TrackInfoListener createTrackInfoListener(AudioItem item)
	{ return new Audioplayer1627877366520cec897cTrackInfoListener(this,item); }
	
	@Override
	String[] getTrackInfo()
	{ return new String[] { trackTitle, trackArtist, trackAlbum, trackComment, trackPath }; }
	
	@Override
	String getAlbumArt()
	{ return trackAlbumArt; }
	
	// Called by the retriever (on its thread): dialog 2 with the details, else the toast after an error, else dialog 2 without details
	static void showTrackInfo(final Audioplayer_1627877366_520cec897c player,final AudioItem item,final TrackInfo info)
	{
		if(info!=null)
		{
			final TrackDetails details=new TrackDetails(info.artist,info.album,info.albumArt,info.genre);
			player.runOnUiThread(() -> new Audioplayer1627877366520cec897cTrackDetailsListener(player,item).onTrackDetails(details));
		}
		else if(player.trackInfoError!=null)
		{
			clearTrackInfoError(player);
			player.runOnUiThread(new Audioplayer1627877366520cec897cShowTrackInfoError(player));
		}
		else
		{
			player.runOnUiThread(new Audioplayer1627877366520cec897cShowTrackWithoutDetails(player,item));
		}
	}
	
	// Drops the old dialog 2, so that showDialog(2) builds it from the new fields
	static void removeTrackInfoDialog(Audioplayer_1627877366_520cec897c player)
	{ player.removeDialog(2); }
	
	// Stops the retriever
	static void stopRetriever(Audioplayer_1627877366_520cec897c player)
	{ player.stopRetriever(); }
	
	// Clears the recorded error
	static void clearTrackInfoError(Audioplayer_1627877366_520cec897c player)
	{ player.trackInfoError=null; }
}
