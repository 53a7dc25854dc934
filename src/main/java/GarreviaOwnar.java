/*
 * Cordova plugin entry point: for any action it moves to the UI thread and, if the device reports
 * a camera feature, starts GarreviaOwnarActivity; otherwise it shows a toast.
 */
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Toast;

import ir.garrevia.plugins.GarreviaOwnarActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class GarreviaOwnar extends CordovaPlugin {
	public static final String TAG = "peyman";
	CordovaWebView webView;
	
	@Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // Kept so the UI-thread runnable can skip all work while no web view is attached.
        this.webView = webView;
    }

  @Override
  public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		// org.json throws JSONException here when args has no element 0, and the exception leaves
		// execute before anything is queued.
		String key = args.getString(0);

		// Starting an activity and showing a toast are UI work, so they run here; execute returns
		// before this runnable runs.
		cordova.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (webView != null) {
							if (cordova.getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
								Context context = cordova.getActivity().getApplicationContext();
								Intent intent = new Intent(context, GarreviaOwnarActivity.class);
								cordova.getActivity().startActivity(intent);
							} else {
								Toast.makeText(cordova.getActivity(), "دوربینی جهت اسکن یافت نشد", Toast.LENGTH_LONG).show();
							}
						}
					}
				}
		);
		return true;
  }
}
