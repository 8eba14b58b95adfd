// Stand-in for Capacitor's PluginCall: the options the web side sent and what the method resolved.
package com.getcapacitor;

public class PluginCall {

  private final JSObject data;
  JSObject resolved;

  PluginCall(JSObject data) {
    this.data = data;
  }

  /** The option as a string; the default when it is missing or not a string. */
  public String getString(String name, String defaultValue) {
    Object value = data.opt(name);
    return value instanceof String ? (String) value : defaultValue;
  }

  public void resolve() {
    resolve(new JSObject());
  }

  public void resolve(JSObject result) {
    // Kept for callPlugin; Capacitor sends it to JavaScript.
    resolved = result;
  }
}
