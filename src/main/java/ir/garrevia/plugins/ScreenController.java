/*
 * Keeps static screen dimensions and scale factors filled by init from the default display, and
 * scales sizes by the height ratio. init must run before getHeightInRelation, which otherwise
 * returns 0.
 */
package ir.garrevia.plugins;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.view.WindowManager;

@SuppressWarnings("deprecation")
class ScreenController {
    static int screenWidth;
    static int screenHeight;
    static float widthScale;
    static float heightScale;

    public static void init(Activity activity) {
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        wm.getDefaultDisplay().getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
        // Ratios of the screen size to 720 wide and 1280 high; only heightScale is used below.
        widthScale = screenWidth / (float) 720;
        heightScale = screenHeight / (float) 1280;
    }

    /**
     * Example: on a screen 1920 pixels high heightScale is 1.5, so 40 becomes 60.
     */
    public static float getHeightInRelation(int height) {
        return (height * heightScale);
    }


}
