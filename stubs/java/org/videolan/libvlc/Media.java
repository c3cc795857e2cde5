// Stand-in for LibVLC's Media (org.videolan.libvlc): the address to play; nothing is opened.
package org.videolan.libvlc;

import android.net.Uri;

public class Media {

    public Media(LibVLC libVLC, Uri uri) {
    }

    public void release() {
    }
}
