/*
 * Runs one HTTP request per call and turns every failure into a null or false result, with the
 * reason held in mErrorCode. Each public method resets the code, rejects an empty URL, and builds
 * a new client: Brasaria_SSLClientProxy_ex for URLs starting with HTTPS in any case,
 * Brasaria_ClientProxy otherwise. It then calls update() before any header, sets GET or a UTF-8
 * POST body with a Content-Type, copies the caller's headers, adds three network headers from
 * getNetType(), applies a non-zero timeout and calls the client. Exceptions become error codes and
 * close the socket. Get_HttpString decodes the body as trimmed UTF-8 text, Get_HttpBytes returns
 * the raw bytes, and downLoadFiles streams the body to a file.
 */
package brasaria.tools.android.http;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;

import brasaria.tools.android.logs.Logs;

public class Brasaria_Go_Http
{
  public static final String TAG = "brasaria_http";
  /**
   * Replaced on every request; the isClose() calls in the catch blocks act on this latest client.
   */
  private Brasaria_Client client;
  private Context mContext;
  /**
   * 0 keeps the client's own default timeout, which is 30000 ms for Brasaria_ClientProxy; any
   * other value is passed on unchanged.
   */
  private int TimeOut = 0;

  /**
   * 0 after a successful request; otherwise one of the codes below, left by the most recent call
   * on this instance.
   */
  private int mErrorCode = 0;
  /**
   * Codes: 1 null or empty URL, 2 UTF-8 encoding failure, 3 unknown host, 4 other I/O error, 5
   * socket timeout, 1000 any other exception.
   */
  private static final int mErrorUrl = 1;
  private static final int mErrorUnsupportedEncoding = 2;
  private static final int mErrorUnknownHost = 3;
  private static final int mErrorIO = 4;
  private static final int mErrorTimeOut = 5;
  private static final int mErrorOther = 1000;

  public Brasaria_Go_Http(Context con)
  {
    this.mContext = con;
  }

  public void SetTimeOut(int timeout)
  {
    this.TimeOut = timeout;
  }

  /**
   * Returns the response body as trimmed UTF-8 text, or null with mErrorCode set; a null data
   * argument makes the request a GET, otherwise data is POSTed.
   */
  @SuppressLint({"DefaultLocale"})
  public String Get_HttpString(String url, String data, boolean des, boolean postparam, HashMap<String, String> mapheader, int actionid)
  {
    this.mErrorCode = 0;
    if ((url == null) || (url.equals("")))
    {
      this.mErrorCode = mErrorUrl;
      Logs.e(TAG, "Brasaria_Go_Http, mErrorCode == " + this.mErrorCode + ", url == " + url);
      return null;
    }

    if (data != null)
    {
      Logs.i(TAG, "*********************Go_HttpConnect data********************");
      Logs.i(TAG, data);
      Logs.i(TAG, "************************************************************");
    }

    byte[] b = null;
    String res = null;
    if (url.toUpperCase().startsWith("HTTPS"))
      this.client = new Brasaria_SSLClientProxy_ex(this.mContext);
    else
      this.client = new Brasaria_ClientProxy();

    // update() must come before any setHeader() call, because it creates the client's header map.
    this.client.update(url);
    if (data == null)
    {
      this.client.SetGet();
    }
    else
    {
      try
      {
        this.client.setPostValue(data.getBytes("UTF-8"));
      }
      catch (UnsupportedEncodingException e1)
      {
        e1.printStackTrace();
        this.mErrorCode = mErrorUnsupportedEncoding;
        Logs.e(TAG, "Brasaria_Go_Http, mErrorCode == " + this.mErrorCode);
        return null;
      }
      // postparam selects a form-encoded body; otherwise the body is labelled text/plain.
      if (postparam)
        this.client.setHeader("Content-Type", "application/x-www-form-urlencoded");
      else
        this.client.setHeader("Content-Type", "text/plain");
    }
    // Caller headers are applied after Content-Type and Host, so entries in the map with those
    // names replace them.
    if ((mapheader != null) && (mapheader.size() > 0))
    {
      Iterator<String> iterator = mapheader.keySet().iterator();
      while (iterator.hasNext())
      {
        String key = iterator.next();
        this.client.setHeader(key, mapheader.get(key));
      }
    }

    // This line must stay before the next two, because getNetType() fills _strTypeName and
    // _strSubTypeName, which they send.
    this.client.setHeader("workNetType", getNetType(this.mContext));
    this.client.setHeader("netWorkTypeName", this._strTypeName);
    this.client.setHeader("networkSubType", this._strSubTypeName);

    if (this.TimeOut != 0)
    {
      Logs.i(TAG, "go_http, TimeOut == " + this.TimeOut);
      this.client.SetTimeOut(this.TimeOut);
    }
    // UnknownHostException and SocketTimeoutException are subclasses of IOException, so their
    // clauses must come before the IOException clause to get their own codes.
    try
    {
      b = this.client.call();
    }
    catch (UnknownHostException e)
    {
      e.printStackTrace();
      this.mErrorCode = mErrorUnknownHost;
      Logs.e("msg", "e == " + e);
      this.client.isClose();
    }
    catch (SocketTimeoutException e)
    {
      e.printStackTrace();
      this.mErrorCode = mErrorTimeOut;
      Logs.e("msg", "e == " + e);
      this.client.isClose();
    }
    catch (IOException e)
    {
      e.printStackTrace();
      this.mErrorCode = mErrorIO;
      Logs.e("msg", "e == " + e);
      this.client.isClose();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      this.mErrorCode = mErrorOther;
      Logs.e("msg", "e == " + e);
      this.client.isClose();
    }
    // Every catch clause sets a non-zero code, so any exception ends here with null and no
    // decoding.
    if (this.mErrorCode != 0)
    {
      Logs.e(TAG, "Brasaria_Go_Http, mErrorCode == " + this.mErrorCode + ", url == " + url);
      return null;
    }

    try
    {
      // trim() removes leading and trailing whitespace and control characters, so a body of only
      // blanks becomes an empty string rather than null.
      if (b != null)
        res = new String(b, "UTF-8").trim();
    }
    catch (UnsupportedEncodingException e)
    {
      e.printStackTrace();
      this.mErrorCode = mErrorUnsupportedEncoding;
      Logs.e(TAG, "Brasaria_Go_Http, mErrorCode == " + this.mErrorCode + ", url == " + url);
      return null;
    }

    if (res != null)
    {
      Logs.i(TAG, "**************************Go_HttpConnect结果******************");
      Logs.i(TAG, res);
      Logs.i(TAG, "**************************************************************");
    }
    return res;
  }

  /**
   * Sends the same request as Get_HttpString but returns the raw body bytes, neither decoded nor
   * trimmed; null means failure, with mErrorCode set and no URL in the error log.
   */
  @SuppressLint({"DefaultLocale"})
  public byte[] Get_HttpBytes(String url, String msg, boolean par, boolean postparam, HashMap<String, String> headerMap, int actionid)
  {
    this.mErrorCode = 0;
    if ((url == null) || (url.equals("")))
    {
      this.mErrorCode = mErrorUrl;
      Logs.e(TAG, "Brasaria_Go_Http, mErrorCode == " + this.mErrorCode);
      return null;
    }

    if (msg != null)
    {
      Logs.i(TAG, "*********************Go_HttpConnect data********************");
      Logs.i(TAG, msg);
      Logs.i(TAG, "************************************************************");
    }

    byte[] b = null;
    if (url.toUpperCase().startsWith("HTTPS"))
      this.client = new Brasaria_SSLClientProxy_ex(this.mContext);
    else
      this.client = new Brasaria_ClientProxy();
    this.client.update(url);
    if (msg == null)
    {
      this.client.SetGet();
    }
    else
    {
      try
      {
        this.client.setPostValue(msg.getBytes("UTF-8"));
      }
      catch (UnsupportedEncodingException e1)
      {
        e1.printStackTrace();
        this.mErrorCode = mErrorUnsupportedEncoding;
        Logs.e(TAG, "Brasaria_Go_Http, mErrorCode == " + this.mErrorCode);
        return null;
      }
      if (postparam)
        this.client.setHeader("Content-Type", "application/x-www-form-urlencoded");
      else
        this.client.setHeader("Content-Type", "text/plain");
    }
    if ((headerMap != null) && (headerMap.size() > 0))
    {
      Iterator<String> iterator = headerMap.keySet().iterator();
      while (iterator.hasNext())
      {
        String key = iterator.next();
        this.client.setHeader(key, headerMap.get(key));
      }
    }

    this.client.setHeader("workNetType", getNetType(this.mContext));
    this.client.setHeader("netWorkTypeName", this._strTypeName);
    this.client.setHeader("networkSubType", this._strSubTypeName);

    if (this.TimeOut != 0)
    {
      Logs.i(TAG, "go_http, TimeOut == " + this.TimeOut);
      this.client.SetTimeOut(this.TimeOut);
    }
    try
    {
      // Exceptions map to the same codes as in Get_HttpString, without the per-exception log
      // lines.
      b = this.client.call();
    }
    catch (UnknownHostException e)
    {
      e.printStackTrace();
      this.mErrorCode = mErrorUnknownHost;
      this.client.isClose();
    }
    catch (SocketTimeoutException e)
    {
      e.printStackTrace();
      this.mErrorCode = mErrorTimeOut;
      this.client.isClose();
    }
    catch (IOException e)
    {
      e.printStackTrace();
      this.mErrorCode = mErrorIO;
      this.client.isClose();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      this.mErrorCode = mErrorOther;
      this.client.isClose();
    }
    if (this.mErrorCode != 0)
    {
      Logs.e(TAG, "Brasaria_Go_Http, mErrorCode == " + this.mErrorCode);
      return null;
    }
    return b;
  }

  /**
   * Streams the body into file through the client's call(file, handler), with the handler
   * receiving the file length as progress; returns true on success, or false with mErrorCode set.
   */
  @SuppressLint({"DefaultLocale"})
  public boolean downLoadFiles(String url, String msg, boolean postparam, HashMap<String, String> headerMap, File file, Handler handler, int actionid)
  {
    this.mErrorCode = 0;
    if ((url == null) || (url.equals("")))
    {
      this.mErrorCode = mErrorUrl;
      Logs.e(TAG, "Brasaria_Go_Http, mErrorCode == " + this.mErrorCode);
      return false;
    }

    if (msg != null)
    {
      Logs.i(TAG, "*********************Go_HttpConnect data********************");
      Logs.i(TAG, msg);
      Logs.i(TAG, "************************************************************");
    }

    if (url.toUpperCase().startsWith("HTTPS"))
      this.client = new Brasaria_SSLClientProxy_ex(this.mContext);
    else
      this.client = new Brasaria_ClientProxy();
    this.client.update(url);
    if (msg == null)
    {
      this.client.SetGet();
    }
    else
    {
      try
      {
        this.client.setPostValue(msg.getBytes("UTF-8"));
      }
      catch (UnsupportedEncodingException e1)
      {
        e1.printStackTrace();
        this.mErrorCode = mErrorUnsupportedEncoding;
        Logs.e(TAG, "Brasaria_Go_Http, mErrorCode == " + this.mErrorCode);
        return false;
      }
      if (postparam)
        this.client.setHeader("Content-Type", "application/x-www-form-urlencoded");
      else
        this.client.setHeader("Content-Type", "application/octet-stream");
    }
    if ((headerMap != null) && (headerMap.size() > 0))
    {
      Iterator<String> iterator = headerMap.keySet().iterator();
      while (iterator.hasNext())
      {
        String key = iterator.next();
        this.client.setHeader(key, headerMap.get(key));
      }
    }

    this.client.setHeader("workNetType", getNetType(this.mContext));
    this.client.setHeader("netWorkTypeName", this._strTypeName);
    this.client.setHeader("networkSubType", this._strSubTypeName);

    if (this.TimeOut != 0)
    {
      Logs.i(TAG, "go_http, TimeOut == " + this.TimeOut);
      this.client.SetTimeOut(this.TimeOut);
    }
    try
    {
      // The file is appended to rather than replaced when the response carries Accept-Ranges:
      // bytes; see save().
      this.client.call(file, handler);
    }
    catch (UnknownHostException e)
    {
      e.printStackTrace();
      this.mErrorCode = mErrorUnknownHost;
      this.client.isClose();
    }
    catch (SocketTimeoutException e)
    {
      e.printStackTrace();
      this.mErrorCode = mErrorTimeOut;
      this.client.isClose();
    }
    catch (IOException e)
    {
      e.printStackTrace();
      this.mErrorCode = mErrorIO;
      this.client.isClose();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      this.mErrorCode = mErrorOther;
      this.client.isClose();
    }
    if (this.mErrorCode != 0)
    {
      Logs.e(TAG, "Brasaria_Go_Http, mErrorCode == " + this.mErrorCode);
      return false;
    }
    // true only means nothing was thrown; with Brasaria_ClientProxy, any status other than 301 or
    // 302, error pages included, is still written to the file.
    return true;
  }

  /**
   * Set by getNetType() as a side effect and sent as the netWorkTypeName and networkSubType
   * headers.
   */
  private String _strTypeName = "";
  private String _strSubTypeName = "";

  // Returns "1" for wifi, "2" for mobile, "0" otherwise; also fills the type/subtype names
  private String getNetType(Context context)
  {
    String strNetworkType = "0";
    // A null context returns 0 and leaves both name fields unchanged.
    if (context == null)
      return strNetworkType;

    ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo networkInfo = manager.getActiveNetworkInfo();
    // With no active or connected network the result is 0 and the names keep their earlier values,
    // possibly from a previous request.
    if (networkInfo != null) {
      if (networkInfo.isConnected()) {
        this._strTypeName = networkInfo.getTypeName();
        Logs.i("msg", "_strTypeName == " + this._strTypeName);
        if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
          strNetworkType = "1";
          this._strSubTypeName = "";
        } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
          strNetworkType = "2";
          this._strSubTypeName = networkInfo.getSubtypeName();
        } else {
          // Other connected types keep code 0 but still report their subtype name.
          this._strSubTypeName = networkInfo.getSubtypeName();
        }
        Logs.i("msg", "_strSubTypeName == " + this._strSubTypeName);
      }
    }
    return strNetworkType;
  }
}
