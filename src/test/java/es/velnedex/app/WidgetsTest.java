/*
 * Tests the widgets from stored data alone, without the sync service: data is written straight to
 * the preferences, widgets are placed and read through Pantalla, and the plugin is driven through
 * the stub bridge's callPlugin. Covers adding and configuring through the plugin, each widget's
 * rows, tabs and taps, the empty and signed-out states, and which date strings parse.
 */
package es.velnedex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

  /**
   * Written with single quotes, swapped for double quotes at the end, so no value here may contain
   * an apostrophe. Regar is dated in 2099 and Abonar in 2020, so only Abonar is expected to show
   * as late ("atrasada").
   */
  static final String DATOS = ("{'sesion':true,'actualizado':'2099-03-02 10:15:00','calendario':["
      + "{'titulo':'Regar','fecha':'2099-01-01 09:00:00','aviso':true},{'titulo':'Abonar','fecha':'2020-05-04'},{'titulo':'Podar'}],"
      + "'avisos':[{'titulo':'Helada','categoria':'error','detalle':'Bajo\\ncero','fecha':'2099-02-01T07:00:00'},{'titulo':'Listo'}],"
      + "'instalaciones':[{'id':5,'nombre':'Nave 1','tipo':'Invernadero','estado':'alarma','alarmas':1,'dispositivos':1,"
      + "'lecturas':[{'nombre':'T','valor':'21','unidad':'ºC'},{'nombre':'HR','valor':'60','unidad':'%'}],"
      + "'lectura_fecha':'2099-03-02 10:00:00'},{'id':6,'nombre':'Nave 2'}],"
      + "'cultivos':[{'id':7,'nombre':'Tomate','dispositivos':3,'ok':1,'error':1,'offline':1}]}").replace('\'', '"');

  private final Application ctx = RuntimeEnvironment.getApplication();
  private final Pantalla pantalla = new Pantalla(ctx);

  private void guardar(String datos) {
    ctx.getSharedPreferences("velnedex_widgets", Context.MODE_PRIVATE).edit().putString("datos", datos).apply();
  }

  private int[] ids(Class<?> clase) {
    return AppWidgetManager.getInstance(ctx).getAppWidgetIds(new ComponentName(ctx, clase));
  }

  static String llamar(MainActivity app, String metodo, String... opciones) throws Exception {
    JSObject o = new JSObject();
    // Options come as name/value pairs, so an odd count fails.
    for (int i = 0; i < opciones.length; i += 2) o.put(opciones[i], opciones[i + 1]);
    // Returns the JSON text of what the method resolved.
    return app.callPlugin("Widgets", metodo, o).toString();
  }

  @Test
  public void elPluginAnadeWidgetsYConfiguraLaSincronizacion() throws Exception {
    MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
    // Before any configuration the key is empty and no widget is placed.
    assertEquals("{\"clave\":\"\",\"widgets\":false}", llamar(app, "estado"));
    // Pinning is unsupported by default in the shadow, so the request fails.
    assertEquals("{\"ok\":false}", llamar(app, "anadir", "tipo", "avisos"));
    pantalla.widgets.setRequestPinAppWidgetSupported(true);
    assertEquals("{\"ok\":true}", llamar(app, "anadir", "tipo", "avisos"));
    // An unknown tipo is expected to pin a calendar widget, as the count below checks.
    llamar(app, "anadir", "tipo", "otro");
    assertEquals(1, ids(WidgetAvisos.class).length);
    assertEquals(1, ids(WidgetCalendario.class).length);

    int id = pantalla.poner(WidgetDispositivos.class);
    // Setting key and server starts the sync service.
    assertEquals("{}", llamar(app, "configurar", "clave", "k", "servidor", "http://127.0.0.1:9"));
    assertEquals(WidgetSincronizacion.class.getName(), shadowOf(ctx).getNextStartedService().getComponent().getClassName());
    // widgets is true now that a Dispositivos widget is placed.
    assertEquals("{\"clave\":\"k\",\"widgets\":true}", llamar(app, "estado"));

    guardar(DATOS);
    // With no options the key is cleared, the service is stopped and, although DATOS says sesion
    // true, the widget must show the signed-out text.
    llamar(app, "configurar");
    assertEquals(WidgetSincronizacion.class.getName(), shadowOf(ctx).getNextStoppedService().getComponent().getClassName());
    assertEquals("Dispositivos \n[Instalaciones] | Cultivos\n(Inicia sesión en la app para ver tus datos)\n", pantalla.leer(id));
    assertEquals("{\"clave\":\"\",\"widgets\":true}", llamar(app, "estado"));
  }

  @Test
  public void cadaWidgetMuestraSusFilas() throws Exception {
    guardar(DATOS);
    // Counter 3 counts all entries, including Podar, which has no date and so no subtitle.
    assertEquals("Calendario 3\n- Regar | jue 1 ene · 09:00 |  | \n- Abonar | lun 4 may · 00:00 · atrasada |  | \n"
        + "- Podar |  |  | \nActualizado 10:15", pantalla.leer(pantalla.poner(WidgetCalendario.class)));
    assertEquals("Avisos 2\n- Helada | Bajo cero | 01/02 | \n- Listo |  |  | \nActualizado 10:15",
        pantalla.leer(pantalla.poner(WidgetAvisos.class)));
    int id = pantalla.poner(WidgetDispositivos.class);
    // Instalaciones is the default tab; the tab titles carry each list's length.
    assertEquals("Dispositivos ⚠ 2\n[Instalaciones (2)] | Cultivos (1)\n"
        + "- Nave 1 | Invernadero · 1 equipo | 1 alarma | T 21 ºC · HR 60 % · 10:00\n"
        + "- Nave 2 | 0 equipos | Sin equipos | \nActualizado 10:15", pantalla.leer(id));

    pantalla.vista(id).findViewById(R.id.w_tab2).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("Dispositivos ⚠ 2\nInstalaciones (2) | [Cultivos (1)]\n"
        + "- Tomate | 1 de 3 en línea · 1 con error · 1 sin conexión | 2 ⚠ | \nActualizado 10:15", pantalla.leer(id));
    pantalla.vista(id).findViewById(R.id.w_cabecera).performClick();
    // The header opens the widget's route, URL-encoded.
    assertEquals("es.velnedex.app://abrir?ruta=%2Fparcelas", shadowOf(ctx).getNextStartedActivity().getDataString());
    pantalla.tocarFila(id, 0);
    // Row 0 of the Cultivos tab is Tomate, id 7, so its fill-in adds route /iot/7.
    assertEquals("es.velnedex.app://abrir?ruta=%2Fiot%2F7", shadowOf(ctx).getNextStartedActivity().getDataString());
  }

  @Test
  public void sinEntradasOSinSesion() {
    guardar("{\"sesion\":true,\"calendario\":[],\"instalaciones\":[]}");
    int calendario = pantalla.poner(WidgetCalendario.class);
    assertEquals("Calendario \n(Nada pendiente en el calendario)\n", pantalla.leer(calendario));
    assertEquals("Avisos \n(No hay avisos)\n", pantalla.leer(pantalla.poner(WidgetAvisos.class)));
    assertEquals("Dispositivos \n[Instalaciones] | Cultivos\n(Sin instalaciones vigiladas)\n",
        pantalla.leer(pantalla.poner(WidgetDispositivos.class)));
    // A JSON array is not an object, so datos gives the empty object and sesion reads false.
    guardar("[]");
    WidgetBase.actualizarTodos(ctx);
    assertEquals("Calendario \n(Inicia sesión en la app para ver tus datos)\n", pantalla.leer(calendario));
  }

  @Test
  public void fechasQueSeLeen() {
    assertEquals("09:05", WidgetBase.hora("2099-01-01 09:05:59"));
    assertEquals("09:05", WidgetBase.hora("2099-01-01T09:05:00.000Z"));
    assertEquals("00:00", WidgetBase.hora("2099-01-01"));
    // "" and "null" have neither length 10 nor 19, "01/01/2099" fails the pattern and "2099-13-01"
    // the strict month.
    for (String s : new String[] {"", "null", "01/01/2099", "2099-13-01"}) assertNull(s, WidgetBase.fecha(s));
  }
}
