package fi.garvetro;

import android.app.Application;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class DNSScanApplication extends Application {

    /**
     * The queue that DNSProbe posts its requests to, built when the app starts.
     */
    public static RequestQueue requestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        requestQueue = Volley.newRequestQueue(this);
    }
}
