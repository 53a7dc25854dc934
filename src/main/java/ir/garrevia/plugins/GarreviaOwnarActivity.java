/*
 * Runs a full-screen camera scanner. onCreate builds an absolute-layout root, and setCamera opens
 * the camera and stacks a preview, a logo, a tappable bottom bar and a hidden scan line on it. A
 * tap on the bar, when no scan is running and a network is present, asks the preview for a
 * picture. sendFileToServer starts the scan-line animation and hands a file to a server task, and
 * createMenu turns a response string into an opened menu or a toast. Static fields hold the views,
 * handler, animation state, menu and last modules, so the static entry points can reach the
 * current activity. onPause stops the scan and closes the camera, and onResume rebuilds the camera
 * views.
 */
package ir.garrevia.plugins;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GarreviaOwnarActivity extends Activity{
    private static final String TAG = "PIA";

    /**
     * Loaded from assets in onCreate and applied to the bottom label, so it must be set before
     * setCamera runs.
     */
    static Typeface BYekan;

    public Camera c = null;
    Context ctx;
    Activity act;
    private CameraPreview mPreview;
    public AbsoluteLayout rootView;
    public AbsoluteLayout absoluteLayout;

    public ImageView ownarlogo;


    public static AbsoluteLayout scanLine;
    public static AbsoluteLayout bottom;
    public static TextView bottomTxt;
    private static Handler handler;
    private static Runnable runnable;
    /**
     * While true, the animation runnable keeps reposting itself and taps on the bottom bar are
     * ignored.
     */
    private static boolean scanAnimGo = false;
    /**
     * "f" moves the scan line down the screen and "b" moves it back up, compared
     * case-insensitively.
     */
    private static String scanAnimPosition = "f";
    /**
     * Current top of the scan line in pixels, kept between 0 and roughly the bottom bar's top.
     */
    private static float scanY = 0;

    public static File fileToSend;

    /**
     * True after createMenu opens a menu; onBackPressed clears it, and setCamera reads it to
     * reopen the menu after a rebuild.
     */
    private static boolean openMenu = false;

    /**
     * Modules array of the last opened menu, kept so a rebuilt screen can open the same menu
     * again.
     */
    public static JSONArray lastJson;

    /**
     * Static, so one menu object outlives a single activity instance and is only created when
     * still null.
     */
    public static GarreviaOwnarMenu menu;
    public static AbsoluteLayout rootViewStatic;
    public static Activity actStatic;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ctx = this;
        act = this;
        actStatic = this;

        // Window features must be requested before setContentView, which is why this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        rootView = new AbsoluteLayout(this);
        setContentView(rootView);

        // Initialised before any ScreenController size is read below.
        ScreenController.init(this);

        BYekan = Typeface.createFromAsset(getAssets(), "www/font/BYekan.ttf");

        // The root's layout params exist only once setContentView has attached it, so sizing
        // follows that call.
        rootView.getLayoutParams().width = ScreenController.screenWidth;
        rootView.getLayoutParams().height = ScreenController.screenHeight;
        rootView.setX(0);
        rootView.setY(0);

        // Any exception while building the camera views ends in the same no-camera toast as
        // setCamera's null branch.
        try {
            setCamera();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(act, "دوربینی جهت اسکن یافت نشد", Toast.LENGTH_LONG).show();
        }
    }

    private void setCamera() {
        // Null when the camera is busy or absent, and then none of the overlay is built and the
        // toast says so.
        c = getCameraInstance();
        if (c != null) {
            absoluteLayout = new AbsoluteLayout(this);
            absoluteLayout.setBackgroundColor(Color.TRANSPARENT);
            rootView.addView(absoluteLayout);

            Camera.Parameters parameters = c.getParameters();
            List<Camera.Size> mSupportedPreviewSizes = parameters.getSupportedPreviewSizes();

            // Both stay 0 when the camera reports no preview sizes.
            int width = 0;
            int height = 0;

            if (mSupportedPreviewSizes != null) {
                for (Camera.Size size : mSupportedPreviewSizes) {
                    // Choose the first one
                    height = size.height;
                    width = size.width;
                    break;
                }
            }

            absoluteLayout.getLayoutParams().width = ScreenController.screenWidth;
            absoluteLayout.getLayoutParams().height = ScreenController.screenHeight;
            Log.d(TAG, "width: " + width + " height: " + height);
            absoluteLayout.setX(0);
            absoluteLayout.setY(0);

            absoluteLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });

            mPreview  = new CameraPreview(act, c, absoluteLayout);
            absoluteLayout.addView(mPreview);

            int resLogo = act.getResources().getIdentifier("ownar_logo", "drawable", act.getPackageName());
            ownarlogo = new ImageView(act);
            ownarlogo.setImageResource(resLogo);
            absoluteLayout.addView(ownarlogo);
            // Logo is 200 by 70 height-relative units, placed 15 units from the top-left corner.
            ownarlogo.getLayoutParams().width = (int) ScreenController.getHeightInRelation(200);
            ownarlogo.getLayoutParams().height = (int) ScreenController.getHeightInRelation(70);
            ownarlogo.setX(ScreenController.getHeightInRelation(15));
            ownarlogo.setY(ScreenController.getHeightInRelation(15));

            bottom = new AbsoluteLayout(this);
            bottom.setBackgroundColor(Color.parseColor("#4FC1E9"));
            absoluteLayout.addView(bottom);
            bottom.getLayoutParams().width = ScreenController.screenWidth;
            // The bar is one ninth of the screen height; on a 1920 px screen that is 213 px,
            // placed at y 1707.
            bottom.getLayoutParams().height = ScreenController.screenHeight / 9;
            bottom.setX(0);
            bottom.setY(ScreenController.screenHeight - bottom.getLayoutParams().height);

            // A Handler built here binds to the main thread's looper, so the animation steps run
            // on the UI thread.
            handler = new Handler();
            bottom.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps are ignored between startScanAnim and stopScanAnim, so only one capture
                    // is started per scan.
                    if (!scanAnimGo) {
                        if (isNetworkConnected()) {
                            mPreview.getPicture();
                        } else {
                            Toast.makeText(act, "عدم دسترسی به اینترنت", Toast.LENGTH_LONG).show();
                        }
                    }
                }

                private boolean isNetworkConnected() {
                    ConnectivityManager cm = (ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE);

                    // Any reported active network counts as online.
                    return cm.getActiveNetworkInfo() != null;
                }
            });




            bottomTxt = new TextView(this);
            bottomTxt.setText("اسکن تصویر");
            bottomTxt.setTextColor(Color.parseColor("#ffffff"));
            bottomTxt.setTypeface(BYekan);
            bottomTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenController.getHeightInRelation(42));
            bottomTxt.setLineSpacing(1, 2);
            bottomTxt.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
            bottom.addView(bottomTxt);
            bottomTxt.measure(0, 0);
            bottomTxt.getLayoutParams().width = bottom.getLayoutParams().width;
            bottomTxt.getLayoutParams().height = bottom.getLayoutParams().height;
            bottomTxt.setX(0);
            bottomTxt.setY(0);


            // A thin strip, 5 units high at 30% opacity, hidden until startScanAnim shows it.
            scanLine = new AbsoluteLayout(this);
            scanLine.setBackgroundColor(Color.parseColor("#FFFFFF"));
            scanLine.setAlpha(0.3f);
            absoluteLayout.addView(scanLine);
            scanLine.getLayoutParams().width = ScreenController.screenWidth;
            scanLine.getLayoutParams().height = (int) ScreenController.getHeightInRelation(5);
            scanLine.setX(0);
            scanLine.setY(0);
            scanLine.setVisibility(View.GONE);

            // Static copies let createMenu and onBackPressed reach the current root view.
            rootViewStatic = rootView;

            // On a rebuild the old menu views have been removed with the root's children, so an
            // open menu is opened again from lastJson.
            if (menu == null) {
                openMenu = false;
                menu = new GarreviaOwnarMenu();
            } else {
                if (openMenu && lastJson != null) {
                        menu.open(lastJson, rootViewStatic, actStatic);
                }
            }

        } else {
            Toast.makeText(act, "دوربینی جهت اسکن یافت نشد", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The animation starts before the task runs so the bar shows the waiting text for the whole
     * upload; the file is set before execute.
     */
    public static void sendFileToServer(File file) {
        startScanAnim();

        GarreviaOwnarServer server = new GarreviaOwnarServer();
        server.setFileToSend(file);
        server.execute();
    }

    /**
     * Every 10 ms the line moves by 10 height-relative units and turns at the top (0) or at the
     * bar's top. With a 10 px step and the bar at 1707, scanY climbs 0, 10 … 1710, then turns back
     * up.
     */
    public static void startScanAnim() {
        runnable = new Runnable() {
            @Override
            public void run() {
                if (scanAnimGo) {
                    float add = ScreenController.getHeightInRelation(10);

                    if (scanAnimPosition.equalsIgnoreCase("b")) {
                        scanY -= add;
                        if (scanY <= 0) {
                            scanAnimPosition = "f";
                        }
                    } else {
                        scanY += add;
                        if (scanY >= bottom.getY()) {
                            scanAnimPosition = "b";
                        }
                    }

                    scanLine.setY(scanY);

                    // Reposts only while scanAnimGo is set; once stopScanAnim clears it, the next
                    // pending run does nothing and the loop ends.
                    handler.postDelayed(this, 10);
                }
            }
        };
        // Reset before the flag is raised, so each scan starts at the top moving down.
        scanAnimPosition = "f";
        scanY = 0;
        scanAnimGo = true;
        scanLine.setVisibility(View.VISIBLE);
        bottomTxt.setText("در حال اسکن، لطفا صبر کنید...");
        handler.postDelayed(runnable, 10);
    }

    /**
     * Clearing the flag ends the runnable's loop on its next run; the label goes back to its idle
     * text.
     */
    public static void stopScanAnim() {
        scanLine.setVisibility(View.GONE);
        scanAnimGo = false;
        scanAnimPosition = "f";
        scanY = 0;
        bottomTxt.setText("اسکن تصویر");
    }

    /**
     * Empty or "error" data, in any letter case, is never parsed. The menu opens only for status
     * "success" with a non-empty marker.modules array. Every other path, parse errors included,
     * shows the same no-data toast. For example, {"status":"success","marker":{"modules":[]}} only
     * shows the toast.
     */
    public static void createMenu(String data) {
        Log.d(TAG, data);
        if (!data.equalsIgnoreCase("") && !data.equalsIgnoreCase("error")) {
            try {
                JSONObject json = new JSONObject(data);

                if (json.has("status")) {
                    if (json.get("status").equals("field")) {
                        Toast.makeText(actStatic, "اطلاعاتی جهت نمایش یافت نشد", Toast.LENGTH_LONG).show();
                    } else if (json.get("status").equals("success")) {
                        if (json.has("marker")) {
                            JSONObject marker = json.getJSONObject("marker");
                            if (marker.has("modules")) {
                                JSONArray modules = marker.getJSONArray("modules");
                                if (modules != null && modules.length() > 0) {
                                    // openMenu and lastJson are set before opening, so back
                                    // presses and rebuilds see the menu as open.
                                    openMenu = true;
                                    lastJson = modules;

                                    menu.open(modules, rootViewStatic, actStatic);
                                } else {
                                    Toast.makeText(actStatic, "اطلاعاتی جهت نمایش یافت نشد", Toast.LENGTH_LONG).show();
                                }

                            } else {
                                Toast.makeText(actStatic, "اطلاعاتی جهت نمایش یافت نشد", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(actStatic, "اطلاعاتی جهت نمایش یافت نشد", Toast.LENGTH_LONG).show();
                        }

                    } else {
                        Toast.makeText(actStatic, "اطلاعاتی جهت نمایش یافت نشد", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(actStatic, "اطلاعاتی جهت نمایش یافت نشد", Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(actStatic, "اطلاعاتی جهت نمایش یافت نشد", Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(actStatic, "اطلاعاتی جهت نمایش یافت نشد", Toast.LENGTH_LONG).show();
        }
    }

    private int getStatusBarHeight() {
        int result = 0;
        // getIdentifier returns 0 when the platform has no such dimension, and the method then
        // returns 0.
        int resourceId = act.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = act.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /** A safe way to get an instance of the Camera object. */
    public static Camera getCameraInstance(){
        Camera c = null;
        try {
            // Camera.open() with no id opens the first back-facing camera and returns null when
            // there is none.
            c = Camera.open(); // attempt to get a Camera instance
        }
        catch (Exception e){
            // Camera is not available (in use or does not exist)
        }
        return c; // returns null if camera is unavailable
    }


    @Override
    protected void onResume() {
        // After onPause has closed the camera, replace the camera views and reset the scan UI.
        // With no camera at start there is nothing to rebuild.
        if (mPreview != null && mPreview.getmCamera() == null) {
            // Clears the old preview layer and any menu views before setCamera adds fresh ones.
            rootView.removeAllViews();
            setCamera();
            // Runs after setCamera because it uses the newly created scanLine and bottomTxt.
            stopScanAnim();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Only acts when a preview was built; onResume later sees the closed camera through
        // mPreview.getmCamera().
        if (mPreview != null) {
            stopScanAnim();
            mPreview.closeCamera();
        }

        super.onPause();
    }


    @Override
    public void onBackPressed() {
        Log.d(TAG, "openMenu: " + openMenu);
        // With a menu open, back only closes the menu; a second press leaves the activity.
        if (openMenu) {
            menu.close(rootViewStatic);
            openMenu = false;
        } else {
            super.onBackPressed();
        }
    }

}
