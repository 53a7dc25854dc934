/*
 * Cordova host activity: after base setup it loads the configured launchUrl into the web view.
 */
package melrivia.app;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        loadUrl(launchUrl);
    }
}
