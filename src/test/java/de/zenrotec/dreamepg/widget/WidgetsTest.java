package de.zenrotec.dreamepg.widget;

import app.AppUnderTest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViewsService;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

import app.core.EpgController;
import app.prefs.PreferencesManager;
import app.tasks.TaskManager;
import de.zenrotec.dreamepg.BackgroundService;
import de.zenrotec.dreamepg.MainActivity;
import de.zenrotec.dreamepg.premium.R;
import de.zenrotec.dreamepg.widget.remote.RemoteWidgetConfigure;
import de.zenrotec.dreamepg.widget.remote.RemoteWidgetFullProvider;
import de.zenrotec.dreamepg.widget.remote.RemoteWidgetProvider;
import de.zenrotec.dreamepg.widget.prime.PrimeWidgetConfigure;
import de.zenrotec.dreamepg.widget.prime.PrimeWidgetProvider;
import de.zenrotec.dreamepg.widget.prime.PrimeWidgetService;
import de.zenrotec.dreamepg.widget.stream.StreamButtonsWidgetConfigure;
import de.zenrotec.dreamepg.widget.stream.StreamButtonsWidgetFullProvider;
import de.zenrotec.dreamepg.widget.stream.StreamWidgetConfigure;
import de.zenrotec.dreamepg.widget.stream.StreamWidgetProvider;
import de.zenrotec.dreamepg.widget.zap.ZapWidgetConfigure;
import de.zenrotec.dreamepg.widget.zap.ZapWidgetFullProvider;
import enigma2.ReceiverStandIn;

/**
 * Home-screen widgets (jobs.md §2.13): added through the widget manager (which sends the providers APPWIDGET_UPDATE),
 * set up in their configure activities, and tapped, against the receiver stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    /**
     * Service references expected verbatim in the stream intent's extra after a tap on that
     * channel.
     */
    private static final String DAS_ERSTE = "1:0:19:283D:3FB:1:C00000:0:0:0:";
    private static final String ZDF = "1:0:19:2B66:3F3:1:C00000:0:0:0:";

    private ReceiverStandIn receiver;
    private Application app;
    private ShadowAppWidgetManager widgets;

    @Before
    public void connectAsTheWizardDoes() throws Exception {
        // Reset comes first, so the connection below starts from fresh app state and not from what
        // an earlier test left behind.
        AppUnderTest.reset();
        receiver = ReceiverStandIn.start();
        app = RuntimeEnvironment.getApplication();
        PreferencesManager prefs = AppUnderTest.connect(app, receiver);
        prefs.putString("webif", "");
        prefs.putBoolean("setup_complete", true);
        EpgController.getOrCreateInstance(app).saveBouquetData(0, false, null); // the wizard's bouquet page
        // Every widget in a test is created, rendered and tapped through this shadow, which stands
        // in for the home screen.
        widgets = shadowOf(AppWidgetManager.getInstance(app));
    }

    @After
    public void stopReceiver() throws Exception {
        receiver.close();
        AppUnderTest.awaitIdle();
    }

    /** W2: a remote-key widget set up for a key shows its icon (decoded from the key's art) and sends it when tapped. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes as a device does: no bitmap from a vector or XML drawable
    public void remoteKeyWidgetSendsItsKey() {
        int id = widgets.createWidget(RemoteWidgetProvider.class, R.layout.widget_remote_layout);
        Activity configure = configure(RemoteWidgetConfigure.class, id);
        Spinner keys = configure.findViewById(R.id.spinnerRemoteselection);
        keys.setSelection(12); // left
        configure.findViewById(R.id.buttonSave).performClick();
        // Runs what the save click posted to the main looper, so the finishing state and the
        // result code can be checked.
        ShadowLooper.idleMainLooper();
        assertTrue(configure.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());

        View widget = widgets.getViewFor(id);
        ImageView icon = widget.findViewById(R.id.imageButtonRemoteIcon);
        assertEquals(View.VISIBLE, icon.getVisibility());
        assertNotNull(((BitmapDrawable) icon.getDrawable()).getBitmap());
        widget.findViewById(R.id.remoteWidget).performClick();
        waitFor(() -> receiver.getRemoteKeys().contains("105"));
    }

    /** W3: each key of the full remote widget reaches the receiver as its key code. */
    @Test
    public void fullRemoteWidgetSendsTheTappedKeys() {
        int id = widgets.createWidget(RemoteWidgetFullProvider.class, R.layout.widget_remote_full_layout);
        View widget = widgets.getViewFor(id);
        widget.findViewById(R.id.imageButtonRCRed).performClick();
        // Each tap is awaited before the next one, so the order is fixed and the list compare
        // below can expect red before OK.
        waitFor(() -> receiver.getRemoteKeys().size() == 1);
        widget.findViewById(R.id.imageButtonRCOK).performClick();
        waitFor(() -> receiver.getRemoteKeys().size() == 2);
        assertEquals(List.of("398", "352"), receiver.getRemoteKeys());
    }

    /** W4: the zap widget shows the first channels of the chosen bouquet; a tap zaps the receiver to that channel. */
    @Test
    public void zapWidgetZapsToTheTappedChannel() throws Exception {
        // The configure activity lists stored bouquets, so bouquets are loaded first; this test
        // does not need EPG.
        dataUpdate(false);
        int id = widgets.createWidget(ZapWidgetFullProvider.class, R.layout.widget_zap_layout_1);
        Activity configure = configure(ZapWidgetConfigure.class, id);
        // The first bouquet is preselected without any input.
        assertEquals("Favourites (TV)", ((Spinner) configure.findViewById(R.id.spinnerBouquetSelection)).getSelectedItem());
        ((Spinner) configure.findViewById(R.id.spinnerPiconCount)).setSelection(0);
        configure.findViewById(R.id.buttonSave).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());

        View widget = widgets.getViewFor(id);
        assertEquals(View.VISIBLE, widget.findViewById(R.id.imageButtonPicon3).getVisibility());
        widget.findViewById(R.id.imageButtonPicon2).performClick();
        // The zap is checked on the receiver's own about page rather than in the app, after a tap
        // on the second picon.
        waitFor(() -> receiverGet("/web/about").contains("<e2servicename>ZDF HD</e2servicename>"));
    }

    /** W5: the stream widget shows its channel; a tap asks the app to stream it. */
    @Test
    public void streamWidgetOpensTheStreamOfItsChannel() {
        dataUpdate(false);
        int id = widgets.createWidget(StreamWidgetProvider.class, R.layout.widget_stream_layout);
        Activity configure = configure(StreamWidgetConfigure.class, id);
        Spinner channels = configure.findViewById(R.id.spinnerStreamSelection);
        // The channel list fills asynchronously; index 2 exists only once there are at least three
        // entries.
        waitFor(() -> channels.getCount() > 2);
        assertEquals("ZDF HD", channels.getItemAtPosition(2));
        channels.setSelection(2);
        configure.findViewById(R.id.buttonSave).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());

        View widget = widgets.getViewFor(id);
        assertEquals("ZDF HD", ((TextView) widget.findViewById(R.id.streamLabel2)).getText().toString());
        widget.findViewById(R.id.streamWidget).performClick();
        // The tap's pending intent is sent on the main looper; idling lets the started activity be
        // recorded.
        ShadowLooper.idleMainLooper();
        Intent stream = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), stream.getComponent().getClassName());
        assertEquals("de.zenrotec.dreamepg.widget.STREAM_SERVICE", stream.getAction());
        assertEquals(ZDF, stream.getStringExtra("de.zenrotec.dreamepg.widget.stream.ITEM_SVCREF"));
    }

    /** W6: the stream-buttons widget shows the channels of its bouquet; a tap asks the app to stream that one. */
    @Test
    public void streamButtonsWidgetOpensTheTappedChannel() {
        dataUpdate(false);
        int id = widgets.createWidget(StreamButtonsWidgetFullProvider.class, R.layout.widget_zap_layout_1);
        Activity configure = configure(StreamButtonsWidgetConfigure.class, id);
        ((Spinner) configure.findViewById(R.id.spinnerBouquetSelection)).setSelection(1);
        ((Spinner) configure.findViewById(R.id.spinnerPiconCount)).setSelection(0);
        configure.findViewById(R.id.buttonSave).performClick();
        ShadowLooper.idleMainLooper();

        View widget = widgets.getViewFor(id);
        assertEquals(View.VISIBLE, widget.findViewById(R.id.imageButtonPicon2).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.imageButtonPicon3).getVisibility());
        widget.findViewById(R.id.imageButtonPicon2).performClick();
        ShadowLooper.idleMainLooper();
        Intent stream = shadowOf(app).getNextStartedActivity();
        assertEquals("de.zenrotec.dreamepg.widget.STREAM_SERVICE", stream.getAction());
        assertEquals(DAS_ERSTE, stream.getStringExtra("de.zenrotec.dreamepg.widget.stream.ITEM_SVCREF"));
    }

    /** W1: the prime-time widget lists the events of its bouquet at prime time, as its views factory builds them. */
    @Test
    public void primeTimeWidgetListsThePrimeTimeEvents() {
        // the stand-in's programme repeats from an hour before the current hour; prime time two hours after that hour
        long primeTime = System.currentTimeMillis() / 3600000L * 3600000L + 2 * 3600000L + 60000L;
        PreferencesManager.getInstance().putLong("prime_time", primeTime);
        dataUpdate(true);
        int id = widgets.createWidget(PrimeWidgetProvider.class, R.layout.widget_prime_layout);
        Activity configure = configure(PrimeWidgetConfigure.class, id);
        configure.findViewById(R.id.buttonSave).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());

        Intent service = new Intent(app, PrimeWidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // The factory is built and driven by hand, in the order a home screen calls it: onCreate,
        // then onDataSetChanged, before count and views.
        RemoteViewsService.RemoteViewsFactory cards =
                Robolectric.buildService(PrimeWidgetService.class, service).create().get().onGetViewFactory(service);
        cards.onCreate();
        cards.onDataSetChanged();
        assertEquals(4, cards.getCount());
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < cards.getCount(); i++) {
            // Inflates the RemoteViews into a real view so its texts can be read.
            View card = cards.getViewAt(i).apply(app, null);
            shown.add(((TextView) card.findViewById(R.id.widgetItemService)).getText() + ": "
                    + ((TextView) card.findViewById(R.id.widgetItemTitle)).getText());
        }
        // The expected order is the factory's own order, not the order of the channels.
        assertEquals(List.of("arte HD: ARTE Journal", "Das Erste HD: Brisant", "3sat HD: Wissenschaftsdoku",
                "ZDF HD: heute"), shown);

    }

    // ---- helpers ----

    /** Starts the configure activity of a new widget as the launcher does. */
    private Activity configure(Class<? extends Activity> activity, int id) {
        // The id extra tells the activity which widget it sets up; setup() takes it through
        // create, start and resume.
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(app, activity)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    /** The data update as the update dialog starts it: bouquets, and with epg the EPG of the first bouquet. */
    private void dataUpdate(boolean epg) {
        // Naming the bouquet as a true extra selects it for the update.
        Intent update = new Intent(app, BackgroundService.class).putExtra("UPDATE_BOUQUETS", true)
                .putExtra("UPDATE_EPG", epg).putExtra("Favourites (TV)", true);
        Robolectric.buildService(BackgroundService.class, update).create().startCommand(0, 1);
        // The update counts as finished only when all of these hold: the OK status, the service
        // flag down, three bouquets stored, and no task queued or running.
        waitFor(() -> "OK".equals(PreferencesManager.getInstance().getString2("updateStatus", ""))
                && !BackgroundService.updating && EpgController.getInstance(app).getBouquets().size() == 3
                && TaskManager.getInstance(app).queuedTasks.isEmpty() && !TaskManager.getInstance(app).tasksRunning);
    }

    /** What the receiver answers, read as any client would. */
    private String receiverGet(String path) {
        // Read over plain HTTP, outside the app, so the answer reflects the receiver's state and
        // not the app's view of it.
        try (InputStream in = new URL("http://127.0.0.1:" + receiver.getWebPort() + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void waitFor(BooleanSupplier condition) {
        // Waits at most 20000 ms; the message supplier adds no detail to a timeout.
        AppUnderTest.waitFor(condition, 20000, () -> "");
    }
}
