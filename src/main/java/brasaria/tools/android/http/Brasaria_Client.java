/*
 * Abstract HTTP client that a caller first configures with a URL, method, timeout, proxy and
 * headers, and then runs with one of the two call() methods. One call() returns the whole response
 * body as bytes; the other streams the body into a file and reports progress to an Android
 * Handler. Brasaria_ClientProxy implements the abstract methods over a raw socket and hands the
 * file variant's body to the shared save() routine here.
 */
package brasaria.tools.android.http;

import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public abstract class Brasaria_Client
{
  public static final String TAG = "brasaria_http";

  public abstract void update(String url);

  public abstract void setPostValue(byte[] value);

  public abstract void SetGet();

  public abstract void SetTimeOut(int timeOut);

  public abstract void setProxy(String proxy, int port);

  public abstract void setHeader(String key, String value);

  public abstract void isClose();

  public abstract byte[] call()
    throws Exception;

  public abstract void call(File file, Handler handler)
    throws Exception;

  // Writes the body of a download to the file, sending the file length to the handler every 20
  // reads and once at the end
  protected void save(InputStream is, Hashtable<String, String> responseHeaders, File file, Handler handler)
    throws IOException
  {
    // Append to the existing file when the server accepts byte ranges
    FileOutputStream out = null;
    // The key is looked up in upper case, so append mode works only when the response map stores
    // upper-cased names, as Brasaria_ClientProxy.setRepHeader() does.
    if (responseHeaders.containsKey("ACCEPT-RANGES"))
    {
      String ap_range = responseHeaders.get("ACCEPT-RANGES");
      if (ap_range != null)
        if (ap_range.equals("bytes"))
          out = new FileOutputStream(file, true);
        else
          out = new FileOutputStream(file);
      else
        out = new FileOutputStream(file);
    }
    else
      out = new FileOutputStream(file);
    int count = 0;
    int l = -1;
    byte[] tmp = new byte[128];
    while ((l = is.read(tmp)) > -1)
    {
      out.write(tmp, 0, l);
      if (++count == 20)
      {
        Message msg = new Message();
        // With append mode the file length includes bytes from earlier runs, so progress counts
        // the whole file and not just this download; the int cast limits it to files under 2 GB.
        msg.arg1 = ((int)file.length());
        handler.sendMessage(msg);
        count = 0;
      }
    }
    Message msg = new Message();
    msg.arg1 = ((int)file.length());
    handler.sendMessage(msg);

    out.close();
  }
}
