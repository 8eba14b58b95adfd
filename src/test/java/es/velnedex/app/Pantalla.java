/*
 * Plays the launcher in Robolectric tests: places widgets through the shadow AppWidgetManager,
 * inflates the RemoteViews last sent for a widget, and reads or taps its list by pulling the row
 * factory out of Robolectric's adapter. Reading and tapping rebuild the view each time, so they
 * see the latest update. Several steps read Robolectric's private fields by name and break if
 * those internals change.
 */
package es.velnedex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService.RemoteViewsFactory;
import android.widget.TextView;

import java.util.Map;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

/** The launcher's part for tests and the start: puts widgets on the home screen and reads them. */
class Pantalla {

  final ShadowAppWidgetManager widgets;
  private final Context ctx;

  Pantalla(Context ctx) {
    this.ctx = ctx;
    widgets = shadowOf(AppWidgetManager.getInstance(ctx));
  }

  int poner(Class<? extends WidgetBase> clase) {
    // Returns the id of the new widget of that class.
    return widgets.createWidget(clase, R.layout.widget);
  }

  /** The RemoteViews last sent for the widget. */
  RemoteViews ultima(int id) {
    // Robolectric's private map from widget id to its info, read by field name.
    Map<Integer, ?> info = ReflectionHelpers.getField(widgets, "widgetInfos");
    return ReflectionHelpers.getField(info.get(id), "lastRemoteViews");
  }

  /** The widget as the launcher shows it: the RemoteViews last sent, applied on its main thread. */
  View vista(int id) {
    return ultima(id).apply(ctx, new AppWidgetHostView(ctx));
  }

  /**
   * The factory of the widget's rows. The launcher asks a new one for its data (onDataSetChanged)
   * once it is bound; Robolectric's adapter does not, so this does.
   */
  private static RemoteViewsFactory filas(View v) {
    ListView lista = v.findViewById(R.id.w_lista);
    Object a = ReflectionHelpers.callInstanceMethod(Shadow.extract(lista.getAdapter()), "getAdapter");
    RemoteViewsFactory f = ReflectionHelpers.getField(a, "val$remoteViewsFactory");
    f.onDataSetChanged();
    return f;
  }

  /** Row i as the launcher shows it: a collection child, so its fill-in Intent is kept for a tap. */
  private static View fila(View v, RemoteViewsFactory filas, int i) {
    RemoteViews f = filas.getViewAt(i);
    // The fill-in Intent is kept as the fillInIntent tag only on collection children, and
    // tocarFila reads that tag.
    f.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
    return f.apply(v.getContext(), v.findViewById(R.id.w_lista));
  }

  /**
   * A tap on row i as the launcher makes it: the row's fill-in Intent completes the list's template.
   * False when there is no such row.
   */
  boolean tocarFila(int id, int i) throws PendingIntent.CanceledException {
    View v = vista(id);
    // Rows without a fill-in Intent carry no tag and count as not tapped.
    Object respuesta = fila(v, filas(v), i).getTag(com.android.internal.R.id.fillInIntent);
    if (respuesta == null) return false;
    Intent relleno = ReflectionHelpers.getField(respuesta, "mFillIntent");
    ((PendingIntent) v.findViewById(R.id.w_lista).getTag()).send(ctx, 0, relleno);
    return true;
  }

  private static String texto(View v, int id) {
    return ((TextView) v.findViewById(id)).getText().toString();
  }

  private static String pestana(View v, int id) {
    TextView t = v.findViewById(id);
    // The active tab is recognised only by its text colour equalling this value, so a colour
    // change in the widget layout breaks the brackets.
    return t.getCurrentTextColor() == -14717117 ? "[" + t.getText() + "]" : t.getText().toString();
  }

  /** Title and counter, tabs (the active one in brackets), the rows or the empty text, footer. */
  String leer(int id) {
    View v = vista(id);
    StringBuilder s = new StringBuilder(texto(v, R.id.w_titulo) + " " + texto(v, R.id.w_contador) + "\n");
    // Widgets without tabs print no tab line.
    if (v.findViewById(R.id.w_pestanas).getVisibility() == View.VISIBLE)
      s.append(pestana(v, R.id.w_tab1)).append(" | ").append(pestana(v, R.id.w_tab2)).append('\n');
    RemoteViewsFactory filas = filas(v);
    // An empty list prints the empty view's text in parentheses, e.g. "(No hay avisos)".
    if (filas.getCount() == 0) s.append("(").append(texto(v, R.id.w_vacio)).append(")\n");
    for (int i = 0; i < filas.getCount(); i++) {
      View f = fila(v, filas, i);
      // Each row prints as four fields with empty ones kept, e.g. "- Helada | Bajo cero | 01/02 |
      // ".
      s.append("- ").append(texto(f, R.id.f_titulo)).append(" | ").append(texto(f, R.id.f_sub))
          .append(" | ").append(texto(f, R.id.f_lado)).append(" | ").append(texto(f, R.id.f_lectura)).append('\n');
    }
    return s.append(texto(v, R.id.w_pie)).toString();
  }
}
