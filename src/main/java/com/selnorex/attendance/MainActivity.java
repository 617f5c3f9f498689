/*
 * Starts the app as a Capacitor bridge activity and adds nothing to the default startup.
 */
package com.selnorex.attendance;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
