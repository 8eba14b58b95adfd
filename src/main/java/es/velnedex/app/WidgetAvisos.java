/*
 * Avisos widget: fills WidgetBase's hooks with fixed texts, icon and route, and shows as its
 * counter the length of the stored data's "avisos" array, blank when missing or empty.
 */
package es.velnedex.app;

import android.content.Context;

import org.json.JSONObject;

public class WidgetAvisos extends WidgetBase {

  @Override protected String tipo(Context ctx, int id) { return "avisos"; }
  @Override protected String titulo() { return "Avisos"; }
  @Override protected int icono() { return R.drawable.wi_campana; }
  @Override protected String ruta(Context ctx, int id) { return "/avisos"; }
  @Override protected String contador(JSONObject d, Context ctx, int id) { return cuenta(d.optJSONArray("avisos")); }
  @Override protected String vacio(Context ctx, int id) { return "No hay avisos"; }
}
