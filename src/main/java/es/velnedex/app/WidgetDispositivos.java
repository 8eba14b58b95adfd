/*
 * Drives the devices widget, which shows either an installations tab or a crops tab for each
 * widget id. The chosen tab is stored in the velnedex_widgets preferences under pestana_<id>. The
 * row list type, the route opened on tap, the empty message and the tab strip styling all follow
 * that stored tab. The alarm badge counts problems in both lists whatever tab is shown.
 */
package es.velnedex.app;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.RemoteViews;

import org.json.JSONArray;
import org.json.JSONObject;

public class WidgetDispositivos extends WidgetBase {

  /**
   * Reads the tab stored for this widget id, falling back to instalaciones when nothing has been
   * stored yet.
   */
  private static String pestana(Context ctx, int id) {
    return ctx.getSharedPreferences("velnedex_widgets", Context.MODE_PRIVATE)
            .getString("pestana_" + id, "instalaciones");
  }

  /**
   * The returned values, instalaciones and cultivos, match case labels in the WidgetListaServicio
   * row factory.
   */
  @Override protected String tipo(Context ctx, int id) { return pestana(ctx, id); }
  @Override protected String titulo() { return "Dispositivos"; }
  @Override protected int icono() { return R.drawable.wi_chip; }

  @Override
  protected String ruta(Context ctx, int id) {
    // Any value other than cultivos, including the default, maps to the installations route.
    return pestana(ctx, id).equals("cultivos") ? "/parcelas" : "/instalaciones";
  }

  @Override
  protected String contador(JSONObject d, Context ctx, int id) {
    // Counts installations whose estado is alarma plus crops with fewer ok devices than total
    // devices; for example 2 alarmed installations and one crop with 3 of 4 ok gives "⚠ 3", and
    // zero problems gives an empty badge.
    int mal = 0;
    JSONArray inst = d.optJSONArray("instalaciones");
    for (int i = 0; inst != null && i < inst.length(); i++)
      if ("alarma".equals(inst.optJSONObject(i).optString("estado"))) mal++;
    JSONArray cul = d.optJSONArray("cultivos");
    for (int i = 0; cul != null && i < cul.length(); i++) {
      JSONObject c = cul.optJSONObject(i);
      // Missing fields read as 0, so a crop with neither field is not counted.
      if (c.optInt("ok") < c.optInt("dispositivos")) mal++;
    }
    return mal == 0 ? "" : "⚠ " + mal;
  }

  @Override
  protected String vacio(Context ctx, int id) {
    return pestana(ctx, id).equals("cultivos") ? "Ningún cultivo tiene dispositivos"
            : "Sin instalaciones vigiladas";
  }

  @Override
  protected void cabeceraExtra(Context ctx, RemoteViews v, int id, JSONObject d) {
    boolean cultivos = pestana(ctx, id).equals("cultivos");
    v.setViewVisibility(R.id.w_pestanas, View.VISIBLE);
    JSONArray inst = d.optJSONArray("instalaciones");
    JSONArray cul = d.optJSONArray("cultivos");
    // The count is shown only for a non-empty list, e.g. "Instalaciones (4)"; a missing or empty
    // list shows the bare label.
    v.setTextViewText(R.id.w_tab1, "Instalaciones" + (inst != null && inst.length() > 0 ? " (" + inst.length() + ")" : ""));
    v.setTextViewText(R.id.w_tab2, "Cultivos" + (cul != null && cul.length() > 0 ? " (" + cul.length() + ")" : ""));
    // Background and text colour are set in opposite ways on the two tabs, so exactly one tab gets
    // the active drawable.
    v.setInt(R.id.w_tab1, "setBackgroundResource", cultivos ? R.drawable.widget_pestana : R.drawable.widget_pestana_activa);
    v.setInt(R.id.w_tab2, "setBackgroundResource", cultivos ? R.drawable.widget_pestana_activa : R.drawable.widget_pestana);
    v.setTextColor(R.id.w_tab1, cultivos ? Color.WHITE : -14717117);
    v.setTextColor(R.id.w_tab2, cultivos ? -14717117 : Color.WHITE);
    // Each tab's click intent comes from the inherited pestana overload and carries that tab's
    // name.
    v.setOnClickPendingIntent(R.id.w_tab1, pestana(ctx, WidgetDispositivos.class, id, "instalaciones"));
    v.setOnClickPendingIntent(R.id.w_tab2, pestana(ctx, WidgetDispositivos.class, id, "cultivos"));
  }
}
