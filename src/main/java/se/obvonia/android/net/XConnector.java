/*
 * Sends HTTPS requests to a set of numbered mirror hosts under one base host name, moving to the
 * next host when a try fails, and keeps traffic counters as it goes. Callers set the base host and
 * host count first. Each request then builds a URL from the shared current index, the path, the
 * extra query parameters and a random value, and tries up to count hosts. The load methods read
 * the whole body and turn non-200 replies into typed exceptions, while loadHttpURLConnection
 * returns the open connection on success. A background thread keeps a UDP port bound and a
 * connected flag set while requests keep arriving.
 */
package se.obvonia.android.net;

import static se.obvonia.android.net.XSession.STATUS.CANCELLED;
import static se.obvonia.android.net.XSession.STATUS.FAIL;
import static se.obvonia.android.net.XSession.STATUS.OK;
import static se.obvonia.android.net.XSession.STATUS.WAITING;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import se.obvonia.android.SoftCrash;
import se.obvonia.android.SoftCrash.TAG;
import se.obvonia.android.helpers.Async;
import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.Useraccount.Models.UserAccountException;
import se.obvonia.android.mobitime.main.MobiTimeApplication;
import se.obvonia.android.mobitime.payment.Models.PatterTicketOrderExeption;
import se.obvonia.android.net.Models.MobiTimeErrorMessage;
import se.obvonia.android.net.XSession.STATUS;
import se.obvonia.util.ByteArrayInput;
import se.obvonia.util.IOUtils;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.RandomUtils;
import se.obvonia.util.StringUtils;

public class XConnector {

  private static String basehost;
  /**
   * Number of mirror hosts; index wraps within 0..count-1, and each request makes at most this
   * many tries.
   */
  private static int count;
  /**
   * Current host number shared by all requests; it is read when each URL is built and advanced by
   * nextServer.
   */
  protected static int index;
  private static XConnectorThread thread;
  /**
   * True only while the background thread holds its UDP port.
   */
  private static boolean connected;
  private static String extraParams;
  private static boolean loading;
  private static XConnectorListener listener;

  // Stats
  public static long[] stats = new long[8];
  /**
   * Both arrays accumulate the same counters through addStat, indexed by the constants below.
   */
  public static long[] allstats = new long[8];

  /**
   * Idle window in milliseconds (two minutes) that the background thread keeps the port after the
   * last request.
   */
  protected static final long CONNECT_TIME = 120000;

  public static final int CONNECTIONS = 0;
  public static final int BYTES_WROTE = 1;
  public static final int BYTES_READ = 2;
  public static final int PACKETS_WROTE = 3;
  public static final int PACKETS_READ = 4;
  public static final int PROGINFO = 7;
  public static final int STATS_COUNT = 8;
  public static final String CONTENT_TYPE_APPLICATION_X_PROTOBUF = "application/x-protobuf";
  private static final String PTIC = "/cgi/mtc/ptic";
  private static final String UA = "/cgi/mtc/ua";
  /**
   * Holds the name/value pairs that setExtraParam joins into extraParams.
   */
  private static Hashtable<String, String> extraParamsMap = new Hashtable<String, String>();

  private static XMPMobiTimeClient client;
  /**
   * The session treated as in flight; a new request checks its age to decide whether the current
   * host looks stuck.
   */
  protected static XSession waitingSession;

  private static boolean isOffline = false;

  /**
   * type must be below STATS_COUNT, or the array write throws ArrayIndexOutOfBoundsException.
   */
  public static void addStat(int type, long size) {
    stats[type] += size;
    allstats[type] += size;
  }

  private XConnector() {

  }

  /**
   * Starts at a host chosen by nextInt(count) rather than always at host 0.
   */
  public static void setBaseHost(String base, int count) {
    XConnector.basehost = base;
    XConnector.count = count;
    XConnector.index = RandomUtils.getRandom().nextInt(count);
  }

  /**
   * Configures a separate client object with its own base host; the fields used by request are not
   * changed here.
   */
  public static void setClientBaseHost(String base, int count) {
    client = new XMPMobiTimeClient();
    client.setBaseHost(base, count);
  }

  private static void setExtraParams(String string) {
    extraParams = string;
  }

  /**
   * A null value removes the parameter, and after every change the whole string is rebuilt from
   * the map. With a=1 and b=2 stored it becomes a=1&b=2 or b=2&a=1, following Hashtable order.
   * Names and values are joined exactly as given.
   */
  public static void setExtraParam(String name, String value) {
    if (null == value) {
      extraParamsMap.remove(name);
    } else {
      extraParamsMap.put(name, value);
    }
    StringBuilder sb = new StringBuilder();
    for (String key : extraParamsMap.keySet()) {
      String v = extraParamsMap.get(key);
      if (sb.length() > 0) {
        sb.append('&');
      }
      sb.append(key).append('=').append(v);
    }
    setExtraParams(sb.toString());
  }

  public static String getExtraParam(String name) {
    return extraParamsMap.get(name);
  }

  public static boolean isLoading() {
    return loading;
  }

  public static String getBaseHost() {
    return basehost;
  }

  static class XConnectorThread extends Thread {
    private long last;

    /**
     * Records the time of the latest request and wakes the thread so it restarts its idle
     * countdown.
     */
    public synchronized void update() {
      last = System.currentTimeMillis();
      notify();
    }

    @Override
    public void run() {
      // Each cycle binds UDP port 50080 and stays bound until CONNECT_TIME passes with no update.
      // It then releases the port and sleeps until the next update.
      for (;;) {
        try {
          // Keeps a local UDP port bound while requests have been made recently
          DatagramSocket s = new DatagramSocket(50080);
          try {
            XConnector.connected = true;
            // wait returns early on each notify from update, so the deadline is checked again each
            // time. For example, with last at t and an update at t+60s, the port stays bound until
            // at least t+180s.
            while (last + CONNECT_TIME > System.currentTimeMillis()) {
              synchronized (this) {
                wait(CONNECT_TIME);
              }
            }
          } catch (Exception e) {
          } finally {
            s.close();
            XConnector.connected = false;
          }
        } catch (Exception e) {
        }
        // Reached after the port is released, or after a failed bind that leaves connected false;
        // blocks until the next update call.
        try {
          synchronized (this) {
            wait();
          }
        } catch (InterruptedException e) {
        }
      }
    }
  }

  public static String getExtraParams() {
    return extraParams;
  }

  public static void setListener(XConnectorListener listener) {
    XConnector.listener = listener;
  }

  /**
   * Copies the listener to a local so a concurrent setListener(null) between the check and the
   * call cannot cause a null dereference.
   */
  protected static void fireConnected() {
    XConnectorListener l = listener;
    if (l != null) {
      l.connected();
    }
  }

  /**
   * Advances the shared index with wrap-around and stamps it on the session; with count 3, index 2
   * becomes 0.
   */
  public static void nextServer(XSession session) {
    index++;
    if (index >= count) {
      index = 0;
    }
    session.index = index;
  }

  public static byte[] load(String url) throws Exception {
    return load(url, null);
  }

  /**
   * Uses a 20000 ms read timeout and a 5000 ms connect timeout.
   */
  public static byte[] load(XSession session, String url) throws Exception {
    return request(session, url, null, 20000, 5000);

  }

  public static byte[] load(String url, byte[] body) throws Exception {

    return request(new XSession(), url, body, 20000, 5000);

  }

  public static byte[] load(XSession session, String url, byte[] body) throws Exception {

    return request(session, url, body, 20000, 5000);

  }

  /**
   * Preconditions: the session is fresh (status NONE), url starts with '/', and the base host is
   * already set. Returns the full body only on HTTP 200, with the session set to OK. Other replies
   * set FAIL and throw, and a cancelled session ends with XCancelledException.
   */
  private static byte[] request(XSession session, String url, byte[] body, int socketTimeout, int connectTimeout) throws Exception {

    long fetchStartTime = System.currentTimeMillis();
    final boolean writing = body != null;
    final String path = url;

    byte[] data = null;
    if (url.charAt(0) != '/') {
      throw new IllegalArgumentException();
    }
    final String basehost = XConnector.basehost;
    if (basehost == null) {
      throw new IllegalStateException();
    }
    int responseCode = 404;
    String contentType = "";
    if (!session.getStatus().equals(STATUS.NONE)) {
      throw new IllegalArgumentException("Session already started.");
    }

    session.setStatus(WAITING);
    int usedIndex = 0;
    int status = 0;
    session.urlConnection = null;
    // If another session is still WAITING and was created over 30 s ago, the current host is taken
    // as stuck and this request moves to the next host. A younger waiting session leaves the host
    // unchanged.
    if (waitingSession == null || !waitingSession.getStatus().equals(WAITING)) {
      waitingSession = session;
    } else {
      if ((fetchStartTime - waitingSession.created) > 30000) {
        waitingSession = session;
        LogUtils.d("nextServer() STATUS=WAITING and more than 30 secs since created session");
        SoftCrash.sharedInstance().setPoolValue(String.format("nextServer() waited for more than 30 secs on:%d", index));
        nextServer(session);
      }
    }
    usedIndex = index;
    SoftCrash.sharedInstance().setPoolValue(String.format("uri:%s index:%s", StringUtils.urlDecode(url), usedIndex));
    // UnknownHostException and SocketException are caught before the broader IOException. Unless
    // the session is cancelled, they only move on to the next try. Only a plain IOException on the
    // last try is rethrown.
    for (int i = 0; i < count; i++) {
      try {
        usedIndex = index;
        // open reads the shared index at call time, so another thread's nextServer can change
        // which host this try reaches.
        HttpsURLConnection c = (HttpsURLConnection) open(url);
        session.setURLConnection(c);
        try {
          c.setUseCaches(false);
          c.setConnectTimeout(connectTimeout);
          c.setReadTimeout(socketTimeout);
          c.setDoInput(true);
          c.setRequestProperty("Accept", CONTENT_TYPE_APPLICATION_X_PROTOBUF);
          if (writing) {
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "application/octet-stream");
            OutputStream out = c.getOutputStream();
            try {
              out.write(body);
              out.flush();
              addStat(BYTES_WROTE, body.length);
            } finally {
              out.close();
            }

          }
          responseCode = c.getResponseCode();
          contentType = c.getContentType();

          fireConnected();

          InputStream in = null;
          // Non-200 bodies come from the error stream so the server's error payload can still be
          // read and decoded below.
          if (responseCode == 200) {
            in = c.getInputStream();
          } else {
            in = c.getErrorStream();
          }

          if (in == null) {
            throw new IOException("Unable to load: " + url + " code=" + responseCode);
          }
          // An optional X-Status-Code header carries an application status used for non-protobuf
          // error replies. A non-numeric value throws NumberFormatException out of the request.
          String st = c.getHeaderField("X-Status-Code");
          if (st != null) {
            status = Integer.parseInt(st);
          }
          data = IOUtils.readByteArray(in);
          addStat(CONNECTIONS, 1);
          addStat(BYTES_READ, data.length);
        } finally {
          // The body is fully read before this point, so disconnecting on success loses no data.
          c.disconnect();
        }
        break;
      } catch (UnknownHostException e) {
        if (session.getStatus().equals(CANCELLED)) {
          throw new XCancelledException();
        }
        Async.sleep(500);
        // Advances only if no other request has moved the shared index since this session last
        // did, so parallel failures do not skip hosts.
        if (session.index == index) {
          LogUtils.d("nextServer() UnknownHostException | SocketException");
          SoftCrash.sharedInstance().setPoolValue(String.format("nextServer() UnknownHostException | SocketException on:%d", index));
          nextServer(session);
        }
      } catch (SocketException e) {
        if (session.getStatus().equals(CANCELLED)) {
          throw new XCancelledException();
        }
        Async.sleep(500);
        if (session.index == index) {
          LogUtils.d("nextServer() UnknownHostException | SocketException");
          SoftCrash.sharedInstance().setPoolValue(String.format("nextServer() UnknownHostException | SocketException on:%d", index));
          nextServer(session);
        }
      } catch (IOException e) {
        if (session.getStatus().equals(CANCELLED)) {
          throw new XCancelledException();
        }
        // On the last try the IOException is rethrown instead of switching hosts.
        if (i >= count - 1) {
          throw e;
        }
        Async.sleep(500);
        if (session.index == index) {
          LogUtils.d("nextServer() IOException");
          SoftCrash.sharedInstance().setPoolValue(String.format("nextServer() IOException on:%d", index));
          nextServer(session);
        }
      }
    }
    // A cancel that arrived while the final try finished still discards the result.
    if (session.getStatus().equals(CANCELLED)) {
      throw new XCancelledException();
    }
    long fetchFinishTime = System.currentTimeMillis();
    SoftCrash.sharedInstance().log(TAG.LOG, String.format("uri:%s index:%s code:%s %s ms", StringUtils.urlDecode(url), usedIndex, responseCode, (fetchFinishTime - fetchStartTime)));
    LogUtils.i(StringUtils.urlDecode(getUrl(path, usedIndex)) + " " + responseCode + " " + (fetchFinishTime - fetchStartTime) + "ms");

    // data stays null when every try ended in UnknownHostException or SocketException. For
    // example, with count 2 and both hosts unreachable, the caller gets HttpException with the
    // initial code 404.
    if (data == null) {
      session.setStatus(FAIL);
      throw new HttpException(responseCode, MobiTimeApplication.instance.getString(R.string.tr_16_240));
    } else if (responseCode != 200) {
      // HttpURLConnection reports -1 when no valid HTTP status line was received.
      if (responseCode == -1) {
        session.setStatus(FAIL);
        throw new HttpException(responseCode, "Unknown response: " + path);
      }
      session.setStatus(FAIL);
      // Protobuf error bodies are decoded into an error message object. The query string is
      // stripped so the path alone selects the user account or ticket order exception.
      if (contentType.equals(CONTENT_TYPE_APPLICATION_X_PROTOBUF)) {
        ProtocolBufferInput iFile = new ProtocolBufferInput(data);
        MobiTimeErrorMessage error = new MobiTimeErrorMessage(iFile);
        String[] split = url.split("\\?");
        String anyPath = "";
        if (split.length > 0) {
          anyPath = split[0];
        }
        switch (anyPath) {
          case UA:
            throw new UserAccountException(error);
          case PTIC:
            throw new PatterTicketOrderExeption(error);
          default:
            throw new HttpException(error);
        }
      } else {
        // Without protobuf and without X-Status-Code, only the generic message is reported; with a
        // status, the body text is passed along with it.
        if (status == 0) {
          throw new HttpException(responseCode, MobiTimeApplication.instance.getString(R.string.tr_16_240));
        } else {
          String[] split = url.split("\\?");
          String anyPath = "";
          if (split.length > 0) {
            anyPath = split[0];
          }
          switch (anyPath) {
            case UA:
              throw new UserAccountException(status, ByteArrayInput.getString(data));
            case PTIC:
              throw new PatterTicketOrderExeption(status, ByteArrayInput.getString(data));
            default:
              throw new HttpException(status, ByteArrayInput.getString(data));
          }
        }
      }
    } else {
      session.setStatus(OK);
    }

    return data;
  }

  private static URLConnection open(String path) throws IOException {
    return open("https", path);
  }

  /**
   * Refreshes the keep-alive thread and counts the URL length as bytes written. It then opens the
   * connection, bypassing any system proxy.
   */
  private static URLConnection open(String protocol, String path) throws IOException {
    updateThread();
    String url = getUrl(protocol, path, index);
    XConnector.addStat(XConnector.BYTES_WROTE, url.length());
    return (new URL(url)).openConnection(Proxy.NO_PROXY);
  }

  public static String getUrl(String path) {
    final int i = index;
    return getUrl(path, i);
  }

  private static String getUrl(String path, final int i) {
    return getUrl("https", path, i);
  }

  private static String getUrl(String protocol, String path, final int i) {
    final StringBuffer b = new StringBuffer(protocol.length() + path.length() + 10);
    b.append(protocol);
    b.append("://d");
    b.append(i);
    b.append('.');
    b.append(basehost);
    b.append(path);
    if (path.indexOf('?') == -1) {
      b.append("?");
    } else {
      b.append("&");
    }
    if (extraParams != null) {
      b.append(extraParams);
    }
    b.append("&random=").append(RandomUtils.getRandom().nextInt());
    String url = b.toString();
    return url;
  }

  /**
   * Synchronized so concurrent first requests create and start only one thread.
   */
  private static synchronized void updateThread() {
    if (thread == null) {
      thread = new XConnectorThread();
      thread.start();
    }
    thread.update();
  }

  public static void setIsOffline(boolean isOffline) {
    XConnector.isOffline = isOffline;
  }

  /**
   * Unlike load, returns the still-open connection on success; the caller reads the body from it
   * and disconnects it.
   */
  public static HttpURLConnection loadHttpURLConnection(String url) throws Exception {
    return loadHttpURLConnection(url, null);
  }

  @SuppressWarnings("unused")
  private static HttpURLConnection loadHttpURLConnection(String url, byte[] body) throws Exception {

    long fetchStartTime = System.currentTimeMillis();
    final boolean writing = body != null;
    final String path = url;
    if (url.charAt(0) != '/') {
      throw new IllegalArgumentException();
    }
    final String basehost = XConnector.basehost;
    if (basehost == null) {
      throw new IllegalStateException();
    }
    int responseCode = 404;

    XSession session = new XSession();
    session.setStatus(WAITING);
    int usedIndex = 0;
    int status = 0;
    if (waitingSession == null || !waitingSession.getStatus().equals(WAITING)) {
      waitingSession = session;
    } else {
      if ((fetchStartTime - waitingSession.created) > 10000) {
        waitingSession = session;
        LogUtils.d("nextServer() STATUS=WAITING and more than 10 secs since created session");
        nextServer(session);
      }
    }

    usedIndex = index;
    for (int i = 0; i < count; i++) {
      usedIndex = index;
      try {
        URLConnection ucs = open(url);
        HttpsURLConnection c = (HttpsURLConnection) ucs;
        try {
          c.setUseCaches(false);
          c.setConnectTimeout(10000);
          c.setReadTimeout(30000);
          c.setDoInput(true);
          c.setRequestProperty("Accept", CONTENT_TYPE_APPLICATION_X_PROTOBUF);
          if (writing) {
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "application/octet-stream");
            OutputStream out = c.getOutputStream();
            try {
              out.write(body);
              out.flush();
              addStat(BYTES_WROTE, body.length);
            } finally {
              out.close();
            }
          }
          responseCode = c.getResponseCode();
          String contentType = c.getContentType();
          fireConnected();
          String st = c.getHeaderField("X-Status-Code");
          if (st != null) {
            status = Integer.parseInt(st);
          }
          InputStream in = null;
          if (responseCode == 200) {
            in = c.getInputStream();
            if (in == null) {
              throw new IOException("Unable to load: " + url + " code=" + responseCode);
            }
            addStat(CONNECTIONS, 1);
            session.setStatus(OK);
            LogUtils.i(StringUtils.urlDecode(getUrl(path, usedIndex)) + " " + responseCode + " " + (System.currentTimeMillis() - fetchStartTime) + "ms");
            return c;
          } else {
            // Non-protobuf errors read the error stream as text and report the X-Status-Code value
            // when present, otherwise the HTTP code.
            if (!contentType.equals(CONTENT_TYPE_APPLICATION_X_PROTOBUF)) {
              int errorStatus = responseCode;
              if (status != 0) {
                errorStatus = status;
              }
              throw new HttpException(errorStatus, ByteArrayInput.getString(IOUtils.readByteArray(c.getErrorStream())));
            }
            in = c.getErrorStream();
            if (in == null) {
              in = c.getInputStream();
            }
            ProtocolBufferInput input = new ProtocolBufferInputStreamReader(in).readPacket();
            MobiTimeErrorMessage message = new MobiTimeErrorMessage(input);
            throw new HttpException(message);
          }
        } catch (IOException ioex) {
          c.disconnect();
          throw ioex;
        }
      } catch (UnknownHostException e) {
        Async.sleep(500);
        if (session.index == index) {
          LogUtils.d("nextServer() UnknownHostException | SocketException");
          nextServer(session);
        }
      } catch (SocketException e) {
        Async.sleep(500);
        if (session.index == index) {
          LogUtils.d("nextServer() UnknownHostException | SocketException");
          nextServer(session);
        }
      } catch (IOException e) {
        if (i >= count - 1) {
          throw e;
        }
        Async.sleep(500);
        if (session.index == index) {
          LogUtils.d("nextServer() IOException");
          nextServer(session);
        }
      }
    }
    // Reached when the last try ended in UnknownHostException or SocketException. Code 400 is
    // reported whatever the earlier responses were.
    session.setStatus(FAIL);
    LogUtils.i(StringUtils.urlDecode(getUrl(path, usedIndex)) + " " + responseCode + " " + (System.currentTimeMillis() - fetchStartTime) + "ms");
    throw new HttpException(400, "Unknown response: " + path);

  }

}
