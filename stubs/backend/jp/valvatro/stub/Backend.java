/*
 * Stand-in for the app's backend API, which cannot be had here: a small HTTP server on this
 * machine (plain JDK) that answers the calls the app makes, in the formats the app's parsers
 * read. Every answer comes from the request and from the data files in stubs/backend/data; the
 * push registrations, push flags and boots it is sent are kept in memory.
 *
 *   mvn -q test-compile && java -cp target/test-classes jp.valvatro.stub.Backend   (port 18080)
 */
package jp.valvatro.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Backend {

    public static final int PORT = 18080;

    private final File data;
    private final HttpServer server;
    /** UID to registration id, UID to push flag, and the push ids that opened the app. */
    public final Map<String, String> registrations = new ConcurrentHashMap<>();
    public final Map<String, String> pushFlags = new ConcurrentHashMap<>();
    public final List<Integer> boots = new ArrayList<>();

    public Backend(File data, int port) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        new Backend(new File(args.length > 0 ? args[0] : "stubs/backend/data"), PORT).start();
    }

    public Backend start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
            String uid = exchange.getRequestHeaders().getFirst("X-SMARTPHONE-UID");
            if (path.equals("/common/v1/client/version-status/")) {
                versionStatus(exchange, query.get("app_id"), exchange.getRequestHeaders().getFirst("v"));
            } else if (path.equals("/common/v1/client/review/")) {
                String flag = properties("apps.properties").getProperty(query.get("app_id") + ".review." + query.get("v"), "0");
                xml(exchange, "<review_flg>" + flag + "</review_flg>");
            } else if (path.equals("/common/v1/whitelist/lastupdate/")) {
                String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(file("whitelist.tsv").lastModified()));
                xml(exchange, "<date>" + date + "</date>");
            } else if (path.equals("/common/v1/whitelist/list/")) {
                StringBuilder items = new StringBuilder();
                for (String[] row : rows("whitelist.tsv")) {
                    items.append("<item><url>").append(escape(row[1])).append("</url><type>").append(row[0]).append("</type></item>");
                }
                xml(exchange, items.toString());
            } else if (path.equals("/common/v1/push/regist/")) {
                String registrationId = form(body(exchange)).get("registration_id");
                boolean ok = uid != null && registrationId != null && !registrationId.isEmpty();
                if (ok) {
                    registrations.put(uid, registrationId);
                }
                retcode(exchange, ok);
            } else if (path.equals("/common/v1/push/setting/")) {
                String flag = query.get("push_flg");
                boolean ok = uid != null && ("0".equals(flag) || "1".equals(flag));
                if (ok) {
                    pushFlags.put(uid, flag);
                }
                retcode(exchange, ok);
            } else if (path.equals("/common/v1/push/boot/")) {
                synchronized (boots) {
                    boots.add(Integer.valueOf(query.get("id")));
                }
                xml(exchange, "");
            } else if (path.equals("/common/v1/authorize/login")) {
                login(exchange, query, form(body(exchange)));
            } else if (path.startsWith("/widgetinfo/v1/contents/list/")) {
                contents(exchange, Integer.parseInt(segment(path, "banner_limit")));
            } else if (path.startsWith("/widgetinfo/v1/background/list/")) {
                background(exchange, segment(path, "service_id"));
            } else if (path.startsWith("/widgetinfo/v1/file/")) {
                widgetFile(exchange, path.substring("/widgetinfo/v1/file/".length()));
            } else if (path.equals("/news/rss")) {
                news(exchange);
            } else if (path.startsWith("/wallpaper/")) {
                send(exchange, 200, "image/" + extension(path), read(file("wallpaper/" + path.substring("/wallpaper/".length()))));
            } else {
                send(exchange, 404, "text/plain", new byte[0]);
            }
        } catch (Exception e) {
            send(exchange, 404, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** "0": v is the latest, "1": a newer one exists, "2": v is below the minimum. */
    private void versionStatus(HttpExchange exchange, String appId, String version) throws IOException {
        Properties apps = properties("apps.properties");
        String latest = apps.getProperty(appId + ".latest");
        if (latest == null || version == null) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        String status = compare(version, apps.getProperty(appId + ".minimum", "0")) < 0 ? "2"
                : compare(version, latest) < 0 ? "1" : "0";
        send(exchange, 200, "text/plain", status.getBytes(StandardCharsets.UTF_8));
    }

    private static int compare(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = (i < x.length ? Integer.parseInt(x[i]) : 0) - (i < y.length ? Integer.parseInt(y[i]) : 0);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    /** users.properties holds email=password; the app sends the password's SHA-256 in hex. */
    private void login(HttpExchange exchange, Map<String, String> query, Map<String, String> form) throws Exception {
        String password = properties("users.properties").getProperty(String.valueOf(form.get("email")));
        String answer;
        if (password == null) {
            answer = "<retcode>-2</retcode><reason>登録されていないメールアドレスです。</reason>";
        } else if (!sha256(password).equals(form.get("passwd"))) {
            answer = "<retcode>-1</retcode><reason>パスワードが違います。</reason>";
        } else {
            String duedate = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 30L * 24 * 3600 * 1000));
            answer = "<retcode>1</retcode><seqno>" + query.get("seqno") + "</seqno><duedate>" + duedate + "</duedate>";
        }
        xml(exchange, answer);
    }

    /**
     * widget/contents.tsv rows: banner (img, url), count_down (position, title, event_date,
     * start_date, end_date, zip folder), detail (position, img, url, start_date) and image
     * (start_date, img). Each section's update stamp is a digest of its rows and files.
     */
    private void contents(HttpExchange exchange, int bannerLimit) throws Exception {
        String base = "http://localhost:" + server.getAddress().getPort() + "/widgetinfo/v1/file/";
        StringBuilder banner = new StringBuilder();
        StringBuilder countDown = new StringBuilder();
        StringBuilder image = new StringBuilder();
        int banners = 0;
        for (String[] row : rows("widget/contents.tsv")) {
            if (row[0].equals("banner") && banners++ < bannerLimit) {
                banner.append("<list><img>").append(base).append(row[1]).append("</img><url>").append(escape(row[2])).append("</url></list>");
            } else if (row[0].equals("image")) {
                image.append("<list><start_date>").append(row[1]).append("</start_date><img>").append(base).append(row[2]).append("</img></list>");
            } else if (row[0].equals("count_down")) {
                StringBuilder details = new StringBuilder();
                for (String[] detail : rows("widget/contents.tsv")) {
                    if (detail[0].equals("detail") && detail[1].equals(row[1])) {
                        details.append("<detail><img>").append(detail[2]).append("</img><url>").append(escape(detail[3]))
                                .append("</url><start_date>").append(detail[4]).append("</start_date></detail>");
                    }
                }
                String body = "<title>" + escape(row[2]) + "</title><event_date>" + row[3] + "</event_date><file>" + base
                        + row[6] + ".zip</file><position>" + row[1] + "</position><start_date>" + row[4]
                        + "</start_date><end_date>" + row[5] + "</end_date>" + details;
                countDown.append("<count_down><update>").append(stamp(body, zip(row[6]))).append("</update>").append(body).append("</count_down>");
            }
        }
        xml(exchange, "<banner><update>" + stamp(banner, files(banner)) + "</update>" + banner + "</banner>" + countDown
                + "<image><update>" + stamp(image, files(image)) + "</update>" + image + "</image>");
    }

    /** widget/backgrounds.tsv rows: name, image file in widget/bgimg. */
    private void background(HttpExchange exchange, String serviceId) throws Exception {
        String base = "http://localhost:" + server.getAddress().getPort() + "/widgetinfo/v1/file/bgimg/service_id/" + serviceId + "/";
        StringBuilder list = new StringBuilder();
        ByteArrayOutputStream files = new ByteArrayOutputStream();
        for (String[] row : rows("widget/backgrounds.tsv")) {
            list.append("<list><name>").append(escape(row[0])).append("</name><img>").append(base).append(row[1]).append("</img></list>");
            files.write(read(file("widget/bgimg/" + row[1])));
        }
        send(exchange, 200, "text/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><background><update>"
                + stamp(list, files.toByteArray()) + "</update>" + list + "</background>").getBytes(StandardCharsets.UTF_8));
    }

    /** countdown*.zip is packed from the folder of that name; bgimg/service_id/n/x is widget/bgimg/x. */
    private void widgetFile(HttpExchange exchange, String name) throws Exception {
        if (name.startsWith("countdown") && name.endsWith(".zip")) {
            send(exchange, 200, "application/zip", zip(name.substring(0, name.length() - ".zip".length())));
        } else if (name.startsWith("bgimg/")) {
            send(exchange, 200, "image/png", read(file("widget/bgimg/" + name.substring(name.lastIndexOf('/') + 1))));
        } else {
            send(exchange, 200, "image/png", read(file("widget/files/" + name)));
        }
    }

    /** news/news.tsv rows: published (yyyy-MM-dd HH:mm), category, title, link. */
    private void news(HttpExchange exchange) throws Exception {
        SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        StringBuilder items = new StringBuilder();
        for (String[] row : rows("news/news.tsv")) {
            items.append("<item><title>").append(escape(row[2])).append("</title><link>").append(escape(row[3]))
                    .append("</link><category>").append(escape(row[1])).append("</category><pubDate>")
                    .append(rfc822.format(in.parse(row[0]))).append("</pubDate></item>");
        }
        send(exchange, 200, "application/rss+xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel><title>news</title>"
                + items + "</channel></rss>").getBytes(StandardCharsets.UTF_8));
    }

    private byte[] zip(String folder) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            File[] entries = file("widget/" + folder).listFiles();
            java.util.Arrays.sort(entries);
            for (File entry : entries) {
                ZipEntry zipEntry = new ZipEntry(entry.getName());
                zipEntry.setTime(entry.lastModified());
                zip.putNextEntry(zipEntry);
                zip.write(read(entry));
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    private byte[] files(CharSequence xml) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String part : xml.toString().split("/widgetinfo/v1/file/")) {
            int end = part.indexOf('<');
            if (part.startsWith("bnr") || part.startsWith("img")) {
                File listed = file("widget/files/" + part.substring(0, end));
                // A listed file that is gone changes the stamp; its own request is answered 404.
                if (listed.isFile()) {
                    out.write(read(listed));
                }
            }
        }
        return out.toByteArray();
    }

    private static String stamp(CharSequence text, byte[] files) throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(text.toString().getBytes(StandardCharsets.UTF_8));
        md.update(files);
        StringBuilder hex = new StringBuilder();
        for (byte b : md.digest()) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static String sha256(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private File file(String name) {
        return new File(data, name);
    }

    private Properties properties(String name) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file(name))) {
            properties.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
        }
        return properties;
    }

    /** Tab-separated rows; blank lines and lines starting with # are skipped. */
    private List<String[]> rows(String name) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(file(name).toPath(), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                rows.add(line.split("\t"));
            }
        }
        return rows;
    }

    private static String segment(String path, String name) {
        String[] parts = path.split("/");
        for (int i = 0; i < parts.length - 1; i++) {
            if (parts[i].equals(name)) {
                return parts[i + 1];
            }
        }
        throw new IllegalArgumentException("no " + name + " in " + path);
    }

    private static String extension(String path) {
        String ext = path.substring(path.lastIndexOf('.') + 1);
        return ext.equals("jpg") ? "jpeg" : ext;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static Map<String, String> form(String encoded) throws UnsupportedEncodingException {
        Map<String, String> values = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                values.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return values;
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(read(exchange.getRequestBody()), StandardCharsets.ISO_8859_1);
    }

    private static byte[] read(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void retcode(HttpExchange exchange, boolean ok) throws IOException {
        xml(exchange, "<retcode>" + (ok ? 1 : 0) + "</retcode>");
    }

    private static void xml(HttpExchange exchange, String content) throws IOException {
        send(exchange, 200, "text/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>" + content + "</response>")
                .getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
