// Stand-in for LibVLC's MediaPlayer (org.videolan.libvlc): it decodes nothing, but reports on the
// main thread what a player reports for the calls made (views attached: surfaces created; play: Playing;
// stop or release: nothing more).
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

import java.util.ArrayList;

public class MediaPlayer {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private EventListener eventListener;
    private boolean released = false;

    private final IVLCVout vout = new IVLCVout() {
        private final ArrayList<Callback> callbacks = new ArrayList<>();

        @Override
        public void addCallback(Callback callback) {
            callbacks.add(callback);
        }

        @Override
        public void setVideoView(SurfaceView videoView) {
        }

        @Override
        public void attachViews() {
            handler.post(() -> {
                for (Callback callback : callbacks) {
                    callback.onSurfacesCreated(this);
                }
            });
        }

        // Detaching reports nothing here, whereas LibVLC's vout calls onSurfacesDestroyed on its
        // callbacks when the views are detached.
        @Override
        public void detachViews() {
        }
    };

    public MediaPlayer(LibVLC libVLC) {
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    public void setEventListener(EventListener listener) {
        eventListener = listener;
    }

    public void setMedia(Media media) {
    }

    public void play() {
        handler.post(() -> {
            if (eventListener != null) {
                eventListener.onEvent(new Event(Event.Playing));
            }
        });
    }

    public void stop() {
        handler.removeCallbacksAndMessages(null);
    }

    public void release() {
        stop();
        released = true;
    }

    public boolean isReleased() {
        return released;
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    public static class Event {
        public static final int Playing = 1;

        public final int type;

        Event(int type) {
            this.type = type;
        }
    }
}
