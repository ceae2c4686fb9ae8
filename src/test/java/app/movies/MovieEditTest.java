package app.movies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.List;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.TagEditDialog;
import app.core.EpgController;
import app.prefs.PreferencesManager;
import app.tasks.TagsUpdateTask;
import de.zenrotec.dreamepg.premium.R;
import enigma2.ReceiverStandIn;

/** Changing recordings (jobs.md §2.7 M6, M9, M10, M11) against the receiver stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MovieEditTest extends MovieScreenTestBase {

    /** M6: a deleted recording is gone from the receiver; its row waits for the next refresh, which drops it. */
    @Test
    public void deletedRecordingIsGone() {
        openAndLoad(DEFAULT);
        selectMovieAndPick(DEFAULT, "Tatort", R.id.menu_movie_delete);
        confirm();
        waitFor(() -> !receiverGet("/web/movielist").contains("<e2title>Tatort</e2title>"));
        waitFor(() -> activity.getString(R.string.wait_movie_move)
                .contentEquals(((TextView) movieRow(DEFAULT, "Tatort").findViewById(R.id.eventTimeLabel)).getText()));
        movieFragment().reload();
        waitFor(() -> List.of("heute-show").equals(movies(DEFAULT)));
    }

    /** M9: a renamed recording shows its new title on the receiver and in the list. */
    @Test
    public void renamedRecordingShowsItsNewTitle() {
        openAndLoad(DEFAULT);
        selectMovieAndPick(DEFAULT, "heute-show", R.id.menu_movie_rename);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editTextNewName)).setText("heute-show Spezial");
        confirm();
        waitFor(() -> receiverGet("/web/movielist").contains("<e2title>heute-show Spezial</e2title>")
                && movies(DEFAULT).contains("heute-show Spezial"));
    }

    /** M10: a tag picked for a recording is the receiver's tag of it. */
    @Test
    public void taggedRecordingHasTheTag() {
        openAndLoad(DEFAULT);
        // the tags come with the data update
        run(new TagsUpdateTask("Tags Update", 5), () -> !EpgController.getInstance().loadTags().isEmpty());
        selectMovieAndPick(DEFAULT, "heute-show", R.id.menu_movie_tags);
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int news = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("News".equals(String.valueOf(list.getAdapter().getItem(i)))) {
                news = i;
            }
        }
        assertTrue(news >= 0);
        list.performItemClick(list.getChildAt(news), news, news);
        confirm();
        waitFor(() -> receiverGet("/web/movielist")
                .matches("(?s).*<e2title>heute-show</e2title>.*?<e2tags>News</e2tags>.*"));

        // made again by the system (after a rotation), the tag dialog has lost its lists and still opens
        TagEditDialog restored = new TagEditDialog();
        restored.show(activity.getFragmentManager(), "fragment_tag_dialog");
        idle(50);
        assertTrue(restored.getDialog().isShowing());
    }

    /** M11: a folder created under the default location is made on the receiver (over FTP). */
    @Test
    public void createdFolderIsOnTheReceiver() throws Exception {
        PreferencesManager prefs = PreferencesManager.getInstance();
        prefs.putBoolean("ftp_disabled", false);
        prefs.putString("edittext_portftp", String.valueOf(receiver.getFtpPort()));
        prefs.putString("edittext_user_ftp", ReceiverStandIn.FTP_USER);
        prefs.putString("edittext_password_ftp", ReceiverStandIn.FTP_PASSWORD);
        openMovies(DEFAULT);
        pick(R.id.menu_createdir);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editTextNewFolder)).setText("Krimis");
        confirm();
        waitFor(() -> ftpFolders("/hdd/movie").contains("Krimis"));
    }

    /** M8: a recording moved to the other location (over SSH, FTP being off) is listed there, no longer in the old. */
    @Test
    public void movedRecordingIsInTheOtherLocation() {
        sshLogin();
        openAndLoad(DEFAULT);
        selectMovieAndPick(DEFAULT, "Tatort", R.id.menu_movie_move);
        pickLocation("/media/usb/movie/");
        // FTP is off, so the receiver moves it in the background; its row says so meanwhile
        waitFor(() -> activity.getString(R.string.wait_movie_move)
                .contentEquals(((TextView) movieRow(DEFAULT, "Tatort").findViewById(R.id.eventTimeLabel)).getText()));
        waitFor(() -> receiverGet("/web/movielist?dirname=/media/usb/movie/").contains("<e2title>Tatort</e2title>")
                && !receiverGet("/web/movielist?dirname=/hdd/movie/").contains("<e2title>Tatort</e2title>"));
    }

    /** M8: a copied recording is in both locations. */
    @Test
    public void copiedRecordingIsInBothLocations() {
        sshLogin();
        openAndLoad(DEFAULT);
        selectMovieAndPick(DEFAULT, "heute-show", R.id.menu_movie_copy);
        pickLocation("/media/usb/movie/");
        waitFor(() -> receiverGet("/web/movielist?dirname=/media/usb/movie/").contains("<e2title>heute-show</e2title>"));
        assertTrue(receiverGet("/web/movielist?dirname=/hdd/movie/").contains("<e2title>heute-show</e2title>"));
    }

    /** SSH logs in with the FTP settings' user and password. */
    private static void sshLogin() {
        PreferencesManager.getInstance().putString("edittext_user_ftp", ReceiverStandIn.FTP_USER);
        PreferencesManager.getInstance().putString("edittext_password_ftp", ReceiverStandIn.FTP_PASSWORD);
    }

    private List<String> ftpFolders(String dir) {
        FTPClient ftp = new FTPClient();
        try {
            ftp.connect("127.0.0.1", receiver.getFtpPort());
            ftp.login(ReceiverStandIn.FTP_USER, ReceiverStandIn.FTP_PASSWORD);
            ftp.enterLocalPassiveMode();
            List<String> names = new java.util.ArrayList<>();
            for (FTPFile f : ftp.listDirectories(dir)) {
                names.add(f.getName());
            }
            ftp.disconnect();
            return names;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
