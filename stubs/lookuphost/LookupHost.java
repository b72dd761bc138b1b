// Stand-in for the lookup host, the DNS leak test service that DNSProbe calls, which can't be had
// here. Plain JDK, started and stopped in-process by the tests and the start command. DNS on
// 127.0.0.1:53 answers for lookup-host.example and records, under each probe's base, the address
// that asked; HTTPS on 127.0.0.1:443 serves /api/?base=B with those addresses as JSON, country and
// ISP taken from BLOCKS. Its key and certificate are the PKCS12 file the JVM trusts
// (javax.net.ssl.trustStore). The with-stub-dns script points the system resolver at it.
package lookuphost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class LookupHost {
    private static final String ZONE = "lookup-host.example";
    private static final Pattern PROBE = Pattern.compile("(.+)-\\d+\\.sub\\." + Pattern.quote(ZONE));
    private static final int NOERROR = 0, NXDOMAIN = 3, REFUSED = 5, TYPE_A = 1;

    /** Address blocks, the first that holds an address wins: network, prefix length, country code, country, ISP. */
    private static final String[][] BLOCKS = {
            {"127.0.0.0", "8", "ZZ", "Local host", "Loopback"},
            {"10.0.0.0", "8", "ZZ", "Private network", "Private network"},
            {"172.16.0.0", "12", "ZZ", "Private network", "Private network"},
            {"192.168.0.0", "16", "ZZ", "Private network", "Private network"},
            {"0.0.0.0", "0", "ZZ", "Unknown", "Unknown"},
    };

    /** The addresses that asked for a probe name, by the probe's base. */
    private final Map<String, Set<String>> askers = new ConcurrentHashMap<>();
    private DatagramSocket dns;
    private HttpsServer https;

    public void start() throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        dns = new DatagramSocket(53, loopback);
        Thread dnsThread = new Thread(this::serveDns, "lookup-host-dns");
        dnsThread.setDaemon(true);
        dnsThread.start();
        https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        https.createContext("/api/", this::serveApi);
        https.start();
    }

    public void stop() {
        dns.close();
        https.stop(0);
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    private void serveDns() {
        byte[] buffer = new byte[512];
        while (!dns.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                dns.receive(packet);
                byte[] reply = answer(Arrays.copyOf(buffer, packet.getLength()),
                        packet.getAddress().getHostAddress());
                dns.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    /** The reply to one query: header and question copied, then the answer for lookup-host.example's A record. */
    private byte[] answer(byte[] query, String from) {
        StringBuilder name = new StringBuilder();
        int at = 12;
        while (query[at] != 0) {
            int length = query[at] & 0xff;
            name.append(name.length() == 0 ? "" : ".")
                    .append(new String(query, at + 1, length, StandardCharsets.US_ASCII));
            at += length + 1;
        }
        int type = ((query[at + 1] & 0xff) << 8) | (query[at + 2] & 0xff);
        int questionEnd = at + 5;
        String host = name.toString().toLowerCase(Locale.ROOT);

        int rcode = REFUSED;
        boolean answered = false;
        if (host.equals(ZONE)) {
            rcode = NOERROR;
            answered = type == TYPE_A;
        } else if (host.endsWith("." + ZONE)) {
            rcode = NXDOMAIN;
            Matcher probe = PROBE.matcher(host);
            if (probe.matches()) {
                askers.computeIfAbsent(probe.group(1), base -> ConcurrentHashMap.newKeySet()).add(from);
            }
        }

        ByteBuffer reply = ByteBuffer.allocate(questionEnd + 16);
        reply.put(query, 0, questionEnd);
        // QR, AA inside the zone, RD as asked; then the counts: one question, the answer if any.
        reply.put(2, (byte) (0x80 | (rcode == REFUSED ? 0 : 0x04) | (query[2] & 0x01)));
        reply.put(3, (byte) rcode);
        reply.putShort(4, (short) 1).putShort(6, (short) (answered ? 1 : 0)).putInt(8, 0);
        if (answered) {
            reply.putShort((short) 0xc00c).putShort((short) TYPE_A).putShort((short) 1).putInt(60)
                    .putShort((short) 4).put(new byte[]{127, 0, 0, 1});
        }
        return Arrays.copyOf(reply.array(), reply.position());
    }

    private void serveApi(HttpExchange exchange) throws IOException {
        String base = "";
        String query = exchange.getRequestURI().getQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("base=")) {
                base = pair.substring(5).toLowerCase(Locale.ROOT);
            }
        }
        StringBuilder json = new StringBuilder("[");
        for (String address : askers.getOrDefault(base, Collections.emptySet())) {
            String[] block = blockOf(address);
            json.append(json.length() == 1 ? "" : ",")
                    .append("{\"query\":\"").append(address)
                    .append("\",\"status\":\"success\",\"country\":\"").append(block[3])
                    .append("\",\"countryCode\":\"").append(block[2])
                    .append("\",\"isp\":\"").append(block[4])
                    .append("\",\"org\":\"").append(block[4]).append("\"}");
        }
        byte[] body = json.append("]").toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String[] blockOf(String address) throws IOException {
        int ip = ByteBuffer.wrap(InetAddress.getByName(address).getAddress()).getInt();
        for (String[] block : BLOCKS) {
            int network = ByteBuffer.wrap(InetAddress.getByName(block[0]).getAddress()).getInt();
            int prefix = Integer.parseInt(block[1]);
            int mask = prefix == 0 ? 0 : -1 << (32 - prefix);
            if ((ip & mask) == network) {
                return block;
            }
        }
        throw new IOException("no block holds " + address);
    }
}
