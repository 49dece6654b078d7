/*
 * Starts the Cordova web container and loads its configured launch URL when the activity is
 * created.
 */
package sg.edu.gallelix.nyp25;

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
