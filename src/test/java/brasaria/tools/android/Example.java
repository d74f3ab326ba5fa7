/*
 * Drives the library as an app would inside a Robolectric activity, printing results instead of
 * asserting them. With Wi-Fi reported as connected, it fetches the URL from the url system
 * property first as a string and then into a file with progress messages. It then prints what the
 * phone info class reports, creates a SQLite table, inserts two rows and reads them back sorted by
 * name. Without a url property the HTTP part is skipped and the rest still runs.
 */
package brasaria.tools.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import brasaria.tools.android.http.Brasaria_Go_Http;
import brasaria.tools.android.phoneinfo.DK_GetPhoneInfo;
import brasaria.tools.android.sqlite.DK_UseSqlLite;

/**
 * The library used as an app would use it, with Robolectric as the host:
 * mvn -B test -Dtest=Example -Durl=URL
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
  @Test
  public void run() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    // Sets the shadow connectivity state before the client and the info object read it, so
    // getNetState below prints 1.
    Network.wifi();

    String url = System.getProperty("url");
    if (url == null || url.isEmpty()) {
      System.out.println("No url given: run mvn -B test -Dtest=Example -Durl=URL to fetch one.");
    } else {
      Brasaria_Go_Http http = new Brasaria_Go_Http(activity);
      System.out.println("Get_HttpString: " + http.Get_HttpString(url, null, false, false, null, 0));
      File file = new File(activity.getFilesDir(), "download");
      // Messages posted here are run by the idle() call below, which drains the main looper's
      // queue.
      Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
          System.out.println("downLoadFiles progress: " + msg.arg1 + " bytes");
        }
      };
      boolean done = http.downLoadFiles(url, null, false, null, file, handler, 0);
      shadowOf(Looper.getMainLooper()).idle();
      System.out.println("downLoadFiles " + (done ? "done" : "failed") + ": " + file.length() + " bytes in " + file);
    }

    DK_GetPhoneInfo info = DK_GetPhoneInfo.getInstance(activity);
    System.out.println("brand: " + info.getPhoneBrand() + ", model: " + info.getPhoneModel());
    System.out.println("Android " + info.getFirmwareOS() + " (SDK " + info.getAndroidVersion() + ")");
    System.out.println("network state: " + info.getNetState() + " (0 none, 1 Wi-Fi, 2 mobile, 3 WAP)");
    System.out.println("screen: " + info.getScreenSize() + ", memory: " + DK_GetPhoneInfo.getTotalMemory()
        + ", cores: " + DK_GetPhoneInfo.getNumCores());

    DK_UseSqlLite db = new DK_UseSqlLite(activity);
    db.OpenWriteDB("example.db", 1, new String[][] {{"users", "name varchar(20), pwd varchar(20)"}});
    for (String name : new String[] {"ann", "bob"}) {
      ContentValues cv = new ContentValues();
      cv.put("name", name);
      cv.put("pwd", "secret-" + name);
      // Returns the new row id, or -1 when the insert fails.
      System.out.println("AddDatatoDB " + name + ": row " + db.AddDatatoDB(cv, "users"));
    }
    // Null columns select all of them, so getString(0) and getString(1) are name and pwd in table
    // order.
    Cursor c = db.QueryDB("users", null, null, null, null, null, "name", null);
    while (c.moveToNext()) System.out.println("users row: " + c.getString(0) + ", " + c.getString(1));
    c.close();
    db.CloseDB();
  }
}
