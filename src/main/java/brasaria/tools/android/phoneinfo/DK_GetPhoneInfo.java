/*
 * Collects device, SIM, network and hardware details for an Android app and returns each as a
 * string, logging most values under one tag. An instance is bound to an Activity, which supplies
 * the telephony, connectivity and Wi-Fi services, the content resolver and the window; the static
 * methods read kernel files under /proc and /sys directly and need no instance. Identifiers that
 * need READ_PHONE_STATE or WRITE_EXTERNAL_STORAGE are gated by permission checks that apply only
 * from API 23. The identifier getters and file readers catch their own exceptions and fall back to
 * an empty string or a fixed code, so callers get a value rather than an error.
 */
package brasaria.tools.android.phoneinfo;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.text.DecimalFormat;
import java.util.UUID;
import java.util.regex.Pattern;

public class DK_GetPhoneInfo {
	/**
	 * Shared instance created by the first getInstance call; it keeps the Activity from that first
	 * call for all later callers.
	 */
	private static DK_GetPhoneInfo mDK_GetPhoneInfo = null;
	/**
	 * Log tag used for the values each public getter reports.
	 */
	private static final String mTag = "op_android_sdk";
	private Activity mActivity = null;
	/**
	 * Both service handles are fetched once in the constructor and reused by the telephony and
	 * network checks below.
	 */
	private TelephonyManager mTelephonyManager = null;
	private ConnectivityManager mConnectivityManager = null;

	// 记录UUID的文件目录及文件名
	private static final String SD_Path = "/DCIM/data/o_our/";
	/**
	 * The random UUID is stored at the external storage root plus SD_Path plus this name, so it
	 * survives as long as that file does.
	 */
	private static final String RandomUUIDFileName = "UUIDFile";

	// 获取CPU最大核心频率的文件路径
	private static final String kCpuInfoMaxFreqFilePath = "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq";

	public DK_GetPhoneInfo(Activity act) {
		mActivity = act;
		mTelephonyManager = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
		mConnectivityManager = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/**
	 * Any Activity passed after the first call is ignored, because the instance is only built
	 * while the static field is null.
	 */
	public static DK_GetPhoneInfo getInstance(Activity context) {
		if (null == mDK_GetPhoneInfo) {
			mDK_GetPhoneInfo = new DK_GetPhoneInfo(context);
		}
		return mDK_GetPhoneInfo;
	}

	// 获取设备IMEI
	public String getPhoneIMEI() {
		String imei = "";
		// Without the permission the method returns "" without touching the TelephonyManager.
		if (checkREAD_PHONEPermission()) {
			try {
				imei = mTelephonyManager.getDeviceId();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		Log.e(mTag, "imei == " + imei);
		return imei;
	}

	// 检测是否有READ_PHONE_STATE权限
	private boolean checkREAD_PHONEPermission() {
		// The SDK level comes back as a string from getAndroidVersion and is parsed again here;
		// runtime permission checks only exist from API 23, so older levels are treated as
		// granted.
		int sdkVersion = Integer.parseInt(getAndroidVersion());
		if (sdkVersion >= 23) {
			if (mActivity.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

	// 检测是否有WRITE_EXTERNAL_STORAGE权限
	private boolean check_WRITE_EXTERNAL_STORAGE_Permission() {
		// Same API 23 split as checkREAD_PHONEPermission, applied to external storage writes,
		// which getRandomUUID needs before it touches the file.
		int sdkVersion = Integer.parseInt(getAndroidVersion());
		if (sdkVersion >= 23) {
			if (mActivity.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

	// 获取设备MAC
	public String getPhoneMAC() {
		String mac = "";
		try {
			WifiManager wifi = (WifiManager) mActivity.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifi.getConnectionInfo();
			mac = info.getMacAddress();
			// Only a 17-character colon form is accepted, and the all-zero and 02:00:00:00:00:00
			// values are rejected, so those fall through to the sysfs read in getMacAddress.
			if (mac != null && mac.length() == 17 && !"00:00:00:00:00:00".equals(mac) && !"02:00:00:00:00:00".equals(mac)) {
				Log.e(mTag, "mac == " + mac);
				return mac;
			}
			mac = getMacAddress();
			if (mac != null && mac.length() == 17 && !"00:00:00:00:00:00".equals(mac) && !"02:00:00:00:00:00".equals(mac)) {
				Log.e(mTag, "mac == " + mac);
				return mac;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.e(mTag, "mac == ");
		// Reached when neither source passes the check or either step throws.
		return "";
	}

	// 获取手机号码
	public String getPhoneNumber() {
		String phoneNumber = "";
		if (checkREAD_PHONEPermission()) {
			try {
				phoneNumber = mTelephonyManager.getLine1Number();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			// A null or "0" line number is mapped to "", so callers never see null when permission
			// is held.
			if (phoneNumber == null || "0".equals(phoneNumber)) {
				phoneNumber = "";
			}
		}
		Log.e(mTag, "phonenumber == " + phoneNumber);
		return phoneNumber;
	}

	public String getPhoneIMSI() {
		String imsi = "";
		if (checkREAD_PHONEPermission()) {
			try {
				// Unlike getPhoneNumber, no null mapping is done, so whatever getSubscriberId
				// returns is passed through.
				imsi = mTelephonyManager.getSubscriberId();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		Log.e(mTag, "imsi == " + imsi);
		return imsi;
	}

	// 获取UA
	public String getPhoneUA() {
		String ua = "";
		try {
			// A WebView is built on every call only to read its default user-agent string.
			WebView webview = new WebView(mActivity);
			ua = webview.getSettings().getUserAgentString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.e(mTag, "ua = " + ua);
		return ua;
	}

	// 获取品牌
	public String getPhoneBrand() {
		Log.e(mTag, "brand = " + Build.BRAND);
		return Build.BRAND;
	}

	// 获取型号
	public String getPhoneModel() {
		Log.e(mTag, "model = " + Build.MODEL);
		return Build.MODEL;
	}

	// 获取系统版本号
	public String getAndroidVersion() {
		return "" + Build.VERSION.SDK_INT;
	}

	// 获取系统版本名
	public String getFirmwareOS() {
		Log.e(mTag, "android version == " + Build.VERSION.RELEASE);
		return Build.VERSION.RELEASE;
	}

	// 获取序列号
	@SuppressLint("NewApi")
	public String getSERIAL() {
		String serial = "";
		try {
			serial = Build.SERIAL;
		} catch (Exception e) {
			Log.e("msg", "getSERIAL is error, e == " + e);
		}
		Log.e(mTag, "serial == " + serial);
		return serial;
	}

	// 获取运营商编号
	public String getSimType() {
		// "0" survives only when getSimOperator throws; otherwise the operator code string from
		// the SIM is returned.
		String simtype = "0";
		try {
			simtype = mTelephonyManager.getSimOperator();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.e(mTag, "simtype == " + simtype);
		return simtype;
	}

	/**
	 * 设备类型
	 * 
	 * @return 1-手机 2-平板
	 */
	public String getDeviceType() {
		String type = "0";
		try {
			int PhoneType = mTelephonyManager.getPhoneType();
			// Any phone type other than NONE counts as a phone ("1"); "0" is left only if the
			// lookup throws.
			if (PhoneType == TelephonyManager.PHONE_TYPE_NONE) {
				type = "2";
			} else {
				type = "1";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return type;
	}

	/**
	 * 获取网络类型
	 * 
	 * @return 0-未联网 1-Wifi 2-2/3G 3-wap
	 */
	public String getNetState() {
		String state = "0";
		// For a device classed as a pad only Wi-Fi is checked, so it reports "1" or "0" and never
		// "2" or "3".
		if (getDeviceType().equals("2")) {
			// 2-pad
			if (WifiNetIsEnable()) {
				state = "1";
			}
		} else {
			if (WifiNetIsEnable()) {
				// Wifi
				state = "1";
			} else if (MobileNetIsEnable()) {
				// 2/3G
				if (ApnIsNet()) {
					state = "2";
				} else {
					state = "3";
				}
			}
		}
		return state;
	}

	// 判断网络是否可用
	public boolean NetworkIsAvailable() {
		// Fetches its own ConnectivityManager instead of the field; true needs an active network
		// that is both CONNECTED and available.
		ConnectivityManager cm = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		if (network != null && network.getState() == NetworkInfo.State.CONNECTED && network.isAvailable()) {
			return true;
		} else {
			return false;
		}
	}

	// 判断蜂窝网络是否可用
	public boolean MobileNetIsEnable() {
		// Looks only at the mobile network entry; connecting, suspended or other states all give
		// false.
		NetworkInfo info = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (info.getState() == NetworkInfo.State.CONNECTED) {
			return true;
		} else {
			return false;
		}
	}

	// 判断wifi是否可用
	public boolean WifiNetIsEnable() {
		NetworkInfo info = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (info.getState() == NetworkInfo.State.CONNECTED) {
			return true;
		} else {
			return false;
		}
	}

	// 判断APN是否为非wap接入点
	@SuppressLint("DefaultLocale")
	public boolean ApnIsNet() {
		boolean flag = false;
		NetworkInfo info = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		String apnname = info.getExtraInfo();
		if (apnname != null) {
			apnname = apnname.toLowerCase();
		}
		// An APN name that contains "wap" in any case makes this false, which getNetState reports
		// as "3"; a missing name counts as a net APN.
		if (apnname == null || apnname.indexOf("wap") < 0) {
			flag = true;
		} else {
			flag = false;
		}
		return flag;
	}

	/**
	 * 获取设备唯一标识
	 * 
	 * @return udid
	 */
	public String getDeviceUdid() {
		String uuid = "";
		try {
			// The Android ID is hashed with UUID.nameUUIDFromBytes, so the same ID always yields
			// the same UUID string across calls.
			String androidId = Settings.Secure.getString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
			// When the Android ID equals this fixed value, the fallback chain runs: IMEI, then the
			// stored random UUID, then the build serial.
			if (!"9774d56d682e549c".equals(androidId)) {
				uuid = UUID.nameUUIDFromBytes(androidId.getBytes("UTF-8")).toString();
			} else {
				String deviceId = null;
				if (checkREAD_PHONEPermission()) {
					TelephonyManager telephonyManager = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
					deviceId = telephonyManager.getDeviceId();
				}
				// Without READ_PHONE_STATE or with a null device ID, getRandomUUID is used; it
				// returns "" when storage permission or the file write fails.
				uuid = deviceId != null ? UUID.nameUUIDFromBytes(deviceId.getBytes("UTF-8")).toString() : getRandomUUID();
				if (uuid == null || "".equals(uuid)) {
					// Last fallback: the serial is hashed the same way, so a non-empty result is
					// produced whenever getSERIAL succeeds.
					uuid = UUID.nameUUIDFromBytes(getSERIAL().getBytes("UTF-8")).toString();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("msg", "getDeviceUdid is error, e == " + e);
		}
		return uuid;
	}

	private String getRandomUUID() {
		if (!check_WRITE_EXTERNAL_STORAGE_Permission()) {
			return "";
		}
		String uuid = "";
		byte[] b = GetDataFromSD(RandomUUIDFileName);
		// An existing file wins, so later calls return the stored UUID; a new one is only
		// generated when nothing is read back.
		if (b != null) {
			uuid = new String(b);
		} else {
			uuid = UUID.randomUUID().toString();
			// If the new UUID cannot be saved it is discarded and "" is returned, so getDeviceUdid
			// falls through to the serial.
			if (!SaveDataToSD(uuid.getBytes(), RandomUUIDFileName)) {
				return "";
			}
		}
		return uuid;
	}

	private boolean SaveDataToSD(byte[] b, String filename) {
		boolean flag = false;
		String SDCardPath = GetSDCardPath();
		if (SDCardPath != null) {
			try {
				String DataFilePath = SDCardPath + SD_Path;
				File f = new File(DataFilePath);
				File f_data = new File(DataFilePath + filename);
				// The directory and file are created on first use; the stream then overwrites any
				// previous content in full.
				if (!f.exists()) {
					Log.i("msg", "create DataFilePath");
					f.mkdirs();
				}
				if (!f_data.exists()) {
					Log.i("msg", "create DataFilePath/" + filename);
					f_data.createNewFile();
				}
				FileOutputStream fout = new FileOutputStream(f_data);
				fout.write(b);
				fout.close();
				// True is set only after the write and close both complete; any exception leaves
				// it false.
				flag = true;
			} catch (Exception e) {
				Log.i("msg", "SaveDataToSD is err,e == " + e);
			}
		}
		return flag;
	}

	private byte[] GetDataFromSD(String filename) {
		byte[] b = null;
		String SDCardPath = GetSDCardPath();
		if (SDCardPath != null) {
			try {
				int in = -1;
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				String DataFilePath = SDCardPath + SD_Path;
				// A missing file makes the FileInputStream constructor throw, which is caught
				// below and reported as null.
				File f_data = new File(DataFilePath + filename);

				FileInputStream fis = new FileInputStream(f_data);
				while ((in = fis.read()) != -1) {
					bos.write(in);
				}
				// An empty file also gives null, so getRandomUUID treats it like a missing file
				// and writes a fresh UUID.
				if (bos.size() > 0) {
					b = bos.toByteArray();
				}
				bos.close();
				fis.close();
			} catch (Exception e) {
				Log.i("msg", "GetDataFromSD is err,e == " + e);
				return null;
			}
		}
		return b;
	}

	private String GetSDCardPath() {
		File sdDir = null;
		// Null is returned when external storage is not mounted, and both file helpers then do
		// nothing.
		boolean sdCardExist = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
		if (sdCardExist) {
			sdDir = Environment.getExternalStorageDirectory();
			return sdDir.toString();
		} else {
			return null;
		}
	}

	public String getScreenSize() {
		DisplayMetrics mDisplayMetrics = new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
		int W = mDisplayMetrics.widthPixels;
		int H = mDisplayMetrics.heightPixels;
		// Result is width and height in pixels joined by "*", for example "1080*1920".
		return W + "*" + H;
	}

	// 获取设备MAC
	@SuppressLint("DefaultLocale")
	private String getMacAddress() {
		String macSerial = null;
		String line = "";
		try {
			// Runs cat as a separate process and takes only the first line of its output, trimmed.
			Process pp = Runtime.getRuntime().exec("cat /sys/class/net/wlan0/address ");
			InputStreamReader ir = new InputStreamReader(pp.getInputStream());
			LineNumberReader input = new LineNumberReader(ir);

			for (; null != line;) {
				line = input.readLine();
				if (line != null) {
					macSerial = line.trim();// 去空格
					Log.i("msg", "getMacAddress from wlan0, mac == " + macSerial);
					break;
				}
			}
			pp.destroy();
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.e("msg", "getMacAddress from wlan0, Exception ex == " + ex);
		}
		// The eth0 file is tried when wlan0 gave nothing or one of the rejected values; it is
		// upper-cased and cut to 17 characters to drop the trailing newline.
		if (macSerial == null || "".equals(macSerial) || "00:00:00:00:00:00".equals(macSerial) || "02:00:00:00:00:00".equals(macSerial)) {
			try {
				macSerial = loadFileAsString("/sys/class/net/eth0/address").toUpperCase().substring(0, 17);
				Log.i("msg", "getMacAddress from eth0, mac == " + macSerial);
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("msg", "getMacAddress from eth0, Exception ex == " + e);
			}
		}
		return macSerial;
	}

	private String loadFileAsString(String filePath) throws IOException {
		// Reads the whole file in 1024-character chunks, keeping line breaks, which is why callers
		// trim or cut the result.
		StringBuffer fileData = new StringBuffer(1000);
		BufferedReader reader = new BufferedReader(new FileReader(filePath));
		char[] buf = new char[1024];
		int numRead = 0;
		while ((numRead = reader.read(buf)) != -1) {
			String readData = String.valueOf(buf, 0, numRead);
			fileData.append(readData);
		}
		reader.close();
		return fileData.toString();
	}

	// get Total memory
	public static String getTotalMemory() {

		String path = "/proc/meminfo";// 存储了设备内存信息的文件

		String firstLine = null;
		String TotalMemory = "";
		Float totalRam = 0.0f;
		DecimalFormat decimal = new DecimalFormat("#.00'GB'");

		try {

			FileReader fileReader = new FileReader(path);

			BufferedReader br = new BufferedReader(fileReader, 8192);

			// Only the first line is read; in /proc/meminfo it is the MemTotal line, and index 1
			// of the whitespace split is its kB value.
			firstLine = br.readLine().split("\\s+")[1];

			br.close();

			if (firstLine != null) {
				totalRam = Float.parseFloat(firstLine);
				// The kB count is divided by 1024 twice: 3809000 kB gives 3.6325 and formats as
				// "3.63GB"; any failure leaves "".
				TotalMemory = decimal.format(totalRam / 1024 / 1024);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return TotalMemory;// （G lable）
	}

	// get CPU name
	public static String getCpuName() {
		FileReader fr = null;
		BufferedReader br = null;
		try {
			fr = new FileReader("/proc/cpuinfo");
			br = new BufferedReader(fr);
			StringBuffer fileData = new StringBuffer();
			char[] buf = new char[1024];
			int numRead = 0;
			for (;;) {
				if ((numRead = br.read(buf)) != -1) {
					String readData = String.valueOf(buf, 0, numRead);
					fileData.append(readData);
				} else {
					break;
				}
			}
			String text = fileData.toString();
			// The text is split after the first "model name", "Processor" (older ARM kernels) or
			// "Hardware" field name and its colon, and the value runs to the end of that line; a
			// lower-case "processor" line holds only a core index. With no such field it gives "".
			String[] array = text.split("(?m)^(?:model name|Processor|Hardware)[ \\t]*:[ \\t]*", 2);
			if (array.length < 2)
				return "";
			// The text after the matched field name still holds the remaining lines, so only the
			// part before the first newline is returned.
			text = array[1];
			array = text.split("\n");
			return array[0];
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fr != null) {
				try {
					fr.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return "";
	}

	// get MaxCpuFreq
	public static String getMaxCpuFreq() {
		Float result = 0.0f;
		String MaxCpuFreq = "";
		FileReader fr = null;
		BufferedReader br = null;
		DecimalFormat decimal = new DecimalFormat("#.00'GHz'");
		try {
			fr = new FileReader(kCpuInfoMaxFreqFilePath);
			br = new BufferedReader(fr);
			String text = br.readLine();
			if (text != null) {
				result = Float.parseFloat(text.trim());
				// The file holds kHz. It is divided by 1000 twice, so 1900800 becomes "1.90GHz".
				// Any parse failure leaves the result as "".
				MaxCpuFreq = decimal.format(result / 1000 / 1000);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			// 解析失败时返回空字符串
		} finally {
			if (fr != null) {
				try {
					fr.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return MaxCpuFreq;
	}

	// get CPU Core
	public static int getNumCores() {
		// Private Class to display only CPU devices in the directory listing
		class CpuFilter implements FileFilter {
			@Override
			public boolean accept(File pathname) {
				// Check if filename is "cpu", followed by a single digit number
				if (Pattern.matches("cpu[0-9]", pathname.getName())) {
					return true;
				}
				return false;
			}
		}
		try {
			// Get directory containing CPU info
			File dir = new File("/sys/devices/system/cpu/");
			// Filter to only list the devices we care about
			File[] files = dir.listFiles(new CpuFilter());
			// If the directory cannot be listed, listFiles gives null and the length access
			// throws, so the catch returns 1.
			return files.length;
		} catch (Exception e) {
			// Print exception
			e.printStackTrace();
			// Default to return 1 core
			return 1;
		}
	}
}
