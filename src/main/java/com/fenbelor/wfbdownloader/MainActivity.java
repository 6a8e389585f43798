/*
 * The start screen, where a typed link becomes a Video with the link as its address and
 * description and its last path segment as its title. That Video goes to a VideoDialog, with this
 * activity as the dialog's listener. The dialog's choice comes back through onUrlSelected, which
 * makes a file name and starts MyDownloadService with the three extras declared here. The other
 * two buttons only start the grid of downloaded videos and the bubble service.
 */
package com.fenbelor.wfbdownloader;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import com.fenbelor.wfbdownloader.Dialogs.VideoDialog;
import com.fenbelor.wfbdownloader.floatview.FloatViewService;
import com.fenbelor.wfbdownloader.model.Video;
import com.fenbelor.wfbdownloader.model.VideosGridActivity;

/**
 * The start screen: takes a video link and shows its info dialog, and opens the downloaded
 * videos and the floating bubble.
 */
public class MainActivity extends AppCompatActivity implements VideoDialog.OnUrlSelectedListener {

    /** Extra names under which MyDownloadService reads what to download. */
    public static final String url_pref_name = "url";
    public static final String filename_pref_name = "filename";
    public static final String title_pref_name = "title";

    EditText linkField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        linkField = (EditText) findViewById(R.id.video_link_et);

        findViewById(R.id.download_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Spaces around a pasted link are dropped, and a blank field opens no dialog.
                String link = linkField.getText().toString().trim();
                if (link.isEmpty()) {
                    return;
                }
                Bundle args = new Bundle();
                // The image address is left null because nothing about the link is known yet.
                args.putSerializable("video", new Video(link, null, titleOf(link), link));
                VideoDialog dialog = new VideoDialog();
                dialog.setArguments(args);
                dialog.setListener(MainActivity.this);
                dialog.show(getFragmentManager(), "video");
            }
        });
        findViewById(R.id.my_videos_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, VideosGridActivity.class));
            }
        });
        findViewById(R.id.bubble_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startService(new Intent(MainActivity.this, FloatViewService.class));
            }
        });
    }

    /** The link's last path segment, or the link itself when it has none. */
    private static String titleOf(String link) {
        String segment = Uri.parse(link).getLastPathSegment();
        return segment != null ? segment : link;
    }

    private void download(String url, String fileTitle, String ext, String title) {
        String filename = fileTitle.replaceAll("[^\\w.-]", "_");
        if (!filename.endsWith("." + ext)) {
            filename += "." + ext;
        }
        Intent intent = new Intent(this, MyDownloadService.class);
        intent.putExtra(url_pref_name, url);
        intent.putExtra(filename_pref_name, filename);
        intent.putExtra(title_pref_name, title);
        startService(intent);
    }

    @Override
    public void onUrlSelected(String videoUrl, String ext, Video video) {
        // The video's title serves both as the file name source and as the title extra.
        download(videoUrl, video.getTitle(), ext, video.getTitle());
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onUrlSelected(String videoUrl) {
        // With only a URL, the extension is taken to be mp4 and the whole URL is passed as the
        // title.
        download(videoUrl, titleOf(videoUrl), "mp4", videoUrl);
    }
}
