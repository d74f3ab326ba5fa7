/*
 * Plain-HTTP client that speaks HTTP/1.0 over a java.net.Socket. update() splits the URL into
 * Host, path and a connect target and sets the Host header; the setters then pick GET or POST, the
 * timeout, a proxy and extra headers. update() must run before setHeader(), because init() creates
 * the header map. A call connects, writes the request head built by getHeader() and any POST body,
 * then reads the response head byte by byte into a vector that setRepHeader() turns into an
 * upper-cased map. A 301 or 302 response re-targets this object at the Location and recurses; any
 * other status yields the body, as bytes or through save().
 */
package brasaria.tools.android.http;

import android.annotation.SuppressLint;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import brasaria.tools.android.logs.Logs;

public class Brasaria_ClientProxy extends Brasaria_Client
{
  public static final String TAG = "brasaria_http";
  private String path;
  private Hashtable<String, String> headers;
  /**
   * Host part of the URL, including any :port; sent as the Host header and used as the base for
   * resolving redirects.
   */
  private String Host;
  /**
   * proxy and port are the socket's connect target: the URL's host and port (80 by default) unless
   * setProxy() was called.
   */
  private String proxy;
  private int port;
  private Socket socket;
  /**
   * Once true, init() leaves proxy and port alone and getHeader() adds X-Online-Host, so
   * setProxy() works before or after update().
   */
  private boolean isProxy;
  private String Type = "GET";
  /**
   * Milliseconds; used both as the connect timeout and as the per-read socket timeout.
   */
  private int TimeOut = 30000;
  /**
   * Non-null means the request is a POST: the bytes follow the head and set Content-Length.
   */
  private byte[] postData = null;
  /**
   * Rebuilt for each response by setRepHeader(); keys are upper-cased and a repeated header keeps
   * only its last value.
   */
  private Hashtable<String, String> responseHeaders;

  @Override
  public void update(String StrURL)
  {
    init(StrURL);
  }

  @SuppressLint({"DefaultLocale"})
  private void init(String StrURL)
  {
    Logs.i(TAG, "Brasaria_ClientProxy, url == " + StrURL);
    StrURL = StrURL.replaceAll("&amp;", "&");
    if (StrURL.toUpperCase().startsWith("HTTP://"))
      StrURL = StrURL.substring(7);
    // Example: a.com:8080/x?p=1 gives begin 8, Host a.com:8080, connect target a.com on port 8080,
    // and path /x?p=1.
    int begin = StrURL.indexOf("/");
    // With no slash, or a slash at index 0, the whole remaining string becomes Host and the path
    // becomes /.
    if (begin <= 0)
      begin = StrURL.length();
    this.Host = StrURL.substring(0, begin);
    if (!this.isProxy)
    {
      this.proxy = this.Host;
      this.port = 80;
      if (this.Host.indexOf(":") > -1)
      {
        this.proxy = this.Host.substring(0, this.Host.indexOf(":"));
        // parseInt throws NumberFormatException if the text after the first colon is not a number.
        this.port = Integer.parseInt(this.Host.substring(this.Host.indexOf(":") + 1));
      }
    }
    this.path = StrURL.substring(begin);
    if (this.path.equals(""))
      this.path = "/";
    if (this.headers == null)
      this.headers = new Hashtable<>();
    // Host is refreshed on every init(), including after a redirect, while headers set earlier
    // stay in the map.
    this.headers.put("Host", this.Host);
  }

  @Override
  public void setPostValue(byte[] value)
  {
    this.postData = value;
    this.Type = "POST";
  }

  @Override
  public void SetGet()
  {
    this.postData = null;
    this.Type = "GET";
  }

  @Override
  public void SetTimeOut(int timeOut)
  {
    this.TimeOut = timeOut;
  }

  @Override
  public void setProxy(String proxy, int port)
  {
    this.port = port;
    this.proxy = proxy;
    this.isProxy = true;
  }

  @Override
  public void setHeader(String key, String value)
  {
    this.headers.put(key, value);
  }

  /**
   * Builds the request head: the HTTP/1.0 request line, each stored header in Hashtable
   * enumeration order, a Content-Length (0 for GET), and the blank line that ends the head.
   */
  private String getHeader()
  {
    // This writes into the shared header map, so X-Online-Host stays there for later requests on
    // this object.
    if (this.isProxy)
      setHeader("X-Online-Host", this.Host);
    StringBuffer sbf = new StringBuffer(this.Type).append(" ").append(this.path).append(" HTTP/1.0").append("\r\n");
    Enumeration<String> es = this.headers.keys();
    while (es.hasMoreElements())
    {
      String key = es.nextElement();
      String var = this.headers.get(key);
      sbf.append(key).append(": ").append(var).append("\r\n");
    }
    if (this.postData != null)
    {
      sbf.append("Content-Length").append(": ").append(this.postData.length).append("\r\n");
    }
    else
    {
      sbf.append("Content-Length").append(": ").append(0).append("\r\n");
    }
    sbf.append("\r\n");
    String re = sbf.toString();
    Logs.i(TAG, "//////////////////set header start///////////////////");
    Logs.i(TAG, re);
    Logs.i(TAG, "//////////////////set header end///////////////////");
    return re;
  }

  @Override
  public void isClose()
  {
    // Does nothing when no socket exists or it is already closed; close failures are only logged,
    // so callers in catch blocks need no further try.
    if ((this.socket != null) && (!this.socket.isClosed()))
      try
      {
        this.socket.close();
      }
      catch (IOException ex)
      {
        Logs.i(TAG, "Close Socket is error, ex == " + ex);
      }
  }

  @Override
  public byte[] call()
    throws UnknownHostException, IOException, SocketTimeoutException, Exception
  {
    Vector<String> v = new Vector<>();
    ByteArrayOutputStream bos = new ByteArrayOutputStream();

    Logs.i(TAG, "create new socket");
    // A new socket is opened for each call and never reused; the timeout bounds both the connect
    // and every read.
    this.socket = new Socket();
    this.socket.setTcpNoDelay(true);
    this.socket.setSoTimeout(this.TimeOut);
    this.socket.connect(new InetSocketAddress(this.proxy, this.port), this.TimeOut);
    InputStream is = this.socket.getInputStream();
    OutputStream os = this.socket.getOutputStream();
    byte[] cmd = getHeader().getBytes();
    os.write(cmd, 0, cmd.length);
    if (this.postData != null)
      os.write(this.postData, 0, this.postData.length);
    os.flush();

    // Read status line and headers byte by byte until the empty line
    int ch = 0;
    StringBuffer line = new StringBuffer();
    boolean isHeader = true;
    byte[] b = null;
    // Each byte is cast straight to a char, so header bytes are not decoded as UTF-8; if the
    // stream ends before the blank line, setRepHeader() does not run and responseHeaders keeps its
    // previous value.
    while ((isHeader) && ((ch = is.read()) > -1))
      if (ch != '\r')
        if (ch == '\n')
        {
          if (line.toString().equals(""))
          {
            isHeader = false;
            setRepHeader(v);
          }
          else
          {
            isHeader = true;
            v.addElement(line.toString());
            line = new StringBuffer();
          }
        }
        else
          line.append((char)ch);
    if ((getCode(v) == 301) || (getCode(v) == 302))
    {
      Logs.i(TAG, "302 moved");
      init(new java.net.URL(new java.net.URL("http://" + this.Host + this.path), this.responseHeaders.get("LOCATION")).toString());
      b = call();
    }
    else
    {
      int l = -1;
      byte[] tmp = new byte[128];
      // The body is read until the server closes the connection; Content-Length is not consulted.
      while ((l = is.read(tmp)) > -1)
        bos.write(tmp, 0, l);
    }
    // Closing these streams closes this call's own socket even after a redirect, when this.socket
    // already refers to the recursive call's closed socket that isClose() then skips.
    os.close();
    is.close();
    isClose();
    if (b == null)
      b = bos.toByteArray();
    Logs.i(TAG, "http call() bytes len == " + b.length);
    bos.close();
    return b;
  }

  @Override
  public void call(File file, Handler handler)
    throws UnknownHostException, IOException, SocketTimeoutException, Exception
  {
    // Sends the same request and parses the same head as call(), but passes the body to save() for
    // the file and handler; redirects recurse into this method.
    Vector<String> v = new Vector<>();

    Logs.i(TAG, "create new socket");
    this.socket = new Socket();
    this.socket.setTcpNoDelay(true);
    this.socket.setSoTimeout(this.TimeOut);
    this.socket.connect(new InetSocketAddress(this.proxy, this.port), this.TimeOut);
    InputStream is = this.socket.getInputStream();
    OutputStream os = this.socket.getOutputStream();
    byte[] cmd = getHeader().getBytes();
    os.write(cmd, 0, cmd.length);
    if (this.postData != null)
      os.write(this.postData, 0, this.postData.length);
    os.flush();

    // Read status line and headers byte by byte until the empty line
    int ch = 0;
    StringBuffer line = new StringBuffer();
    boolean isHeader = true;
    while ((isHeader) && ((ch = is.read()) > -1))
      if (ch != '\r')
        if (ch == '\n')
        {
          if (line.toString().equals(""))
          {
            isHeader = false;
            setRepHeader(v);
          }
          else
          {
            isHeader = true;
            v.addElement(line.toString());
            line = new StringBuffer();
          }
        }
        else
          line.append((char)ch);
    if ((getCode(v) == 301) || (getCode(v) == 302))
    {
      Logs.i(TAG, "302 moved");
      init(new java.net.URL(new java.net.URL("http://" + this.Host + this.path), this.responseHeaders.get("LOCATION")).toString());
      call(file, handler);
    }
    else
    {
      // save() appends to the file only when this response's ACCEPT-RANGES value is exactly bytes.
      save(is, this.responseHeaders, file, handler);
    }
    os.close();
    is.close();
    isClose();
  }

  /**
   * The status code is the second space-separated token of the first line, e.g. HTTP/1.1 302 Found
   * gives 302; an empty vector gives 404.
   */
  private int getCode(Vector<String> v)
  {
    if ((v != null) && (v.size() >= 1))
    {
      String[] st = v.elementAt(0).split(" ");
      // A status line with no space throws ArrayIndexOutOfBoundsException, and a non-numeric token
      // throws NumberFormatException; both leave call() as plain exceptions.
      return Integer.parseInt(st[1]);
    }
    return 404;
  }

  @SuppressLint({"DefaultLocale"})
  private void setRepHeader(Vector<String> v)
  {
    // A fresh map per response, so headers from a redirect response do not carry over to the next
    // one.
    this.responseHeaders = new Hashtable<>();
    Logs.i(TAG, "////////////////////setRepHeader is start///////////////");
    Logs.i(TAG, v.elementAt(0));
    for (int i = 1; i < v.size(); i++)
    {
      String header = v.elementAt(i);
      Logs.i(TAG, header);
      // Only lines with colon-space are kept: Content-Type: text/html maps CONTENT-TYPE to
      // text/html, while Key:value is dropped.
      int begin = header.indexOf(": ");
      if (begin > -1)
      {
        String key = header.substring(0, begin).toUpperCase();
        String var = header.substring(begin + 2);
        this.responseHeaders.put(key, var);
      }
    }
    Logs.i(TAG, "///////////////////setRepHeader is end//////////////////");
  }
}
