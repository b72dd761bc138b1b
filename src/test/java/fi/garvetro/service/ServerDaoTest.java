/*
 * Exercises ServerDao directly against the app's Room database, with no activity, and checks
 * GsonRequest's parsing. Two runs and three servers are stored, two servers are linked to the
 * newer run, and the links are read back by relation, join and name. Update, delete and the
 * LiveData of all runs are checked too.
 */
package fi.garvetro.service;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.lifecycle.LiveData;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.google.gson.reflect.TypeToken;

import fi.garvetro.service.entity.Classification;
import fi.garvetro.service.entity.Server;
import fi.garvetro.service.entity.State;
import fi.garvetro.service.entity.TestRun;
import fi.garvetro.service.entity.TestRunServerXref;
import fi.garvetro.service.entity.TestRunWithServers;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServerDaoTest {

    @Test
    public void runsAndServersAreStoredAndReadBackThroughTheirLinks() throws Exception {
        ServerDao dao = DBFactory.getDatabase(RuntimeEnvironment.getApplication()).getServerDao();
        TestRun older = run(dao, new Date(1000));
        TestRun newer = run(dao, new Date(2000));
        Server linkedA = server(dao, "198.51.100.1");
        Server linkedB = server(dao, "198.51.100.2");
        Server unlinked = server(dao, "198.51.100.3");
        // Each xref pairs ids that run and server stored back from insert.
        for (Server server : Arrays.asList(linkedA, linkedB)) {
            TestRunServerXref xref = new TestRunServerXref();
            xref.testRunId = newer.id;
            xref.serverId = server.id;
            dao.insertAll(xref);
        }

        // The relation loads the embedded run plus every server reached through test_run_server
        // for it. The unlinked server must not appear.
        TestRunWithServers withServers = dao.findTestRunWithServersByTestRunId(newer.id);
        assertEquals(new Date(2000), withServers.testRun.date);
        assertEquals(State.FINISHED, withServers.testRun.state);
        assertEquals(names("198.51.100.1", "198.51.100.2"), names(withServers.servers));
        assertEquals(names("198.51.100.1", "198.51.100.2"), names(dao.findServersByTestRunId(newer.id)));
        // The older run has no links and yields an empty list, not null.
        assertTrue(dao.findServersByTestRunId(older.id).isEmpty());
        assertEquals(names("198.51.100.1", "198.51.100.3"),
                names(dao.findServersByNames(names("198.51.100.1", "198.51.100.3"))));

        unlinked.classification = Classification.NOT_TRUSTED;
        dao.update(unlinked);
        assertEquals(Classification.NOT_TRUSTED, dao.findServerByName("198.51.100.3").classification);
        dao.delete(unlinked);
        assertNull(dao.findServerByName("198.51.100.3"));

        // Room computes LiveData off the main thread only while it has an observer. So the test
        // adds an empty observer, then polls up to 200 times 10 ms apart, idling the looper to
        // receive the posted value.
        LiveData<List<TestRun>> live = dao.getAllRuns();
        live.observeForever(runs -> { });
        for (int i = 0; i < 200 && live.getValue() == null; i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        List<TestRun> runs = live.getValue();
        assertEquals(dao.getAllTestRuns().size(), runs.size());
        // Each date must be no earlier than the next, so runs come newest first; equal dates pass.
        for (int i = 1; i < runs.size(); i++) {
            assertTrue(runs.get(i - 1).date.compareTo(runs.get(i).date) >= 0);
        }

        dao.delete(older);
        assertNull(dao.findTestRunById(older.id));
    }

    @Test
    public void bodyThatDoesNotParseIsAParseError() {
        GsonRequest<List<DnsLeakTestResult>> request = new GsonRequest<>("https://lookup-host.example/api/",
                new TypeToken<ArrayList<DnsLeakTestResult>>() { }.getType(), new HashMap<>(),
                response -> { }, error -> { });

        // Only parseNetworkResponse runs, so the url is never fetched. The response carries no
        // headers.
        Response<List<DnsLeakTestResult>> response = request.parseNetworkResponse(
                new NetworkResponse("no servers".getBytes(StandardCharsets.UTF_8)));

        // Gson throws JsonSyntaxException on text that is not JSON, and the request turns it into
        // a ParseError.
        assertTrue(response.error instanceof ParseError);
    }

    private static TestRun run(ServerDao dao, Date date) {
        TestRun run = new TestRun();
        run.date = date;
        run.state = State.FINISHED;
        run.id = dao.insert(run);
        return run;
    }

    private static Server server(ServerDao dao, String name) {
        Server server = new Server();
        server.name = name;
        server.classification = Classification.TRUSTED;
        server.id = dao.insert(server);
        return server;
    }

    /**
     * Sets make the comparisons ignore row order.
     */
    private static Set<String> names(String... names) {
        return new HashSet<>(Arrays.asList(names));
    }

    private static Set<String> names(List<Server> servers) {
        Set<String> names = new HashSet<>();
        for (Server server : servers) {
            names.add(server.name);
        }
        return names;
    }
}
