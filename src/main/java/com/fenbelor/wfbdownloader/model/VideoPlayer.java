/*
 * Plays one video, given by a "uri" intent extra, inside a fragment. The activity copies "uri" and
 * "type" into the fragment's arguments. The fragment sets up a VideoView with media controls and a
 * share button that sends the same URI as video/mp4. The share button and the banner show in
 * portrait and are hidden in landscape, and type "view" hides sharing in either orientation.
 * Across rotation the fragment saves the playback position and the playing flag, then seeks and
 * resumes from them.
 */
package com.fenbelor.wfbdownloader.model;

import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.VideoView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.fenbelor.wfbdownloader.App;
import com.fenbelor.wfbdownloader.R;

public class VideoPlayer extends AppCompatActivity {

    InterstitialAd interstitial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player_main);
        App application = (App) getApplication();

        // On recreation the fragment manager restores the existing fragment, so adding only on a
        // fresh start avoids stacking a second player over it.
        if (savedInstanceState == null) {
            PlaceholderFragment fr = new PlaceholderFragment();
            Bundle bundle = new Bundle();
            bundle.putString("uri", getIntent().getStringExtra("uri"));
            bundle.putString("type", getIntent().getStringExtra("type"));
            fr.setArguments(bundle);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, fr)
                    .commit();
        }
    }

    public void displayInterstitial() {
        if (interstitial.isLoaded()) {
            interstitial.show();
        }
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {
        VideoView videoView;
        private int position = 0;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_main, container, false);

            videoView =   (VideoView) rootView.findViewById(R.id.video_view);

            Button shareBtn = (Button) rootView.findViewById(R.id.share_btn);
            AdView adv = (AdView) rootView.findViewById(R.id.adViewMin2);

            // Orientations other than portrait or landscape leave both views as the layout defines
            // them.
            if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                shareBtn.setVisibility(View.VISIBLE);
                adv.setVisibility(View.VISIBLE);
            } else if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                shareBtn.setVisibility(View.GONE);
                adv.setVisibility(View.GONE);

            }


            // Only an exact case-insensitive match hides sharing: "VIEW" hides it, while
            // VideosGridActivity's "share_view" keeps the button.
            if (getArguments().getString("type").equalsIgnoreCase("view")) {
                shareBtn.setVisibility(View.GONE);
            }
            shareBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    // The URI is read from the arguments at click time, so it always matches the
                    // video being played.
                    Uri screenshotUri = Uri.parse(getArguments().getString("uri"));
                    sharingIntent.setType("video/mp4");
                    sharingIntent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
                    startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.share_with)));

                }
            });

            videoView.setVideoURI(Uri.parse(getArguments().getString("uri")));

            videoView.seekTo(0);
            videoView.setMediaController(new MediaController(getActivity()));
            videoView.requestFocus();


            // Preparation finishes asynchronously, so the seek to the saved position waits until
            // the player is ready.
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    // Resume from the saved position
                    videoView.seekTo(position);

                    // On a first showing position is still 0, so playback starts by itself; after
                    // a restore, starting is left to the saved play flag in onViewStateRestored.
                    if (position == 0) {
                        videoView.start();
                    }
                }
            });
            return rootView;
        }

        @Override
        public void onSaveInstanceState(Bundle savedInstanceState) {
            super.onSaveInstanceState(savedInstanceState);
            // When the user rotates the device the activity is destroyed
            // and recreated; the saved state lets playback resume
            // from the same point
            savedInstanceState.putInt("Position", videoView.getCurrentPosition());
            // The play flag lets a paused video stay paused after rotation instead of always
            // starting again.
            savedInstanceState.putBoolean("play", videoView.isPlaying());
        }

        @Override
        public void onViewStateRestored(Bundle savedInstanceState) {
            super.onViewStateRestored(savedInstanceState);
            if (savedInstanceState != null) {
                // getInt returns 0 when the key is absent, which matches the field's starting
                // value.
                position = savedInstanceState.getInt("Position");
                boolean play = savedInstanceState.getBoolean("play", false);
                videoView.seekTo(position);
                if (play) {
                    videoView.start();
                }
            }
        }
    }
}
