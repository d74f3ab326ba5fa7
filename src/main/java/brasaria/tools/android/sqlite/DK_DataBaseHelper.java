package brasaria.tools.android.sqlite;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import brasaria.tools.android.logs.Logs;

/**
 * Thin SQLiteOpenHelper that builds its tables from a name/column-list table passed in, and on a
 * version change drops only the tables named through setDropTableName before rebuilding.
 */
public class DK_DataBaseHelper extends SQLiteOpenHelper {

	private String [][] dk_dbinfo=null; //数据库表格info信息
	private String [] dk_droptable_name=null;
	public DK_DataBaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version,String [][]dbinfo) {//dbinfo --- 1.表格名称   2.表格的字段列表
		super(context, name, factory, version);
		dk_dbinfo=dbinfo;
		Logs.i("brasaria_db", "new DK_DataBaseHelper() is OK, dbname == "+name+", dbversion == "+version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Logs.i("brasaria_db", "DK_DataBaseHelper onCreate method is Running...");
		int length=0;
		if(dk_dbinfo!=null)
			length=dk_dbinfo.length;
		else
			return;
		for (int i = 0; i < length; i++) {
			try {
				db.execSQL("create table "+dk_dbinfo[i][0]+" ("
						+dk_dbinfo[i][1]+");");
				Logs.i("brasaria_db", "create table["+i+"] is OK");
			} catch (SQLException e) {
				Logs.e("brasaria_db", "create table["+i+"] is Fail");
				// A failing table (for example one that already exists) is logged, and the rest of
				// dk_dbinfo is still created.
				continue;
			}
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Logs.i("brasaria_db", "DK_DataBaseHelper onUpgrade method is Running, oldVersion == "+oldVersion
				+", newVersion == "+newVersion);

		// With no drop list set, an upgrade does nothing and the new schema is never applied,
		// though the stored version still moves to newVersion.
		if(dk_droptable_name==null)
			return;
		for (int i = 0; i < dk_droptable_name.length; i++) {
			db.execSQL("drop table if exists "+dk_droptable_name[i]);
		}
		// Recreating after the drops skips any table that was not dropped and creates the rest.
		onCreate(db);
	}

	

	public void setDropTableName(String[] droptablename) {
		this.dk_droptable_name = droptablename;
	}
}
