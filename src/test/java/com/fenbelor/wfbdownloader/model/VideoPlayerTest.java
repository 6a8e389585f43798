/*
 * Robolectric tests of VideoPlayer's layout, showing which views are visible by type and
 * orientation, and checking that the playback position survives the activity being recreated.
 */
package com.fenbelor.wfbdownloader.model;

import android.content.Intent;
import android.view.View;
import android.widget.VideoView;

import com.fenbelor.wfbdownloader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {

    /**
     * The player is given a file URI and a type, then taken through create, start and resume.
     */
    private static ActivityController<VideoPlayer> play(String type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayer.class)
                .putExtra("uri", "file:///sdcard/Movies/a.mp4")
                .putExtra("type", type);
        return Robolectric.buildActivity(VideoPlayer.class, intent).setup();
    }

    @Test
    public void viewTypeHidesSharingAndThePositionSurvivesRotation() {
        ActivityController<VideoPlayer> controller = play("view");
        VideoPlayer player = controller.get();
        assertEquals(View.GONE, player.findViewById(R.id.share_btn).getVisibility());
        assertEquals(View.VISIBLE, player.findViewById(R.id.adViewMin2).getVisibility());
        // A height above zero shows that the video view was laid out.
        assertTrue(player.findViewById(R.id.video_view).getHeight() > 0);

        ((VideoView) player.findViewById(R.id.video_view)).seekTo(4200);
        // recreate stands in for a rotation, so position 4200 has to be saved and restored.
        controller.recreate();
        VideoView restored = (VideoView) controller.get().findViewById(R.id.video_view);
        assertEquals(4200, restored.getCurrentPosition());
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeHidesSharingAndTheBanner() {
        VideoPlayer player = play("share_view").get();
        assertEquals(View.GONE, player.findViewById(R.id.share_btn).getVisibility());
        assertEquals(View.GONE, player.findViewById(R.id.adViewMin2).getVisibility());
    }
}
