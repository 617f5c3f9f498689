/*
 * Launches the app's main screen as a Capacitor bridge activity with no added behavior.
 */
package com.cylaza.app;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {}
