/*
 * Robolectric tests of GarreviaOwnarActivity's screen and lifecycle: the camera layer, logo and
 * scan bar, a tap with no network, camera release on pause and reopening on resume, and the
 * no-camera path. Before each test the static menu is cleared and the activity is driven through
 * setup, so the camera is open and the preview is added before any assertion.
 * GarreviaOwnarActivity keeps menu, fileToSend, bottom and bottomTxt in static fields that outlive
 * a test, so each test resets the ones it reads.
 */
package ir.garrevia.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.net.ConnectivityManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GarreviaOwnarActivityTest {
    private ActivityController<GarreviaOwnarActivity> controller;
    private GarreviaOwnarActivity activity;

    @Before
    public void start() {
        // The menu is static and would outlive the previous test.
        GarreviaOwnarActivity.menu = null;
        // setup runs create, start and resume, so the screen is fully built when the test begins.
        controller = Robolectric.buildActivity(GarreviaOwnarActivity.class).setup();
        activity = controller.get();
    }

    /** A device whose camera is busy or absent: Camera.open() gives none. */
    @Implements(Camera.class)
    public static class NoCamera {
        @Implementation
        protected static Camera open() {
            return null;
        }
    }

    private CameraPreview preview() {
        // The preview is expected to be the camera layer's first child.
        return (CameraPreview) activity.absoluteLayout.getChildAt(0);
    }

    @Test
    public void screenShowsPreviewLogoAndScanBar() {
        assertNotNull(preview().getmCamera());
        // The camera layer is the root's first child, so anything added to the root later draws
        // over it.
        assertSame(activity.absoluteLayout, activity.rootView.getChildAt(0));
        assertNotNull(activity.ownarlogo.getDrawable());
        assertEquals("اسکن تصویر", GarreviaOwnarActivity.bottomTxt.getText().toString());
    }

    @Test
    public void tapWithoutNetworkShowsTheToastAndTakesNoPicture() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the activity sees no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        // It is cleared so the last assertion proves that no picture was taken, because getPicture
        // would set it.
        GarreviaOwnarActivity.fileToSend = null;
        GarreviaOwnarActivity.bottom.performClick();
        assertEquals("عدم دسترسی به اینترنت", ShadowToast.getTextOfLatestToast());
        assertNull(GarreviaOwnarActivity.fileToSend);
    }

    @Test
    public void pauseReleasesTheCameraAndResumeOpensItAgain() {
        CameraPreview before = preview();
        controller.pause();
        // Pausing closes the old preview's camera.
        assertNull(before.getmCamera());
        controller.resume();
        // preview() reads child 0 again, so a preview built on resume is found and must hold an
        // open camera.
        assertNotNull(preview().getmCamera());
        assertEquals("اسکن تصویر", GarreviaOwnarActivity.bottomTxt.getText().toString());
    }

    @Test
    @Config(shadows = NoCamera.class)
    public void withoutACameraTheToastShowsAndPauseAndResumeGoOn() {
        assertEquals("دوربینی جهت اسکن یافت نشد", ShadowToast.getTextOfLatestToast());
        // Without a camera nothing is added to the root, and pausing and resuming must neither
        // throw nor add views.
        assertEquals(0, activity.rootView.getChildCount());
        controller.pause().resume();
        assertEquals(0, activity.rootView.getChildCount());
    }
}
