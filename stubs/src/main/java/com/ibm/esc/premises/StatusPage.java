/*
 * Plain stand-in for the premises server's status page, which
 * com.ibm.kimono.premises.bridge.util.WebSphereStatusMonitor polls: an HTTP server on loopback
 * that answers GET /ibmrfidadmin/premises.sl?action=getheartbeat with "Server is up running"
 * for as long as it runs. Start it with: java -cp stubs-1.0.0.jar com.ibm.esc.premises.StatusPage [port]
 */
package com.ibm.esc.premises;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * The premises server's status page on localhost.
 */
public class StatusPage implements HttpHandler
{
  /** The port the status monitor polls. */
  public static final int DEFAULT_PORT = 9080;

  /** The page's path. */
  public static final String PATH = "/ibmrfidadmin/premises.sl";

  /** The line a running server answers the heartbeat action with. */
  public static final String RUNNING = "Server is up running";

  private final HttpServer server;

  /**
   * Binds the page to a loopback port.
   *
   * @param port the port
   * @throws IOException when the port cannot be bound
   */
  public StatusPage(int port) throws IOException
  {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext(PATH, this);
  }

  /** Starts answering. */
  public void start()
  {
    server.start();
  }

  /** Stops answering and frees the port. */
  public void stop()
  {
    server.stop(0);
  }

  /**
   * Answers action=getheartbeat with the running line, any other action with 400.
   *
   * @see HttpHandler#handle(HttpExchange)
   */
  public void handle(HttpExchange exchange) throws IOException
  {
    String query = exchange.getRequestURI().getQuery();
    boolean heartbeat = "GET".equals(exchange.getRequestMethod()) && "action=getheartbeat".equals(query);
    byte[] body = (heartbeat ? "<html><body>" + RUNNING + "</body></html>\n" : "unknown action\n").getBytes("UTF-8");
    exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
    exchange.sendResponseHeaders(heartbeat ? 200 : 400, body.length);
    OutputStream out = exchange.getResponseBody();
    out.write(body);
    out.close();
  }

  /**
   * Serves the page until the process ends.
   *
   * @param args optional port (default 9080)
   * @throws IOException when the port cannot be bound
   */
  public static void main(String[] args) throws IOException
  {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
    new StatusPage(port).start();
    System.out.println("Premises status page on http://localhost:" + port + PATH + "?action=getheartbeat");
  }
}
