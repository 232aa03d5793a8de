/*
 * Serves a temporary site directory through StandInServer and checks what the app does with it.
 * Launching MainActivity, or running a DeferredTask, must download the site into
 * files/web/<web_dir> with a bundle-manifest.json and an .ok marker. An update must be taken only
 * for a new version with a full precache list, and a failed download must leave the old bundle in
 * place. While offline, both the WebView client and ServiceWorkerInterceptor must answer the
 * site's GETs from the bundle. The "web_dir" preference records the current bundle directory and
 * stays empty until a download completes.
 */
package ca.veltania.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import app.helpers.DeferredTask;
import app.helpers.ServiceWorkerInterceptor;
import app.helpers.ViewFactory;
import app.helpers.WebBundle;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import stubs.StandInServer;

/** The offline copy of the site: its update from the site and its answers while offline. */
@RunWith(RobolectricTestRunner.class)
public class WebBundleTest {
    final Application app = RuntimeEnvironment.getApplication();
    Path site;
    String precache;
    StandInServer server;

    @Before
    public void serveSite() throws Exception {
        site = Files.createTempDirectory("site");
        // Port 0 lets the server pick any free port, and server.port() reads back the one it
        // chose.
        server = StandInServer.start(0, "tok", site);
        ViewFactory.getPrefs(app).edit().putString("site_url", "http://127.0.0.1:" + server.port()).commit();
        // The precache list is "/", "/js/app.js" and twenty images, 22 paths in all.
        StringBuilder list = new StringBuilder("\"/\", \"/js/app.js\"");
        for (int i = 0; i < 20; i++) {
            write("/img/" + i + ".png", "png" + i);
            list.append(", \"/img/").append(i).append(".png\"");
        }
        precache = list.toString();
        // sw.js carries the version name in CACHE and the path list in PRECACHE.
        writeSite("site-v2", precache);
        write("/js/app.js", "app()");
        write("/js/vendor.js", "vendor()");
        // "a@b.example", as the site's e-mail protection encodes it: key 0x2a, each byte XORed.
        StringBuilder protectedMail = new StringBuilder("2a");
        // Each character becomes two lowercase hex digits, placed after the hex of the key.
        for (char ch : "a@b.example".toCharArray()) protectedMail.append(String.format("%02x", ch ^ 0x2a));
        // The page references /js/vendor.js, which is missing from PRECACHE, and it has a
        // protected mail link. The download is expected to pick up the script and rewrite the link
        // to a mailto address.
        write("/index.html", "<html><head><script src=\"/js/vendor.js\"></script></head><body>"
                + "<a href=\"/cdn-cgi/l/email-protection#" + protectedMail + "\">mail</a></body></html>");
    }

    @After
    public void stop() {
        server.stop();
    }

    void write(String path, String text) throws Exception {
        // Dropping the leading slash makes resolve treat the path as relative, so "/img/0.png"
        // becomes img/0.png inside site instead of an absolute path.
        Path file = site.resolve(path.substring(1));
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    void writeSite(String cache, String precache) throws Exception {
        write("/sw.js", "const CACHE = \"" + cache + "\";\nconst PRECACHE = [" + precache + "];\n");
    }

    String webDir() {
        // An empty string means no bundle has been downloaded yet.
        return ViewFactory.getPrefs(app).getString("web_dir", "");
    }

    /** One more update check, as MainActivity's delayed task runs it, without the 5-minute wait. */
    void refresh(String currentVersion) {
        ViewFactory.getPrefs(app).edit().remove("web_checked").commit();
        // run() is called directly, so the check finishes on the test thread before refresh
        // returns.
        new DeferredTask(app, currentVersion, 1).run();
    }

    @Test
    public void launchDownloadsTheBundleThatTheNextLaunchServes() throws Exception {
        MainActivity first = MainActivityTest.launch("/");
        // The first launch has no bundle on disk yet, so it reports "apk" as its version.
        assertEquals("apk", first.updateBundle.version);
        MainActivityTest.idle(1500);
        // Waits until the background download records its directory in web_dir.
        DutyServiceTest.await("the bundle download", () -> !webDir().isEmpty());

        File dir = new File(app.getFilesDir(), "web/" + webDir());
        assertTrue(new File(dir, ".ok").exists());
        JSONObject files = new JSONObject(new String(Files.readAllBytes(new File(dir, "bundle-manifest.json").toPath()),
                StandardCharsets.UTF_8)).getJSONObject("files");
        // The 22 precache paths plus /js/vendor.js make 23 entries.
        assertEquals(23, files.length());   // the precache list, plus /js/vendor.js from the index page
        assertEquals("text/html", files.getJSONObject("/index.html").getString("type"));
        String index = new String(Files.readAllBytes(new File(dir, "index.html").toPath()), StandardCharsets.UTF_8);
        assertTrue(index, index.contains("href=\"mailto:a@b.example\""));
        // Only the new bundle's directory remains under web.
        assertArrayEquals(new String[]{webDir()}, new File(app.getFilesDir(), "web").list());

        MainActivity next = MainActivityTest.launch("/");
        // The next launch loads the bundle from disk. Its version is the CACHE value from sw.js,
        // and the page can read it through the AMAndroid bridge.
        assertTrue(next.updateBundle.fromDisk);
        assertEquals("site-v2", next.updateBundle.version);
        assertEquals("site-v2", ((Bridge) shadowOf(next.webView).getJavascriptInterface("AMAndroid")).bundleVersion());
    }

    @Test
    public void updatesOnlyANewCompleteSiteAndKeepsTheOldBundleOnFailure() throws Exception {
        // The site still names site-v2, the version passed in as current, so nothing is
        // downloaded.
        refresh("site-v2");
        assertEquals("the site names the current version", "", webDir());
        // This is a new version, but it lists only two paths, so it is rejected.
        writeSite("site-v3", "\"/\", \"/js/app.js\"");
        refresh("apk");
        assertEquals("fewer than 20 paths", "", webDir());

        writeSite("site-v3", precache);
        refresh("apk");
        String good = webDir();
        assertEquals("site-v3", WebBundle.loadBundle(app).version);

        writeSite("site-v4", precache);
        // With app.js gone the site-v4 download cannot complete. The earlier directory and its
        // version have to stay.
        Files.delete(site.resolve("js/app.js"));
        refresh("site-v3");
        assertEquals(good, webDir());
        assertEquals("site-v3", WebBundle.loadBundle(app).version);
    }

    static String body(WebResourceResponse r) throws Exception {
        // readAllBytes drains the stream, so each response body can be read only once.
        return new String(r.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void offlineTheBundleAnswersTheSitesGetsForTheWebViewAndItsServiceWorkers() throws Exception {
        // A downloaded bundle, as refreshBundle leaves it.
        File dir = new File(app.getFilesDir(), "web/v1");
        new File(dir, "help").mkdirs();
        new File(dir, "audio").mkdirs();
        WebBundle.writeFile(new File(dir, "index.html"), "<html><HEAD><title>t</title></head></html>".getBytes(StandardCharsets.UTF_8));
        WebBundle.writeFile(new File(dir, "help/index.html"), "help".getBytes(StandardCharsets.UTF_8));
        WebBundle.writeFile(new File(dir, "audio/ring.mp3"), new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9});
        WebBundle.writeFile(new File(dir, "sw.js"), "sw".getBytes(StandardCharsets.UTF_8));
        JSONObject files = new JSONObject()
                .put("/index.html", new JSONObject().put("type", "text/html"))
                .put("/help/index.html", new JSONObject().put("type", "text/html"))
                .put("/audio/ring.mp3", new JSONObject().put("type", "audio/mpeg"))
                .put("/sw.js", new JSONObject().put("type", "application/javascript"));
        // The manifest gives each served path its MIME type, and its version is the one the launch
        // reports.
        WebBundle.writeFile(new File(dir, "bundle-manifest.json"), new JSONObject().put("version", "site-v9")
                .put("builtAt", "2026-12-01T00:00:00Z").put("files", files).toString().getBytes(StandardCharsets.UTF_8));
        // The .ok marker and the web_dir preference together point the app at v1.
        WebBundle.writeFile(new File(dir, ".ok"), new byte[]{1});
        ViewFactory.getPrefs(app).edit().putString("web_dir", "v1").commit();

        MainActivity a = MainActivityTest.launch("/");
        assertEquals("site-v9", a.updateBundle.version);
        WebViewClient client = shadowOf(a.webView).getWebViewClient();
        ServiceWorkerInterceptor worker = new ServiceWorkerInterceptor(a);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network makes the app treat the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);

        String site = MainActivityTest.SITE;
        // The range is inclusive: bytes 2 to 5 are four bytes of the ten-byte file, hence status
        // 206 and "bytes 2-5/10".
        Map<String, String> range = Map.of("Range", "bytes=2-5");
        List<Function<WebResourceRequest, WebResourceResponse>> answerers =
                List.of(r -> client.shouldInterceptRequest(a.webView, r), worker::shouldInterceptRequest);
        // The same requests go through both the page's WebViewClient and the service worker
        // interceptor, and the two must answer alike.
        for (Function<WebResourceRequest, WebResourceResponse> answer : answerers) {
            WebResourceResponse index = answer.apply(Fakes.request("GET", site, null));
            assertEquals("site-v9", index.getResponseHeaders().get("X-AM-Bundle"));
            // The script is inserted right after the uppercase <HEAD> tag, so the head match does
            // not depend on case.
            assertTrue(body(index).startsWith("<html><HEAD><script>window.__AM_BUNDLE=\"site-v9\";"));
            assertEquals("help", body(answer.apply(Fakes.request("GET", site + "help/", null))));
            // "help/" and "help" both resolve to help/index.html.
            assertEquals("help", body(answer.apply(Fakes.request("GET", site + "help", null))));

            WebResourceResponse audio = answer.apply(Fakes.request("GET", site + "audio/ring.mp3", range));
            assertEquals(206, audio.getStatusCode());
            assertEquals("audio/mpeg", audio.getMimeType());
            assertEquals("bytes 2-5/10", audio.getResponseHeaders().get("Content-Range"));
            assertArrayEquals(new byte[]{2, 3, 4, 5}, audio.getData().readAllBytes());

            // The following return null: a POST, another host, sw.js (even though the manifest
            // lists it), and a path that climbs out with "..".
            assertNull(answer.apply(Fakes.request("POST", site, null)));
            assertNull(answer.apply(Fakes.request("GET", "https://cdn.frontdesk.example/", null)));
            assertNull(answer.apply(Fakes.request("GET", site + "sw.js", null)));
            assertNull(answer.apply(Fakes.request("GET", site + "help/../index.html", null)));
        }

        shadowOf(cm).setActiveNetworkInfo(online);
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), internet);
        // Once a network with internet capability is active, the client returns null and leaves
        // the request to the network.
        assertNull("online", client.shouldInterceptRequest(a.webView, Fakes.request("GET", site, null)));
    }
}
