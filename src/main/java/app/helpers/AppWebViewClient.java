/*
 * Drives the WebView's page lifecycle for MainActivity. For pages that MainActivity.isTrustedUrl
 * accepts, it injects scripts that remove service workers and caches with certain name prefixes,
 * mirror a localStorage token to the AMAndroid bridge, add a native alert settings card, and can
 * click a pending "Take over" button. Every finished page then marks the splash ready and hides
 * it. Requests are answered from activity.updateBundle when one exists. Navigation the check
 * rejects is sent to the clipboard or an external app, or blocked, and a crashed renderer makes
 * the activity rebuild itself.
 */
package app.helpers;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import ca.veltania.app.MainActivity;

public final class AppWebViewClient extends WebViewClient {
    public final MainActivity activity;

    public AppWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // At page start, existing service-worker registrations are unregistered and
        // navigator.serviceWorker.register is replaced with a no-op that resolves undefined,
        // before page scripts can register again. Cache Storage entries whose names start with
        // either listed prefix are also deleted. Each step is wrapped in try/catch, so a missing
        // API skips that step and nothing else.
        if (MainActivity.isTrustedUrl(Uri.parse(url)))
            view.evaluateJavascript("(function(){try{var s=navigator.serviceWorker;if(!s)return;s.getRegistrations().then(function(r){r.forEach(function(x){x.unregister();});}).catch(function(){});try{Object.defineProperty(s,'register',{configurable:true,value:function(){return Promise.resolve(undefined);}});}catch(e){}try{if(window.caches)caches.keys().then(function(k){k.forEach(function(n){if(n.indexOf('veltania-app')===0||n.indexOf('moosehq-app')===0)caches.delete(n);});});}catch(e){}}catch(e){}})();", null);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (MainActivity.isTrustedUrl(Uri.parse(url))) {
            // Repeats the page-start cleanup after the document has loaded, which also catches any
            // registrations or caches created while the page was still loading.
            view.evaluateJavascript(
                    "(function(){try{var s=navigator.serviceWorker;if(!s)return;"
                            + "s.getRegistrations().then(function(r){r.forEach(function(x){x.unregister();});}).catch(function(){});"
                            + "try{Object.defineProperty(s,'register',{configurable:true,value:function(){return Promise.resolve(undefined);}});}catch(e){}"
                            + "try{if(window.caches)caches.keys().then(function(k){k.forEach(function(n){if(n.indexOf('answermoose-app')===0||n.indexOf('moosehq-app')===0)caches.delete(n);});});}catch(e){}"
                            + "}catch(e){}})();", null);
            // The window.__amSync flag stops a repeated page-finished callback on the same
            // document from starting a second poll. Every 3000 ms the script reads the token,
            // using "" when it is missing. It calls AMAndroid.setToken only when the value differs
            // from the last one sent, so a cleared token is reported once as "".
            view.evaluateJavascript(
                    "(function(){if(window.__amSync)return;window.__amSync=1;var last=null;"
                            + "function s(){try{var t=localStorage.getItem('veltania-live-token')||'';"
                            + "if(t!==last){last=t;AMAndroid.setToken(t);}}catch(e){}}"
                            + "s();setInterval(s,3000);})();", null);
            // Native-alert control card inside the web Notifications tab
            view.evaluateJavascript(
                    "(function(){if(window.__amCard)return;window.__amCard=1;"
                            + "function sw(k,on,label,hint){return '<div class=\"toggle\" style=\"margin-top:10px\">"
                            + "<div><strong>'+label+'</strong><p class=\"hint\" style=\"margin:2px 0 0\">'+hint+'</p></div>"
                            + "<button type=\"button\" class=\"switch'+(on?' on':'')+'\" role=\"switch\" aria-checked=\"'+on+'\""
                            + " data-am-native=\"'+k+'\"><i></i></button></div>';}"
                            + "function mount(){var p=document.querySelector('#set-panel[aria-labelledby=\"set-tab-notifications\"]');"
                            + "if(!p||document.getElementById('am-native-card'))return;var s={};"
                            + "try{s=JSON.parse(AMAndroid.getSettings());}catch(e){}var d=document.createElement('div');d.className='card';"
                            + "d.id='am-native-card';d.innerHTML='<h3 style=\"margin:0\">Phone alerts</h3>"
                            + "<p class=\"hint\" style=\"margin:4px 0 0\">'+(s.ready?'This phone is set up to pop up for calls and texts.':"
                            + "'A few phone settings still need a tap so alerts can pop up.')+'</p>'"
					    + "+sw('pop_calls',s.pop_calls!==false,'Pop up for live calls','Rings and shows the call over whatever you are doing.')"
					    + "+sw('pop_texts',s.pop_texts!==false,'Pop up for texts','Shows new texts to your Acme Desk number.')"
					    + "+sw('alert_other',s.alert_other!==false,'Leads, bookings and missed calls','A normal notification.')"
                            + "+'<div class=\"btn-row\" style=\"margin-top:12px\"><button type=\"button\" class=\"btn-cyan\" "
                            + "data-am-native-act=\"setup\">Check phone settings</button><button type=\"button\" class=\"btn-ghost\" "
                            + "data-am-native-act=\"test\">Send a test pop-up</button></div>';"
                            + "p.insertBefore(d,p.firstChild);}"
                            + "document.addEventListener('click',function(e){"
                            + "var b=e.target.closest&&e.target.closest('[data-am-native]');"
                            + "if(b){e.preventDefault();var on=!b.classList.contains('on');b.classList.toggle('on',on);"
                            + "b.setAttribute('aria-checked',on);AMAndroid.setSetting(b.getAttribute('data-am-native'),on);return;}"
                            + "var a=e.target.closest&&e.target.closest('[data-am-native-act]');"
                            + "if(a){e.preventDefault();if(a.getAttribute('data-am-native-act')==='setup')"
                            + "AMAndroid.openAlertSetup();else{AMAndroid.testAlert();a.textContent='Coming in 4 seconds…';"
                            + "setTimeout(function(){a.textContent='Send a test pop-up';},6000);}}},true);"
                            + "new MutationObserver(function(){mount();})."
                            + "observe(document.documentElement,{childList:true,subtree:true});mount();})();", null);

            // Pending "takeover": poll briefly for the "Take over" button and
            // click it once it is enabled.
            if ("takeover".equals(activity.pendingAction)) {
                // The field is cleared before the script is injected, so the takeover click is
                // tried on this one page load and not on later navigations.
                activity.pendingAction = null;
                // Polls every 300 ms for an enabled .amlive-go button whose text contains "Take
                // over" and clicks it once. The counter stops polling after 41 ticks, about 12.3
                // seconds, if the button never becomes ready.
                view.evaluateJavascript(
                        "(function(){var n=0;var t=setInterval(function(){n++;"
                                + "var b=document.querySelector('.amlive-go');"
                                + "if(b&&!b.disabled&&b.textContent.indexOf('Take over')>=0){clearInterval(t);b.click();}"
                                + "if(n>40)clearInterval(t);},300);})();", null);
            }
        }
        // Set for every finished page, including ones isTrustedUrl rejects, so the splash is
        // always released once loading ends.
        activity.splashReady = true;
        // Logs the time since splashStartTime only when the current bundle has its debug flag set.
        if (activity.updateBundle != null && activity.updateBundle.debug)
            Log.d("AMBundle", "pageFinished " + (SystemClock.uptimeMillis() - activity.splashStartTime) + "ms " + url);
        activity.hideSplash(false);

        // Writes the in-memory cookies to persistent storage after each page load.
        CookieManager.getInstance().flush();
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // The field is read once into a local, so a change from another thread cannot null it
        // between the check and the call. A null result lets the WebView fetch the resource from
        // the network.
        WebBundle bundle = activity.updateBundle;
        return bundle == null ? null : bundle.interceptRequest(request);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        // A URI with no scheme becomes "", so the equals checks below never see null.
        String scheme = uri.getScheme() == null ? "" : uri.getScheme();

        // Only your own site loads in the app...
        if (MainActivity.isTrustedUrl(uri)) return false;

        // Texts/calls: copy the number and send the user to finish in-app
        if (scheme.equals("tel") || scheme.equals("sms") || scheme.equals("smsto")) {
            // Keeps only digits and '+'; for example "tel:+1 (555) 010-2030" yields
            // "+15550102030".
            String number = uri.getSchemeSpecificPart().replaceAll("[^0-9+]", "");
            ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
            // When no digits remain, nothing is copied to the clipboard, but the page still
            // navigates and the toast still shows.
            if (clipboard != null && !number.isEmpty())
                clipboard.setPrimaryClip(ClipData.newPlainText("number", number));
            // A tel link opens the phone route, and sms or smsto opens the messages route, on the
            // same site.
            activity.webView.loadUrl("https://www.frontdesk.example/" + (scheme.equals("tel") ? "#/phone" : "#/messages"));
            Toast.makeText(activity, "Number copied. Paste it in Acme Desk.", Toast.LENGTH_LONG).show();
            // Returning true stops the WebView from trying to load the tel or sms URI itself.
            return true;
        }
        // Web and mail links open outside the app; anything else is blocked
        if (scheme.equals("http") || scheme.equals("https") || scheme.equals("mailto")) {
            try {
                // Hands http, https and mailto links to another app. If no app handles them, the
                // exception is swallowed and the tap does nothing.
                activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (Exception ignored) {
            }
        }
        // Every scheme not handled above is cancelled as well, so it is never loaded in the
        // WebView.
        return true;
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        // The renderer died: drop the dead WebView and rebuild the activity.
        try {
            ((ViewGroup) view.getParent()).removeView(view);
            // Removing and destroying the dead view is best effort: a null parent or any other
            // exception is ignored, so recreate still runs.
            view.destroy();
        } catch (Exception ignored) {
        }
        activity.recreate();
        // Returning true reports the crash as handled, so the system does not kill the app process
        // along with the renderer.
        return true;
    }
}
