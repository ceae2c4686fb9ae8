package app.movies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.zenrotec.dreamepg.premium.R;

/** Downloading a recording to the phone (jobs.md §2.7 M5) from the receiver stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MovieDownloadTest extends MovieScreenTestBase {

    /** M5: the recording is written into the document the user creates for it. */
    @Test
    public void downloadedRecordingIsWrittenToThePickedDocument() throws Exception {
        openAndLoad(DEFAULT);
        selectMovieAndPick(DEFAULT, "heute-show", R.id.menu_movie_download);
        // The download first asks for a target document through the create-document picker, whose
        // title is the proposed file name.
        Intent create = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        String name = create.getStringExtra(Intent.EXTRA_TITLE);
        assertTrue(name, name.endsWith("ZDF HD - heute-show.ts"));
        File target = new File(Files.createTempDirectory("download").toFile(), name);
        // Hands the picked file back as the picker would, with code 43 and RESULT_OK; the file
        // lies in a fresh temp directory.
        activity.onActivityResult(43, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
        // Done once the whole recording has arrived: 188 * 400 = 75,200 bytes.
        waitFor(() -> target.length() == 188 * 400);
    }
}
