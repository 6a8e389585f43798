/*
 * Shows a dialog about one video, taken from the "video" argument: its title, a scrollable
 * description, a thumbnail and a size, with buttons to play, download or close. The thumbnail
 * comes from the image URL through Picasso. When there is no image URL, a background task grabs a
 * frame from the video itself. A second background task asks the server for the size with a HEAD
 * request. Download passes the URL and "mp4" to the listener given to setListener and then
 * dismisses; any other way of closing calls the listener's onCancel, and the videoChosen flag
 * tells the close callbacks which case happened.
 */
package com.fenbelor.wfbdownloader.Dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.fenbelor.wfbdownloader.R;
import com.fenbelor.wfbdownloader.Utility;
import com.fenbelor.wfbdownloader.model.Video;
import com.fenbelor.wfbdownloader.model.VideoPlayer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

public class VideoDialog extends DialogFragment {

    OnUrlSelectedListener listener ;
    Video insta_video ;
    ImageView iv ;
    TextView size ;

    /**
     * Set only by the download click, just before dismiss(), so that onCancel and onDismiss do not
     * report a cancel for a video that was chosen.
     */
    boolean videoChosen = false ;
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The fragment must be created with arguments that hold a serializable Video under
        // "video". Without arguments, getArguments() returns null and this line throws a
        // NullPointerException.
        insta_video = (Video) getArguments().getSerializable("video");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.instagram_vid_info_dialog,null) ;

        // Kept in fields instead of locals because the background tasks write to them after this
        // method has returned.
        iv = (ImageView) v.findViewById(R.id.video_image_view) ;
        TextView title_tv = (TextView) v.findViewById(R.id.instagram_vid_title_tv) ;
        TextView desc_tv = (TextView) v.findViewById(R.id.instagram_vid_desc_tv) ;
        TextView type = (TextView) v.findViewById(R.id.ext_tv) ;
        size = (TextView) v.findViewById(R.id.size_tv) ;
        TextView quality = (TextView) v.findViewById(R.id.quality_tv) ;
        ImageView play1 = (ImageView) v.findViewById(R.id.dialog_play_1) ;
        ImageView download1 = (ImageView) v.findViewById(R.id.dialog_download_1) ;
        Button cancel_btn = (Button) v.findViewById(R.id.cancel_btn) ;

        ImageView close_btn = (ImageView) v.findViewById(R.id.dialog_close_btn) ;
        View.OnClickListener dismissListener = new View.OnClickListener() {
                  @Override
                  public void onClick(View view) {
                      dismiss();
                  }
              };
        close_btn.setOnClickListener(dismissListener);
        cancel_btn.setOnClickListener(dismissListener);


        if(insta_video.getImage_url() != null){

            // The placeholder shows while the image loads, and the same drawable is used on error,
            // so the view is not left empty.
            Picasso.with(getActivity()).load(insta_video.getImage_url()).placeholder(R.drawable.video_placeholder)
                    .error(R.drawable.video_placeholder)
                    .into(iv);
        }
        else{
            // With no image URL, a frame is taken from the video URL off the main thread;
            // onPostExecute sets it only if one was read.
            VideoDialog.getThumbAsyncTask getthumbAsync = new VideoDialog.getThumbAsyncTask() ;
            getthumbAsync.execute(insta_video.getUrl());
        }



        title_tv.setText(insta_video.getTitle());

        desc_tv.setText(insta_video.getDescription());

        desc_tv.setMovementMethod(new ScrollingMovementMethod());
        // The extension is fixed at "mp4", the same string handed to the listener when the video
        // is downloaded.
        type.setText("mp4");
        // Shows "..." until getSizeTask replaces it with the formatted size or the fallback text.
        size.setText("...");



        // If the URL string cannot be parsed, no size request is made and the label keeps showing
        // "...".
        try {
            VideoDialog.getSizeTask getsizeasync = new VideoDialog.getSizeTask();
            getsizeasync.execute(new URL(insta_video.getUrl()));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        quality.setVisibility(View.GONE);

        download1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no listener set, the click does nothing and the dialog stays open.
                if(listener!=null){
                    // Must be set before dismiss(), because onDismiss reads it to decide whether
                    // to report a cancel.
                    videoChosen = true ;
                    listener.onUrlSelected(insta_video.getUrl() , "mp4" , insta_video);
                    dismiss();
                }
            }
        });


        play1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Playback opens VideoPlayer with the URL under "uri" and "type" set to "view".
                // The dialog stays open behind it.
                Intent urilink = new Intent(getActivity(), VideoPlayer.class);
                urilink.putExtra("uri", insta_video.getUrl());
                urilink.putExtra("type", "view");
                startActivity(urilink);
            }
        });

        builder.setView(v);
        return builder.create();
    }

    public void setListener(OnUrlSelectedListener listener){
        this.listener = listener ;
    }



    class getThumbAsyncTask extends AsyncTask<String , Void, Bitmap> {
        Bitmap bitmap = null ;

        @Override
        protected Bitmap doInBackground(String... params) {
            MediaMetadataRetriever mediaMetadataRetriever = null;
            try {
                mediaMetadataRetriever = new MediaMetadataRetriever();
                // From API 14 on, the URL is passed with an empty header map.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                    mediaMetadataRetriever.setDataSource(params[0], new HashMap<String, String>());
                else
                    mediaMetadataRetriever.setDataSource(params[0]);
                // Any exception while reading the source leaves bitmap null, and onPostExecute
                // then keeps the view as it is.
                bitmap = mediaMetadataRetriever.getFrameAtTime();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (mediaMetadataRetriever != null) {
                    // Declared to throw IOException from API 29.
                    try {
                        mediaMetadataRetriever.release();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if(bitmap!=null){
                iv.setImageBitmap(bitmap);
            }
            super.onPostExecute(bitmap);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Reports a cancel only when the dialog closes without the download button having been
        // used.
        if(listener!=null && !videoChosen){
            listener.onCancel();
        }
        super.onCancel(dialog);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Closing through the close or cancel buttons calls dismiss(), which arrives here.
        if(listener!=null && !videoChosen){
            listener.onCancel();
        }
        super.onDismiss(dialog);
    }

    class getSizeTask extends AsyncTask<URL, Void, Integer> {
        @Override
        protected Integer doInBackground(URL... urls) {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) urls[0].openConnection();
                // HEAD asks for headers only. getInputStream sends the request, and
                // getContentLength returns -1 when the server gives no length. Any IOException
                // also gives -1.
                conn.setRequestMethod("HEAD");
                conn.getInputStream();
                return conn.getContentLength();
            } catch (IOException e) {
                return -1;
            } finally {
                conn.disconnect();
            }
        }
        @Override
        protected void onPostExecute(Integer s) {
            // A positive byte count is formatted by Utility.getStringByteSize. A count of 0 or -1
            // shows the fallback text instead.
            if (size != null)
                size.setText(s > 0 ? Utility.getStringByteSize(s) : "unkown size");
        }
    }

    /**
     * The three-argument onUrlSelected is called on download, and onCancel is called when the
     * dialog closes without a choice.
     */
    public interface OnUrlSelectedListener{
        public void onUrlSelected(String videoUrl , String ext , Video video);
        public void onCancel();
        public void onUrlSelected(String videoUrl);
    }
}
