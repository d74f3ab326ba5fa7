/*
 * Runs the HTTP client against a local JDK HttpServer or HttpsServer on a loopback port. The
 * single handler records each request's headers, raw query and body in fields the tests check,
 * then answers by path: /moved paths redirect, /empty sends 204, /file sends a fixed 10000-byte
 * pattern and anything else echoes the method and body. HTTPS tests present certificates from
 * PKCS12 stores that keytool makes once per class. Each test starts its own server, and @After
 * stops it.
 */
package brasaria.tools.android.http;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import brasaria.tools.android.Network;

@RunWith(RobolectricTestRunner.class)
public class HttpTest {
  private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
  /**
   * Used for both stores and their keys; must match the -storepass passed to keytool.
   */
  private static final char[] PASSWORD = "secret".toCharArray();
  private static File trusted, untrusted;

  /**
   * Filled in start() with each index cast to a byte, so the pattern wraps every 256: index 300
   * holds 44.
   */
  private final byte[] file = new byte[10000];
  private HttpServer server;
  private String base;
  /**
   * Overwritten by every request the server handles, so after a followed redirect they describe
   * the final request, not the first.
   */
  private Headers seen;
  private String query, body;

  @BeforeClass
  public static void makeCertificates() throws Exception {
    File dir = Files.createTempDirectory("certs").toFile();
    trusted = new File(dir, "trusted.p12");
    untrusted = new File(dir, "untrusted.p12");
    keytool(trusted, "good", "ip:127.0.0.1");
    keytool(trusted, "other", "dns:other.host");
    keytool(untrusted, "good", "ip:127.0.0.1");
    // The default SSL context reads these properties when it is first built, so they are set here
    // before any client connects.
    System.setProperty("javax.net.ssl.trustStore", trusted.getPath());
    System.setProperty("javax.net.ssl.trustStorePassword", "secret");
    System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
  }

  private static void keytool(File store, String alias, String san) throws Exception {
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
        "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "secret",
        "-alias", alias, "-keyalg", "EC", "-dname", "CN=" + alias, "-ext", "SAN=" + san)
        .inheritIO().start();
    assertEquals(0, p.waitFor());
  }

  private void start(HttpServer s) throws Exception {
    for (int i = 0; i < file.length; i++) file[i] = (byte) i;
    server = s;
    server.createContext("/", ex -> {
      seen = ex.getRequestHeaders();
      query = ex.getRequestURI().getRawQuery();
      body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
      String path = ex.getRequestURI().getPath();
      if (path.startsWith("/moved")) {
        // /moved gives an absolute location, /moved/here one relative to itself
        ex.getResponseHeaders().set("Location", path.equals("/moved") ? base + "/echo" : "../echo");
        ex.sendResponseHeaders(302, -1);
      } else if (path.equals("/empty")) {
        ex.sendResponseHeaders(204, -1);
      } else {
        // An empty GET echoes "GET " with a trailing space; the string tests expect "GET" while
        // the raw proxy bytes keep the space.
        byte[] out = path.equals("/file") ? file : (ex.getRequestMethod() + " " + body).getBytes(UTF_8);
        ex.sendResponseHeaders(200, out.length);
        ex.getResponseBody().write(out);
      }
      ex.close();
    });
    server.start();
    boolean https = server instanceof HttpsServer;
    base = (https ? "https" : "http") + "://127.0.0.1:" + server.getAddress().getPort();
  }

  private void startHttp() throws Exception {
    start(HttpServer.create(new InetSocketAddress(LOOPBACK, 0), 0));
  }

  private void startHttps(File store, String alias) throws Exception {
    // Copies only the chosen alias into a fresh store, so the server can present just that one
    // certificate.
    KeyStore all = KeyStore.getInstance("PKCS12");
    all.load(new FileInputStream(store), PASSWORD);
    KeyStore one = KeyStore.getInstance("PKCS12");
    // Loading with null initializes an empty store; setKeyEntry throws on an uninitialized one.
    one.load(null, null);
    one.setKeyEntry(alias, all.getKey(alias, PASSWORD), PASSWORD, all.getCertificateChain(alias));
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(one, PASSWORD);
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(kmf.getKeyManagers(), null, null);
    HttpsServer s = HttpsServer.create(new InetSocketAddress(LOOPBACK, 0), 0);
    s.setHttpsConfigurator(new HttpsConfigurator(context));
    start(s);
  }

  @After
  public void stop() {
    if (server != null) server.stop(0);
  }

  private Brasaria_Go_Http http() {
    // Reports Wi-Fi as connected; the network headers checked in the GET test read 1 and WIFI from
    // it.
    Network.wifi();
    return new Brasaria_Go_Http(RuntimeEnvironment.getApplication());
  }

  /** Downloads base/file and returns the progress values the handler received. */
  private List<Integer> download(Brasaria_Go_Http http, File to) {
    List<Integer> progress = new ArrayList<>();
    Handler handler = new Handler(Looper.getMainLooper()) {
      @Override
      public void handleMessage(Message msg) {
        progress.add(msg.arg1);
      }
    };
    assertTrue(http.downLoadFiles(base + "/file", null, false, null, to, handler, 0));
    // Runs the progress messages queued on the main looper so the list is complete before
    // returning.
    shadowOf(Looper.getMainLooper()).idle();
    return progress;
  }

  @Test
  public void getSendsHeadersAndUnescapesUrl() throws Exception {
    startHttp();
    HashMap<String, String> headers = new HashMap<>();
    headers.put("X-Token", "t1");
    // The &amp; in the URL reaches the server as a plain &, giving the query a=1&b=2.
    assertEquals("GET", http().Get_HttpString(base + "/echo?a=1&amp;b=2", null, false, false, headers, 0));
    assertEquals("t1", seen.getFirst("X-Token"));
    assertEquals("1", seen.getFirst("workNetType"));
    assertEquals("WIFI", seen.getFirst("netWorkTypeName"));
    assertEquals("a=1&b=2", query);
  }

  @Test
  public void postsFormAndText() throws Exception {
    startHttp();
    Brasaria_Go_Http http = http();
    // With the form flag set the content type is form-urlencoded, and the non-ASCII body comes
    // back unchanged in UTF-8.
    assertEquals("POST 名=值&x=1", http.Get_HttpString(base + "/echo", "名=值&x=1", false, true, null, 0));
    assertEquals("application/x-www-form-urlencoded", seen.getFirst("Content-Type"));
    assertEquals("POST text", http.Get_HttpString(base + "/echo", "text", false, false, null, 0));
    assertEquals("text/plain", seen.getFirst("Content-Type"));
  }

  @Test
  public void getsBytesAndFollowsRedirect() throws Exception {
    startHttp();
    Brasaria_Go_Http http = http();
    assertArrayEquals(file, http.Get_HttpBytes(base + "/file", null, false, false, null, 0));
    assertEquals("GET", http.Get_HttpString(base + "/moved", null, false, false, null, 0));
    assertEquals("GET", http.Get_HttpString(base + "/moved/here", null, false, false, null, 0));
    assertEquals("GET", http.Get_HttpString(base, null, false, false, null, 0));
    // A 204 gives an empty string and an empty array, not null, which is kept for failures.
    assertEquals("", http.Get_HttpString(base + "/empty", null, false, false, null, 0));
    assertArrayEquals(new byte[0], http.Get_HttpBytes(base + "/empty", null, false, false, null, 0));
  }

  @Test
  public void downloadsToFileWithProgress() throws Exception {
    startHttp();
    File to = File.createTempFile("download", ".bin");
    List<Integer> progress = download(http(), to);
    assertArrayEquals(file, Files.readAllBytes(to.toPath()));
    assertTrue(progress.size() > 1);
    assertEquals(file.length, (int) progress.get(progress.size() - 1));
  }

  @Test
  public void failuresGiveNullAndDoNotStick() throws Exception {
    startHttp();
    Brasaria_Go_Http http = http();
    assertNull(http.Get_HttpString("", null, false, false, null, 0));
    int closed;
    // Binding and closing a socket yields a port that nothing listens on, so connections to it are
    // refused.
    try (ServerSocket s = new ServerSocket(0, 1, LOOPBACK)) {
      closed = s.getLocalPort();
    }
    assertNull(http.Get_HttpString("http://127.0.0.1:" + closed + "/", null, false, false, null, 0));
    assertFalse(http.downLoadFiles("http://127.0.0.1:" + closed + "/", null, false, null, null, null, 0));
    // The same client still works after the failures above.
    assertEquals("GET", http.Get_HttpString(base + "/echo", null, false, false, null, 0));
    // This socket accepts connections into its backlog but never answers, so only the timeout set
    // next ends the call.
    try (ServerSocket silent = new ServerSocket(0, 1, LOOPBACK)) {
      http.SetTimeOut(300);
      assertNull(http.Get_HttpString("http://127.0.0.1:" + silent.getLocalPort() + "/", null, false, false, null, 0));
    }
  }

  @Test
  public void proxyGetsSocketAndRealHost() throws Exception {
    startHttp();
    // The proxy is the local server and real.host is never resolved; the server sees it in both
    // Host and X-Online-Host.
    Brasaria_ClientProxy client = new Brasaria_ClientProxy();
    client.setProxy("127.0.0.1", server.getAddress().getPort());
    client.update("http://real.host/echo");
    client.SetGet();
    assertEquals("GET ", new String(client.call(), UTF_8));
    assertEquals("real.host", seen.getFirst("X-Online-Host"));
    assertEquals("real.host", seen.getFirst("Host"));
  }

  @Test
  public void httpsGetPostAndDownload() throws Exception {
    startHttps(trusted, "good");
    Brasaria_Go_Http http = http();
    assertEquals("GET", http.Get_HttpString(base + "/echo", null, false, false, null, 0));
    assertEquals("POST text", http.Get_HttpString(base + "/echo", "text", false, false, null, 0));
    assertEquals("GET", http.Get_HttpString(base + "/moved/here", null, false, false, null, 0));
    assertEquals("", http.Get_HttpString(base + "/empty", null, false, false, null, 0));
    File to = File.createTempFile("download", ".bin");
    List<Integer> progress = download(http, to);
    assertArrayEquals(file, Files.readAllBytes(to.toPath()));
    assertTrue(progress.size() > 1);
    assertEquals(file.length, (int) progress.get(progress.size() - 1));
  }

  @Test
  public void httpsRejectsUntrustedCertificate() throws Exception {
    startHttps(untrusted, "good");
    // A certificate outside the trust store gives null rather than an exception.
    assertNull(http().Get_HttpString(base + "/echo", null, false, false, null, 0));
  }

  @Test
  public void httpsRejectsCertificateForAnotherHost() throws Exception {
    startHttps(trusted, "other");
    assertNull(http().Get_HttpString(base + "/echo", null, false, false, null, 0));
  }
}
