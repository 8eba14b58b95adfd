/*
 * Capacitor plugin named Widgets, which lets the web layer configure, add and query home-screen
 * widgets. configurar stores the key and server and starts syncing, or, with an empty key, marks
 * the session closed, stops the service and refreshes the widgets. anadir asks the launcher to pin
 * a widget of the requested kind. estado reports the stored key and whether any widget exists.
 */
package es.velnedex.app;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "Widgets")
public class WidgetsPlugin extends Plugin {

  @PluginMethod
  public void configurar(PluginCall call) {
    String clave = call.getString("clave", "");
    String servidor = call.getString("servidor", "");
    getContext()
        .getSharedPreferences("velnedex_widgets", Context.MODE_PRIVATE)
        .edit()
        .putString("clave", clave)
        .putString("servidor", servidor)
        .apply();
    // An empty key means logout: cached data becomes a closed session, so the list rows empty out
    // and the widgets redraw at once.
    if (clave.isEmpty()) {
      getContext()
          .getSharedPreferences("velnedex_widgets", Context.MODE_PRIVATE)
          .edit()
          .putString("datos", "{\"sesion\":false}")
          .apply();
      WidgetSincronizacion.parar(getContext());
      WidgetBase.actualizarTodos(getContext());
    } else {
      // arrancar still returns without starting anything when no widget exists yet.
      WidgetSincronizacion.arrancar(getContext());
    }
    call.resolve();
  }

  @PluginMethod
  public void anadir(PluginCall call) {
    String tipo = call.getString("tipo", "calendario");
    // Any tipo other than avisos or dispositivos, including a missing one, selects the calendar
    // widget.
    Class<?> clase =
        "avisos".equals(tipo)
            ? WidgetAvisos.class
            : "dispositivos".equals(tipo) ? WidgetDispositivos.class : WidgetCalendario.class;
    JSObject res = new JSObject();
    boolean ok = false;
    // Pinning needs API 26 and launcher support; ok only reports that the request was sent, not
    // that the user placed the widget.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      AppWidgetManager mgr = AppWidgetManager.getInstance(getContext());
      if (mgr.isRequestPinAppWidgetSupported())
        ok = mgr.requestPinAppWidget(new ComponentName(getContext(), clase), null, null);
    }
    res.put("ok", ok);
    call.resolve(res);
  }

  @PluginMethod
  public void estado(PluginCall call) {
    JSObject res = new JSObject();
    // Returns the stored key, or an empty string when none is set.
    res.put(
        "clave",
        getContext()
            .getSharedPreferences("velnedex_widgets", Context.MODE_PRIVATE)
            .getString("clave", ""));
    res.put("widgets", WidgetBase.hayWidgets(getContext()));
    call.resolve(res);
  }
}
