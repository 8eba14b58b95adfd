package es.velnedex.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.RemoteViews;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** What the three widgets share: header, counter, footer, the row list and the tab broadcasts. */
public abstract class WidgetBase extends AppWidgetProvider {

  private static final String PESTANA = "es.velnedex.app.PESTANA";
  /**
   * One instance per widget kind, used for its class (to look up placed ids) and its hooks when
   * redrawing from outside a broadcast.
   */
  private static final WidgetBase[] TODOS = {new WidgetCalendario(), new WidgetAvisos(), new WidgetDispositivos()};

  protected abstract String tipo(Context ctx, int id);
  protected abstract String titulo();
  protected abstract int icono();
  protected abstract String ruta(Context ctx, int id);
  protected abstract String contador(JSONObject d, Context ctx, int id);
  protected abstract String vacio(Context ctx, int id);
  protected void cabeceraExtra(Context ctx, RemoteViews v, int id, JSONObject d) {}

  /** The stored widget data; empty when there is none or it is not a JSON object. */
  static JSONObject datos(Context ctx) {
    try {
      // A missing value reads as "", which JSONObject rejects like any non-object text such as
      // "[]", so both give the empty object and with it sesion false.
      return new JSONObject(ctx.getSharedPreferences("velnedex_widgets", Context.MODE_PRIVATE).getString("datos", ""));
    } catch (JSONException e) {
      return new JSONObject();
    }
  }

  /** "yyyy-MM-dd HH:mm:ss", "yyyy-MM-ddTHH:mm:ss" (anything past the seconds ignored) or "yyyy-MM-dd". */
  static Date fecha(String s) {
    try {
      // Position 10 may be a space or T and only the first 19 characters are kept, so
      // "2099-01-01T09:05:00.000Z" is parsed as "2099-01-01 09:05:00".
      if (s.length() >= 19 && (s.charAt(10) == ' ' || s.charAt(10) == 'T'))
        return formato("yyyy-MM-dd HH:mm:ss").parse(s.substring(0, 10) + " " + s.substring(11, 19));
      // A bare date must be exactly 10 characters and reads as midnight; other lengths and parse
      // failures give null.
      if (s.length() == 10) return formato("yyyy-MM-dd").parse(s);
    } catch (ParseException ignored) {
    }
    return null;
  }

  private static SimpleDateFormat formato(String patron) {
    SimpleDateFormat f = new SimpleDateFormat(patron, Locale.US);
    // Strict parsing makes "2099-13-01" fail instead of rolling over into the next year.
    f.setLenient(false);
    return f;
  }

  static String hora(String s) {
    Date f = fecha(s);
    return f == null ? "" : formato("HH:mm").format(f);
  }

  static String cuenta(JSONArray lista) {
    // Blank rather than "0" for a missing or empty list; three entries give "3".
    return lista == null || lista.length() == 0 ? "" : String.valueOf(lista.length());
  }

  private static String pie(JSONObject d) {
    String h = hora(d.optString("actualizado"));
    return h.isEmpty() ? "" : "Actualizado " + h;
  }

  private static int[] ids(Context ctx, WidgetBase w) {
    return AppWidgetManager.getInstance(ctx).getAppWidgetIds(new ComponentName(ctx, w.getClass()));
  }

  static boolean hayWidgets(Context ctx) {
    for (WidgetBase w : TODOS) if (ids(ctx, w).length > 0) return true;
    return false;
  }

  static void actualizarTodos(Context ctx) {
    for (WidgetBase w : TODOS) w.redibujar(ctx, ids(ctx, w));
  }

  static void actualizarPie(Context ctx) {
    // Only the footer text is set on this RemoteViews, and it is merged into every placed widget
    // of every kind, leaving header and list as they were.
    RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget);
    v.setTextViewText(R.id.w_pie, pie(datos(ctx)));
    for (WidgetBase w : TODOS) AppWidgetManager.getInstance(ctx).partiallyUpdateAppWidget(ids(ctx, w), v);
  }

  /** A broadcast to the widget class that selects the tab of that widget. */
  static PendingIntent pestana(Context ctx, Class<?> widget, int id, String pestana) {
    // The data URI holds id and tab so each widget/tab pair gets its own PendingIntent; with
    // request code 0 and FLAG_UPDATE_CURRENT, intents differing only in extras would share one and
    // overwrite each other's extras.
    Intent i = new Intent(ctx, widget).setAction(PESTANA)
        .setData(Uri.parse("es.velnedex.app://pestana/" + id + "/" + pestana))
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        .putExtra("pestana", pestana);
    return PendingIntent.getBroadcast(ctx, 0, i, PendingIntent.FLAG_UPDATE_CURRENT | inmutable());
  }

  private static int inmutable() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
  }

  @Override
  public void onReceive(Context ctx, Intent i) {
    // Every other action goes to AppWidgetProvider, which dispatches it to onUpdate and the other
    // callbacks.
    if (!PESTANA.equals(i.getAction())) {
      super.onReceive(ctx, i);
      return;
    }
    int id = i.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
    // apply() updates the in-memory preferences at once, so the redraw below already reads the new
    // tab.
    ctx.getSharedPreferences("velnedex_widgets", Context.MODE_PRIVATE)
        .edit().putString("pestana_" + id, i.getStringExtra("pestana")).apply();
    redibujar(ctx, id);
  }

  @Override
  public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
    redibujar(ctx, ids);
    WidgetSincronizacion.arrancar(ctx);
  }

  private void redibujar(Context ctx, int... ids) {
    AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
    JSONObject d = datos(ctx);
    for (int id : ids) mgr.updateAppWidget(id, vista(ctx, id, d));
    mgr.notifyAppWidgetViewDataChanged(ids, R.id.w_lista);
  }

  private RemoteViews vista(Context ctx, int id, JSONObject d) {
    RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget);
    // Without "sesion": true the counter is blank and the list's empty view shows the sign-in
    // text, as for stored "[]".
    boolean sesion = d.optBoolean("sesion", false);
    v.setImageViewResource(R.id.w_icono, icono());
    v.setTextViewText(R.id.w_titulo, titulo());
    v.setTextViewText(R.id.w_contador, sesion ? contador(d, ctx, id) : "");
    v.setTextViewText(R.id.w_vacio, sesion ? vacio(ctx, id) : "Inicia sesión en la app para ver tus datos");
    v.setTextViewText(R.id.w_pie, pie(d));
    cabeceraExtra(ctx, v, id, d);
    // The data makes each widget's list, and each tab, a list of its own: the service keeps a
    // row factory per Intent, and a factory keeps its tipo.
    String tipo = tipo(ctx, id);
    Intent lista = new Intent(ctx, WidgetListaServicio.class).putExtra("tipo", tipo)
        .setData(Uri.parse("es.velnedex.app://lista/" + id + "/" + tipo));
    v.setRemoteAdapter(R.id.w_lista, lista);
    v.setEmptyView(R.id.w_lista, R.id.w_vacio);
    // Each row's fill-in Intent adds the data (es.velnedex.app://abrir?ruta=...), so it stays mutable.
    Intent fila = new Intent(Intent.ACTION_VIEW, null, ctx, MainActivity.class);
    // Before Android S PendingIntents are mutable by default; from S the flag must be set for the
    // rows' fill-in Intents to apply.
    v.setPendingIntentTemplate(R.id.w_lista, PendingIntent.getActivity(ctx, 0, fila,
        PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0)));
    Intent abrir = new Intent(Intent.ACTION_VIEW,
        Uri.parse("es.velnedex.app://abrir?ruta=" + Uri.encode(ruta(ctx, id))), ctx, MainActivity.class);
    v.setOnClickPendingIntent(R.id.w_cabecera,
        PendingIntent.getActivity(ctx, 0, abrir, PendingIntent.FLAG_UPDATE_CURRENT | inmutable()));
    return v;
  }
}
