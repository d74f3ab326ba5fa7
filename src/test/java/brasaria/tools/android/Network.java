package brasaria.tools.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** The host's part: Wi-Fi and mobile networks as a device reports them, with the type names that Robolectric leaves null. */
public final class Network {
  private Network() {}

  /** Connects the network of this type, Wi-Fi or mobile (none for -1), and disconnects the other. */
  public static void connect(int type, String apn) {
    ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
        .getSystemService(Context.CONNECTIVITY_SERVICE);
    // The active network is cleared first, so for type -1 no network is left active.
    shadowOf(cm).setActiveNetworkInfo(null);
    for (int t : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
      boolean on = t == type;
      NetworkInfo info = ShadowNetworkInfo.newInstance(null, t, 0, on,
          on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
      // There is no setter for these fields, and the library reads the type name; the HTTP test
      // expects "WIFI" in a request header.
      ReflectionHelpers.setField(info, "mTypeName", t == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
      ReflectionHelpers.setField(info, "mSubtypeName", "");
      // The extra info carries the APN, which decides between mobile state 2 and 3.
      shadowOf(info).setExtraInfo(apn);
      shadowOf(cm).setNetworkInfo(t, info);
      // Only the connected type becomes active; the other is stored as disconnected.
      if (on) shadowOf(cm).setActiveNetworkInfo(info);
    }
  }

  public static void wifi() {
    connect(ConnectivityManager.TYPE_WIFI, null);
  }
}
