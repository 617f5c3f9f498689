package com.selnorex.attendance;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.MessageHandler;

import java.util.UUID;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app as Android does and calls plugins the way the page does, through androidBridge. */
public final class BridgeTestSupport {
    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";

    private BridgeTestSupport() {}

    /** Builds the launcher activity that the manifest names, on a device with a current WebView. */
    public static BridgeActivity launch() throws Exception {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webView);
        Application application = RuntimeEnvironment.getApplication();
        Intent launcher = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        Class<? extends BridgeActivity> activity =
                Class.forName(launcher.getComponent().getClassName()).asSubclass(BridgeActivity.class);
        return Robolectric.buildActivity(activity, launcher).setup().get();
    }

    /** Posts the call to the bridge's JavaScript interface and returns what fromNative receives. */
    public static JSONObject call(BridgeActivity activity, String pluginId, String methodName, JSONObject options)
            throws Exception {
        return awaitReply(activity, send(activity, pluginId, methodName, options));
    }

    /** Posts the call as the page does and returns its callbackId. */
    public static String send(BridgeActivity activity, String pluginId, String methodName, JSONObject options)
            throws Exception {
        String callbackId = UUID.randomUUID().toString();
        WebView webView = activity.getBridge().getWebView();
        MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        handler.postMessage(new JSONObject()
                .put("type", "message")
                .put("callbackId", callbackId)
                .put("pluginId", pluginId)
                .put("methodName", methodName)
                .put("options", options)
                .toString());
        return callbackId;
    }

    /** Plugin methods answer from Capacitor's plugin thread through the main looper. */
    public static JSONObject awaitReply(BridgeActivity activity, String callbackId) throws Exception {
        WebView webView = activity.getBridge().getWebView();
        long deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            if (script != null && script.contains("\"callbackId\":\"" + callbackId + "\"")) {
                return new JSONObject(script.substring(FROM_NATIVE.length(), script.length() - 1));
            }
            Thread.sleep(5);
        }
        throw new AssertionError("No reply to " + callbackId);
    }
}
