/*
 * Starts MainActivity under Robolectric and checks both screens its menu switches between. The
 * first is the idle scan screen; the second is the server list, built from rows written straight
 * into the database. Menu clicks only schedule a fragment transaction, so the main looper is idled
 * before any view is looked up.
 */
package fi.garvetro;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import fi.garvetro.service.DBFactory;
import fi.garvetro.service.ServerDao;
import fi.garvetro.service.entity.Classification;
import fi.garvetro.service.entity.Server;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsTheScanScreen() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        // The application's onCreate builds this queue, so a non-null value shows the manifest's
        // application class ran first.
        assertNotNull(DNSScanApplication.requestQueue);
        assertEquals(activity.getString(R.string.scan_help),
                ((TextView) activity.findViewById(R.id.scan_text)).getText().toString());
        // Before any scan only Start is shown; progress and result stay INVISIBLE.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.start_sacan_button).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.scan_progress).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.result_main_layout).getVisibility());
    }

    @Test
    public void serverListShowsEachServerWithItsClassification() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ServerDao dao = DBFactory.getDatabase(activity).getServerDao();
        // Removes any stored servers so the list holds exactly the three inserted below.
        for (Server server : dao.getAllServers()) {
            dao.delete(server);
        }
        insert(dao, "192.0.2.1", Classification.TRUSTED, "Good ISP");
        insert(dao, "192.0.2.2", Classification.NOT_TRUSTED, "Bad ISP");
        insert(dao, "192.0.2.3", Classification.UN_CLASSIFIED, "New ISP");

        shadowOf(activity).clickMenuItem(R.id.menu_servers);
        shadowOf(getMainLooper()).idle();
        // serverFragment returns a bare RecyclerView, so it is the content container's first
        // child.
        RecyclerView list = (RecyclerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(3, list.getAdapter().getItemCount());

        // Each classification gets its own mark after the address and its own text colour. Only
        // TRUSTED turns the switch on.
        MyserverRecyclerViewAdapter.ViewHolder trusted = row(list, 0);
        assertEquals("192.0.2.1 \u263a\ufe0f", trusted.ip.getText().toString());
        assertEquals(activity.getColor(R.color.colorPrimary), trusted.ip.getCurrentTextColor());
        assertEquals("Good ISP", trusted.isp.getText().toString());
        assertTrue(trusted.trustedSwitch.isChecked());

        MyserverRecyclerViewAdapter.ViewHolder notTrusted = row(list, 1);
        assertEquals("192.0.2.2 \u2639\ufe0f\ufe0f", notTrusted.ip.getText().toString());
        assertEquals(activity.getColor(R.color.colorAccent), notTrusted.ip.getCurrentTextColor());
        assertEquals("Bad ISP", notTrusted.isp.getText().toString());
        assertFalse(notTrusted.trustedSwitch.isChecked());

        MyserverRecyclerViewAdapter.ViewHolder unClassified = row(list, 2);
        assertEquals("192.0.2.3 \uD83D\uDE10", unClassified.ip.getText().toString());
        assertEquals(activity.getColor(R.color.colorAccentDark), unClassified.ip.getCurrentTextColor());
        assertEquals("New ISP", unClassified.isp.getText().toString());
        assertFalse(unClassified.trustedSwitch.isChecked());

        // Switching back builds a new scan screen, whose Start button is found again.
        shadowOf(activity).clickMenuItem(R.id.menu_scan);
        shadowOf(getMainLooper()).idle();
        assertNotNull(activity.findViewById(R.id.start_sacan_button));
    }

    /**
     * Leaves id at zero so Room assigns it; the dates stay null.
     */
    private static void insert(ServerDao dao, String name, Classification classification, String isp) {
        Server server = new Server();
        server.name = name;
        server.classification = classification;
        server.isp = isp;
        dao.insert(server);
    }

    /**
     * This returns null for positions not laid out, so it suits only rows already bound on screen.
     */
    private static MyserverRecyclerViewAdapter.ViewHolder row(RecyclerView list, int position) {
        return (MyserverRecyclerViewAdapter.ViewHolder) list.findViewHolderForAdapterPosition(position);
    }
}
