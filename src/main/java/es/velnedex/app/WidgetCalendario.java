/*
 * Calendario widget: fills WidgetBase's hooks with fixed texts, icon and route, and shows as its
 * counter the length of the stored data's "calendario" array, blank when it is missing or empty.
 */
package es.velnedex.app;

import android.content.Context;

import org.json.JSONObject;

public class WidgetCalendario extends WidgetBase {

  @Override protected String tipo(Context ctx, int id) { return "calendario"; }
  @Override protected String titulo() { return "Calendario"; }
  @Override protected int icono() { return R.drawable.wi_tarea; }
  @Override protected String ruta(Context ctx, int id) { return "/calendario"; }
  @Override protected String contador(JSONObject d, Context ctx, int id) { return cuenta(d.optJSONArray("calendario")); }
  @Override protected String vacio(Context ctx, int id) { return "Nada pendiente en el calendario"; }
}
