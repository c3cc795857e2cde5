// Stand-in for LibVLC's video output (org.videolan.libvlc.IVLCVout): nothing is drawn.
package org.videolan.libvlc;

import android.view.SurfaceView;

public interface IVLCVout {

    void addCallback(Callback callback);

    void setVideoView(SurfaceView videoView);

    void attachViews();

    void detachViews();

    interface Callback {
        void onSurfacesCreated(IVLCVout vlcVout);

        void onSurfacesDestroyed(IVLCVout vlcVout);
    }
}
