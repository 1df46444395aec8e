/*
 * Robolectric tests drive BahrainCurrencyMainActivity through launch, the offline path, restarts,
 * the menu and the success and failure of its rates fetch. AsyncTask work is held on a paused
 * executor, so each test chooses when the background fetch runs and then idles the main looper to
 * deliver its result. The app reaches a local RatesPageServer through JVM-wide proxy properties.
 * tearDown clears those properties and stops any server a test started.
 */
package com.zendalio.bahraincurrencyexchangerates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import ratespage.RatesPageServer;

@RunWith(RobolectricTestRunner.class)
public class BahrainCurrencyMainActivityTest {

    private static final String TITLE = "BAHRAIN Currency Exchange Rates";

    /**
     * JUnit builds a new test instance for each test, so each test gets its own executor, which
     * holds queued AsyncTask work until runAll.
     */
    private final PausedExecutorService executor = new PausedExecutorService();
    private HttpServer server;

    @Before
    public void setUp() {
        // This must run before any activity is built, so the fetch that starts during setup lands
        // on the paused executor rather than running at once.
        ShadowPausedAsyncTask.overrideExecutor(executor);
    }

    @After
    public void tearDown() {
        // The proxy properties are JVM-wide, so leaving them set would send a later test's
        // requests to a port from this test.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        // Tests that never start a server leave this null.
        if (server != null) {
            server.stop(0);
        }
    }

    private static void goOffline() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Setting the active network info to null is how these tests make the activity take its
        // offline path.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    private static void useProxyPort(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    private static BahrainCurrencyMainActivity launch() {
        // setup() takes the activity through create, start and resume, so any work begun in those
        // callbacks has already been queued.
        return Robolectric.buildActivity(BahrainCurrencyMainActivity.class).setup().get();
    }

    /** Launches the activity online and lets its fetch and its result run. */
    private BahrainCurrencyMainActivity launchAndFetch() {
        BahrainCurrencyMainActivity activity = launch();
        // The dialog is still showing here because the paused executor has not run the fetch yet.
        assertTrue(activity.dialog.isShowing());
        assertEquals("Loading Today's Currency Rate, Please Wait...", shadowOf(activity.dialog).getMessage());
        // runAll runs the queued background work, and idling the main looper then delivers its
        // result, which must close the dialog on success and on failure.
        executor.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.dialog.isShowing());
        return activity;
    }

    private static String text(BahrainCurrencyMainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void assertLatestAlert(String message) {
        // The latest alert is the most recent one from any activity, so each test checks it right
        // after the step that should raise it.
        ShadowAlertDialog alert = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(TITLE, alert.getTitle());
        assertEquals(message, alert.getMessage());
    }

    @Test
    public void launchShowsTodaysDateAndRequestsAnAd() {
        goOffline();
        BahrainCurrencyMainActivity activity = launch();

        // Both sides read the clock separately with the same pattern and Locale.US, so the two
        // strings match unless a date boundary passes between the reads.
        assertEquals(new SimpleDateFormat("MMM dd, yyyy", Locale.US).format(new Date()), text(activity, R.id.todayDate));
        AdView adView = activity.findViewById(R.id.adView);
        assertEquals(AdRequest.DEVICE_ID_EMULATOR, adView.getLastRequest().getTestDevices().get(0));
    }

    @Test
    public void offlineShowsTheConnectAlertWhichOkCloses() {
        goOffline();
        BahrainCurrencyMainActivity activity = launch();

        // No fetch starts offline, so the progress dialog field is never set.
        assertNull(activity.dialog);
        assertLatestAlert("Please connect to Internet and than try again thanks.");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // Clicking OK only posts the dismissal, which takes effect once the looper is idled.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(alert.isShowing());
    }

    @Test
    public void restartRunsTheWorkAgain() throws IOException {
        // A return while the first fetch still loads starts no second one, and its dialog closes.
        server = RatesPageServer.start(Paths.get("src/test/resources/rates.txt"), 0);
        // Port 0 lets the system choose a free port, which is read back from the server's address.
        useProxyPort(server.getAddress().getPort());
        ActivityController<BahrainCurrencyMainActivity> loading =
                Robolectric.buildActivity(BahrainCurrencyMainActivity.class).setup();
        ProgressDialog progress = loading.get().dialog;
        // The same dialog object afterwards shows that the restart started no second fetch.
        loading.pause().stop().restart().start().resume();
        assertSame(progress, loading.get().dialog);
        executor.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(progress.isShowing());

        goOffline();
        ActivityController<BahrainCurrencyMainActivity> controller =
                Robolectric.buildActivity(BahrainCurrencyMainActivity.class).setup();
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();

        // Offline, a restart raises a new alert that is still showing, so the connection check
        // runs again on restart.
        controller.pause().stop().restart().start().resume();

        assertNotSame(first, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void menuHoldsSettingsWhichTheActivityHandles() {
        goOffline();
        BahrainCurrencyMainActivity activity = launch();
        RoboMenu menu = new RoboMenu(activity);

        assertTrue(activity.onCreateOptionsMenu(menu));
        assertEquals("Settings", menu.findItem(R.id.action_settings).getTitle().toString());
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.action_settings)));
    }

    @Test
    public void onlineShowsTheRatesFromThePage() throws IOException {
        server = RatesPageServer.start(Paths.get("src/test/resources/rates.txt"), 0);
        useProxyPort(server.getAddress().getPort());

        BahrainCurrencyMainActivity activity = launchAndFetch();

        // Two evening values carry a trailing space, and the comparison is exact, so that space is
        // part of the text on screen.
        assertEquals("221.45 ", text(activity, R.id.indevening));
        assertEquals("221.10", text(activity, R.id.indyesterday));
        assertEquals("746.80", text(activity, R.id.pkevening));
        assertEquals("744.90", text(activity, R.id.pkyesterday));
        assertEquals("318.05", text(activity, R.id.bgevening));
        assertEquals("317.20", text(activity, R.id.bgyesterday));
        assertEquals("791.15", text(activity, R.id.srevening));
        assertEquals("789.95", text(activity, R.id.sryesterday));
        assertEquals("354.25", text(activity, R.id.npevening));
        assertEquals("353.40", text(activity, R.id.npyesterday));
        assertEquals("155.20 ", text(activity, R.id.phevening));
        assertEquals("155.30", text(activity, R.id.phyesterday));
    }

    @Test
    public void failedFetchClosesTheProgressAndShowsTheTryLaterAlert() throws IOException {
        int freePort;
        // Binding port 0 finds a free port, and the socket closes before use, so normally nothing
        // listens there and the fetch cannot connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            freePort = socket.getLocalPort();
        }
        useProxyPort(freePort);
        launchAndFetch();
        assertLatestAlert("Please try later, or upgrade the application.");

        // A screen closed while its fetch runs takes its dialog with it, and the failure shows nothing.
        ActivityController<BahrainCurrencyMainActivity> closed =
                Robolectric.buildActivity(BahrainCurrencyMainActivity.class).setup();
        // This alert is recorded so the test can later show that the failure after destroy raised
        // no new one.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        closed.pause().stop().destroy();
        executor.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(closed.get().dialog.isShowing());
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());

        // A page whose last label has fewer than three cells after it fails the same way.
        Path truncated = Files.createTempFile("rates", ".txt");
        // The Philippine line has one cell after its label where three are needed.
        Files.writeString(truncated, "Indian Rupee|INR|1|2|3\nPhilippines Peso|PHP|4\n");
        // The server field was still null in this test, so tearDown stops this one server.
        server = RatesPageServer.start(truncated, 0);
        useProxyPort(server.getAddress().getPort());
        launchAndFetch();
        assertLatestAlert("Please try later, or upgrade the application.");

        // So does a page without the Philippine label.
        Files.writeString(truncated, "Indian Rupee|INR|1|2|3\n");
        launchAndFetch();
        assertLatestAlert("Please try later, or upgrade the application.");
    }
}
