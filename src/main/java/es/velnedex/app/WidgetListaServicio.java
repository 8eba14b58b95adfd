/*
 * Supplies the rows for the widgets' scrolling lists. The service creates a factory keyed by the
 * intent's tipo extra. The factory rebuilds its rows from the cached JSON in WidgetBase.datos
 * whenever the data set changes. One of four builders (calendar, notices, installations, crops)
 * turns each JSON entry into a Fila with icon, tint, texts and route. getViewAt renders a Fila
 * into the widget_fila layout, with a fill-in intent whose deep-link URI carries the route. Rows
 * appear only while the cached data has sesion true.
 */
package es.velnedex.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Row lists for the widgets (calendar, alerts, installations, crops). */
public class WidgetListaServicio extends RemoteViewsService {

  /**
   * One list row. lectura defaults to empty, so rows without readings hide the reading line; ruta
   * becomes the route parameter of the click intent.
   */
  static class Fila {
    int icono, color;
    String titulo, sub, lado, lectura = "", ruta;
    Fila(int icono, int color, String titulo, String sub, String lado, String ruta) {
      this.icono = icono;
      this.color = color;
      this.titulo = titulo;
      this.sub = sub;
      this.lado = lado;
      this.ruta = ruta;
    }
  }

  @Override
  public RemoteViewsFactory onGetViewFactory(Intent intent) {
    return new Fabrica(getApplicationContext(), intent.getStringExtra("tipo"));
  }

  static class Fabrica implements RemoteViewsFactory {

    private final Context ctx;
    private final String tipo;
    /**
     * The list is replaced as a whole in onDataSetChanged rather than edited in place, so getCount
     * and getViewAt read either the old list or the new one.
     */
    private List<Fila> filas = new ArrayList<>();

    Fabrica(Context ctx, String tipo) {
      this.ctx = ctx;
      // A null extra becomes empty because a switch on a null String throws; an empty tipo simply
      // matches no case.
      this.tipo = tipo == null ? "" : tipo;
    }

    @Override public void onCreate() {}
    @Override public void onDestroy() {}
    @Override public int getCount() { return filas.size(); }
    @Override public int getViewTypeCount() { return 1; }
    @Override public long getItemId(int position) { return position; }
    @Override public boolean hasStableIds() { return false; }
    @Override public RemoteViews getLoadingView() { return null; }

    @Override
    public void onDataSetChanged() {
      JSONObject d = WidgetBase.datos(ctx);
      List<Fila> nuevas = new ArrayList<>();
      // Without an active session the list stays empty, which clears all rows.
      if (d.optBoolean("sesion", false)) {
        try {
          // An unknown type yields no rows.
          switch (tipo) {
            case "calendario": agenda(d.optJSONArray("calendario"), nuevas); break;
            case "avisos": avisosLista(d.optJSONArray("avisos"), nuevas); break;
            case "instalaciones": instalaciones(d.optJSONArray("instalaciones"), nuevas); break;
            case "cultivos": cultivos(d.optJSONArray("cultivos"), nuevas); break;
          }
        } catch (Exception e) {
          Log.e("VelnedexWidget", "Lista " + tipo + ": " + e, e);
        }
      }
      filas = nuevas;
    }

    @Override
    public RemoteViews getViewAt(int position) {
      RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget_fila);
      // A position past the current list gets the bare layout instead of an exception from
      // filas.get.
      if (position >= filas.size()) return v;
      Fila f = filas.get(position);
      v.setImageViewResource(R.id.f_icono, f.icono);
      v.setInt(R.id.f_icono, "setColorFilter", f.color);
      v.setTextViewText(R.id.f_titulo, f.titulo);
      v.setTextViewText(R.id.f_sub, f.sub);
      v.setTextViewText(R.id.f_lado, f.lado);
      v.setTextViewText(R.id.f_lectura, f.lectura);
      v.setViewVisibility(R.id.f_lectura, f.lectura.isEmpty() ? View.GONE : View.VISIBLE);
      // The side text uses the row tint, except that the tint instalaciones uses for its default
      // state is swapped for another constant; the icon keeps the original tint.
      v.setTextColor(R.id.f_lado, f.color == -6511697 ? -9735552 : f.color);
      Intent e = new Intent();
      // The route is URI-encoded so that slashes, as in /instalaciones/7, stay inside the ruta
      // parameter.
      e.setData(Uri.parse("es.velnedex.app://abrir?ruta=" + Uri.encode(f.ruta)));
      v.setOnClickFillInIntent(R.id.f_raiz, e);
      return v;
    }

    /**
     * yyyyMMdd strings sort in the same order as the days they stand for, which the comparisons in
     * agenda rely on.
     */
    private final SimpleDateFormat formatoDia = new SimpleDateFormat("yyyyMMdd", Locale.US);

    /**
     * Compares calendar days as yyyyMMdd strings. Yesterday and tomorrow are now minus or plus one
     * day. Any other day uses Spanish weekday and month names.
     */
    private String cuando(Date f) {
      Date hoy = new Date();
      String h = formatoDia.format(hoy);
      String manana = formatoDia.format(new Date(hoy.getTime() + DateUtils.DAY_IN_MILLIS));
      String ayer = formatoDia.format(new Date(hoy.getTime() - DateUtils.DAY_IN_MILLIS));
      String dia = formatoDia.format(f);
      // Times use the device's default time zone, like the day keys above.
      String hora = new SimpleDateFormat("HH:mm", Locale.US).format(f);
      if (dia.equals(h)) return "Hoy · " + hora;
      if (dia.equals(manana)) return "Mañana · " + hora;
      if (dia.equals(ayer)) return "Ayer · " + hora;
      return new SimpleDateFormat("EEE d MMM · HH:mm", new Locale("es", "ES")).format(f);
    }

    private void agenda(JSONArray lista, List<Fila> out) {
      String h = formatoDia.format(new Date());
      for (int i = 0; lista != null && i < lista.length(); i++) {
        JSONObject a = lista.optJSONObject(i);
        Date f = WidgetBase.fecha(a.optString("fecha"));
        // Comparison is by day only, so any earlier day counts as overdue, while an entry earlier
        // today counts as today; an unparsable date is neither.
        boolean atr = f != null && formatoDia.format(f).compareTo(h) < 0;
        boolean hoy = f != null && formatoDia.format(f).equals(h);
        boolean aviso = a.optBoolean("aviso");
        // Tint precedence: overdue, then today, then any other day.
        int col = atr ? -2349530 : hoy ? -2525434 : -14717117;
        int ico = aviso ? R.drawable.wi_campana : R.drawable.wi_tarea;
        // An unparsable date leaves the subtitle empty; overdue entries get " · atrasada"
        // appended.
        String sub = f == null ? "" : cuando(f) + (atr ? " · atrasada" : "");
        out.add(new Fila(ico, col, a.optString("titulo"), sub, "", "/calendario"));
      }
    }

    private void avisosLista(JSONArray lista, List<Fila> out) {
      for (int i = 0; lista != null && i < lista.length(); i++) {
        JSONObject a = lista.optJSONObject(i);
        String cat = a.optString("categoria");
        // Any category other than error, warning or success, including a missing one, keeps the
        // info tint and icon.
        int col = -14326805, ico = R.drawable.wi_info;
        if (cat.equals("error")) { col = -2349530; ico = R.drawable.wi_error; }
        else if (cat.equals("warning")) { col = -2525434; ico = R.drawable.wi_alerta; }
        else if (cat.equals("success")) { col = -14717117; ico = R.drawable.wi_ok; }
        Date f = WidgetBase.fecha(a.optString("fecha"));
        // Line breaks are flattened so the detail fits the single subtitle line.
        String sub = a.optString("detalle").replace('\n', ' ');
        String lado = f == null ? "" : new SimpleDateFormat("dd/MM", Locale.US).format(f);
        out.add(new Fila(ico, col, a.optString("titulo"), sub, lado, "/avisos"));
      }
    }

    private void instalaciones(JSONArray lista, List<Fila> out) {
      for (int i = 0; lista != null && i < lista.length(); i++) {
        JSONObject r = lista.optJSONObject(i);
        String est = r.optString("estado");
        int n = r.optInt("dispositivos");
        int al = r.optInt("alarmas");
        int col, ico = R.drawable.wi_nave;
        String estado;
        // alarma gives, for example, "1 alarma" or "3 alarmas"; an unknown or missing estado falls
        // to "Sin equipos".
        switch (est) {
          case "ok": col = -14717117; estado = "OK"; break;
          case "alarma": col = -2349530; estado = al + (al == 1 ? " alarma" : " alarmas"); break;
          case "sin_datos": col = -2525434; estado = "Sin datos"; break;
          default: col = -6511697; estado = "Sin equipos"; break;
        }
        String tipoN = r.optString("tipo");
        // For example, tipo T with 1 device gives "T · 1 equipo", and an empty tipo with 0 devices
        // gives "0 equipos".
        String sub = (tipoN.isEmpty() ? "" : tipoN + " · ") + n + (n == 1 ? " equipo" : " equipos");
        Fila fila = new Fila(ico, col, r.optString("nombre"), sub, estado, "/instalaciones/" + r.optInt("id"));
        fila.lectura = lectura(r);
        out.add(fila);
      }
    }

    private void cultivos(JSONArray lista, List<Fila> out) {
      for (int i = 0; lista != null && i < lista.length(); i++) {
        JSONObject r = lista.optJSONObject(i);
        int total = r.optInt("dispositivos");
        int ok = r.optInt("ok");
        int errores = r.optInt("error");
        int offline = r.optInt("offline");
        // Tint precedence: any error, then any offline device, then the default.
        int col = errores > 0 ? -2349530 : offline > 0 ? -2525434 : -14717117;
        // For example, 5 devices with 3 ok, 1 error and 1 offline give "3 de 5 en línea · 1 con
        // error · 1 sin conexión", and "2 ⚠" on the side.
        StringBuilder sub = new StringBuilder(ok + " de " + total + " en línea");
        if (errores > 0) sub.append(" · ").append(errores).append(" con error");
        if (offline > 0) sub.append(" · ").append(offline).append(" sin conexión");
        Fila fila = new Fila(R.drawable.wi_hoja, col, r.optString("nombre"), sub.toString(),
                ok == total ? "OK" : (total - ok) + " ⚠", "/iot/" + r.optInt("id"));
        fila.lectura = lectura(r);
        out.add(fila);
      }
    }

    /**
     * Joins readings as "nombre valor unidad" separated by " · ", for example "temp 21.5 °C · hum
     * 60 %". It then appends the time formatted by WidgetBase.hora from lectura_fecha. A record
     * without readings gets an empty string, which hides the line.
     */
    private static String lectura(JSONObject registro) {
      JSONArray t = registro.optJSONArray("lecturas");
      if (t == null || t.length() == 0) return "";
      StringBuilder s = new StringBuilder();
      for (int i = 0; i < t.length(); i++) {
        JSONObject l = t.optJSONObject(i);
        if (s.length() > 0) s.append(" · ");
        s.append(l.optString("nombre")).append(' ').append(l.optString("valor"));
        String u = l.optString("unidad");
        if (!u.isEmpty()) s.append(u.equals("%") ? " %" : " " + u);
      }
      String f = registro.optString("lectura_fecha");
      // A JSON null comes back from optString as the text null, hence the second check.
      if (!f.isEmpty() && !f.equals("null")) s.append(" · ").append(WidgetBase.hora(f));
      return s.toString();
    }
  }
}
