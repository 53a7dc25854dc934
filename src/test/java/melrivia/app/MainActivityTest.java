/*
 * Robolectric tests of MainActivity as a Cordova host: the launch page, and the GarreviaOwnar
 * plugin's scan action as the JavaScript bridge would call it. The protected appView and the web
 * view's message queue are read by reflection. Depending on the camera feature the package manager
 * reports, the plugin either starts GarreviaOwnarActivity or shows a toast, and it answers a
 * missing argument with an error callback.
 */
package melrivia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.WebView;

import ir.garrevia.plugins.GarreviaOwnarActivity;

import java.lang.reflect.Field;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.NativeToJsMessageQueue;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private CordovaWebView appView;

    @Before
    public void start() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // appView is a protected field of CordovaActivity with no getter, so it is read by
        // reflection.
        Field field = CordovaActivity.class.getDeclaredField("appView");
        field.setAccessible(true);
        appView = (CordovaWebView) field.get(activity);
    }

    /** The page's cordova.exec call, as Cordova's bridge hands it to the PluginManager. */
    private void exec(String args) {
        // The callback id is the one the error test later looks for in the JavaScript. Idling the
        // looper runs the work the plugin posts to the UI thread.
        appView.getPluginManager().exec("GarreviaOwnar", "scan", "GarreviaOwnar1", args);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void startLoadsTheLaunchPage() {
        WebView webView = (WebView) appView.getView();
        assertEquals("file:///android_asset/www/index.html", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void pluginOpensTheScannerWhenThereIsACamera() {
        // The plugin checks the package manager's camera feature, not Camera.open(), so this alone
        // decides which path it takes.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        exec("[\"scan\"]");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(GarreviaOwnarActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void pluginWithoutACameraShowsTheToast() {
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
        exec("[\"scan\"]");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("دوربینی جهت اسکن یافت نشد", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pluginWithoutArgumentAnswersWithAnError() throws Exception {
        // The queue is private to CordovaWebViewImpl; switching its mode makes the plugin's reply
        // visible as evaluated JavaScript.
        Field field = CordovaWebViewImpl.class.getDeclaredField("nativeToJsMessageQueue");
        field.setAccessible(true);
        NativeToJsMessageQueue queue = (NativeToJsMessageQueue) field.get(appView);
        queue.setBridgeMode(3); // EvalBridgeMode: results are run as JavaScript on the WebView
        // An empty argument array leaves the plugin nothing to read, so no activity may start.
        exec("[]");
        assertNull(shadowOf(activity).getNextStartedActivity());
        String js = shadowOf((WebView) appView.getView()).getLastEvaluatedJavascript();
        // false marks a failed result, and the test pins status code 8 for this callback id.
        assertTrue(js, js.contains("cordova.callbackFromNative('GarreviaOwnar1',false,8"));
    }
}
