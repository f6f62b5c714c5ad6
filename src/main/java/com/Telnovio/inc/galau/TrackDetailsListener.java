/*
 * Callback that hands one TrackDetails value to its receiver.
 */
package com.Telnovio.inc.galau;

interface TrackDetailsListener {
    void onTrackDetails(TrackDetails trackDetails);
}
