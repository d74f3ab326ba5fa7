/*
 * Tests both SQLite wrappers under Robolectric. DK_UseSqlLite gets the file name, version and
 * table list in OpenWriteDB and stays usable until CloseDB; DK_UseSqlLite_new gets them in its
 * constructor and is opened with OpenWriteDB or OpenReadDB, which its test repeats before each
 * write. Tables are {name, column definitions} pairs, and names passed to setDropTableName before
 * opening at a higher version are dropped and rebuilt from the new list. Most failures come back
 * as -1, false or null; OperateSQL is the one call here expected to throw.
 */
package brasaria.tools.android.sqlite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Environment;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SqliteTest {
  /**
   * unique on name lets a duplicate name force an insert to fail; USERS_2 adds age to show an
   * upgrade rebuilt the table.
   */
  private static final String[][] USERS = {{"users", "name varchar(20) unique, pwd varchar(20)"}};
  private static final String[][] USERS_2 = {{"users", "name varchar(20) unique, pwd varchar(20), age int"}};
  private final Context context = RuntimeEnvironment.getApplication();

  private static ContentValues row(String name, String pwd) {
    ContentValues cv = new ContentValues();
    cv.put("name", name);
    cv.put("pwd", pwd);
    return cv;
  }

  /** The names in the cursor's first column, in order; closes the cursor. */
  private static String names(Cursor c) {
    StringBuilder sb = new StringBuilder();
    while (c.moveToNext()) sb.append(sb.length() > 0 ? "," : "").append(c.getString(0));
    c.close();
    return sb.toString();
  }

  private DK_UseSqlLite open(String name) {
    DK_UseSqlLite db = new DK_UseSqlLite(context);
    db.OpenWriteDB(name, 1, USERS);
    return db;
  }

  @Test
  public void addsOneAndManyAndQueries() {
    DK_UseSqlLite db = open("a.db");
    assertTrue(db.AddDatatoDB(row("ann", "1"), "users") > 0);
    assertEquals(-1, db.AddDatatoDB(row("ann", "2"), "users"));
    assertTrue(db.AddDatastoDB(Arrays.asList(row("bob", "1"), row("cat", "1")), "users"));
    // dan comes before the duplicate ann, yet the names below leave it out, so this class inserts
    // a batch all or nothing.
    assertFalse(db.AddDatastoDB(Arrays.asList(row("dan", "1"), row("ann", "1")), "users"));
    assertEquals("ann,bob,cat", names(db.RawQueryDB("select name from users order by name")));
    // The arguments bind to the placeholders in order, pwd=1 and name<>ann, leaving bob and cat.
    assertEquals("bob,cat", names(db.QueryDB("users", new String[] {"name"}, "pwd=? and name<>?",
        new String[] {"1", "ann"}, null, null, "name", null)));
    db.CloseDB();
  }

  @Test
  public void updatesAndDeletesOnlyOnMatch() {
    DK_UseSqlLite db = open("a.db");
    db.AddDatastoDB(Arrays.asList(row("ann", "1"), row("bob", "1"), row("cat", "1")), "users");
    assertTrue(db.UpdateDataFromDB("users", "name", "ann", row("ann", "9")));
    assertFalse(db.UpdateDataFromDB("users", "name", "zed", row("zed", "9")));
    // An unknown column gives false instead of an exception.
    assertFalse(db.UpdateDataFromDB("users", "nope", "ann", row("ann", "9")));
    assertTrue(db.DeleteDataFromDB("users", "name", "ann"));
    assertFalse(db.DeleteDataFromDB("users", "name", "ann"));
    assertTrue(db.DeleteDataFromDB("users", "name", new String[] {"bob"}));
    assertFalse(db.DeleteDataFromDB("users", "name", new String[] {"bob"}));
    assertTrue(db.DeleteDataFromDB("delete from users where name='cat'"));
    assertFalse(db.DeleteDataFromDB("delete from nowhere"));
    assertEquals("", names(db.RawQueryDB("select name from users")));
    db.CloseDB();
  }

  @Test
  public void operatesSqlAndDropsTable() {
    DK_UseSqlLite db = open("a.db");
    db.OperateSQL("insert into users (name, pwd) values ('ann', '1')");
    assertEquals("ann", names(db.RawQueryDB("select name from users")));
    assertThrows(SQLException.class, () -> db.OperateSQL("insert into nowhere values (1)"));
    assertTrue(db.DeleteTable("users"));
    // Querying the dropped table returns null rather than throwing.
    assertNull(db.RawQueryDB("select pwd from users"));
    db.CloseDB();
  }

  @Test
  public void sdDatabaseDropsNamedTablesOnNewVersion() {
    DK_UseSqlLite db = new DK_UseSqlLite(context);
    // The directory is under external storage, so the file ends up at brasaria/sd.db there, as
    // checked at the end.
    db.OpenDBFromSD("/brasaria/", "sd.db", 1, USERS);
    db.AddDatatoDB(row("ann", "1"), "users");
    db.CloseDB();
    // Set before reopening at version 2, so users is rebuilt empty with the age column.
    db.setDropTableName(new String[] {"users"});
    db.OpenDBFromSD("/brasaria/", "sd.db", 2, USERS_2);
    Cursor c = db.RawQueryDB("select * from users");
    assertEquals(0, c.getCount());
    assertTrue(c.getColumnIndex("age") >= 0);
    c.close();
    db.CloseDB();
    File file = new File(Environment.getExternalStorageDirectory(), "brasaria/sd.db");
    assertTrue(db.DeleteDBFromSD(file.getPath()));
    assertFalse(file.exists());
  }

  @Test
  public void namesRenamesBacksUpAndDeletesDatabases() {
    DK_UseSqlLite db = open("a.db");
    db.AddDatatoDB(row("ann", "1"), "users");
    db.CloseDB();
    assertTrue(Arrays.asList(db.GetDBName()).contains("a.db"));
    assertTrue(db.BackUpDB("a.db", "b.db"));
    assertTrue(db.ReNameDB("b.db", "c.db"));
    // b.db was moved by the rename above, so renaming it again fails.
    assertFalse(db.ReNameDB("b.db", "d.db"));
    // Opening the copy at the same version keeps its row.
    DK_UseSqlLite copy = open("c.db");
    assertEquals("ann", names(copy.RawQueryDB("select name from users")));
    copy.CloseDB();
    assertTrue(db.DeleteDB("c.db"));
    assertFalse(db.DeleteDB("c.db"));
  }

  @Test
  public void newClassClosesAfterEachCallButLeavesQueriesReadable() {
    DK_UseSqlLite_new db = new DK_UseSqlLite_new(context, "n.db", 1, USERS);
    db.OpenWriteDB();
    assertTrue(db.AddDatatoDB(row("ann", "1"), "users") > 0);
    db.OpenWriteDB();
    // Unlike the other class, rows before a failure stay: bob is inserted, the duplicate ann
    // fails, and cat is never added, so the table later holds only bob once ann is deleted.
    assertFalse(db.AddDatastoDB(Arrays.asList(row("bob", "1"), row("ann", "2"), row("cat", "1")), "users"));
    db.OpenWriteDB();
    assertTrue(db.UpdateDataFromDB("users", "name", "bob", row("bob", "7")));
    db.OpenWriteDB();
    assertTrue(db.DeleteDataFromDB("users", "name", "ann"));
    // The cursor is read before CloseDB, so it stays usable after the query returns.
    db.OpenReadDB();
    assertEquals("bob", names(db.QueryDB("users", new String[] {"name"}, "pwd=?", new String[] {"7"},
        null, null, null, null)));
    db.CloseDB();
    db.OpenReadDB();
    assertEquals("bob", names(db.RawQueryDB("select name from users")));
    db.CloseDB();
  }

  private static String[] columns(Cursor c) {
    String[] names = c.getColumnNames();
    c.close();
    return names;
  }

  /** The columns of users after opening u.db at version 2 with USERS_2, having made it at 1. */
  private String[] upgrade(boolean newClass, String[] drop) {
    if (newClass) {
      DK_UseSqlLite_new v1 = new DK_UseSqlLite_new(context, "u.db", 1, USERS);
      v1.OpenWriteDB();
      v1.CloseDB();
      DK_UseSqlLite_new v2 = new DK_UseSqlLite_new(context, "u.db", 2, USERS_2);
      v2.setDropTableName(drop);
      v2.OpenWriteDB();
      String[] columns = columns(v2.RawQueryDB("select * from users"));
      v2.CloseDB();
      return columns;
    }
    // Makes u.db at version 1 and closes it before the version 2 open.
    open("u.db").CloseDB();
    DK_UseSqlLite v2 = new DK_UseSqlLite(context);
    v2.setDropTableName(drop);
    v2.OpenWriteDB("u.db", 2, USERS_2);
    String[] columns = columns(v2.RawQueryDB("select * from users"));
    v2.CloseDB();
    return columns;
  }

  @Test
  public void upgradeRebuildsNamedTablesOnBothClasses() {
    String[] dropUsers = {"users"};
    assertArrayEquals(new String[] {"name", "pwd", "age"}, upgrade(false, dropUsers));
    // Removes the version 2 file so the new class also starts from version 1.
    context.deleteDatabase("u.db");
    assertArrayEquals(new String[] {"name", "pwd", "age"}, upgrade(true, dropUsers));
  }

  @Test
  public void helperGoesOnPastATableItCannotCreate() {
    // The column list ( cannot be created; users after it still is.
    DK_UseSqlLite_new v1 = new DK_UseSqlLite_new(context, "h.db", 1, new String[][] {{"bad", "("}, USERS[0]});
    v1.OpenWriteDB();
    assertEquals("", names(v1.RawQueryDB("select name from users")));
    v1.CloseDB();
    // users is kept at version 2, so only the new table can be made
    DK_UseSqlLite_new v2 = new DK_UseSqlLite_new(context, "h.db", 2, new String[][] {USERS[0], {"extra", "a text"}});
    // Dropping bad, which never existed, does not stop the upgrade from making extra.
    v2.setDropTableName(new String[] {"bad"});
    v2.OpenWriteDB();
    assertEquals("", names(v2.RawQueryDB("select a from extra")));
    v2.CloseDB();
  }

  @Test
  public void upgradeWithoutDropListKeepsTable() {
    // With no drop list the version 1 table is kept without age.
    assertArrayEquals(new String[] {"name", "pwd"}, upgrade(false, null));
  }
}
