/*
 * Plays one camera stream with LibVLC inside a VideoView, using the link and name passed in by the
 * camera list. onCreate builds the LibVLC instance and player, attaches the view as the video
 * output and starts playback. Any failure during that setup shows an error dialog whose buttons
 * close the screen. onDestroy tears down the player and then the library, and a configuration
 * change hides the action bar in landscape and refits the view to the video's aspect ratio.
 */
package br.com.tallevel.somaseg;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

public class CameraVideoActivity extends AppCompatActivity implements IVLCVout.Callback, MediaPlayer.EventListener {

    private VideoView vidView;
    private Uri linkVideo;
    private MediaPlayer mediaPlayerVLC = null;
    private LibVLC libVLC;
    private AlertDialog modalMensagem;
    private int mVideoWidth;
    private int mVideoHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_video);

        Intent intentReceived = getIntent();

        vidView = (VideoView) findViewById(R.id.myVideo);

        try{
            String urlCamera = intentReceived.getStringExtra("urlCamera");
            String nomeCamera = intentReceived.getStringExtra("nomeCamera");
            String title = "Camera";
            // A missing nomeCamera extra makes isEmpty throw. That lands in the catch and shows
            // the error dialog instead of playing.
            if (!nomeCamera.isEmpty()) {
                title = nomeCamera;
            }
            this.setTitle(title);

            linkVideo = Uri.parse(urlCamera);

            // VLC init
            ArrayList<String> options = new ArrayList<String>();
            // Asks LibVLC to carry RTSP streams over TCP instead of UDP.
            options.add("--rtsp-tcp");

            libVLC = new LibVLC(getApplicationContext(), options);
            mediaPlayerVLC = new MediaPlayer(libVLC);

            vidView.setKeepScreenOn(true);

            IVLCVout vout = mediaPlayerVLC.getVLCVout();
            vout.addCallback(this);
            // The view must be set before attachViews so the player has a surface to draw on.
            vout.setVideoView(vidView);
            vout.attachViews();

            mediaPlayerVLC.setEventListener(this);

            Media media = new Media(libVLC, linkVideo);
            mediaPlayerVLC.setMedia(media);
            // The player keeps its own reference to the media.
            media.release();
            mediaPlayerVLC.play();
        } catch (Exception e) {
            System.out.println(e.getMessage());
            ModalMensagem("Houve um erro ao reproduzir o vídeo");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The stream, the video output and the player end with the screen.
        if (mediaPlayerVLC != null) {
            // The player is stopped and its views are detached before release, so it no longer
            // draws into the view. libVLC is released last because the player was created from it,
            // and it is non-null whenever the player is.
            mediaPlayerVLC.stop();
            mediaPlayerVLC.getVLCVout().detachViews();
            mediaPlayerVLC.release();
            libVLC.release();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
            getSupportActionBar().hide();
        else
            getSupportActionBar().show();

        // Reuses the last stored dimensions. While they are still 0, setSize returns without
        // touching the layout.
        setSize(mVideoWidth, mVideoHeight);
    }

    private void ModalMensagem(String descricao) {
        AlertDialog.Builder mensagemInt = new AlertDialog.Builder(this);
        mensagemInt.setTitle("Erro");
        mensagemInt.setMessage(descricao);
        mensagemInt.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        mensagemInt.setNegativeButton("Fechar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        modalMensagem = mensagemInt.create();
        modalMensagem.show();
    }

    private void setSize(int width, int height) {
        mVideoWidth = width;
        mVideoHeight = height;
        // Returns while either dimension is 0, or for a 1x1 size, since no usable aspect ratio can
        // be formed.
        if (mVideoWidth * mVideoHeight <= 1)
            return;

        if (vidView == null)
            return;

        // get screen size
        int w = getWindow().getDecorView().getWidth();
        int h = getWindow().getDecorView().getHeight();

        // getWindow().getDecorView() doesn't always take orientation into
        // account, we have to correct the values
        boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        // For example, a portrait screen reported as 1920x1080 is swapped to 1080x1920 so that the
        // width matches the orientation.
        if (w > h && isPortrait || w < h && !isPortrait) {
            int i = w;
            w = h;
            h = i;
        }

        float videoAR = (float) mVideoWidth / (float) mVideoHeight;
        float screenAR = (float) w / (float) h;

        // Fits the video inside the screen. With a 1080x1920 screen (ratio 0.5625) and a 1280x720
        // video (ratio about 1.78), the width stays 1080 and the height becomes 607, truncated
        // from about 607.5.
        if (screenAR < videoAR)
            h = (int) (w / videoAR);
        else
            w = (int) (h * videoAR);

        // set display size
        ViewGroup.LayoutParams lp = vidView.getLayoutParams();
        lp.width = w;
        lp.height = h;
        vidView.setLayoutParams(lp);
        vidView.invalidate();
    }

    public void onHardwareAccelerationError(IVLCVout vlcVout) {

    }

    @Override
    public void onSurfacesCreated(IVLCVout vlcVout) {

    }

    @Override
    public void onSurfacesDestroyed(IVLCVout vlcVout) {

    }

    @Override
    public void onEvent(MediaPlayer.Event event) {
    }

}
