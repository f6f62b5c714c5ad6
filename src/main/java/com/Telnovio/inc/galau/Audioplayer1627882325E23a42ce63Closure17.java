package com.Telnovio.inc.galau;

final class Audioplayer1627882325E23a42ce63Closure17
 implements TrackDetailsListener {
	final Audioplayer_1627882325_e23a42ce63 $outer;
    final AudioItem $audioItem;

    Audioplayer1627882325E23a42ce63Closure17(Audioplayer_1627882325_e23a42ce63 enclosing, AudioItem audioItem) {
        $outer = enclosing;
        $audioItem = audioItem;
        
    }

    @Override
    public final void onTrackDetails(final TrackDetails trackDetails) {
    	$outer.removeDialog(3);
    	Audioplayer_1627882325_e23a42ce63.stopRetriever($outer);
        $outer.dialogTitle = $audioItem.title;
        if (trackDetails != null) {
            $outer.dialogArtist = trackDetails.artist;
            $outer.dialogAlbum = trackDetails.album;
            $outer.dialogGenre = trackDetails.genre;
        } else {
        	$outer.dialogArtist = "";
        	$outer.dialogAlbum = "";
        	$outer.dialogGenre = "";
        }
        $outer.dialogComment = "";
        $outer.dialogDescription = $audioItem.description;
        Audioplayer_1627882325_e23a42ce63.removeTrackInfoDialog($outer);
        $outer.trackInfoShown = true;
        Audioplayer_1627882325_e23a42ce63.clearTrackInfoError($outer);
        $outer.showDialog(2);
    }
}
