// Stand-in for Capacitor's Plugin: only what this project calls. BridgeActivity gives it its context.
package com.getcapacitor;

import android.content.Context;

public class Plugin {

  Context context;

  public Context getContext() {
    return context;
  }
}
