package app.bouquets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.ListView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.list.BouquetDetailFragment;
import app.list.ProvidersFragment;
import de.zenrotec.dreamepg.premium.R;

/**
 * The services of a bouquet in the bouquet editor (drawer entry 11) against the receiver stand-in: what the user does
 * to them reaches the receiver (its bouquet editor plugin, its tuner), and the list shows the receiver's state.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class BouquetServicesTest extends BouquetScreenTestBase {

    /** Opens the editor and clicks the bouquet Favourites (TV), whose services then show. */
    private void openFavourites() {
        openEditor();
        row(bouquetList(), R.id.eventNameLabel, "Favourites (TV)").performClick();
        // Waits for both the detail screen and all five rows, because every test below starts from
        // the full list of Favourites (TV).
        waitFor(() -> currentFragment() instanceof BouquetDetailFragment && serviceRows().size() == 5);
    }

    /** B7: the services of a bouquet are shown in the receiver's order, the marker among them. */
    @Test
    public void bouquetShowsItsServices() {
        openFavourites();
        // The order is the receiver's, not sorted: ZDF HD comes before Kultur.
        assertEquals(List.of("Das Erste HD", "ZDF HD", "Kultur", "arte HD", "3sat HD"), serviceRows());
        assertEquals("Favourites (TV)", String.valueOf(activity.getSupportActionBar().getTitle()));
    }

    /** B8: a marker named in the marker dialog is added to the bouquet on the receiver and shown. */
    @Test
    public void markerIsAddedToTheBouquet() {
        openFavourites();
        pick(R.id.menu_add_marker);
        answer(R.id.editTextBouquet, "Nachrichten & Doku");
        waitFor(() -> serviceRows().contains("Nachrichten & Doku"));
        assertTrue(receiverServices(FAVOURITES).contains("Nachrichten & Doku"));
    }

    /** B9: services checked in the provider lists are added to the bouquet on the receiver. */
    @Test
    public void servicesFromAProviderAreAddedToTheBouquet() {
        openFavourites();
        pick(R.id.menu_add_services);
        waitFor(() -> currentFragment() instanceof ProvidersFragment);
        ListView providers = activity.findViewById(R.id.listViewProviders);
        waitFor(() -> rows(providers, R.id.text1).containsAll(List.of("ARD", "ZDFvision")));
        int ard = rows(providers, R.id.text1).indexOf("ARD");
        // getChildAt counts from the first visible row, so the child index equals the list
        // position only while the list is not scrolled.
        providers.performItemClick(providers.getChildAt(ard), ard, ard);
        ListView services = activity.findViewById(R.id.listViewServices);
        waitFor(() -> rows(services, R.id.text1).contains("phoenix HD"), () -> rows(services, R.id.text1));
        // The service list holds only the picked provider's services; ZDF HD belongs to another
        // one.
        assertFalse(rows(services, R.id.text1).contains("ZDF HD"));
        ((CheckBox) row(services, R.id.text1, "phoenix HD").findViewById(R.id.checkBoxCheck)).performClick();
        pick(R.id.menu_provider_save);
        // The receiver is checked first, then the app: after saving, the app goes back to the
        // bouquet and shows the service there.
        waitFor(() -> receiverServices(FAVOURITES).contains("phoenix HD"));
        waitFor(() -> currentFragment() instanceof BouquetDetailFragment && serviceRows().contains("phoenix HD"));
    }

    /** B10: a confirmed removal takes the selected service out of the bouquet on the receiver and the list. */
    @Test
    public void removedServiceLeavesTheBouquet() {
        openFavourites();
        selectAndPick(serviceList(), R.id.eventNameLabel, "ZDF HD", false, R.id.menu_service_delete);
        answer(0, null);
        waitFor(() -> !serviceRows().contains("ZDF HD"));
        // The other four keep their places on the receiver.
        assertEquals(List.of("Das Erste HD", "Kultur", "arte HD", "3sat HD"), receiverServices(FAVOURITES));
    }

    /** Z1: the zap entry of a selected service's action bar tunes the receiver to it. */
    @Test
    public void zapFromTheServiceListTunesTheReceiver() {
        openFavourites();
        selectAndPick(serviceList(), R.id.eventNameLabel, "ZDF HD", false, R.id.menu_zap_svc);
        // /web/about reports the service the tuner is on, so this proves the receiver zapped and
        // not just the app.
        waitFor(() -> receiverGet("/web/about").contains("<e2servicename>ZDF HD</e2servicename>"),
                () -> receiverGet("/web/about"));
    }
}
