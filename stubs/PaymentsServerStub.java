// Stand-in for the owner's payments server, which can't be had here: it answers the listener's
// ping and webhook over HTTPS and pays open invoices by amount, so the app's jobs have a peer.
// Start: java stubs/PaymentsServerStub.java PORT TOKEN KEYSTORE.p12 PASSWORD [ORDER=AMOUNT ...]

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.*;
import java.util.regex.*;
import javax.net.ssl.*;

public class PaymentsServerStub {
    /** The JSON string "body" as the app sends it, and the amount after "Rp" in it. */
    private static final Pattern BODY = Pattern.compile("\"body\":\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static final Pattern AMOUNT = Pattern.compile("Rp\\.?\\s*(\\d[\\d.,]*)");

    public static void main(String[] args) throws Exception {
        Map<String, Long> invoices = new LinkedHashMap<>();
        for (int i = 4; i < args.length; i++) {
            String[] pair = args[i].split("=", 2);
            invoices.put(pair[0], Long.parseLong(pair[1]));
        }
        HttpsServer server = start(Integer.parseInt(args[0]), args[1], args[2], args[3], invoices);
        System.out.println("payments stand-in on https://localhost:" + server.getAddress().getPort());
    }

    /** Serves until stopped; a paid invoice is taken out of the map. */
    public static HttpsServer start(int port, String token, String keystore, String password,
                                    Map<String, Long> invoices) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            keys.load(in, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/api/listener/ping", ex -> handle(ex, token, invoices));
        server.createContext("/api/listener/webhook", ex -> handle(ex, token, invoices));
        server.start();
        return server;
    }

    private static void handle(HttpExchange ex, String token, Map<String, Long> invoices) throws IOException {
        String path = ex.getRequestURI().getPath();
        String in = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int code = 200;
        String out;
        if (!token.equals(ex.getRequestHeaders().getFirst("x-listener-token"))) {
            code = 401;
            out = message("Listener token tidak valid");
        } else if (path.endsWith("/ping")) {
            out = message("Listener terhubung");
        } else {
            Matcher body = BODY.matcher(in);
            Matcher m = AMOUNT.matcher(body.find() ? body.group(1) : "");
            if (m.find()) {
                out = pay(invoices, Long.parseLong(m.group(1).replaceAll("[.,]", "")));
            } else {
                code = 400;
                out = message("Nominal Rp tidak ditemukan");
            }
        }
        System.out.println(path + " " + in + " -> " + code + " " + out);
        byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    private static String pay(Map<String, Long> invoices, long amount) {
        synchronized (invoices) {
            for (Map.Entry<String, Long> invoice : invoices.entrySet()) {
                if (invoice.getValue() == amount) {
                    invoices.remove(invoice.getKey());
                    return "{\"matched\":true,\"order_sn\":\"" + invoice.getKey() + "\"}";
                }
            }
        }
        return "{\"matched\":false,\"message\":\"Tidak ada tagihan Rp " + amount + " yang belum dibayar\"}";
    }

    private static String message(String text) {
        return "{\"message\":\"" + text + "\"}";
    }
}
