/*
 * Checks what DK_GetPhoneInfo reports against Robolectric shadows of telephony, Wi-Fi, secure
 * settings and connectivity. setUp builds a fresh activity, gives its telephony shadow a device id
 * and makes the info object, then each test changes shadow state and reads the values back.
 * Identity values need READ_PHONE_STATE, which only grantReadPhoneState gives, and the network
 * state is set with Network.connect and read as the codes 0 none, 1 Wi-Fi, 2 mobile and 3 WAP.
 */
package brasaria.tools.android.phoneinfo;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowWifiInfo;

import brasaria.tools.android.Network;

@RunWith(RobolectricTestRunner.class)
public class PhoneInfoTest {
  private static final String IMEI = "860000000000001";
  private Activity activity;
  private ShadowTelephonyManager phone;
  private DK_GetPhoneInfo info;

  @Before
  public void setUp() {
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    phone = shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));
    phone.setDeviceId(IMEI);
    info = new DK_GetPhoneInfo(activity);
  }

  private void grantReadPhoneState() {
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
  }

  /**
   * A name-based UUID of the id's UTF-8 bytes, the form getDeviceUdid is expected to return.
   */
  private static String uuidOf(String id) {
    return UUID.nameUUIDFromBytes(id.getBytes(UTF_8)).toString();
  }

  @Test
  public void identityNeedsReadPhoneState() {
    phone.setLine1Number("13800000000");
    phone.setSubscriberId("460001234567890");
    // Without the permission these return an empty string rather than throwing.
    assertEquals("", info.getPhoneIMEI());
    assertEquals("", info.getPhoneNumber());
    assertEquals("", info.getPhoneIMSI());
    grantReadPhoneState();
    assertEquals(IMEI, info.getPhoneIMEI());
    assertEquals("13800000000", info.getPhoneNumber());
    assertEquals("460001234567890", info.getPhoneIMSI());
  }

  @Test
  public void macAndUdid() {
    WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
    shadowOf(wifiInfo).setMacAddress("aa:bb:cc:dd:ee:ff");
    shadowOf((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
    assertEquals("aa:bb:cc:dd:ee:ff", info.getPhoneMAC());

    Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
    assertEquals(uuidOf("0123456789abcdef"), info.getDeviceUdid());
    // With this ANDROID_ID value the udid comes from the IMEI instead, which needs the permission
    // granted next.
    Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
    grantReadPhoneState();
    assertEquals(uuidOf(IMEI), info.getDeviceUdid());
  }

  @Test
  public void wifiAndNoNetwork() {
    // -1 matches neither type, so both are disconnected and nothing is active.
    Network.connect(-1, null);
    assertEquals("0", info.getNetState());
    assertFalse(info.NetworkIsAvailable());
    Network.wifi();
    assertEquals("1", info.getNetState());
    assertTrue(info.NetworkIsAvailable());
  }

  @Test
  public void mobileStateFollowsApn() {
    Network.connect(ConnectivityManager.TYPE_MOBILE, "cmnet");
    assertEquals("2", info.getNetState());
    // The APN is the active network's extra info: this one gives 3, while cmnet and a null APN
    // give 2.
    Network.connect(ConnectivityManager.TYPE_MOBILE, "CMWAP");
    assertEquals("3", info.getNetState());
    Network.connect(ConnectivityManager.TYPE_MOBILE, null);
    assertEquals("2", info.getNetState());
  }

  @Test
  public void simAndDeviceType() {
    phone.setSimOperator("46000");
    assertEquals("46000", info.getSimType());
    // The default phone type reports 1; PHONE_TYPE_NONE reports 2.
    assertEquals("1", info.getDeviceType());
    phone.setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
    assertEquals("2", info.getDeviceType());
    // With no phone type even a connected mobile network reports 0.
    Network.connect(ConnectivityManager.TYPE_MOBILE, "cmnet");
    assertEquals("0", info.getNetState());
  }

  @Test
  public void hardwareAndUserAgent() throws Exception {
    // Formats are width*height, gigabytes with two decimals such as 3.84GB, and a core count of at
    // least one.
    assertTrue(info.getScreenSize().matches("\\d+\\*\\d+"));
    assertTrue(DK_GetPhoneInfo.getTotalMemory().matches("\\d+\\.\\d\\dGB"));
    assertTrue(DK_GetPhoneInfo.getNumCores() >= 1);
    // The value of a model name, Processor or Hardware line, or "" where this host's cpuinfo has
    // none; never the core index of its first "processor : 0" line
    String cpu = DK_GetPhoneInfo.getCpuName();
    // Reads the host's own cpuinfo, so this check needs a Linux host.
    String cpuinfo = new String(Files.readAllBytes(Paths.get("/proc/cpuinfo")), UTF_8);
    assertFalse(cpu.matches("\\d+"));
    assertEquals(cpuinfo.matches("(?s).*(model name|Processor|Hardware)\\s*:.*"), cpuinfo.contains(": " + cpu + "\n"));
    assertTrue(info.getPhoneUA().startsWith("Mozilla/5.0"));
  }
}
