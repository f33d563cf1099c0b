/*
 * Plays a payment success clip full screen: the "sonic" clip when the cardType extra equals
 * "master" in any case, otherwise the "success" clip, with the amount and merchant extras shown as
 * text. The playback position is saved in onPause and restored in onResume. receiptClick opens
 * ReceiptActivity for the receiptId extra and closes this screen.
 */
package com.dravalor.masterpasslibrary;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.dravalor.capitec.masterpass.R;

public class SonicActivity extends AppCompatActivity {
    private VideoView videoView;
    private int playbackPosition;
    private long receiptId = 0;

    public void done(View v) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sonic);
        videoView = (VideoView) findViewById(R.id.videoView);
        // The id defaults to -1 when no "receiptId" extra was passed, and is forwarded unchanged
        // by receiptClick.
        receiptId = getIntent().getLongExtra("receiptId", -1);
        String cardType = getIntent().getStringExtra("cardType");

        // No media controller is attached, so no playback controls appear over the clip.
        videoView.setMediaController(null);
        int video;
        if (cardType.equalsIgnoreCase("master")) {
            video = R.raw.sonic;
        } else {
            video = R.raw.success;
        }
        // The URI is built from the package name and the raw resource id, so VideoView plays the
        // clip bundled in the app.
        Uri videoUri = Uri.parse("android.resource://" + getPackageName() + "/" + video);
        videoView.setVideoURI(videoUri);
        videoView.start();
        TextView tvAmount = (TextView) findViewById(R.id.tvAmount);

        tvAmount.setText(getIntent().getStringExtra("amount"));
        ((TextView) findViewById(R.id.mechantname)).setText(this.getIntent().getStringExtra("merchant"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        playbackPosition = videoView.getCurrentPosition();
        videoView.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        videoView.seekTo(playbackPosition);
        videoView.start();
    }

    public void receiptClick(View v) {
        Intent i = new Intent(this, ReceiptActivity.class);
        i.putExtra("receiptId", receiptId);
        startActivity(i);
        finish();
    }
}
