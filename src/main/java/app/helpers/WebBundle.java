/*
 * Keeps an offline copy of a website's files and serves them to a WebView when the device has no
 * internet. refreshBundle reads the live service worker's cache name and precache list. It
 * downloads those files, plus assets the index page links to, into a temporary directory, then
 * writes a manifest and a marker and renames the directory into place. loadBundle chooses between
 * the copy packaged in the app's assets and the downloaded copy by build time. interceptRequest
 * then answers matching WebView requests from the chosen bundle. Paths are site-absolute, begin
 * with '/', and serve as both manifest keys and file names inside a bundle directory.
 */
package app.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public final class WebBundle {
    public static final Object lock = new Object();
    /**
     * Base URL that fetchFromSite downloads from; refreshBundle reads it from the "site_url"
     * setting, and unset it is the site's own.
     */
    public static String siteUrl = "https://www.frontdesk.example";
    public final Context appContext;
    public final AssetManager assets;
    public final boolean debug;
    /**
     * Null means files are read from the packaged assets under web/; otherwise they are read from
     * this directory by site path.
     */
    public final File directory;
    public final boolean fromDisk;
    public final String builtAt;
    /**
     * Maps each site path in the manifest, such as /js/app.js, to its MIME type; interceptRequest
     * serves only paths listed here, so these keys decide what works offline.
     */
    public final HashMap<String, String> fileTypes = new HashMap<>();
    public final String version;

    /**
     * The manifest must hold a string version and a files object, or a JSONException propagates.
     * builtAt defaults to empty, which sorts below any timestamp in loadBundle, and an entry
     * without a type is served as application/octet-stream.
     */
    public WebBundle(Context context, File directory, JSONObject manifest, boolean fromDisk) throws JSONException {
        this.appContext = context.getApplicationContext();
        this.assets = context.getAssets();
        // The debuggable flag only gates logging.
        this.debug = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        this.directory = directory;
        this.fromDisk = fromDisk;
        this.version = manifest.getString("version");
        this.builtAt = manifest.optString("builtAt", "");
        JSONObject files = manifest.getJSONObject("files");
        Iterator<String> keys = files.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            this.fileTypes.put(key, files.getJSONObject(key).optString("type", "application/octet-stream"));
        }
    }

    /**
     * Children are deleted before their parent because File.delete fails on a non-empty directory;
     * a null or missing file is a no-op and failed deletes are ignored.
     */
    public static void deleteRecursively(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    /**
     * Returns the whole body of one site path, throwing on any status other than 200 and on the
     * 8-second connect or 15-second read timeouts.
     */
    public static byte[] fetchFromSite(String path) throws Exception {
        // Appends a millisecond cache-busting parameter so no cache can hand back a stale copy;
        // /sw.js becomes /sw.js?cb=<now>, while /a?x=1 gets &cb= instead.
        String address = siteUrl + path + (path.contains("?") ? "&" : "?") + "cb=" + System.currentTimeMillis();
        HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(address).openConnection();
        httpURLConnection.setConnectTimeout(8000);
        httpURLConnection.setReadTimeout(15000);
        httpURLConnection.setRequestProperty("Cache-Control", "no-cache");
        httpURLConnection.setRequestProperty("User-Agent", "CallPilotAndroid/2.4.2 bundle-update");
        try {
            if (httpURLConnection.getResponseCode() != 200) {
                throw new Exception("HTTP " + httpURLConnection.getResponseCode() + " " + path);
            }
            byte[] body = readAll(httpURLConnection.getInputStream());
            // The connection is disconnected on both the success and the failure path before
            // returning or rethrowing.
            httpURLConnection.disconnect();
            return body;
        } catch (Throwable failure) {
            httpURLConnection.disconnect();
            throw failure;
        }
    }

    /**
     * The path must start with '/', so /index.html opens web/index.html from assets in streaming
     * mode, or index.html under the bundle directory; the caller closes the stream.
     */
    public final InputStream openStream(String path) throws IOException {
        if (this.directory != null) {
            return new FileInputStream(new File(this.directory, path));
        }
        return this.assets.open("web" + path, AssetManager.ACCESS_STREAMING);
    }

    /**
     * Reads to the end and always closes the stream, even when a read throws; a failure while
     * closing is attached as suppressed to the original error.
     */
    public static byte[] readAll(InputStream inputStream) throws IOException {
        try {
            // available() only sizes the initial buffer, with a floor of 1024 bytes.
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(Math.max(1024, inputStream.available()));
            byte[] buffer = new byte[16384];
            while (true) {
                int read = inputStream.read(buffer);
                if (read > 0) {
                    byteArrayOutputStream.write(buffer, 0, read);
                } else {
                    byte[] byteArray = byteArrayOutputStream.toByteArray();
                    inputStream.close();
                    return byteArray;
                }
            }
        } catch (Throwable failure) {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Throwable closeFailure) {
                    failure.addSuppressed(closeFailure);
                }
            }
            throw failure;
        }
    }

    /**
     * Throws on network failure or an incomplete download, leaving partial work in web/tmp for the
     * next run to wipe.
     */
    public static void refreshBundle(Context context, String currentVersion) throws Exception {
        long now = System.currentTimeMillis();
        SharedPreferences prefs = ViewFactory.getPrefs(context);
        siteUrl = prefs.getString("site_url", "https://www.frontdesk.example");
        // Checks the live site at most every five minutes
        if (now - prefs.getLong("web_checked", 0L) < 300000) {
            return;
        }
        // The live version is the cache name in the service worker; e.g. const CACHE = "app-v7"
        // yields app-v7. Without such a line the method returns at once.
        String serviceWorker = new String(fetchFromSite("/sw.js"), StandardCharsets.UTF_8);
        Matcher matcher = Pattern.compile("const CACHE = \"([^\"]+)\"").matcher(serviceWorker);
        if (!matcher.find()) {
            return;
        }
        String liveVersion = matcher.group(1);
        // The check time is stored only after a cache name is found, so a failed fetch or a script
        // without one lets the next call try again immediately.
        prefs.edit().putLong("web_checked", now).apply();
        if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            Log.d("AMBundle", "live=" + liveVersion + " current=" + currentVersion);
        }
        if (liveVersion.equals(currentVersion)) {
            return;
        }
        // A downloaded copy of this same version with a recorded directory means the update is
        // already on disk, so it is not fetched twice.
        if (liveVersion.equals(prefs.getString("web_version", "")) && !prefs.getString("web_dir", "").isEmpty()) {
            return;
        }
        Set<String> paths = new LinkedHashSet<>();
        // The list runs from the first PRECACHE in the script to the next '];', and every quoted
        // string starting with '/' inside it counts; e.g. PRECACHE = ["/", "/js/app.js"]; gives
        // /index.html and /js/app.js, since the root is stored as the index page.
        int precacheStart = serviceWorker.indexOf("PRECACHE");
        int precacheEnd = serviceWorker.indexOf("];", precacheStart);
        Set<String> precached = new LinkedHashSet<>();
        if (precacheStart >= 0 && precacheEnd > precacheStart) {
            Matcher pathMatcher = Pattern.compile("\"(/[^\"]*)\"").matcher(serviceWorker.substring(precacheStart, precacheEnd));
            while (pathMatcher.find()) {
                String path = pathMatcher.group(1).equals("/") ? "/index.html" : pathMatcher.group(1);
                precached.add(path);
                paths.add(path);
            }
        }
        // Fewer than 20 precache paths, including when no list is found, abandons the update
        // without an error.
        if (precached.size() < 20) {
            return;
        }
        // Paths from the current bundle are added so that files dropped from the new list are
        // still refetched; the LinkedHashSet keeps precache order first and drops duplicates.
        WebBundle currentBundle = loadBundle(context);
        if (currentBundle != null) {
            paths.addAll(currentBundle.fileTypes.keySet());
        }
        // The service worker itself is never stored, in line with interceptRequest refusing to
        // serve /sw.js.
        paths.remove("/sw.js");
        File webDir = new File(context.getFilesDir(), "web");
        File tmpDir = new File(webDir, "tmp");
        // A tmp directory left by an earlier failed run is wiped first, so stale files can't mix
        // into the new bundle.
        deleteRecursively(tmpDir);
        tmpDir.mkdirs();
        JSONObject files = new JSONObject();
        for (String path : paths) {
            // Precached paths are required and abort the whole update if their download fails;
            // paths inherited only from the old bundle are skipped on failure.
            writeBundleEntry(tmpDir, path, files, precached.contains(path));
        }
        // Also fetches assets that the downloaded index page links to
        File indexFile = new File(tmpDir, "index.html");
        if (indexFile.exists()) {
            // Matches a site path under js, css, img, icons, fonts or audio with one of the listed
            // extensions, when it follows a quote, parenthesis or equals sign; e.g.
            // src="/js/vendor.js" yields /js/vendor.js. Already recorded paths are skipped, and
            // these downloads are optional.
            Pattern assetPattern = Pattern.compile("[\"'(=]\\s*(/(?:js|css|img|icons|fonts|audio)/[A-Za-z0-9_\\-./]+\\.(?:js|css|svg|png|jpg|woff2|mp3))");
            Matcher assetMatcher = assetPattern.matcher(new String(readAll(new FileInputStream(indexFile)), StandardCharsets.UTF_8));
            while (assetMatcher.find()) {
                if (!files.has(assetMatcher.group(1))) {
                    writeBundleEntry(tmpDir, assetMatcher.group(1), files, false);
                }
            }
        }
        // A bundle is published only if it contains at least the index page and /js/app.js.
        if (!files.has("/index.html") || !files.has("/js/app.js")) {
            throw new Exception("incomplete");
        }
        // builtAt uses a fixed-width UTC format, so loadBundle can order builds by plain string
        // comparison.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        writeFile(new File(tmpDir, "bundle-manifest.json"), new JSONObject().put("version", liveVersion).put("builtAt", simpleDateFormat.format(new Date())).put("files", files).toString().getBytes(StandardCharsets.UTF_8));
        // The .ok marker is written after every file and the manifest, each synced by writeFile,
        // so loadBundle treats a directory without it as incomplete.
        writeFile(new File(tmpDir, ".ok"), new byte[]{1});
        // The name comes from this run's start time, so each update gets a fresh directory and the
        // rename can't collide with the bundle in use.
        String dirName = "v" + now;
        if (!tmpDir.renameTo(new File(webDir, dirName))) {
            throw new Exception("rename");
        }
        // Preferences point at the new directory only after the rename has succeeded.
        prefs.edit().putString("web_dir", dirName).putString("web_version", liveVersion).apply();
        if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            Log.d("AMBundle", "update ready " + liveVersion + " files=" + files.length());
        }
        // Everything else under web, including the previous bundle directory, is then deleted.
        File[] entries = webDir.listFiles();
        if (entries != null) {
            for (File entry : entries) {
                if (!entry.getName().equals(dirName)) {
                    deleteRecursively(entry);
                }
            }
        }
    }

    /**
     * Returns the newer of the packaged bundle and the downloaded one, or null if neither can be
     * read; every error is swallowed.
     */
    public static WebBundle loadBundle(Context context) {
        WebBundle assetBundle = null;
        try {
            // A missing or unreadable asset manifest leaves assetBundle null instead of failing.
            assetBundle = new WebBundle(context, null, new JSONObject(new String(readAll(context.getAssets().open("web/bundle-manifest.json")), StandardCharsets.UTF_8)), false);
        } catch (Exception ignored) {
        }
        try {
            String dirName = ViewFactory.getPrefs(context).getString("web_dir", "");
            if (!dirName.isEmpty()) {
                File bundleDir = new File(new File(context.getFilesDir(), "web"), dirName);
                File manifestFile = new File(bundleDir, "bundle-manifest.json");
                // A downloaded directory counts only when both its marker and its manifest exist.
                if (new File(bundleDir, ".ok").exists() && manifestFile.exists()) {
                    WebBundle diskBundle = new WebBundle(context, bundleDir, new JSONObject(new String(readAll(new FileInputStream(manifestFile)), StandardCharsets.UTF_8)), true);
                    // The disk copy wins only when there is no asset bundle or its builtAt is
                    // strictly later; on equal timestamps the packaged copy is used.
                    if (assetBundle == null || diskBundle.builtAt.compareTo(assetBundle.builtAt) > 0) {
                        return diskBundle;
                    }
                }
                // A recorded directory that is incomplete or not newer is forgotten and the whole
                // web directory removed, so refreshBundle will download that version again. An
                // exception while reading the disk copy skips this cleanup and falls back to the
                // asset bundle.
                ViewFactory.getPrefs(context).edit().remove("web_dir").remove("web_version").apply();
                deleteRecursively(new File(context.getFilesDir(), "web"));
            }
        } catch (Exception ignored) {
        }
        return assetBundle;
    }

    /**
     * Stores one path under dir and records its MIME type and size in files. A failed download
     * throws when required; otherwise it returns with files unchanged, so later files.has checks
     * treat the path as absent.
     */
    public static void writeBundleEntry(File dir, String path, JSONObject files, boolean required) throws Exception {
        byte[] fetched;
        byte[] bytes;
        try {
            // The index page is requested as the site root.
            fetched = fetchFromSite(path.equals("/index.html") ? "/" : path);
        } catch (Exception e) {
            if (required) {
                throw e;
            }
            return;
        }
        if (path.endsWith(".html")) {
            // Strips Cloudflare scripts and restores its obfuscated e-mail addresses
            String html = new String(fetched, StandardCharsets.UTF_8).replaceAll("<script[^>]*src=\"/cdn-cgi/[^\"]*\"[^>]*></script>", "");
            // Each protected-address link becomes a mailto link holding the decoded address;
            // quoteReplacement stops a '$' or '\' in the address from being read as a group
            // reference.
            Matcher matcher = Pattern.compile("href=\"/cdn-cgi/l/email-protection#([0-9a-f]+)\"").matcher(html);
            StringBuffer stringBuffer = new StringBuffer();
            while (matcher.find()) {
                matcher.appendReplacement(stringBuffer, Matcher.quoteReplacement("href=\"mailto:" + decodeCfEmail(matcher.group(1)) + "\""));
            }
            matcher.appendTail(stringBuffer);
            // Spans holding a protected address are replaced by the decoded address as plain text,
            // working on the output of the link pass.
            Matcher spanMatcher = Pattern.compile("<span class=\"__cf_email__\" data-cfemail=\"([0-9a-f]+)\">[^<]*</span>").matcher(stringBuffer.toString());
            StringBuffer spanBuffer = new StringBuffer();
            while (spanMatcher.find()) {
                spanMatcher.appendReplacement(spanBuffer, Matcher.quoteReplacement(decodeCfEmail(spanMatcher.group(1))));
            }
            spanMatcher.appendTail(spanBuffer);
            bytes = spanBuffer.toString().getBytes(StandardCharsets.UTF_8);
        } else {
            bytes = fetched;
        }
        File target = new File(dir, path);
        // Nested paths such as /js/app.js need their parent directories created under dir first.
        target.getParentFile().mkdirs();
        writeFile(target, bytes);
        // The extension is the text after the last '.', e.g. /img/logo.png gives png. A
        // path without a dot yields the whole path and falls to the default type, as does any
        // unlisted extension.
        String extension = path.substring(path.lastIndexOf('.') + 1);
        String mimeType = "application/octet-stream";
        switch (extension) {
            case "css":
                mimeType = "text/css";
                break;
            case "html":
                mimeType = "text/html";
                break;
            case "ico":
                mimeType = "image/x-icon";
                break;
            case "jpg":
                mimeType = "image/jpeg";
                break;
            case "js":
                mimeType = "application/javascript";
                break;
            case "json":
                mimeType = "application/json";
                break;
            case "mp3":
                mimeType = "audio/mpeg";
                break;
            case "png":
                mimeType = "image/png";
                break;
            case "svg":
                mimeType = "image/svg+xml";
                break;
            case "woff2":
                mimeType = "font/woff2";
                break;
            case "webmanifest":
                mimeType = "application/manifest+json";
                break;
        }
        // The recorded size is that of the stored bytes, after any HTML rewriting.
        files.put(path, new JSONObject().put("type", mimeType).put("size", bytes.length));
    }

    /**
     * Overwrites the file and syncs it to storage before closing, so the bytes are on disk before
     * refreshBundle writes the marker and renames; the stream is closed on failure too.
     */
    public static void writeFile(File file, byte[] data) throws IOException {
        FileOutputStream fileOutputStream = new FileOutputStream(file);
        try {
            fileOutputStream.write(data);
            fileOutputStream.getFD().sync();
            fileOutputStream.close();
        } catch (Throwable failure) {
            try {
                fileOutputStream.close();
            } catch (Throwable closeFailure) {
                failure.addSuppressed(closeFailure);
            }
            throw failure;
        }
    }

    /**
     * Returns null, letting the WebView use the network, unless the device is offline and the
     * request is a GET over https to the site's host for a path in this bundle; any exception also
     * yields null.
     */
    public final WebResourceResponse interceptRequest(WebResourceRequest webResourceRequest) {
        WebResourceResponse webResourceResponse = null;
        try {
            Uri url = webResourceRequest.getUrl();
            if (url != null && "GET".equalsIgnoreCase(webResourceRequest.getMethod()) && "https".equals(url.getScheme()) && "www.frontdesk.example".equals(url.getHost())) {
                boolean online;
                try {
                    // Online means the active network has the internet capability. No active
                    // network counts as offline, while a missing ConnectivityManager or a failure
                    // here counts as online.
                    ConnectivityManager connectivityManager = this.appContext.getSystemService(ConnectivityManager.class);
                    if (connectivityManager != null) {
                        Network activeNetwork = connectivityManager.getActiveNetwork();
                        NetworkCapabilities networkCapabilities = activeNetwork != null ? connectivityManager.getNetworkCapabilities(activeNetwork) : null;
                        online = networkCapabilities != null && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                    } else {
                        online = true;
                    }
                } catch (Throwable ignored) {
                    online = true;
                }
                // Serves from the bundle only while there is no internet connection
                if (!online) {
                    String path = url.getPath();
                    // Empty paths and paths containing '..' are left to the network.
                    if (path != null && !path.isEmpty() && !path.contains("..")) {
                        String resolvedPath;
                        if (path.equals("/")) {
                            resolvedPath = "/index.html";
                        } else {
                            // Folder-style paths resolve to an index page: / and /help/ map to
                            // index.html inside that folder, and /help maps to /help/index.html
                            // only when /help itself isn't in the bundle.
                            resolvedPath = path.endsWith("/") ? path + "index.html" : (!this.fileTypes.containsKey(path) && this.fileTypes.containsKey(path + "/index.html")) ? path + "/index.html" : path;
                        }
                        String mimeType = this.fileTypes.get(resolvedPath);
                        // Paths missing from the manifest, and /sw.js even when listed, fall
                        // through to the network.
                        if (mimeType != null && !resolvedPath.equals("/sw.js")) {
                            boolean isHtml = mimeType.startsWith("text/html");
                            HashMap<String, String> map = new HashMap<>();
                            map.put("Cache-Control", "no-cache");
                            // Every local response is marked no-cache and tagged with the bundle
                            // version in X-AM-Bundle.
                            map.put("X-AM-Bundle", this.version);
                            if (isHtml && resolvedPath.equals("/index.html")) {
                                String html = new String(readAll(openStream(resolvedPath)), StandardCharsets.UTF_8);
                                // Only the root index page is rewritten: the script goes right
                                // after the first <head> tag, found case-insensitively and 6
                                // characters long, or at the very start when there is none.
                                int headIndex = html.toLowerCase(Locale.ROOT).indexOf("<head>");
                                // Unregisters the site's service worker and clears its caches in the bundled page
                                String script = "<script>window.__AM_BUNDLE=" + JSONObject.quote(this.version) + ";(function(){try{var s=navigator.serviceWorker;if(!s)return;s.getRegistrations().then(function(r){r.forEach(function(x){x.unregister();});}).catch(function(){});try{Object.defineProperty(s,'register',{configurable:true,value:function(){return Promise.resolve(undefined);}});}catch(e){}try{if(window.caches)caches.keys().then(function(k){k.forEach(function(n){if(n.indexOf('veltania-app')===0||n.indexOf('moosehq-app')===0)caches.delete(n);});});}catch(e){}}catch(e){}})();</script>";
                                // The script also exposes the version as window.__AM_BUNDLE and
                                // replaces serviceWorker.register with a no-op that resolves to
                                // undefined, so the page can't register a worker again.
                                if (headIndex >= 0) {
                                    int insertAt = headIndex + 6;
                                    html = html.substring(0, insertAt) + script + html.substring(insertAt);
                                } else {
                                    html = script + html;
                                }
                                webResourceResponse = new WebResourceResponse("text/html", "utf-8", 200, "OK", map, new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8)));
                            } else {
                                // Text-like types are declared as UTF-8; binary types get a null
                                // encoding.
                                String encoding = (mimeType.startsWith("text/") || mimeType.contains("javascript") || mimeType.contains("json") || mimeType.contains("svg") || mimeType.contains("manifest")) ? "utf-8" : null;
                                Map<String, String> requestHeaders = webResourceRequest.getRequestHeaders();
                                String range = requestHeaders != null ? requestHeaders.get("Range") : null;
                                // Ranges are honoured only for audio, by reading the whole file
                                // into memory and slicing it.
                                if (range != null && mimeType.startsWith("audio/")) {
                                    byte[] data = readAll(openStream(resolvedPath));
                                    Matcher matcher = Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range);
                                    if (matcher.find()) {
                                        // An empty start means 0 and an empty end means the last
                                        // byte, with end clamped to the file and a start past end
                                        // reset to 0. E.g. a 1000-byte file with bytes=200- gives
                                        // start 200, end 999, length 800 and Content-Range bytes
                                        // 200-999/1000.
                                        int start = matcher.group(1).isEmpty() ? 0 : Integer.parseInt(matcher.group(1));
                                        int end = matcher.group(2).isEmpty() ? data.length - 1 : Math.min(data.length - 1, Integer.parseInt(matcher.group(2)));
                                        if (start > end) {
                                            start = 0;
                                        }
                                        map.put("Accept-Ranges", "bytes");
                                        map.put("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
                                        int length = (end - start) + 1;
                                        map.put("Content-Length", String.valueOf(length));
                                        webResourceResponse = new WebResourceResponse(mimeType, encoding, 206, "Partial Content", map, new ByteArrayInputStream(data, start, length));
                                    }
                                }
                                // Without a Range header, or when it doesn't match bytes=a-b, the
                                // whole file is streamed with status 200; audio still advertises
                                // byte ranges.
                                if (webResourceResponse == null) {
                                    if (mimeType.startsWith("audio/")) {
                                        map.put("Accept-Ranges", "bytes");
                                    }
                                    webResourceResponse = new WebResourceResponse(mimeType, encoding, 200, "OK", map, openStream(resolvedPath));
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
        // In debuggable builds each intercepted request is logged as LOCAL with its status when
        // served from the bundle, or as NET otherwise.
        if (this.debug) {
            Log.d("AMBundle", (webResourceResponse != null ? "LOCAL " : "NET   ") + webResourceRequest.getUrl().getHost()
                    + webResourceRequest.getUrl().getPath() + (webResourceResponse != null ? " " + webResourceResponse.getStatusCode() : ""));
        }
        return webResourceResponse;
    }

    /** Decodes a Cloudflare-protected e-mail; the first hex byte is the XOR key. */
    public static String decodeCfEmail(String encoded) {
        // The key is parsed from the first two hex digits, then each following pair is XORed with
        // it; e.g. 2a4b gives key 0x2a and 0x4b ^ 0x2a = 0x61, the letter a. A trailing odd digit
        // is ignored, and non-hex input throws NumberFormatException.
        int key = Integer.parseInt(encoded.substring(0, 2), 16);
        StringBuilder sb = new StringBuilder();
        for (int i = 2; i + 1 < encoded.length(); i += 2) {
            sb.append((char) (Integer.parseInt(encoded.substring(i, i + 2), 16) ^ key));
        }
        return sb.toString();
    }
}
