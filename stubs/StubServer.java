/*
 * Stand-in for the two servers the app posts to, which cannot be had here: the feedback API
 * (https://feedback-api.example/api/feedback, FragmentReview3) and the diagnostics upload
 * (https://upload.examplesoft.example/app/android/receive-logs.php, AboutActivity). One HTTPS
 * server on 127.0.0.1:443 with a self-signed certificate for both names (scripts/make-test-tls.sh);
 * stubs/hosts points the names at this machine. The feedback path stores each JSON body it gets;
 * the upload path parses the multipart body (the "pin" field and the "fileToUpload" file) and
 * stores the file under its own name. Each answers 200, or 400 on a malformed request; the upload
 * path answers 500 when it cannot store the file.
 *
 * Standalone: java stubs/StubServer.java target/tls/server.jks target/stub-data
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern FIELD = Pattern.compile("name=\"([^\"]*)\"(?:\\s*;\\s*filename=\"([^\"]*)\")?");

    public static HttpsServer start(File keyStore, File dataDir) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        dataDir.mkdirs();
        AtomicInteger feedbackCount = new AtomicInteger();
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/api/feedback", exchange -> {
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            boolean ok = exchange.getRequestMethod().equals("POST") && type != null
                    && type.startsWith("application/json") && body.startsWith("{") && body.endsWith("}");
            if (ok) {
                Files.writeString(new File(dataDir, "feedback-" + feedbackCount.incrementAndGet() + ".json").toPath(), body);
            }
            answer(exchange, ok ? 200 : 400);
        });
        server.createContext("/app/android/receive-logs.php", exchange -> {
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            Matcher boundary = BOUNDARY.matcher(type == null ? "" : type);
            byte[] body = exchange.getRequestBody().readAllBytes();
            Map<String, byte[]> fields = new HashMap<>();
            Map<String, String> fileNames = new HashMap<>();
            if (exchange.getRequestMethod().equals("POST") && type != null && type.startsWith("multipart/form-data") && boundary.find()) {
                parseMultipart(body, boundary.group(1), fields, fileNames);
            }
            String fileName = fileNames.get("fileToUpload");
            int status = fields.containsKey("pin") && fileName != null && !fileName.isEmpty() ? 200 : 400;
            if (status == 200) {
                String name = new File(fileName).getName();
                try {
                    Files.write(new File(dataDir, name).toPath(), fields.get("fileToUpload"));
                } catch (IOException e) {
                    status = 500;
                }
            }
            answer(exchange, status);
        });
        server.start();
        return server;
    }

    /** Splits the body at each "--boundary" line; each part is its headers, a blank line, its data. */
    private static void parseMultipart(byte[] body, String boundary, Map<String, byte[]> fields, Map<String, String> fileNames) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int partStart = start + delimiter.length + 2; // delimiter and its CRLF
            int next = indexOf(body, delimiter, partStart);
            if (next < 0 || partStart > next) {
                return;
            }
            byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
            int headersEnd = indexOf(body, blank, partStart);
            if (headersEnd < 0 || headersEnd > next) {
                return;
            }
            String headers = new String(body, partStart, headersEnd - partStart, StandardCharsets.ISO_8859_1);
            Matcher field = FIELD.matcher(headers);
            if (field.find()) {
                int dataStart = headersEnd + blank.length;
                int dataEnd = Math.max(dataStart, next - 2); // the CRLF before the next delimiter
                byte[] data = new byte[dataEnd - dataStart];
                System.arraycopy(body, dataStart, data, 0, data.length);
                fields.put(field.group(1), data);
                if (field.group(2) != null) {
                    fileNames.put(field.group(1), field.group(2));
                }
            }
            start = next;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static void answer(HttpExchange exchange, int status) throws IOException {
        byte[] text = (status == 200 ? "OK" : status == 400 ? "Bad Request" : "Server Error").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, text.length);
        exchange.getResponseBody().write(text);
        exchange.close();
    }

    public static void main(String[] args) throws Exception {
        start(new File(args[0]), new File(args[1]));
        System.out.println("StubServer listening on https://127.0.0.1:443");
    }
}
