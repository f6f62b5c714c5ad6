package com.Telnovio.inc.galau;

final class Audioplayer1627882325E23a42ce63Closure16
 implements TrackInfoRetriever.TrackInfoListener {

    final Audioplayer_1627882325_e23a42ce63 $outer;
    final AudioItem $audioItem;

    Audioplayer1627882325E23a42ce63Closure16(Audioplayer_1627882325_e23a42ce63 enclosing, AudioItem audioItem) {
        $outer = enclosing;
        $audioItem = audioItem;
        
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        Audioplayer_1627882325_e23a42ce63.showTrackInfo($outer, $audioItem, info);
    }

    @Override
    public final void onTrackInfoError(String audioFilePath, int errorType) {
        if (errorType == -3) {
        	$outer.unreadableTrackPath = audioFilePath;
        } else if (errorType == -1) {
        	$outer.unreadableTrackPath = audioFilePath;
        }
    }
}
