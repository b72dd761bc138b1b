package fi.garvetro;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import lookuphost.LookupHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command, not a test: Robolectric, as the host, starts the manifest's
 * application and MainActivity, with the lookup host's stand-in serving. It prints the scan screen,
 * presses Start scan and prints the result, then opens the server list and prints its rows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void run() throws Exception {
        LookupHost lookupHost = new LookupHost();
        lookupHost.start();
        try {
            MainActivity activity = Robolectric.setupActivity(MainActivity.class);
            print("Scan screen", activity);
            ScanTest.scan(activity);
            print("After Start scan", activity);
            shadowOf(activity).clickMenuItem(R.id.menu_servers);
            shadowOf(getMainLooper()).idle();
            print("Server list", activity);
        } finally {
            lookupHost.stop();
        }
    }

    private static void print(String title, Activity activity) {
        System.out.println("== " + title);
        print(activity.findViewById(android.R.id.content));
    }

    /** Prints the texts of the shown views, switches with their state. */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof CompoundButton) {
            System.out.println("  [" + (((CompoundButton) view).isChecked() ? "x" : " ") + "] trusted");
        } else if (view instanceof TextView) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
