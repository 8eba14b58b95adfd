// Stand-in for Capacitor's BridgeActivity: no web view; it creates the registered plugins and
// callPlugin does what the web side's Capacitor.Plugins.<plugin>.<method>(options) does.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class BridgeActivity extends Activity {

  private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();
  private final List<Plugin> plugins = new ArrayList<>();

  public void registerPlugin(Class<? extends Plugin> pluginClass) {
    pluginClasses.add(pluginClass);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    for (Class<? extends Plugin> c : pluginClasses) {
      try {
        Plugin plugin = c.getDeclaredConstructor().newInstance();
        plugin.context = this;
        plugins.add(plugin);
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException("Cannot create plugin " + c.getName(), e);
      }
    }
  }

  /** Calls the plugin's @PluginMethod and returns what the call resolved (null if nothing). */
  public JSObject callPlugin(String pluginName, String methodName, JSObject options) throws Exception {
    for (Plugin plugin : plugins) {
      if (!pluginName.equals(plugin.getClass().getAnnotation(CapacitorPlugin.class).name())) continue;
      Method method = plugin.getClass().getMethod(methodName, PluginCall.class);
      if (!method.isAnnotationPresent(PluginMethod.class))
        throw new NoSuchMethodException(pluginName + "." + methodName + " is not a @PluginMethod");
      PluginCall call = new PluginCall(options);
      // Invoked synchronously on the caller's thread, so only a resolve made before returning is
      // seen; Capacitor dispatches plugin calls on its own thread.
      method.invoke(plugin, call);
      return call.resolved;
    }
    throw new IllegalArgumentException("No plugin named " + pluginName);
  }
}
