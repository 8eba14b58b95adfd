/*
 * Capacitor entry activity; WidgetsPlugin is registered before super.onCreate, which creates the
 * registered plugins.
 */
package es.velnedex.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(WidgetsPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
