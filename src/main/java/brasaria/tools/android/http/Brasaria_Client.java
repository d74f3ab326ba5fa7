package brasaria.tools.android.http;

import android.os.Handler;

import java.io.File;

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
}
