// Stand-in for the Velnedex app's server: only the endpoint that the widgets poll. A small HTTP
// server on 127.0.0.1: GET /api/app/v1/widgets/datos with the right X-Widget key answers the JSON
// object of a data file, read afresh on each request, with "sesion": true and "actualizado": now
// put in; any other key gets 401. Runs by itself:
//   java stubs/es/velnedex/servidor/ServidorWidgets.java PORT KEY FILE
package es.velnedex.servidor;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ServidorWidgets {

  private final HttpServer servidor;

  /** Port 0 takes any free one. */
  public ServidorWidgets(int puerto, String clave, Path datos) throws IOException {
    servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 0);
    servidor.createContext("/api/app/v1/widgets/datos", ex -> {
      int codigo = 401;
      String cuerpo = "";
      if (!"GET".equals(ex.getRequestMethod())) codigo = 405;
      else if (clave.equals(ex.getRequestHeaders().getFirst("X-Widget"))) {
        String objeto = Files.readString(datos, UTF_8).trim();
        codigo = 500;
        if (objeto.length() > 1 && objeto.startsWith("{") && objeto.endsWith("}")) {
          String campos = objeto.substring(1, objeto.length() - 1).trim();
          codigo = 200;
          cuerpo = "{" + campos + (campos.isEmpty() ? "" : ",") + "\"sesion\":true,\"actualizado\":\""
              + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "\"}";
        }
      }
      byte[] b = codigo == 200 ? cuerpo.getBytes(UTF_8) : new byte[0];
      ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
      ex.sendResponseHeaders(codigo, b.length == 0 ? -1 : b.length);
      try (OutputStream out = ex.getResponseBody()) {
        out.write(b);
      }
    });
    servidor.start();
  }

  /** What the app takes as its server: http://127.0.0.1:PORT */
  public String direccion() {
    return "http://127.0.0.1:" + servidor.getAddress().getPort();
  }

  public void parar() {
    servidor.stop(0);
  }

  public static void main(String[] args) throws IOException {
    ServidorWidgets s = new ServidorWidgets(Integer.parseInt(args[0]), args[1], Path.of(args[2]));
    System.out.println("Servidor de los widgets en " + s.direccion());
  }
}
