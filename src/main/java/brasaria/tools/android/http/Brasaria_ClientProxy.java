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
  private String URL;
  private Hashtable<String, String> ht;
  private String Host;
  private String proxy;
  private int posts;
  private Socket socket;
  private boolean isProxy;
  private String Type = "GET";
  private int TimeOut = 30000;
  private byte[] postss = null;
  private Hashtable<String, String> htRep;

  @Override
  public void update(String StrURL)
  {
    init(StrURL);
  }

  @SuppressLint({"DefaultLocale"})
  private void init(String StrURL)
  {
    Logs.i("brasaria_http", "Brasaria_ClientProxy, url == " + StrURL);
    StrURL = StrURL.replaceAll("&amp;", "&");
    if (StrURL.toUpperCase().startsWith("HTTP://"))
      StrURL = StrURL.substring(7);
    int begin = StrURL.indexOf("/");
    if (begin <= 0)
      begin = StrURL.length();
    this.Host = StrURL.substring(0, begin);
    if (!this.isProxy)
    {
      this.proxy = this.Host;
      this.posts = 80;
      if (this.Host.indexOf(":") > -1)
      {
        this.proxy = this.Host.substring(0, this.Host.indexOf(":"));
        this.posts = Integer.parseInt(this.Host.substring(this.Host.indexOf(":") + 1));
      }
    }
    this.URL = StrURL.substring(begin);
    if (this.URL.equals(""))
      this.URL = "/";
    if (this.ht == null)
      this.ht = new Hashtable<>();
    this.ht.put("Host", this.Host);
  }

  @Override
  public void setPostValue(byte[] value)
  {
    this.postss = value;
    this.Type = "POST";
  }

  @Override
  public void SetGet()
  {
    this.postss = null;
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
    this.posts = port;
    this.proxy = proxy;
    this.isProxy = true;
  }

  @Override
  public void setHeader(String type, String var)
  {
    this.ht.put(type, var);
  }

  private String getHeader()
  {
    if (this.isProxy)
      setHeader("X-Online-Host", this.Host);
    StringBuffer sbf = new StringBuffer(this.Type).append(" ").append(this.URL).append(" HTTP/1.0").append("\r\n");
    Enumeration<String> es = this.ht.keys();
    while (es.hasMoreElements())
    {
      String key = es.nextElement();
      String var = this.ht.get(key);
      sbf.append(key).append(": ").append(var).append("\r\n");
    }
    if (this.postss != null)
    {
      sbf.append("Content-Length").append(": ").append(this.postss.length).append("\r\n");
    }
    else
    {
      sbf.append("Content-Length").append(": ").append(0).append("\r\n");
    }
    sbf.append("\r\n");
    String re = sbf.toString();
    Logs.i("brasaria_http", "//////////////////set header start///////////////////");
    Logs.i("brasaria_http", re);
    Logs.i("brasaria_http", "//////////////////set header end///////////////////");
    return re;
  }

  @Override
  public void isClose()
  {
    if ((this.socket != null) && (!this.socket.isClosed()))
      try
      {
        this.socket.close();
      }
      catch (IOException ex)
      {
        Logs.i("brasaria_http", "Close Socket is error, ex == " + ex);
      }
  }

  @Override
  public byte[] call()
    throws UnknownHostException, IOException, SocketTimeoutException, Exception
  {
    Vector<String> v = new Vector<>();
    ByteArrayOutputStream bos = new ByteArrayOutputStream();

    Logs.i("brasaria_http", "create new socket");
    this.socket = new Socket();
    this.socket.setTcpNoDelay(true);
    this.socket.setSoTimeout(this.TimeOut);
    this.socket.connect(new InetSocketAddress(this.proxy, this.posts), this.TimeOut);
    InputStream is = this.socket.getInputStream();
    OutputStream os = this.socket.getOutputStream();
    byte[] cmd = getHeader().getBytes();
    os.write(cmd, 0, cmd.length);
    if (this.postss != null)
      os.write(this.postss, 0, this.postss.length);
    os.flush();

    // Read status line and headers byte by byte until the empty line
    int iss = 0;
    StringBuffer sbs = new StringBuffer();
    boolean isHeader = true;
    byte[] b = null;
    while ((isHeader) && ((iss = is.read()) > -1))
      if (iss != 13)
        if (iss == 10)
        {
          if (sbs.toString().equals(""))
          {
            isHeader = false;
            setRepHeader(v);
          }
          else
          {
            isHeader = true;
            v.addElement(sbs.toString());
            sbs = new StringBuffer();
          }
        }
        else
          sbs.append((char)iss);
    if ((getCode(v) == 301) || (getCode(v) == 302))
    {
      Logs.i("brasaria_http", "302 moved");
      init(new java.net.URL(new java.net.URL("http://" + this.Host + this.URL), this.htRep.get("LOCATION")).toString());
      b = call();
    }
    else
    {
      int l = -1;
      byte[] tmp = new byte[128];
      while ((l = is.read(tmp)) > -1)
        bos.write(tmp, 0, l);
    }
    os.close();
    is.close();
    isClose();
    if (b == null)
      b = bos.toByteArray();
    Logs.i("brasaria_http", "http call() bytes len == " + b.length);
    bos.close();
    return b;
  }

  @Override
  public void call(File file, Handler handler)
    throws UnknownHostException, IOException, SocketTimeoutException, Exception
  {
    Vector<String> v = new Vector<>();

    Logs.i("brasaria_http", "create new socket");
    this.socket = new Socket();
    this.socket.setTcpNoDelay(true);
    this.socket.setSoTimeout(this.TimeOut);
    this.socket.connect(new InetSocketAddress(this.proxy, this.posts), this.TimeOut);
    InputStream is = this.socket.getInputStream();
    OutputStream os = this.socket.getOutputStream();
    byte[] cmd = getHeader().getBytes();
    os.write(cmd, 0, cmd.length);
    if (this.postss != null)
      os.write(this.postss, 0, this.postss.length);
    os.flush();

    // Read status line and headers byte by byte until the empty line
    int iss = 0;
    StringBuffer sbs = new StringBuffer();
    boolean isHeader = true;
    while ((isHeader) && ((iss = is.read()) > -1))
      if (iss != 13)
        if (iss == 10)
        {
          if (sbs.toString().equals(""))
          {
            isHeader = false;
            setRepHeader(v);
          }
          else
          {
            isHeader = true;
            v.addElement(sbs.toString());
            sbs = new StringBuffer();
          }
        }
        else
          sbs.append((char)iss);
    if ((getCode(v) == 301) || (getCode(v) == 302))
    {
      Logs.i("brasaria_http", "302 moved");
      init(new java.net.URL(new java.net.URL("http://" + this.Host + this.URL), this.htRep.get("LOCATION")).toString());
      call(file, handler);
    }
    else
    {
      save(is, this.htRep, file, handler);
    }
    os.close();
    is.close();
    isClose();
  }

  private int getCode(Vector<String> v)
  {
    if ((v != null) && (v.size() >= 1))
    {
      String[] st = v.elementAt(0).split(" ");
      return Integer.parseInt(st[1]);
    }
    return 404;
  }

  @SuppressLint({"DefaultLocale"})
  private void setRepHeader(Vector<String> v)
  {
    this.htRep = new Hashtable<>();
    Logs.i("brasaria_http", "////////////////////setRepHeader is start///////////////");
    Logs.i("brasaria_http", v.elementAt(0));
    for (int i = 1; i < v.size(); i++)
    {
      String header = v.elementAt(i);
      Logs.i("brasaria_http", header);
      int begin = header.indexOf(": ");
      if (begin > -1)
      {
        String key = header.substring(0, begin).toUpperCase();
        String var = header.substring(begin + 2);
        this.htRep.put(key, var);
      }
    }
    Logs.i("brasaria_http", "///////////////////setRepHeader is end//////////////////");
  }
}
