/*
 * Runs one of three jobs picked by the mode given at construction, and casts the stored context to
 * the component that mode expects. Mode 0 closes an AlertActivity, mode 1 runs the DutyService
 * long-poll loop, and any other mode shows a test call alert from SetupActivity. The poll loop
 * reads the saved cursor and the service's active call ids and requests events from the server. It
 * passes each event to Notifications.handleEvent, saves the new cursor and hands the live list to
 * syncCalls. A failed request waits on the service's lock with a doubling delay, so a notify on
 * that lock cuts the wait short.
 */
package app.helpers;

import android.content.Context;
import android.content.ContextWrapper;
import android.net.Uri;
import android.text.TextUtils;

import ca.veltania.app.AlertActivity;
import ca.veltania.app.DutyService;
import ca.veltania.app.SetupActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BackgroundTask implements Runnable {
        /**
         * Picks the branch in run. The context must be the matching type (AlertActivity for 0,
         * DutyService for 1, SetupActivity otherwise), or the cast in run throws
         * ClassCastException.
         */
        public final int mode;
        public final ContextWrapper context;

        public BackgroundTask(ContextWrapper context, int mode) {
                this.mode = mode;
                this.context = context;
        }

        @Override
        public final void run() {
                switch (this.mode) {
                        case 0:
                                ((AlertActivity)this.context).finish();
                                break;
                        case 1:
                                DutyService dutyService = (DutyService)this.context;

                                // Delay after a failed request. It starts at 3 s and doubles per
                                // failure up to 60 s (3, 6, 12, 24, 48, 60), and every successful
                                // poll resets it.
                                long waitTime = 3000L;
                                // The loop runs until the service marks itself destroyed, or until
                                // the break below when the token is empty.
                                while (!dutyService.destroyed) {
                                        String token = ViewFactory.getToken(dutyService);

                                        // An empty token means signed out, including after a 401
                                        // has cleared it further down. The loop updates the
                                        // notification, stops the service and exits without making
                                        // another request.
                                        if (token.isEmpty()) {
                                                dutyService.updateNotification("Signed out", "Open RelayHQ and sign in to get call and text alerts.");
                                                dutyService.stopSelf();
                                                break;
                                        }

                                        try {
                                                // The cursor is kept in the "am" preferences, so it
                                                // survives a restart; -1 means no cursor has been
                                                // saved yet.
                                                long after = dutyService.getApplicationContext().getSharedPreferences("am", Context.MODE_PRIVATE).getLong("cursor", -1L);

                                                ArrayList<String> sortedKeys = new ArrayList<>(dutyService.activeCallIds);

                                                // Sorting makes the query string independent of the
                                                // set's iteration order, so the same active calls
                                                // always produce the same live value.
                                                Collections.sort(sortedKeys);
                                                String live = TextUtils.join(",", sortedKeys);

                                                // Without a cursor the request is a plain baseline
                                                // (after=-1, with no wait or live list). Otherwise
                                                // it sends the cursor, wait=25 and the URL-encoded,
                                                // comma-joined sorted call ids.
                                                String params = after < 0 ? "?after=-1" : "?after=" + after + "&wait=25&live=" + Uri.encode(live);

                                                // The "api_url" setting points the poll at another
                                                // events server; unset, the service's own is used.
                                                String api = ViewFactory.getPrefs(dutyService).getString("api_url", "https://api.relaydesk.example");
                                                HttpURLConnection connection = (HttpURLConnection)(new URL(api + "/api/app/events" + params)).openConnection();

                                                connection.setConnectTimeout(15000);
                                                // The 45 s read timeout is longer than the wait=25
                                                // asked for in the query, so a held-open poll is not
                                                // cut off on the client side first.
                                                connection.setReadTimeout(45000);
                                                connection.setRequestProperty("Authorization", "Bearer " + token);
                                                connection.setRequestProperty("Accept", "application/json");
                                                connection.setRequestProperty("User-Agent", "RelaydeskAndroid/2.4.2");
                                                int code = connection.getResponseCode();

                                                // The token is cleared only if it is still the one
                                                // this request used, so a token saved in the
                                                // meantime is kept. The loop then restarts with no
                                                // backoff: it either stops on the empty token or
                                                // retries with the new one.
                                                if (code == 401) {
                                                        connection.disconnect();

                                                        if (token.equals(ViewFactory.getToken(dutyService)))
                                                                ViewFactory.saveToken(dutyService, "");

                                                        continue;
                                                }

                                                // Any other non-200 status is thrown, so it takes
                                                // the backoff path below.
                                                if (code != 200) {
                                                        connection.disconnect();
                                                        throw new Exception("http " + code);
                                                }

                                                InputStream is = connection.getInputStream();
                                                ByteArrayOutputStream responseBuffer = new ByteArrayOutputStream();
                                                byte[] buffer = new byte[8192];
                                                int read;

                                                // Reads the whole body into memory before it is
                                                // parsed as JSON; the stream and the connection are
                                                // released even when the read fails.
                                                try {
                                                        while ((read = is.read(buffer)) > 0)
                                                                responseBuffer.write(buffer, 0, read);
                                                } finally {
                                                        is.close();
                                                        connection.disconnect();
                                                }

                                                String response = responseBuffer.toString("UTF-8");
                                                JSONObject data = new JSONObject(response);

                                                // On a baseline request no events are alerted, so a
                                                // first run or a missing cursor does not replay old
                                                // events as new alerts.
                                                boolean baseline = after < 0;
                                                JSONArray events = data.optJSONArray("events");

                                                if (events != null && !baseline) {
                                                        for (int i = 0; i < events.length(); i++)
                                                                Notifications.handleEvent(dutyService, events.getJSONObject(i));
                                                }

                                                // If the response has no cursor, the old one is kept
                                                // but raised to at least 0, so the next request is a
                                                // normal poll and not another baseline. For example,
                                                // -1 becomes 0.
                                                after = data.optLong("cursor", Math.max(after, 0L));
                                                dutyService.getApplicationContext().getSharedPreferences("am", Context.MODE_PRIVATE).edit().putLong("cursor", after).apply();
                                                // Runs after the cursor is saved, so the live list
                                                // is synced even when the response carried no
                                                // events.
                                                dutyService.syncCalls(data.optJSONArray("live"), baseline);

                                                dutyService.updateNotification("On duty", "We'll pop up when a call or text comes in.");
                                                waitTime = 3000L; // reset backoff on success
                                                continue;
                                        } catch (Exception ignored) { }

                                        // If the service was destroyed during the request, the
                                        // loop skips the reconnecting notice and the wait.
                                        if (dutyService.destroyed)
                                                break;

                                        dutyService.updateNotification("Reconnecting", "Checking your connection. Alerts resume automatically.");
                                        // Waiting on the service's lock instead of sleeping lets
                                        // another thread end the delay early with a notify on that
                                        // lock.
                                        synchronized (dutyService.lock) {
                                                try {
                                                        dutyService.lock.wait(waitTime);
                                                } catch (InterruptedException ignored) { }
                                        }

                                        // Doubles the delay up to a 60 s cap; for example, 48 s
                                        // becomes 60 s, not 96 s.
                                        waitTime = Math.min(waitTime * 2L, 60000L);
                                }
                                break;
                        default:
                                // Any mode other than 0 or 1 lands here. It shows a test alert
                                // with a time-based id, so each test gets its own call id.
                                SetupActivity setupActivity = (SetupActivity)this.context;
                                Notifications.showCallAlert(setupActivity, "test" + System.currentTimeMillis(), "Test: RelayHQ is answering a call", "This is what a live call alert looks like.", "/#/live", true);
                                break;
                }
        }
}
