/*
 * Runs a DNS scan when a button is pressed and shows the result. A click stores a STARTED TestRun,
 * then a background thread sends 21 probe lookups under one random base and reports progress. It
 * then asks the lookup service which DNS servers it saw for that base. The answer is merged into
 * the server table, the run is linked to each server and marked FINISHED, or marked ERROR if the
 * request fails. The background thread reaches the UI only through PROGRESS, RESET and RESULT
 * messages to a Handler on the main looper.
 */
package fi.garvetro;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import fi.garvetro.service.DBFactory;
import fi.garvetro.service.DNSException;
import fi.garvetro.service.DNSProbe;
import fi.garvetro.service.DnsLeakTestResult;
import fi.garvetro.service.ServerDao;
import fi.garvetro.service.entity.Classification;
import fi.garvetro.service.entity.Server;
import fi.garvetro.service.entity.State;
import fi.garvetro.service.entity.TestRun;
import fi.garvetro.service.entity.TestRunServerXref;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ScanFragment extends Fragment {

    /**
     * These are Message.what codes. The handler tests each one separately, and a code that matches
     * none of them is ignored.
     */
    public static final int PROGRESS = 1;
    public static final int RESET = 0;
    public static final int RESULT = 2;

    /**
     * Set in onCreateView and used by the UI handler on the main thread. This works because
     * DBFactory builds the database with main-thread queries allowed.
     */
    private ServerDao dao;

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment ScanFragment.
     */
    public static ScanFragment newInstance() {
        ScanFragment fragment = new ScanFragment();
        // The bundle is empty; the fragment needs no arguments.
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public ScanFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_scan, container, false);
        Button startScan = view.findViewById(R.id.start_sacan_button);
        final TextView tv = view.findViewById(R.id.scan_text);
        final ProgressBar bar = view.findViewById(R.id.scan_progress);

        dao = DBFactory.getDatabase(getContext()).getServerDao();
        // Bound to the main looper, so handleMessage runs on the UI thread even though the probe
        // thread sends the messages.
        final Handler uiHandler = new Handler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {

                // check if fragment is loaded
                View layout = container.findViewById(R.id.result_main_layout);
                // When the layout is missing, the message is dropped, and a dropped RESULT is
                // never shown. The database work on the probe thread still completes.
                if (layout == null) {
                    return;
                }

                // Hides the previous scan's results while a new scan runs. obj is the Integer i *
                // 5, which goes from 0 to 100.
                if (msg.what == PROGRESS) {
                    layout.setVisibility(View.INVISIBLE);
                    bar.setProgress((Integer) msg.obj);
                }
                // Sent only from the error listener. It puts the screen back to its starting state
                // so another scan can begin.
                if (msg.what == RESET) {
                    bar.setVisibility(View.INVISIBLE);
                    tv.setText(R.string.scan_help);
                    startScan.setVisibility(View.VISIBLE);
                }
                if (msg.what == RESULT) {
                    bar.setVisibility(View.INVISIBLE);
                    startScan.setVisibility(View.VISIBLE);
                    layout.setVisibility(View.VISIBLE);
                    tv.setText(R.string.scan_result);

                    // obj is the list that onResponse put on the RESULT message.
                    List<DnsLeakTestResult> dnsServers = ((List<DnsLeakTestResult>) msg.obj);

                    // A set, so each name goes into the IN query only once.
                    Set<String> names = new HashSet<>();
                    for (DnsLeakTestResult entry : dnsServers) {
                        names.add(entry.query);
                    }

                    int unClassifiedCount = 0;
                    boolean isUnTrusted = false;
                    boolean isUnClassified = false;
                    // Classifications are read from the database, not from the response.
                    // onResponse has already inserted unknown names as UN_CLASSIFIED before it
                    // sends RESULT, so new servers are counted here.
                    for (Server server : dao.findServersByNames(names)) {
                        if (server.classification == Classification.NOT_TRUSTED) {
                            isUnTrusted = true;
                        }
                        if (server.classification == Classification.UN_CLASSIFIED) {
                            isUnClassified = true;
                            unClassifiedCount++;
                        }
                    }

                    TextView resultMessage = container.findViewById(R.id.result_scan_message);
                    // The colour is reset first because the TextView keeps the colour of the
                    // previous scan's message.
                    resultMessage.setTextColor(getResources().getColor(R.color.primaryTextColor));

                    // The first match wins: no servers, then any unknown server, then any
                    // untrusted server. For example, one NOT_TRUSTED and one UN_CLASSIFIED server
                    // together show "Unknown server(s) in use.".
                    if (dnsServers.size() == 0) {
                        resultMessage.setText("Invalid result, no DNS servers detected.");
                    } else if (isUnClassified) {
                        resultMessage.setText("Unknown server(s) in use.");
                        resultMessage.setTextColor(getResources().getColor(R.color.colorAccentDark));
                    } else if (isUnTrusted) {
                        resultMessage.setText("Untrusted server(s) in use.");
                        resultMessage.setTextColor(getResources().getColor(R.color.colorAccent));
                    } else {
                        resultMessage.setText("Everything looks fine.");
                    }

                    // Country and ISP come from the first entry only. The total counts list
                    // entries, repeats included, while the new count counts distinct database
                    // rows. For the list [a, a, b] with only b new, the total is 3 and the new
                    // count is 1.
                    if (dnsServers.size() > 0) {
                        DnsLeakTestResult domainDetails = dnsServers.get(0);

                        ((TextView) container.findViewById(R.id.result_country))
                                .setText(domainDetails.country);

                        ((TextView) container.findViewById(R.id.result_new_server_count))
                                .setText(Integer.toString(unClassifiedCount));
                        ((TextView) container.findViewById(R.id.result_total_server_count))
                                .setText(Integer.toString(dnsServers.size()));
                        ((TextView) container.findViewById(R.id.result_isp))
                                .setText(domainDetails.isp);

                        TextView servers = container.findViewById(R.id.result_servers);
                        // Names are joined with a space after each one, so the text ends with a
                        // trailing space.
                        StringBuilder builder = new StringBuilder();
                        for (DnsLeakTestResult entry : dnsServers) {
                            builder.append(entry.query).append(" ");
                        }
                        servers.setText(builder);
                    }
                }
            }
        };

        startScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View _view) {
                // This local reference shadows the field. Both come from the same database
                // singleton.
                ServerDao dao = DBFactory.getDatabase(getContext()).getServerDao();

                // The same instant becomes the run's date and the first-seen and last-seen times
                // of the servers found in this scan.
                final Date now = new Date();
                TestRun testRun = new TestRun();
                testRun.date = now;
                testRun.state = State.STARTED;
                // insert returns the new row id, which the background thread uses to reload this
                // run.
                final long id = dao.insert(testRun);

                tv.setText(R.string.scanning);

                startScan.setVisibility(View.INVISIBLE);
                bar.setProgress(0);
                bar.setVisibility(View.VISIBLE);

                // run is overridden, so the body below runs once on this new thread and no looper
                // is started.
                new HandlerThread("dns-probe") {
                    @Override
                    public void run() {
                        DNSProbe probe = new DNSProbe();
                        // One random base per scan ties every probe and the later result request
                        // together.
                        String base = probe.getBase();

                        // i runs from 0 to 20, giving 21 probes, and progress i * 5 reaches 100 on
                        // the last one. A failed probe is only logged, and the loop goes on.
                        for (int i = 0; i <= 20; i++) {
                            try {
                                probe.sendProbe(base, i);
                            } catch (DNSException e) {
                                e.printStackTrace();
                            }
                            uiHandler.sendMessage(Message.obtain(uiHandler, PROGRESS, i * 5));
                        }

                        // The run is reloaded by the id from the click. It is final so that both
                        // listeners can update and save it.
                        final TestRun updateTestRun = dao.findTestRunById(id);

                        probe.getDNSServers(base,
                                new Response.Listener<List<DnsLeakTestResult>>() {
                                    @Override
                                    public void onResponse(
                                            List<DnsLeakTestResult> dnsServers) {
                                        Set<String> serverNames = new HashSet<>();
                                        for (DnsLeakTestResult entry : dnsServers) {
                                            serverNames.add(entry.query);
                                            // Upsert by name. An unknown name gets a new
                                            // UN_CLASSIFIED row with both dates set to now; a
                                            // known one only has lastSeen moved forward.
                                            Server server = dao.findServerByName(entry.query);
                                            if (server == null) {
                                                server = new Server();
                                                server.name = entry.query;
                                                server.firstSeen = now;
                                                server.lastSeen = now;
                                                server.classification = Classification.UN_CLASSIFIED;
                                                server.countryCode = entry.countryCode;
                                                server.isp = entry.isp;
                                                dao.insert(server);
                                            } else {
                                                server.lastSeen = now;
                                                dao.update(server);
                                            }
                                        }

                                        // RESULT is sent only after every server is stored, so the
                                        // handler's database lookup sees this scan's new rows.
                                        Message msg = Message.obtain();
                                        msg.what = RESULT;
                                        msg.obj = dnsServers;
                                        uiHandler.sendMessage(msg);

                                        // This runs after the inserts, so new servers already have
                                        // ids. Each returned row has its own server_id, so no
                                        // (run, server) key repeats within this run.
                                        for (Server s : dao.findServersByNames(serverNames)) {
                                            TestRunServerXref xref = new TestRunServerXref();
                                            xref.testRunId = updateTestRun.id;
                                            xref.serverId = s.id;
                                            dao.insertAll(xref);
                                        }

                                        // The run is marked FINISHED only after all of its links
                                        // are written.
                                        updateTestRun.state = fi.garvetro.service.entity.State.FINISHED;
                                        dao.update(updateTestRun);

                                        dao.findTestRunWithServersByTestRunId(updateTestRun.id);

                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        // On a request error the run is marked ERROR and RESET
                                        // shows the start button again.
                                        updateTestRun.state = fi.garvetro.service.entity.State.ERROR;
                                        dao.update(updateTestRun);
                                        uiHandler.sendEmptyMessage(RESET);
                                    }
                                });

                    }
                }.start();
            }
        });

        return view;
    }

}
