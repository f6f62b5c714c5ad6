package com.Telnovio.inc.galau;

final class Audioplayer1627882325E23a42ce63Closure18
 implements Runnable {
	final Audioplayer_1627882325_e23a42ce63 $outer;
    final AudioItem $audioItem;
	
    Audioplayer1627882325E23a42ce63Closure18(Audioplayer_1627882325_e23a42ce63 enclosing, AudioItem audioItem) {
        $outer = enclosing;
        $audioItem = audioItem;
        
    }

    @Override
    public final void run() {
    	$outer.removeDialog(3);
    	Audioplayer_1627882325_e23a42ce63.stopRetriever($outer);
    	Audioplayer_1627882325_e23a42ce63.clearTrackInfoError($outer);
        $outer.dialogTitle = $audioItem.title;
        $outer.dialogArtist = "";
        $outer.dialogAlbum = "";
        $outer.dialogGenre = "";
        $outer.dialogComment = "";
        $outer.dialogDescription = $audioItem.description;
        Audioplayer_1627882325_e23a42ce63.removeTrackInfoDialog($outer);
        $outer.trackInfoShown = true;
        $outer.showDialog(2);
    }
}
