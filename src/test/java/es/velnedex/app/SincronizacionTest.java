package es.velnedex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.RemoteViews;

import es.velnedex.servidor.ServidorWidgets;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SincronizacionTest {

  private final Application ctx = RuntimeEnvironment.getApplication();
  private final SharedPreferences prefs = ctx.getSharedPreferences("velnedex_widgets", Context.MODE_PRIVATE);
  private final Pantalla pantalla = new Pantalla(ctx);
  private Path fichero;
  private ServidorWidgets servidor;
  private ServiceController<WidgetSincronizacion> servicio;

  /** Configures the app for the stand-in with that key and starts the service as the system does. */
  private void arrancar(String clave, String datos) throws Exception {
    fichero = Files.createTempFile("datos", ".json");
    Files.writeString(fichero, datos);
    // The server accepts only "buena", so the key passed in decides between data and a 401.
    servidor = new ServidorWidgets(0, "buena", fichero);
    prefs.edit().putString("clave", clave).putString("servidor", servidor.direccion()).apply();
    WidgetSincronizacion.arrancar(ctx);
    // Robolectric does not start services on its own; the intent arrancar queued is taken and
    // given one start command.
    servicio = Robolectric.buildService(WidgetSincronizacion.class, shadowOf(ctx).getNextStartedService())
        .create().startCommand(0, 1);
    esperarCiclo(Duration.ZERO);
  }

  /** Lets the clock run on by that much and waits until the service's thread is idle. */
  static void esperarCiclo(Duration tiempo) {
    // Advancing the main looper's clock lets work posted with a delay fall due; the thread named
    // "widgets" is then run until idle.
    shadowOf(Looper.getMainLooper()).idleFor(tiempo);
    for (Looper l : ShadowLooper.getAllLoopers())
      if (l.getThread().getName().equals("widgets")) shadowOf(l).idle();
  }

  private boolean parado() {
    return shadowOf(servicio.get()).isStoppedBySelf();
  }

  @After
  public void tearDown() {
    if (servicio != null) servicio.destroy();
    if (servidor != null) servidor.parar();
    fichero.toFile().delete();
  }

  @Test
  public void guardaLosDatosYSoloRedibujaElPieSiNoCambian() throws Exception {
    int id = pantalla.poner(WidgetAvisos.class);
    arrancar("buena", "{\"avisos\":[{\"titulo\":\"Helada\"}]}");
    assertTrue(prefs.getString("datos", "").contains("\"sesion\":true"));
    assertTrue(pantalla.leer(id), pantalla.leer(id).startsWith("Avisos 1\n- Helada |  |  | \nActualizado "));
    RemoteViews enviada = pantalla.ultima(id);
    esperarCiclo(Duration.ofSeconds(5));
    // Same data five seconds later: the full RemoteViews is not resent.
    assertSame(enviada, pantalla.ultima(id));
    Files.writeString(fichero, "{\"avisos\":[]}");
    esperarCiclo(Duration.ofSeconds(5));
    // Changed data is redrawn in full, here with a blank counter and the empty text.
    assertNotSame(enviada, pantalla.ultima(id));
    assertTrue(pantalla.leer(id), pantalla.leer(id).startsWith("Avisos \n(No hay avisos)\nActualizado "));
  }

  @Test
  public void seParaTrasUn401SinClaveOSinWidgets() throws Exception {
    // No widget is placed, so the service is expected to have stopped itself by the end of the
    // first cycle.
    arrancar("buena", "{}");
    assertTrue(parado());
    tearDown();

    int id = pantalla.poner(WidgetCalendario.class);
    arrancar("mala", "{}");
    // After a 401 the stored data is reset to a signed-out object and the key is dropped.
    assertEquals("{\"sesion\":false}", prefs.getString("datos", ""));
    assertFalse(prefs.contains("clave"));
    assertEquals("Calendario \n(Inicia sesión en la app para ver tus datos)\n", pantalla.leer(id));
    esperarCiclo(Duration.ofSeconds(5));
    // Still stopped five seconds later.
    assertTrue(parado());
  }
}
