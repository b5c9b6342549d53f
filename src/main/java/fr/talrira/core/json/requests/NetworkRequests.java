package fr.talrira.core.json.requests;

import android.util.Base64;

import fr.talrira.core.Events;
import fr.talrira.core.Requests;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Requests to the content server, run off the main thread. The event that the creator makes is
 * posted on the data bus.
 */
public enum NetworkRequests {
  NOT_CACHED;

  /** The boundary of the forms that the app sends. */
  public static final String BOUNDARY = "~~~B*O*U*N*D*A*R*Y*~~~~";

  private final ExecutorService mExecutor = Executors.newCachedThreadPool();

  /** Bumped by cancelAll: cancellable requests started before it post nothing. */
  private final AtomicInteger mGeneration = new AtomicInteger();

  public <T> void getJSON(String url, JSONParser<T> parser, Requests.EventCreator<T> creator, int id, boolean cancellable) {
    postJSON(url, null, null, null, null, parser, creator, id, cancellable);
  }

  /**
   * Sends the body (multipart when a boundary is given, none for a GET), with basic credentials
   * when a user is given, and parses the JSON answer.
   */
  public <T> void postJSON(final String url, final byte[] body, final String boundary, final String user, final String password,
                           final JSONParser<T> parser, final Requests.EventCreator<T> creator, final int id, final boolean cancellable) {
    final int generation = mGeneration.get();
    mExecutor.execute(new Runnable() {
      public void run() {
        Events.Event event;
        try {
          HttpURLConnection connection = open(url, user, password);
          if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
          }
          T result = parser.parse(new JSONObject(new String(read(connection), "UTF-8")), id);
          event = creator.success(id, result);
        } catch (Exception e) {
          event = creator.failure(id);
        }
        if (event != null && !(cancellable && generation != mGeneration.get()))
          Events.DATA.post(event);
      }
    });
  }

  /** Sends a form whose answer nobody waits for. */
  public void postForm(String url, byte[] form) {
    postJSON(url, form, BOUNDARY, null, null, new JSONParser<Object>() {
      public Object parse(JSONObject json, int id) {
        return json;
      }
    }, new Requests.EventCreator<Object>() {
      public Events.Event success(int id, Object result) {
        return null;
      }

      public Events.Event failure(int id) {
        return null;
      }
    }, 0, false);
  }

  /** A multipart form of names and values, written as the push registration is. */
  public static byte[] form(String... fields) {
    StringBuilder body = new StringBuilder();
    for (int i = 0; i < fields.length; i += 2)
      body.append("--").append(BOUNDARY).append("\nContent-Disposition: form-data;name=\"").append(fields[i]).append("\"\n\n").append(fields[i + 1]).append('\n');
    return body.append("--").append(BOUNDARY).toString().getBytes(StandardCharsets.UTF_8);
  }

  /** Drops the results of the cancellable requests under way. */
  public void cancelAll() {
    mGeneration.incrementAndGet();
  }

  /** Opens a connection, with basic credentials when a user is given. */
  public static HttpURLConnection open(String url, String user, String password) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    connection.setConnectTimeout(10000);
    connection.setReadTimeout(20000);
    if (user != null)
      connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((user + ":" + password).getBytes("UTF-8"), Base64.NO_WRAP));
    return connection;
  }

  /** Reads the answer, or throws when the server refused the request. */
  public static byte[] read(HttpURLConnection connection) throws IOException {
    if (connection.getResponseCode() >= 400)
      throw new IOException("HTTP " + connection.getResponseCode());
    InputStream in = connection.getInputStream();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    for (int n; (n = in.read(buffer)) > 0; )
      out.write(buffer, 0, n);
    in.close();
    return out.toByteArray();
  }
}
