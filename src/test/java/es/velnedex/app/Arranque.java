package es.velnedex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.PowerManager;

import es.velnedex.servidor.ServidorWidgets;

import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The app's start under Robolectric, which does the host's part (launcher, web side and system):
 * {@code mvn test -Dtest=Arranque -Ddatos=FILE}. The server stand-in serves FILE (by default the
 * datos.json beside this class) and the widgets are printed as they show. Not part of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class Arranque {

  private final Application ctx = RuntimeEnvironment.getApplication();
  private final Pantalla pantalla = new Pantalla(ctx);
  private MainActivity app;

  private void llamar(String metodo, String... opciones) throws Exception {
    System.out.println("Widgets." + metodo + Arrays.toString(opciones) + " -> " + WidgetsTest.llamar(app, metodo, opciones));
  }

  private void mostrar(String titulo, int... ids) {
    System.out.println("\n== " + titulo);
    for (int id : ids) System.out.println(pantalla.leer(id) + "\n");
  }

  @Test
  public void arrancar() throws Exception {
    String clave = "clave-de-prueba";
    // Port 0 picks a free port; the app learns it through direccion() passed to configurar.
    ServidorWidgets servidor = new ServidorWidgets(0, clave,
        Path.of(System.getProperty("datos", "src/test/java/es/velnedex/app/datos.json")));
    app = Robolectric.buildActivity(MainActivity.class).setup().get();
    // Pin requests fail unless the shadow reports support, and anadir would then answer ok false.
    pantalla.widgets.setRequestPinAppWidgetSupported(true);
    for (String tipo : new String[] {"calendario", "avisos", "dispositivos"}) llamar("anadir", "tipo", tipo);
    int[] ids = {pantalla.poner(WidgetCalendario.class), pantalla.poner(WidgetAvisos.class),
        pantalla.poner(WidgetDispositivos.class)};
    llamar("estado");
    llamar("configurar", "clave", clave, "servidor", servidor.direccion());
    shadowOf(ctx.getSystemService(PowerManager.class)).setIsInteractive(true);
    // Robolectric does not run started services itself; the service is built from the intent
    // configurar queued and given one start command.
    ServiceController<WidgetSincronizacion> servicio = Robolectric.buildService(WidgetSincronizacion.class,
        shadowOf(ctx).getNextStartedService()).create().startCommand(0, 1);
    // Runs the first sync with no clock advance.
    SincronizacionTest.esperarCiclo(Duration.ZERO);
    mostrar("Widgets", ids);

    pantalla.vista(ids[2]).findViewById(R.id.w_tab2).performClick();
    // Delivers the tab broadcast before the widget is read again.
    shadowOf(Looper.getMainLooper()).idle();
    mostrar("Pestaña Cultivos", ids[2]);
    if (pantalla.tocarFila(ids[2], 0))
      System.out.println("Primera fila tocada: abre " + shadowOf(ctx).getNextStartedActivity().getData() + "\n");

    // An empty key signs out; the widgets then show the sign-in text.
    llamar("configurar", "clave", "");
    mostrar("Sin sesión", ids);
    servicio.destroy();
    servidor.parar();
  }
}
