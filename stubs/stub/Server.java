/*
 * Stand-in for the app's server (MainActivity.HOST, app-server.example), which cannot be had here.
 * An HTTPS server on port 443 of this machine, with a certificate for that name made by keytool at
 * its start. The JVM reaches it through -Djdk.net.hosts.file and -Djavax.net.ssl.trustStore (see
 * pom.xml); start() writes both files. Its data: stubs/data/rules.json and stubs/data/rents.json.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class Server {
  static final Path DATA = Paths.get("stubs", "data");

  /** Rent code -> {token, sync, re, end}; a run may change it. */
  public static JSONObject rents;
  /** Last state sent to api/zone, per rent code. */
  public static final Map<String, String> states = new HashMap<>();
  public static final List<JSONObject> reports = new ArrayList<>();
  public static int code;
  public static Path apk;
  private static final Map<String, String> nonces = new HashMap<>();
  private static HttpsServer server;

  /** Starts once per JVM; code and apk are what version.json and RayChecker.apk offer. */
  public static synchronized void start(int versionCode, Path apkFile) throws Exception {
    code = versionCode;
    apk = apkFile;
    rents = new JSONObject(new String(Files.readAllBytes(DATA.resolve("rents.json")), StandardCharsets.UTF_8));
    states.clear();
    reports.clear();
    if (server != null) return;
    Path trust = Paths.get(System.getProperty("javax.net.ssl.trustStore"));
    Files.createDirectories(trust.getParent());
    Files.write(Paths.get(System.getProperty("jdk.net.hosts.file")),
        "127.0.0.1 app-server.example localhost\n".getBytes(StandardCharsets.UTF_8));
    Files.deleteIfExists(trust);
    // The key entry's certificate is also what the app's JVM trusts.
    Process p = new ProcessBuilder("keytool", "-genkeypair", "-keyalg", "EC", "-alias", "app",
        "-dname", "CN=app-server.example", "-ext", "SAN=dns:app-server.example", "-validity", "30",
        "-keystore", trust.toString(), "-storepass", "changeit", "-keypass", "changeit")
        .inheritIO().start();
    if (p.waitFor() != 0) throw new IllegalStateException("keytool failed");
    KeyStore ks = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream(trust.toFile())) {
      ks.load(in, "changeit".toCharArray());
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
    kmf.init(ks, "changeit".toCharArray());
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(kmf.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress(443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.createContext("/", Server::handle);
    server.start();
  }

  private static void handle(HttpExchange ex) {
    try {
      String path = ex.getRequestURI().toString();
      String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      System.out.println("[server] " + ex.getRequestMethod() + " " + path + " " + body);
      byte[] out;
      String type = "application/json";
      if (path.equals("/")) {
        type = "text/html; charset=utf-8";
        out = "<p>Ray Checker: эта страница вызывает window.RayNative и ждёт rayResult(id, json).</p>"
            .getBytes(StandardCharsets.UTF_8);
      } else if (path.equals("/RayChecker.apk")) {
        type = "application/octet-stream";
        out = Files.readAllBytes(apk);
      } else if (path.equals("/version.json")) {
        StringBuilder hex = new StringBuilder();
        for (byte x : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(apk)))
          hex.append(String.format("%02x", x));
        out = new JSONObject().put("code", code).put("name", "1." + code)
            .put("notes", "Исправления").put("sha256", hex).toString().getBytes(StandardCharsets.UTF_8);
      } else if (path.equals("/api/rules?c=1")) {
        out = Files.readAllBytes(DATA.resolve("rules.json"));
      } else if (path.startsWith("/api/")) {
        out = api(path.substring(5), new JSONObject(body)).toString().getBytes(StandardCharsets.UTF_8);
      } else {
        ex.sendResponseHeaders(404, -1);
        return;
      }
      ex.getResponseHeaders().set("Content-Type", type);
      ex.sendResponseHeaders(200, out.length);
      ex.getResponseBody().write(out);
    } catch (Exception e) {
      e.printStackTrace();
      try { ex.sendResponseHeaders(500, -1); } catch (Exception ignored) {}
    } finally {
      ex.close();
    }
  }

  private static synchronized JSONObject api(String name, JSONObject in) throws Exception {
    JSONObject res = new JSONObject().put("ok", true);
    switch (name) {
      case "challenge": {
        String rent = in.optString("rentCode");
        if (!rents.has(rent)) return fail("неизвестный код аренды");
        byte[] b = new byte[16];
        new SecureRandom().nextBytes(b);
        StringBuilder nonce = new StringBuilder();
        for (byte x : b) nonce.append(String.format("%02x", x));
        nonces.put(nonce.toString(), rent);
        return res.put("nonce", nonce);
      }
      case "submit": {
        String rent = in.optString("rentCode");
        // A nonce is good once, and only for the code it was issued to.
        if (!rent.equals(nonces.remove(in.optString("nonce")))) return fail("неверный nonce");
        if (new JSONObject(in.optString("payload")).optBoolean("zone"))
          res.put("zone", rents.getJSONObject(rent).getString("token"));
        return res;
      }
      case "zone": {
        String rent = in.optString("rent");
        JSONObject r = rents.optJSONObject(rent);
        if (r == null || !r.optString("token").equals(in.optString("token"))) return fail("неверный токен");
        states.put(rent, in.optString("state"));
        return res.put("sync", r.optBoolean("sync")).put("re", r.optString("re"))
            .put("end", r.optBoolean("end"));
      }
      case "report":
        reports.add(in);
        return res;
      default:
        return fail("нет такого запроса");
    }
  }

  private static JSONObject fail(String error) throws Exception {
    return new JSONObject().put("ok", false).put("error", error);
  }
}
