package app.movies;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageButton;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.prefs.PreferencesManager;
import app.tasks.CoverUpdateTask;
import de.zenrotec.dreamepg.premium.R;
import enigma2.ReceiverStandIn;

/**
 * The recordings' files on the receiver (jobs.md §2.7 M7, M8, M14), reached over the stand-in's FTP as the app does
 * when FTP is set up: the test puts the files a box has beside its recordings there first.
 */
@RunWith(RobolectricTestRunner.class)
public class MovieFilesTest extends MovieScreenTestBase {

    @Before
    public void useFtp() {
        PreferencesManager prefs = PreferencesManager.getInstance();
        prefs.putBoolean("ftp_disabled", false);
        prefs.putString("edittext_portftp", String.valueOf(receiver.getFtpPort()));
        prefs.putString("edittext_user_ftp", ReceiverStandIn.FTP_USER);
        prefs.putString("edittext_password_ftp", ReceiverStandIn.FTP_PASSWORD);
    }

    /** M7: a recording moved to the trash is in the receiver's trash folder, with its side files. */
    @Test
    public void trashedRecordingIsInTheTrashFolder() throws Exception {
        openAndLoad(DEFAULT);
        // The long press only serves to read the recording's file path; onActionDone ends the
        // selection before the files are put.
        movieRow(DEFAULT, "Tatort").performLongClick();
        idle(50);
        String file = movieFragment().getCurrentEvent().serviceName;
        movieFragment().onActionDone();
        idle(50);
        // A recording file with a .meta beside it, so the trash must take both.
        put(file, new byte[188]);
        put(file + ".meta", new byte[10]);
        selectMovieAndPick(DEFAULT, "Tatort", R.id.menu_movie_trash);
        confirm();
        // The file name without its folder, e.g. "/hdd/movie/a.ts" gives "a.ts".
        String name = file.substring(file.lastIndexOf('/') + 1);
        waitFor(() -> names("/hdd/movie/.Trash").containsAll(List.of(name, name + ".meta")));
        // Nothing starting with the name may be left in the old folder.
        assertEquals(List.of(), names("/hdd/movie").stream().filter(n -> n.startsWith(name)).toList());
        // The receiver must also list it under .Trash and no longer under the old location.
        waitFor(() -> receiverGet("/web/movielist?dirname=/hdd/movie/.Trash/").contains("<e2title>Tatort</e2title>")
                && !receiverGet("/web/movielist?dirname=/hdd/movie/").contains("<e2title>Tatort</e2title>"));
    }

    /** M8: a recording moved to the other location over FTP is listed there by the receiver, no longer in the old. */
    @Test
    public void movedRecordingIsInTheOtherLocation() {
        openAndLoad(DEFAULT);
        selectMovieAndPick(DEFAULT, "Tatort", R.id.menu_movie_move);
        pickLocation("/media/usb/movie/");
        waitFor(() -> receiverGet("/web/movielist?dirname=/media/usb/movie/").contains("<e2title>Tatort</e2title>")
                && !receiverGet("/web/movielist?dirname=/hdd/movie/").contains("<e2title>Tatort</e2title>"));
    }

    /** M14: the cover beside a recording is shown in its row after the cover update. */
    @Test
    public void coverBesideARecordingIsShown() throws Exception {
        PreferencesManager.getInstance().putBoolean("check_show_cover_list", true);
        openAndLoad(DEFAULT);
        movieRow(DEFAULT, "Tatort").performLongClick();
        idle(50);
        String file = movieFragment().getCurrentEvent().serviceName;
        movieFragment().onActionDone();
        idle(50);
        // 60 × 90 is taller than wide, which lets the check below tell it from a picon.
        BufferedImage image = new BufferedImage(60, 90, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream jpg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpg);
        // The cover path is the recording path with its extension swapped, e.g. "a.ts" becomes
        // "a.jpg"; it needs a dot in the path.
        put(file.substring(0, file.lastIndexOf('.')) + ".jpg", jpg.toByteArray());
        run(new CoverUpdateTask(), () -> true); // as the data update hands it on
        idle(500);
        movieFragment().reload();
        waitFor(() -> {
            ImageButton logo = movieRow(DEFAULT, "Tatort").findViewById(R.id.imageButtonLogo);
            return logo.getVisibility() == View.VISIBLE && logo.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) logo.getDrawable()).getBitmap().getHeight()
                    > ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth(); // the portrait cover, no picon
        });
    }

    private FTPClient ftp() throws Exception {
        FTPClient ftp = new FTPClient();
        ftp.connect("127.0.0.1", receiver.getFtpPort());
        ftp.login(ReceiverStandIn.FTP_USER, ReceiverStandIn.FTP_PASSWORD);
        ftp.enterLocalPassiveMode();
        // Binary mode, so the bytes arrive unchanged; FTP defaults to ASCII.
        ftp.setFileType(FTP.BINARY_FILE_TYPE);
        return ftp;
    }

    private void put(String path, byte[] data) throws Exception {
        FTPClient ftp = ftp();
        ftp.storeFile(path, new ByteArrayInputStream(data));
        ftp.disconnect();
    }

    /**
     * Failures become an AssertionError, so it can run inside waitFor lambdas.
     */
    private List<String> names(String dir) {
        try {
            FTPClient ftp = ftp();
            List<String> names = new ArrayList<>();
            for (FTPFile f : ftp.listFiles(dir)) {
                names.add(f.getName());
            }
            ftp.disconnect();
            return names;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
