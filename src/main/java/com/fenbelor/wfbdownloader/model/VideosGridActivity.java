/*
 * Shows every .mp4 file in the public Movies folder as a grid of square cells, each with a name
 * and a thumbnail loaded by Glide. Tapping a cell records its index in selected_pos and opens a
 * VideoOptionsDialog. SelectVideoOption then acts on allvideos[selected_pos] according to the id
 * of the view that called it: play it in VideoPlayer, share it, or delete it. After a deletion the
 * folder is scanned again into allvideos, and the adapter's notifyDataSetChanged copies that array
 * before redrawing. The screen also requests a banner ad and an interstitial ad.
 */
package com.fenbelor.wfbdownloader.model;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.Tracker;
import com.fenbelor.wfbdownloader.App;
import com.fenbelor.wfbdownloader.Dialogs.VideoOptionsDialog;
import com.fenbelor.wfbdownloader.R;
import com.fenbelor.wfbdownloader.Utility;

import java.io.File;
import java.io.FilenameFilter;

public class VideosGridActivity extends AppCompatActivity {

    /**
     * Holds -1 until a cell is tapped; SelectVideoOption indexes the array with it, so it must
     * only run after a tap.
     */
    int selected_pos = -1;
    /**
     * listFiles returns null when the folder is missing or cannot be read; the adapter then
     * reports zero cells.
     */
    File[] allvideos;
    GridView gv;
    InterstitialAd interstitial;
    private Tracker mTracker;
    VideoOptionsDialog vd;
    VideosAdapter videosAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.videos_grid);
        vd = new VideoOptionsDialog();
        App application = (App) getApplication();

        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId(getString(R.string.banner_ad_unit_id_Interstitial));
        AdRequest fulladRequest = new AdRequest.Builder()
                .addTestDevice("D344ECC354A3A7DA35AC20D7A54797B9")
                .addTestDevice("00314E98CBD035D29559367B61899256")
                .build();


        interstitial.loadAd(fulladRequest);

        gv = (GridView) findViewById(R.id.gridView1);
        ImageButton back = (ImageButton) findViewById(R.id.back_btn);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        Utility.setFont(this, findViewById(R.id.app_title_tv));
        // Banner for this screen
        AdView mAdView2 = (AdView) findViewById(R.id.adViewMin2);
        AdRequest adRequest2 = new AdRequest.Builder()
                .addTestDevice("D344ECC354A3A7DA35AC20D7A54797B9")
                .addTestDevice("00314E98CBD035D29559367B61899256")
                .build();

        mAdView2.loadAd(adRequest2);

        FilenameFilter mp4Filter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {

                // The match is case-sensitive, so "clip.mp4" is listed but "clip.MP4" is not.
                return filename.endsWith(".mp4");
            }
        };

        // listFiles gives no guaranteed order, so grid positions follow whatever order the
        // filesystem returns.
        allvideos = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).listFiles(mp4Filter);

        videosAdapter = new VideosAdapter(this, allvideos);
        gv.setAdapter(videosAdapter);

        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Only the position is stored; getItem and getItemId are not used here.
                selected_pos = position;
                vd.show(getFragmentManager(), "tt");
            }
        });


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Uses the no-argument getFrameAtTime, which picks a representative frame and may return null.
     * Any exception is rethrown as a Throwable with the cause's message appended directly to the
     * text, and the finally block releases the retriever on both the success and the failure path.
     */
    public static Bitmap retrieveVideoFrameFromVideo(String videoPath) throws Throwable {
        Bitmap bitmap = null;
        MediaMetadataRetriever mediaMetadataRetriever = null;
        try {
            mediaMetadataRetriever = new MediaMetadataRetriever();
            mediaMetadataRetriever.setDataSource(videoPath);
            bitmap = mediaMetadataRetriever.getFrameAtTime();
        } catch (Exception e) {
            e.printStackTrace();
            throw new Throwable("Exception in retrieveVideoFrameFromVideo(String videoPath)"
                    + e.getMessage());

        } finally {
            if (mediaMetadataRetriever != null) {
                mediaMetadataRetriever.release();
            }
        }
        return bitmap;
    }

    public void displayInterstitial() {
        if (interstitial.isLoaded()) {
            interstitial.show();
        }
    }

    /**
     * Dispatches on the clicked view's id; ids other than the three cases do nothing.
     */
    public void SelectVideoOption(View v) {
        Log.i("option", "SelectVideoOption");
        switch (v.getId()) {

            case R.id.video_view:
                Toast.makeText(getApplicationContext(), allvideos[selected_pos].getName(), Toast.LENGTH_SHORT).show();
                try {
                    Intent intent = new Intent(VideosGridActivity.this, VideoPlayer.class);
                    intent.putExtra("uri", Uri.fromFile(allvideos[selected_pos]).toString());
                    // "share_view" does not equal "view", so the player keeps its share button
                    // visible.
                    intent.putExtra("type", "share_view");
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(VideosGridActivity.this, getResources().getString(R.string.can_not_open_file), Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.video_share:
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                Uri screenshotUri = Uri.fromFile(allvideos[selected_pos]);
                sharingIntent.setType("video/mp4");
                sharingIntent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
                startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.share_with)));
                break;
            case R.id.video_delete:
                // The boolean result of delete is not checked; the rescan that follows shows
                // whatever is actually left on disk.
                allvideos[selected_pos].delete();
                getVideos();
                // getVideos must run first, because the adapter's override copies allvideos at
                // this point.
                videosAdapter.notifyDataSetChanged();
                vd.dismiss();
                break;
        }
    }

    /**
     * Uses the same case-sensitive .mp4 filter as onCreate and replaces the array the grid reads
     * from.
     */
    private void getVideos() {
        FilenameFilter mp4Filter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {

                return filename.endsWith(".mp4");
            }
        };

        allvideos = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).listFiles(mp4Filter);


    }


    /**
     * Holds its own reference to the array and only picks up a new scan when notifyDataSetChanged
     * runs.
     */
    class VideosAdapter extends BaseAdapter {
        private File[] videos;
        private Context context;

        public VideosAdapter(Context context, File[] videos) {
            this.context = context;
            this.videos = videos;
        }

        @Override
        public void notifyDataSetChanged() {
            // Any change to allvideos only reaches the grid through this call, so callers replace
            // the array before calling it.
            videos = allvideos;
            super.notifyDataSetChanged();
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View grid;

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // A new cell is made square at the current column width, for example 240x240 for a
            // 240-pixel column; a recycled cell keeps the size it was created with.
            if (view == null) {
                grid = inflater.inflate(R.layout.video_elm, null);
                int width = gv.getColumnWidth();

                grid.setLayoutParams(new AbsListView.LayoutParams(width, width));
                ImageView img = (ImageView) grid.findViewById(R.id.video_elm_thumb);
                TextView tv = (TextView) grid.findViewById(R.id.video_elm_title);
                tv.setText(videos[i].getName());
                Glide.with(VideosGridActivity.this)
                        .load(videos[i].getAbsolutePath())
                        .placeholder(R.drawable.video_placeholder)
                        .crossFade()
                        .into(img);
                Log.i("v", videos[i].getName());
            } else {
                // Recycled cells held another file before, so the name and thumbnail are bound
                // again, just as for a new cell.
                grid = view;
                ImageView img = (ImageView) grid.findViewById(R.id.video_elm_thumb);

                TextView tv = (TextView) grid.findViewById(R.id.video_elm_title);
                tv.setText(videos[i].getName());
                Glide.with(VideosGridActivity.this)
                        .load(videos[i].getAbsolutePath())
                        .placeholder(R.drawable.video_placeholder)
                        .crossFade()
                        .into(img);
            }



            return grid;
        }

        @Override
        public int getCount() {
            // A null array gives an empty grid instead of an exception.
            return videos != null ? videos.length : 0;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }
    }
}
