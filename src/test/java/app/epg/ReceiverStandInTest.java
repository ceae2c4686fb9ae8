package app.epg;

import app.AppUnderTest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.DreamEpgConnection;
import app.core.EpgController;
import app.model2.EpgEvent;
import app.model2.RecordingInfo;
import app.model2.ServiceBouquet;
import app.model2.ServiceEntry;
import app.prefs.PreferencesManager;
import app.timer.AutoTimer;
import enigma2.ReceiverStandIn;

/**
 * The app's own connection, SAX handlers and JSON parsers against the stand-in receiver of stubs/receiver, reached
 * through the settings the setup wizard stores (host 127.0.0.1 and the stand-in's port).
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiverStandInTest {

    private static final String DAS_ERSTE = "1:0:19:283D:3FB:1:C00000:0:0:0:";

    private ReceiverStandIn receiver;
    private DreamEpgConnection connection;

    @Before
    public void connectAsTheWizardDoes() throws Exception {
        receiver = ReceiverStandIn.start();
        Application app = RuntimeEnvironment.getApplication();
        PreferencesManager prefs = AppUnderTest.connect(app, receiver);
        prefs.putString("webif", "");
        EpgController.getOrCreateInstance(app);
        connection = DreamEpgConnection.getInstance();
    }

    @After
    public void stopReceiver() throws Exception {
        receiver.close();
    }

    @Test
    public void servicesOfABouquetAreRead() {
        // Unchecked cast: queryXml returns a list whose element type the handler decides.
        List<ServiceBouquet> bouquets =
                (List<ServiceBouquet>) connection.queryXml("/web/getservices", new ServiceXmlHandler(1000));
        assertEquals("Favourites (TV)", bouquets.get(0).getTitle());

        // the bouquet reference goes out unencoded, with its spaces and quotes
        List<ServiceEntry> services = connection.getServices(bouquets.get(0).reference);
        assertEquals(5, services.size());
        assertEquals("Das Erste HD", services.get(0).getName());
        assertEquals(DAS_ERSTE, services.get(0).getReference());
        // The third entry is the marker, shown by flagged2.
        assertTrue(services.get(2).flagged2); // the marker "Kultur"
    }

    @Test
    public void epgOfAServiceStartsWithTheRunningEvent() {
        ServiceEntry service = new ServiceEntry();
        service.setReference(DAS_ERSTE);
        service.setName("Das Erste HD");

        List<EpgEvent> events = connection.getEventsForService(service, false, false);
        long now = System.currentTimeMillis();
        assertTrue(events.size() > 3);
        // The first event is the running one: start at or before now, and now before its end.
        assertTrue(events.get(0).start.getTime() <= now && now < events.get(0).getEnd().getTime());
        assertEquals(DAS_ERSTE, events.get(0).getReference());
        assertFalse(events.get(1).getTitle().isEmpty());
    }

    @Test
    public void timerListIsReadFromTheApiAndTheWebInterface() {
        List<AutoTimer> api = connection.getTimerList(false, false);
        // The second flag reads the web interface instead of the API; both must give the same four
        // timers in the same order.
        List<AutoTimer> web = connection.getTimerList(false, true);
        assertEquals(4, api.size());
        assertEquals(4, web.size());
        assertEquals(api.get(0).title, web.get(0).title);
        assertEquals(api.get(0).startTime, web.get(0).startTime);
        assertEquals(api.get(0).channelName, web.get(0).channelName);
    }

    @Test
    public void movieListsOfBothLocationsAreRead() {
        List<RecordingInfo> hdd = connection.getMovieList("/hdd/movie/", true);
        List<RecordingInfo> usb = connection.getMovieList("/media/usb/movie", false);
        assertEquals(2, hdd.size());
        assertEquals("Tatort", hdd.get(0).name);
        assertTrue(hdd.get(0).filePath.startsWith("/hdd/movie/"));
        assertEquals(2, usb.size());
        assertEquals("Terra X", usb.get(0).name);
        assertEquals("Doku", usb.get(0).details);
    }

    @Test
    public void addedTimerIsListedAfterwards() {
        // Whole minutes, two days on; 1,700,000,123,456 ms gives 1,700,000,100 s, plus 172,800 s.
        long begin = System.currentTimeMillis() / 1000L / 60L * 60L + 2 * 86400L;
        // The reference goes in raw and only the name is URL-encoded, as it holds a space.
        List<?> result = connection.queryXml("/web/timeradd?sRef=" + DAS_ERSTE + "&begin=" + begin
                + "&end=" + (begin + 3600) + "&name=" + DreamEpgConnection.urlEncode("Stand-in Film")
                + "&description=&tags=&disabled=0&justplay=0&afterevent=3&repeated=0&always_zap=0&eit=0",
                new LocationHandler("e2simplexmlresult", 1));
        assertTrue(((ResultState) result.get(0)).success);

        AutoTimer added = null;
        // The last timer with that title wins; with none, added stays null and the assert fails.
        for (AutoTimer timer : connection.getTimerList(false, true)) {
            if ("Stand-in Film".equals(timer.title)) {
                added = timer;
            }
        }
        assertNotNull(added);
        assertEquals(DAS_ERSTE, added.channelName);
        // startTime is in milliseconds, begin in seconds.
        assertEquals(begin * 1000L, added.startTime.getTime());
    }
}
