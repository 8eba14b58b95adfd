// Stand-in for Capacitor's JSObject: a JSONObject whose puts return it and throw no checked exception.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Other put overloads stay JSONObject's, unlike Capacitor's JSObject.
 */
public class JSObject extends JSONObject {

  @Override
  public JSObject put(String name, boolean value) {
    return put(name, (Object) value);
  }

  @Override
  public JSObject put(String name, Object value) {
    try {
      super.put(name, value);
      return this;
    } catch (JSONException e) {
      throw new IllegalArgumentException(e);
    }
  }
}
