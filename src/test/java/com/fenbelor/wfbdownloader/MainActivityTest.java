/*
 * A Robolectric walk-through of the start screen: the launcher intent opens MainActivity, and a
 * typed link opens the VideoDialog with the link's file name as its title. From there, the
 * dialog's play, cancel and download buttons are checked, and then the buttons for the video grid
 * and the bubble. Only the intents that get started are checked, so no server is needed.
 */
package com.fenbelor.wfbdownloader;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.fenbelor.wfbdownloader.Dialogs.VideoDialog;
import com.fenbelor.wfbdownloader.floatview.FloatViewService;
import com.fenbelor.wfbdownloader.model.VideoPlayer;
import com.fenbelor.wfbdownloader.model.VideosGridActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Clicking download and idling the main looper lets the dialog's fragment transaction run
     * before the dialog is looked up by its "video" tag.
     */
    private static VideoDialog showDialog(MainActivity activity) {
        activity.findViewById(R.id.download_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (VideoDialog) activity.getFragmentManager().findFragmentByTag("video");
    }

    @Test
    public void launcherOpensTheStartScreenWhoseButtonsStartTheJobs() {
        App app = (App) RuntimeEnvironment.getApplication();
        // The launcher entry of the app's own package must resolve to MainActivity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        String link = "http://localhost:9/videos/clip.mp4";
        ((EditText) activity.findViewById(R.id.video_link_et)).setText(link);
        VideoDialog dialog = showDialog(activity);
        TextView title = (TextView) dialog.getDialog().findViewById(R.id.instagram_vid_title_tv);
        // The title is the link's last path segment.
        assertEquals("clip.mp4", title.getText().toString());
        dialog.getDialog().findViewById(R.id.dialog_play_1).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayer.class.getName(), play.getComponent().getClassName());
        // Play opens VideoPlayer with the type extra set to "view".
        assertEquals("view", play.getStringExtra("type"));
        dialog.getDialog().findViewById(R.id.cancel_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isAdded());

        // A new dialog is needed because cancel dismissed the first one.
        dialog = showDialog(activity);

        dialog.getDialog().findViewById(R.id.dialog_download_1).performClick();
        Intent download = shadowOf(activity).getNextStartedService();
        assertEquals(MyDownloadService.class.getName(), download.getComponent().getClassName());
        assertEquals(link, download.getStringExtra(MainActivity.url_pref_name));
        // The file name comes through unchanged, because "clip.mp4" already ends in .mp4 and has
        // no characters to replace.
        assertEquals("clip.mp4", download.getStringExtra(MainActivity.filename_pref_name));
        // The title extra is the video's title, not the URL.
        assertEquals("clip.mp4", download.getStringExtra(MainActivity.title_pref_name));

        activity.findViewById(R.id.my_videos_btn).performClick();
        assertEquals(VideosGridActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.bubble_btn).performClick();
        assertEquals(FloatViewService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
    }
}
