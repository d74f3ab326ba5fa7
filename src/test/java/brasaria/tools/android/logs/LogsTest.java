/*
 * Checks the Logs wrapper through Robolectric's captured log: with both static flags off only the
 * error message is printed, and either flag alone prints all five levels. Each case uses its own
 * tag so earlier output doesn't mix in, and @After turns both flags off again.
 */
package brasaria.tools.android.logs;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LogsTest {
  @After
  public void reset() {
    Logs.isShowLog = false;
    Logs.isShowLog_1 = false;
  }

  /** Logs one message at each level under tag and returns the levels that were printed. */
  private static String logAll(String tag) {
    Logs.w(tag, "w");
    Logs.d(tag, "d");
    Logs.i(tag, "i");
    Logs.v(tag, "v");
    Logs.e(tag, "e");
    StringBuilder sb = new StringBuilder();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) sb.append(item.msg);
    return sb.toString();
  }

  @Test
  public void eitherFlagShowsAllLevelsAndErrorsAlwaysShow() {
    assertEquals("e", logAll("off"));
    // The lone message keeps the error level.
    assertEquals(Log.ERROR, ShadowLog.getLogsForTag("off").get(0).type);
    Logs.isShowLog = true;
    assertEquals("wdive", logAll("first"));
    Logs.isShowLog = false;
    Logs.isShowLog_1 = true;
    assertEquals("wdive", logAll("second"));
  }
}
