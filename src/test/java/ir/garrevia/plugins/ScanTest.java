/*
 * End-to-end Robolectric tests of scanning and of the result menu, run against a local
 * RecognitionServer started once per class on a temporary markers directory. A test registers a
 * marker by writing a JSON file named by the picture's SHA-256; a scan of that picture then opens
 * the marker's module cards, and with no such file it shows the no-result toast. Other tests call
 * createMenu directly to check how answers are parsed, which intents the cards start, the back
 * button, and how the menu is rebuilt after pause and resume. Before each test the marker file is
 * deleted and the static menu is cleared.
 */
package ir.garrevia.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.request.Request;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.RecognitionServer;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    /** SHA-256 of the empty picture that Robolectric's camera takes. */
    private static final String EMPTY_PICTURE = "e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855";
    /**
     * This toast text is expected whenever an answer yields no cards.
     */
    private static final String NO_RESULT = "اطلاعاتی جهت نمایش یافت نشد";
    /**
     * There are eight modules; the game module gets no card, so the menu shows seven (S, C, U, B,
     * M, P, V), and the click indices skip it.
     */
    private static final String MODULES = "[{\"moduletype\":\"sms\",\"content\":{\"title\":\"S\",\"smstext\":\"hi\",\"mobile\":\"0912\"}},"
            + "{\"moduletype\":\"call\",\"content\":{\"title\":\"C\",\"phone\":\"021\",\"pictureurl\":\"c.jpg\"}},"
            + "{\"moduletype\":\"url\",\"content\":{\"title\":\"U\",\"url\":\"http://example.org/u\"}},"
            + "{\"moduletype\":\"shop\",\"content\":{\"title\":\"B\",\"url\":\"http://example.org/s\"}},"
            + "{\"moduletype\":\"game\",\"content\":{\"title\":\"G\"}},"
            + "{\"moduletype\":\"map\",\"content\":{\"title\":\"M\",\"latitude\":\"35.7\",\"longitude\":\"51.4\"}},"
            + "{\"moduletype\":\"pic\",\"content\":{\"title\":\"P\",\"pictureurl\":\"p.jpg\"}},"
            + "{\"moduletype\":\"vid\",\"content\":{\"title\":\"V\",\"videourl\":\"v.mp4\"}}]";

    private static File markers;
    private static HttpServer server;
    private ActivityController<GarreviaOwnarActivity> controller;
    private GarreviaOwnarActivity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        // All tests in the class share this directory, and the server looks up markers in it.
        markers = Files.createTempDirectory("markers").toFile();
        server = RecognitionServer.start(markers);
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Before
    public void start() {
        // Deleting the marker means only the test that writes it gets a match, so
        // unknownPictureShowsNoResult holds in any test order.
        new File(markers, EMPTY_PICTURE + ".json").delete();
        GarreviaOwnarActivity.menu = null;
        controller = Robolectric.buildActivity(GarreviaOwnarActivity.class).setup();
        activity = controller.get();
    }

    private void scan() throws Exception {
        GarreviaOwnarActivity.bottom.performClick();
        // The first tap switches the bar to its busy text.
        assertEquals("در حال اسکن، لطفا صبر کنید...", GarreviaOwnarActivity.bottomTxt.getText().toString());
        File picture = GarreviaOwnarActivity.fileToSend;
        // The second tap must not take another picture, which fileToSend staying the same object
        // shows.
        GarreviaOwnarActivity.bottom.performClick(); // ignored while the scan runs
        assertSame(picture, GarreviaOwnarActivity.fileToSend);
        // Polls for up to 200 × 50 ms = 10 s while the scan line is visible; each sleep gives the
        // HTTP exchange time, and idleMainLooper runs the UI work it posted.
        for (int i = 0; i < 200 && GarreviaOwnarActivity.scanLine.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // The bar returns to its idle text whether or not a result came back.
        assertEquals("اسکن تصویر", GarreviaOwnarActivity.bottomTxt.getText().toString());
    }

    private boolean menuShown() {
        AbsoluteLayout overlay = GarreviaOwnarActivity.menu.overlay;
        // The menu counts as shown only when its overlay exists and hangs directly on the root
        // view.
        return overlay != null && overlay.getParent() == activity.rootView;
    }

    private void openMenu() {
        // Feeds createMenu a successful answer directly, skipping the camera and the server.
        GarreviaOwnarActivity.createMenu("{\"status\":\"success\",\"marker\":{\"modules\":" + MODULES + "}}");
    }

    @Test
    public void scanOpensTheMenuOfTheRegisteredMarker() throws Exception {
        // Naming the file after the empty picture's hash makes the server match the picture
        // Robolectric's camera takes.
        Files.write(new File(markers, EMPTY_PICTURE + ".json").toPath(),
                ("{\"modules\":" + MODULES + "}").getBytes(StandardCharsets.UTF_8));
        scan();
        assertFalse(GarreviaOwnarActivity.fileToSend.exists()); // deleted after the upload
        assertTrue(menuShown());
        AbsoluteLayout cards = GarreviaOwnarActivity.menu.baseLayout;
        // The count is 7, not 8, because the game module has no card.
        assertEquals(7, cards.getChildCount());
        // Each card shows its type's icon (the placeholders' colours), through Glide where the
        // module has a pictureurl: Glide tags the views it loads into.
        int[] icons = {0xff2e9e4f, 0xff00897b, 0xff1e88e5, 0xfff57c00, 0xff795548, 0xff8e24aa, 0xffd32f2f};
        String titles = "";
        for (int i = 0; i < cards.getChildCount(); i++) {
            AbsoluteLayout card = (AbsoluteLayout) cards.getChildAt(i);
            // In each card, child 0 is the thumbnail and child 1 is the title.
            TextView title = (TextView) card.getChildAt(1);
            titles += title.getText();
            // The title sits at the card's middle, below the thumbnail, whatever the screen's scale.
            assertEquals(titles, card.getLayoutParams().height / 2, title.getY(), 1);
            ImageView thumbnail = (ImageView) card.getChildAt(0);
            assertEquals(titles, icons[i], ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getPixel(1, 1));
            // Only the call and pic modules, at indices 1 and 5, have a pictureurl, so only their
            // thumbnails carry a Glide request.
            assertEquals(titles, i == 1 || i == 5, thumbnail.getTag() instanceof Request);
        }
        assertEquals("SCUBMPV", titles);
    }

    @Test
    public void unknownPictureShowsNoResult() throws Exception {
        scan();
        assertEquals(NO_RESULT, ShadowToast.getTextOfLatestToast());
        assertFalse(menuShown());
    }

    @Test
    public void answersWithoutModulesShowNoResult() {
        // The answers cover empty modules, no modules, no marker, an empty object, non-JSON text,
        // blank text and HTML.
        String[] answers = {"{\"status\":\"success\",\"marker\":{\"modules\":[]}}", "{\"status\":\"success\",\"marker\":{}}",
                "{\"status\":\"success\"}", "{}", "error", "", "<html>"};
        for (String answer : answers) {
            // The reset ensures that the toast checked came from this answer.
            ShadowToast.reset();
            GarreviaOwnarActivity.createMenu(answer);
            assertEquals(answer, NO_RESULT, ShadowToast.getTextOfLatestToast());
            assertFalse(answer, menuShown());
        }
    }

    private Intent click(int card) {
        GarreviaOwnarActivity.menu.baseLayout.getChildAt(card).performClick();
        // getNextStartedActivity returns null when the tap started nothing.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void cardsStartTheirIntents() {
        openMenu();
        Intent sms = click(0);
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertEquals("0912", sms.getStringExtra("address"));
        assertEquals("hi", sms.getStringExtra("sms_body"));
        Intent call = click(1);
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:021", call.getDataString());
        assertEquals("http://example.org/u", click(2).getDataString());
        assertEquals("http://example.org/s", click(3).getDataString());
        Intent map = click(4);
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The map card puts the latitude, the longitude and the title in parentheses into a maps
        // query.
        assertEquals("http://maps.google.com/maps?q=loc:35.7,51.4 (M)", map.getDataString());
        Intent pic = click(5);
        assertEquals("image/*", pic.getType());
        // The pic and vid cards prefix their relative URLs with a fixed static host.
        assertEquals("http://static.service.example/p.jpg", pic.getDataString());
        Intent vid = click(6);
        assertEquals("video/*", vid.getType());
        assertEquals("http://static.service.example/v.mp4", vid.getDataString());
        // On a device with no app for a card, the tap opens nothing and the menu stays.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertNull(click(0));
        assertTrue(menuShown());
    }

    @Test
    public void backClosesTheMenuThenLeaves() {
        openMenu();
        // The first back press removes only the overlay; the activity stays.
        activity.onBackPressed();
        assertFalse(menuShown());
        assertFalse(activity.isFinishing());
        // With no menu open, back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void openMenuComesBackAfterPauseAndResume() {
        openMenu();
        AbsoluteLayout before = GarreviaOwnarActivity.menu.overlay;
        controller.pause().resume();
        AbsoluteLayout root = activity.rootView;
        // Resuming builds a new overlay and adds it last, so it sits on top, with the camera layer
        // directly beneath it.
        assertNotSame(before, GarreviaOwnarActivity.menu.overlay);
        assertSame(GarreviaOwnarActivity.menu.overlay, root.getChildAt(root.getChildCount() - 1));
        assertSame(activity.absoluteLayout, root.getChildAt(root.getChildCount() - 2));
    }
}
