/*
 * Runs a foreground service that polls the server for widget data every five seconds on its own
 * HandlerThread, but only while the screen is on. Each cycle reads the key and server from
 * velnedex_widgets. It stops the service when either is empty or no widgets exist. Otherwise it
 * fetches the data endpoint, stores the JSON under datos, and asks WidgetBase to refresh only the
 * footer or every widget depending on whether the content changed. A screen receiver pauses the
 * loop on screen-off and reposts it on screen-on. A 401 response clears the key and marks the
 * session closed.
 */
package es.velnedex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class WidgetSincronizacion extends Service {

  /**
   * The fixed id means repeated startForeground calls update the same notification.
   */
  private static final int NOTIF = 4711;
  private static final String CANAL = "widgets";

  private HandlerThread hilo;
  private Handler h;
  private BroadcastReceiver receptor;
  private boolean pantalla = true;

  static void arrancar(Context ctx) {
    // Does nothing without a stored key or existing widgets. Any exception from starting the
    // service is swallowed, so callers never fail here.
    if (ctx.getSharedPreferences("velnedex_widgets", Context.MODE_PRIVATE)
            .getString("clave", "").isEmpty()
            || !WidgetBase.hayWidgets(ctx)) return;
    try {
      Intent i = new Intent(ctx, WidgetSincronizacion.class);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i);
      else ctx.startService(i);
    } catch (Exception ignored) {
    }
  }

  static void parar(Context ctx) {
    ctx.stopService(new Intent(ctx, WidgetSincronizacion.class));
  }

  @Override
  public IBinder onBind(Intent i) {
    return null;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // startForeground runs first in onCreate, since a service started with startForegroundService
    // must enter the foreground promptly.
    primerPlano();
    PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
    // A missing PowerManager is treated as screen on.
    pantalla = pm == null || pm.isInteractive();
    receptor = new BroadcastReceiver() {
      @Override
      public void onReceive(Context c, Intent i) {
        // Any action other than screen-on pauses the loop. On screen-on the pending run is removed
        // before posting, so only one cycle stays queued.
        pantalla = Intent.ACTION_SCREEN_ON.equals(i.getAction());
        if (pantalla) {
          h.removeCallbacks(ciclo);
          h.post(ciclo);
        }
      }
    };
    IntentFilter f = new IntentFilter();
    f.addAction(Intent.ACTION_SCREEN_ON);
    f.addAction(Intent.ACTION_SCREEN_OFF);
    registerReceiver(receptor, f);
    hilo = new HandlerThread("widgets");
    hilo.start();
    h = new Handler(hilo.getLooper());
    h.post(ciclo);
  }

  @Override
  public int onStartCommand(Intent i, int flags, int inicio) {
    primerPlano();
    // START_STICKY lets the system recreate the service after killing it, and onCreate then
    // restarts the loop.
    return START_STICKY;
  }

  private static final long CADA_MS = 5000L;

  private final Runnable ciclo = new Runnable() {
    @Override
    public void run() {
      Context ctx = getApplicationContext();
      final SharedPreferences p = ctx.getSharedPreferences("velnedex_widgets", Context.MODE_PRIVATE);
      String clave = p.getString("clave", "");
      String server = p.getString("servidor", "");
      // Stopping here ends polling once the user logs out, the server is cleared, or the last
      // widget is removed.
      if (clave.isEmpty() || server.isEmpty() || !WidgetBase.hayWidgets(ctx)) {
        Log.i("VelnedexWidget", "Servicio parado (clave=" + !clave.isEmpty()
                + ", widgets=" + WidgetBase.hayWidgets(ctx) + ")");
        stopSelf();
        return;
      }
      // Screen off: the receiver restarts the cycle when it turns back on.
      if (!pantalla) return;
      // This return does not reschedule, so the loop stays idle until the receiver posts it again.
      try {
        String datos = pedir(server + "/api/app/v1/widgets/datos", clave);
        if (datos != null) {
            // The comparison ignores the actualizado timestamp, so a payload that differs only
            // there refreshes just the footer.
            String anterior = sinHora(p.getString("datos", ""));
            // The new payload is stored even when it is unchanged, so the stored timestamp stays
            // current.
            p.edit().putString("datos", datos).apply();
            if (anterior.equals(sinHora(datos)))
              WidgetBase.actualizarPie(ctx);
            else
              WidgetBase.actualizarTodos(ctx);
        }
      } catch (Exception e) {
        Log.w("VelnedexWidget", "Sin datos: " + e);
      }
      // Failed requests reschedule as well; removing first keeps a single pending run.
      h.removeCallbacks(this);
      h.postDelayed(this, CADA_MS);
    }
  };

  /** Drops the "actualizado" timestamp so only real data changes count as different. */
  private static String sinHora(String d) {
    return d == null ? "" : d.replaceAll("\"actualizado\"\\s*:\\s*\"[^\"]*\"", "");
  }

  private String pedir(String url, String clave) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    // Both timeouts are 4 s, shorter than the 5 s cycle.
    c.setConnectTimeout(4000);
    c.setReadTimeout(4000);
    c.setRequestProperty("X-Widget", clave);
    c.setRequestProperty("Accept", "application/json");
    try {
      int code = c.getResponseCode();
      // Clears the key and stores a closed session, so the widgets show the logged-out state and
      // the next cycle stops the service.
      if (code == 401) {
        getSharedPreferences("velnedex_widgets", MODE_PRIVATE)
                .edit()
                .remove("clave")
                .putString("datos", "{\"sesion\":false}")
                .apply();
        WidgetBase.actualizarTodos(getApplicationContext());
        return null;
      }
      if (code != 200) {
        Log.w("VelnedexWidget", "Respuesta " + code);
        return null;
      }
      try (InputStream in = c.getInputStream()) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        int n;
        while ((n = in.read(b)) > 0) out.write(b, 0, n);
        return out.toString("UTF-8");
      }
    } finally {
      // Disconnects on every return, and when the request or reading the body throws.
      c.disconnect();
    }
  }

  private void primerPlano() {
    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    Notification.Builder b;
    // Calling createNotificationChannel again with the same id does not duplicate the channel.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel ch = new NotificationChannel(CANAL,
              "Widgets de Velnedex", NotificationManager.IMPORTANCE_MIN);
      ch.setDescription("Mantiene los widgets de la pantalla de inicio al día");
      ch.setShowBadge(false);
      nm.createNotificationChannel(ch);
      b = new Notification.Builder(this, CANAL);
    } else {
      b = new Notification.Builder(this).setPriority(Notification.PRIORITY_MIN);
    }
    Intent ti = getPackageManager().getLaunchIntentForPackage(getPackageName());
    // Tapping the notification opens the app's launch activity; FLAG_IMMUTABLE is applied from API
    // 23 on.
    PendingIntent pi = ti == null ? null
            : PendingIntent.getActivity(this, 0, ti,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
    Notification n = b.setSmallIcon(R.drawable.wi_chip)
            .setContentTitle("Widgets de Velnedex activos")
            .setContentText("Se actualizan cada 5 segundos con la pantalla encendida")
            .setOngoing(true)
            .setContentIntent(pi)
            .build();
    // From API 29 the foreground type is declared as data sync.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
      startForeground(NOTIF, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    else startForeground(NOTIF, n);
  }

  @Override
  public void onDestroy() {
    // Unregistering a receiver that was never registered throws, so the exception is ignored.
    try {
      unregisterReceiver(receptor);
    } catch (Exception ignored) {
    }
    // quitSafely handles messages that are already due but drops the delayed next cycle.
    if (hilo != null) hilo.quitSafely();
    super.onDestroy();
  }
}
