// Stand-in for LibVLC (org.videolan.libvlc), the native video player: it decodes nothing.
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;

public class LibVLC {

    public LibVLC(Context context, ArrayList<String> options) {
    }

    public void release() {
    }
}
