package fi.garvetro;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import fi.garvetro.service.DBFactory;
import fi.garvetro.service.DnsLeakTestResult;
import fi.garvetro.service.ServerDao;
import fi.garvetro.service.entity.Classification;
import fi.garvetro.service.entity.Server;
import fi.garvetro.service.entity.State;
import fi.garvetro.service.entity.TestRun;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import lookuphost.LookupHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    private LookupHost lookupHost;
    private MainActivity activity;
    private ServerDao dao;

    /** Started once Robolectric has set up the test, so it takes the same TLS provider as the app. */
    @Before
    public void startLookupHost() throws Exception {
        lookupHost = new LookupHost();
        lookupHost.start();
    }

    @After
    public void stopLookupHost() {
        // Closing the DNS socket and HTTPS server lets the next test bind ports 53 and 443 again.
        lookupHost.stop();
    }

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(MainActivity.class);
        dao = DBFactory.getDatabase(activity).getServerDao();
        for (Server server : dao.getAllServers()) {
            dao.delete(server);
        }
    }

    /**
     * Presses Start scan, waits until the run leaves STARTED and the screen has taken its messages.
     */
    static TestRun scan(Activity activity) throws InterruptedException {
        ServerDao dao = DBFactory.getDatabase(activity).getServerDao();
        activity.findViewById(R.id.start_sacan_button).performClick();
        // Takes the highest run id as the run this click started, since assigned ids grow with
        // each insert.
        long id = 0;
        for (TestRun run : dao.getAllTestRuns()) {
            id = Math.max(id, run.id);
        }
        // Polls at most 600 times with 50 ms sleeps, about 30 seconds. Each round idles the main
        // looper so posted callbacks and messages run. A run still STARTED after that is returned
        // as it is.
        for (int i = 0; i < 600 && dao.findTestRunById(id).state == State.STARTED; i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(50);
        }
        // One more idle lets the screen take messages sent just as the state changed.
        shadowOf(getMainLooper()).idle();
        return dao.findTestRunById(id);
    }

    @Test
    public void scanStoresTheServerAndShowsTheResult() throws Exception {
        TestRun first = scan(activity);

        assertEquals(State.FINISHED, first.state);
        assertEquals(100, ((ProgressBar) activity.findViewById(R.id.scan_progress)).getProgress());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.scan_progress).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.start_sacan_button).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.result_main_layout).getVisibility());
        assertEquals(activity.getString(R.string.scan_result), text(R.id.scan_text));
        assertEquals("Unknown server(s) in use.", text(R.id.result_scan_message));
        assertEquals(activity.getColor(R.color.colorAccentDark), color(R.id.result_scan_message));
        assertEquals("Local host", text(R.id.result_country));
        assertEquals("Loopback", text(R.id.result_isp));
        assertEquals("1", text(R.id.result_new_server_count));
        assertEquals("1", text(R.id.result_total_server_count));
        assertEquals("127.0.0.1 ", text(R.id.result_servers));

        Server server = dao.findServerByName("127.0.0.1");
        assertEquals(Classification.UN_CLASSIFIED, server.classification);
        assertEquals("ZZ", server.countryCode);
        assertEquals("Loopback", server.isp);
        assertEquals(server.firstSeen, server.lastSeen);
        assertEquals(server.id, dao.findServersByTestRunId(first.id).get(0).id);

        TestRun second = scan(activity);

        assertEquals(State.FINISHED, second.state);
        // A repeat scan updates the existing row instead of adding one. It keeps firstSeen, moves
        // lastSeen forward and links the server to the new run as well.
        assertEquals(1, dao.getAllServers().size());
        Server again = dao.findServerByName("127.0.0.1");
        assertEquals(server.firstSeen, again.firstSeen);
        assertTrue(again.lastSeen.after(server.lastSeen));
        assertEquals(server.id, dao.findServersByTestRunId(second.id).get(0).id);
    }

    @Test
    public void verdictFollowsTheStoredClassification() throws Exception {
        scan(activity);
        Server server = dao.findServerByName("127.0.0.1");

        // Changing the stored classification between scans changes the verdict. A server that is
        // already stored no longer counts as new.
        server.classification = Classification.NOT_TRUSTED;
        dao.update(server);
        scan(activity);
        assertEquals("Untrusted server(s) in use.", text(R.id.result_scan_message));
        assertEquals(activity.getColor(R.color.colorAccent), color(R.id.result_scan_message));
        assertEquals("0", text(R.id.result_new_server_count));

        server.classification = Classification.TRUSTED;
        dao.update(server);
        scan(activity);
        assertEquals("Everything looks fine.", text(R.id.result_scan_message));
        assertEquals(activity.getColor(R.color.primaryTextColor), color(R.id.result_scan_message));
    }

    @Test
    public void emptyResultIsInvalid() throws Exception {
        View button = activity.findViewById(R.id.start_sacan_button);
        View.OnClickListener startScan = shadowOf(button).getOnClickListener();
        // Reads, by reflection, the Handler that Start's listener captured from a local named
        // uiHandler. It then sends that Handler a RESULT message carrying an empty list.
        Field uiHandler = startScan.getClass().getDeclaredField("val$uiHandler");
        uiHandler.setAccessible(true);
        ((Handler) uiHandler.get(startScan))
                .obtainMessage(ScanFragment.RESULT, new ArrayList<DnsLeakTestResult>()).sendToTarget();
        shadowOf(getMainLooper()).idle();

        assertEquals("Invalid result, no DNS servers detected.", text(R.id.result_scan_message));
        assertEquals(View.VISIBLE, button.getVisibility());
    }

    @Test
    public void failedRequestMarksTheRunError() throws Exception {
        // With the lookup host down the request fails. The run ends in ERROR, the help text and
        // Start return, and nothing is stored.
        lookupHost.stop();
        TestRun run = scan(activity);

        assertEquals(State.ERROR, run.state);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.start_sacan_button).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.scan_progress).getVisibility());
        assertEquals(activity.getString(R.string.scan_help), text(R.id.scan_text));
        assertEquals(0, dao.getAllServers().size());
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int color(int id) {
        return ((TextView) activity.findViewById(id)).getCurrentTextColor();
    }
}
