/*
 * Sends probe lookups and fetches the DNS servers that the lookup service reports for them.
 * getBase gives a random UUID string, and sendProbe resolves one hostname built from that base and
 * an index. getDNSServers then asks for a JSON list of DnsLeakTestResult using the same base. It
 * sends the request through the app's shared Volley queue, which passes the result to the given
 * listeners.
 */
package fi.garvetro.service;

import com.android.volley.Response;
import com.google.gson.reflect.TypeToken;

import fi.garvetro.DNSScanApplication;

import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class DNSProbe {

    public DNSProbe() {

    }

    public String getBase() {
        return UUID.randomUUID().toString();
    }

    public void sendProbe(String base, int probe) throws DNSException {

        // The name is the base, a hyphen and the index, followed by a fixed suffix, so each call
        // asks for a name that has not been looked up before.
        String domainName = base + "-" + probe + ".sub.lookup-host.example";

        try {
            InetAddress.getByName(domainName);
            // Resolution is expected to fail. Getting an address back counts as a failed probe.
            throw new DNSException();
        } catch (UnknownHostException e) {
            // okay
        }
    }

    public void getDNSServers(String base, Response.Listener<List<DnsLeakTestResult>> listener,
                              Response.ErrorListener errListener) {
        String url = "https://lookup-host.example/api/?base=" + base;

        Map<String, String> params = new HashMap<>();

        // The TypeToken keeps the generic type, so Gson builds an ArrayList of DnsLeakTestResult
        // and not a list of untyped maps.
        Type type = new TypeToken<ArrayList<DnsLeakTestResult>>() {
        }.getType();

        GsonRequest gsonRequest = new GsonRequest<>(url, type, params, listener, errListener);
        DNSScanApplication.requestQueue.add(gsonRequest);
    }
}
