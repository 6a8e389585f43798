/*
 * Robolectric tests of the grid of downloaded videos, set up with files in the public Movies
 * directory. They list the items, then drive one file's options dialog through view, share and
 * delete, and end with the back button. Sharing from the player and from the dialog are both
 * checked with the same chooser helper.
 */
package com.fenbelor.wfbdownloader.model;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.fenbelor.wfbdownloader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideosGridActivityTest {

    /**
     * A share has to be a chooser wrapping ACTION_SEND of type video/mp4, with the file's URI as
     * the stream.
     */
    static void assertSharesVideo(Intent chooser, Uri video) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/mp4", send.getType());
        assertEquals(video, send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void gridListsTheVideosToViewShareAndDelete() throws Exception {
        File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        movies.mkdirs();
        // With notes.txt next to the two videos, the grid is checked to list only the .mp4 files.
        for (String name : new String[]{"a.mp4", "b.mp4", "notes.txt"}) {
            assertTrue(new File(movies, name).createNewFile());
        }
        VideosGridActivity activity = Robolectric.buildActivity(VideosGridActivity.class).setup().get();
        GridView grid = (GridView) activity.findViewById(R.id.gridView1);
        Set<String> names = new HashSet<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Cells are built straight from the adapter, so the test needs no layout pass.
            View cell = grid.getAdapter().getView(i, null, grid);
            names.add(((TextView) cell.findViewById(R.id.video_elm_title)).getText().toString());
        }
        assertEquals(new HashSet<>(Arrays.asList("a.mp4", "b.mp4")), names);

        // Clicking position 1 opens the options dialog, held in vd, for that file.
        grid.performItemClick(null, 1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        View options = activity.vd.getDialog().getWindow().getDecorView();
        // allvideos[1] is the file behind the clicked position, and the URI checks below compare
        // against it.
        File chosen = activity.allvideos[1];
        Uri uri = Uri.fromFile(chosen);

        options.findViewById(R.id.video_view).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayer.class.getName(), view.getComponent().getClassName());
        assertEquals(uri.toString(), view.getStringExtra("uri"));
        // A player opened from the grid shows its share button, unlike one opened with the "view"
        // type.
        VideoPlayer player = Robolectric.buildActivity(VideoPlayer.class, view).setup().get();
        View share = player.findViewById(R.id.share_btn);
        assertEquals(View.VISIBLE, share.getVisibility());
        share.performClick();
        assertSharesVideo(shadowOf(player).getNextStartedActivity(), uri);

        options.findViewById(R.id.video_share).performClick();
        assertSharesVideo(shadowOf(activity).getNextStartedActivity(), uri);

        options.findViewById(R.id.video_delete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(chosen.exists());
        // Deleting the file removes it from disk and from the adapter, and it also dismisses the
        // dialog.
        assertEquals(1, grid.getAdapter().getCount());
        assertFalse(activity.vd.isAdded());

        activity.findViewById(R.id.back_btn).performClick();
        // Back ends the grid activity.
        assertTrue(activity.isFinishing());
    }
}
