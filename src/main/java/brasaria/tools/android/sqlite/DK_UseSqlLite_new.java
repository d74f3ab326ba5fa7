package brasaria.tools.android.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import brasaria.tools.android.logs.Logs;

/**
 * Wraps one SQLiteDatabase held in mSDB. Most operations close mSDB when they finish, so
 * OpenWriteDB, OpenReadDB or OpenDBFromSD must be called again before each later operation.
 * QueryDB and RawQueryDB leave it open: the caller closes the cursor and calls CloseDB.
 */
public class DK_UseSqlLite_new 
{
	private Context dk_context;
	private DK_DataBaseHelper mHelper;
	private SQLiteDatabase mSDB;
	public static final String TAG = "brasaria_db";
	
	private File file_path;//文件路径
	private File file_db;//数据库具体的文件
	
	/**
	 *构造函数： 当使用内置数据库，将数据库放在应用程序里时，就使用此构造函数
	 * @param context,
	 * @param String db_name,<br>
	 * @param int version,<br>
	 * @param String [][] db_info:于建表 String[0] == table_name,  String[1] == table_ones<br>
	 * @return void
	 * @throws
	 */
	public DK_UseSqlLite_new(Context context, String db_name,
            int version, String[][] db_info){
		this.dk_context = context;
		mHelper = new DK_DataBaseHelper(dk_context, db_name, null, version, db_info);
	}

	/**
	 *打开可以写的数据库
	 * @param void<br>
	 * @return void
	 * @throws
	 */
	public void OpenWriteDB(){
		mSDB = mHelper.getWritableDatabase();
	}
	
	/**
	 *打开可以读的数据库
	 * @param void<br>
	 * @return void
	 * @throws
	 */
	public void OpenReadDB(){
		mSDB = mHelper.getReadableDatabase();
	}
	
	/**
	 *从SD卡上动态的创建SQLite数据库
	 * @param String db_path 如： BRASARIA/ font_dir,<br>
	 * @param String db_name : .db类似的名称<br>
	 * @param String [][] db_info:于建表 String[0] == table_name,  String[1] == table_ones，当需要删除表时，不要传入<br>
	 * @return void
	 * @throws
	 */
	public void OpenDBFromSD(String db_path, String db_name, int version, String[][] db_info)
	{
		try 
		{
			// db_path is joined to the external storage root with no separator, and db_name is
			// then joined to it the same way. db_path must therefore start and end with a
			// separator, e.g. "/BRASARIA/" + "a.db".
			String path = Environment.getExternalStorageDirectory().toString() + db_path;
			file_path = new File(path);
			Logs.i(TAG, "path + db_name   ==   "+path + db_name);
			file_db = new File(path + db_name);
			
			if(!file_path.exists())//如果路径中文件夹不存在，则需要创建
				file_path.mkdirs();
			
			if(!file_db.exists())//如果文件不存在，则需要创建
			{
				try {
					file_db.createNewFile() ;
				} catch (IOException e) {
					e.printStackTrace();
					Logs.e(TAG, "CreateNewFile is Error");
				}
			}
			mSDB = SQLiteDatabase.openOrCreateDatabase(file_db, null);//创建或打开数据库
			
			int oldversion = mSDB.getVersion();
			boolean iscreatetable = false;//是否建新表
			Logs.i(TAG, "oldversion  ==  "+oldversion);
			
			// Any version mismatch drops and recreates the tables. A fresh file reports version 0,
			// so any nonzero version creates the tables on the first open.
			if(oldversion != version)//需要建新表
			{
				iscreatetable = true;
				// Only tables named earlier through setDropTableName are dropped. If it was never
				// called, nothing is dropped.
				if(dk_droptable_name != null)
				{
					for(int i=0; i<dk_droptable_name.length; i++)
					{
						mSDB.execSQL("drop table if exists "+ dk_droptable_name[i]);//删除指定的表
					}
				}
			}
			// The version is saved only when db_info is given. With a null db_info the drop still
			// runs, the version stays old, and the next open drops the tables again.
			if((db_info != null) && (mSDB != null) && iscreatetable)//如果传入的值为null，则认为是删除表的
			{
				//将数据库的版本号存起来
				mSDB.setVersion(version);
				
				for(int i=0; i<db_info.length; i++)
				{
						// Each create has its own try, so one failing table (for example one that
						// already exists) does not stop the rest.
						try
						{
							mSDB.execSQL("create table "+ db_info[i][0] 
		 	                                          + " ("+ db_info[i][1] + ");" );
							Logs.i(TAG, "create table["+i+"] is OK");
						}
						catch (SQLException e) 
						{
							Logs.e(TAG, "create table["+i+"] is Fail, e == "+e);
						}
				}
			}
		} catch (Exception e) {
			// Every failure here is only logged. mSDB may stay null or keep the previous version.
			Logs.e(TAG, "openOrCreateDatabase is Error, e == "+e);
		}
	}

	/**
	 * Read by OpenDBFromSD and handed to the helper, so it must be set before an Open call to
	 * take effect.
	 */
	private String[] dk_droptable_name = null;
	
	/**
	 *设置删除表的名称
	 * @param String [] droptablename,<br>
	 * @return void
	 * @throws
	 */
	public void setDropTableName(String[] droptablename){
		dk_droptable_name = droptablename;
		mHelper.setDropTableName(droptablename);
	}
	
	/**
	 *关闭数据库
	 * @param void,<br>
	 * @return void
	 * @throws
	 */
	public void CloseDB(){
		// This closes only the helper's database, not one opened with OpenDBFromSD.
		if(mHelper != null)
			mHelper.close();
	}
	
	/**
	 *从数据库里查询数据--参数含义同 android.database.sqlite下的query参数含义一样
	 * @param void,<br>
	 * @return Cursor
	 * @throws
	 */
	public Cursor QueryDB(String table, String[] columns, String selection,
            String[] selectionArgs, String groupBy, String having,
            String orderBy, String limit)
	{
		Cursor cursor = null;
		try 
		{
			cursor = mSDB.query(table, columns, selection, selectionArgs, groupBy,
                    having, orderBy, limit);			
		} catch (Exception e) 
		{
			Logs.e(TAG, "QueryDB is fail, e == "+e);
		}
		return cursor;
	}
	
	/**
	 *从数据库里查询数据,功能强大
	 * @param String sql--格式类似于： SELECT * from 表 ,<br>
	 * @return Cursor-关于操作的数据,<br> 若返回null为操作失败，不为null则是操作成功，再用cursor.getCount()返回实际的数据长度
	 * @throws 
	 */
	public Cursor RawQueryDB(String sql)
	{
		Cursor cursor = null;
		try 
		{
			cursor = mSDB.rawQuery(sql, null);
		} catch (Exception e) 
		{
			Logs.e(TAG, "RawQueryDB is fail, e == "+e);
		}
		return cursor;
	}
	
	/**
	 *将数据添加到指定的表里
	 * @param ContentValues values--要添加的值的对应格式, <br>
	 * @param String 表名<br>
	 * @return 操作成功时返回最新的rowID，若返回小于等于0时为操作失败
	 * @throws
	 */
	public long AddDatatoDB(ContentValues values, String tablename)
	{
		long id = 0;
		// insert reports failure by returning -1 rather than throwing, so the transaction is still
		// marked successful in that case.
		mSDB.beginTransaction();
		try
		{
			id = mSDB.insert(tablename, null, values);
			mSDB.setTransactionSuccessful();
			if(id == -1)
				Logs.e(TAG, "Add data is fail,id == " + id);
		}catch (Exception e) 
		{
			id = -1;
			Logs.e(TAG, "AddDatatoDB, e == "+e);
		}finally
		{
			mSDB.endTransaction(); 
		}
		
		if(mSDB.isOpen())
			mSDB.close();
		
		return id;
	}

	/**
	 *将数据添加到指定的表里
	 * @param List<ContentValues> lstContentValues--要添加的值链表，<br>
	 * @param String 表名<br>
	 * @return true-操作数据库成功，false 代表操作失败
	 * @throws
	 */
	public boolean AddDatastoDB(List<ContentValues> lstContentValues, String tablename)
	{
		boolean b = false;
		mSDB.beginTransaction();
		try
		{
			b = true;
			int numValues = lstContentValues.size();
			for (int i = 0;i < numValues; i++) 
			{
				long id = mSDB.insert(tablename, null, lstContentValues.get(i));
				// The loop stops at the first failed insert. Rows inserted before it are still
				// committed, because setTransactionSuccessful runs after the loop.
				if (id < 0) 
				{
					b = false;
					break;
				}
			}
			// If an exception is thrown before this line, endTransaction rolls back every insert
			// in the list.
			mSDB.setTransactionSuccessful();
		}catch (Exception e) 
		{
			b = false;
			Logs.e(TAG, "AddDatastoDB, e == "+e);
		}finally
		{
			mSDB.endTransaction(); 
		}
		
		if(mSDB.isOpen())
			mSDB.close();
		
		return b;
	}

	/**
	 *从数据库里删除数据
	 * @param String sql--格式类似于： delete from 表名 where 关键字=关键值,<br>
	 * @return true-成功，false 代表操作失败
	 * @throws
	 */
	public boolean DeleteDataFromDB(String sql)
	{
		// Also returns true when the statement matched no rows, since execSQL reports no count.
		boolean b = true;
		try {
			mSDB.execSQL(sql);
		} catch (Exception e) {
			b = false;
			Logs.e(TAG, "DeleteDataFromDB, Exception e == "+e);
		}

		if(mSDB.isOpen())
			mSDB.close();
		return b;
	}

	/**
	 *从数据库里删除数据
	 * @param String table - 表名格式类似于：表名,<br>
	 * @param String key--关键字,<br>
	 * @param String data--关键值,<br>
	 * @return true-成功，false 代表操作失败
	 * @throws
	 */
	public boolean DeleteDataFromDB(String table, String key, String data)
	{
		int rownum = 0;
		try {
			// key is joined into the where clause as a column name; only data is bound as a
			// parameter.
			rownum = mSDB.delete(table, key+"=?", new String[] {data});
			Logs.i(TAG, "DeleteDataFromDB is OK,rowid == "+rownum);
		} catch (Exception e) {
			Logs.e(TAG, "DeleteDataFromDB is fail,Exception e == "+e);
			if(mSDB.isOpen())
				mSDB.close();
			return false;
		}
		
		if(mSDB.isOpen())
			mSDB.close();
		
		// Returns true only when at least one row was deleted; no match gives false.
		if(rownum > 0)
			return true;
		else
			return false;
	}
	

	/**
	 *从数据库里删除数据
	 * @param String table - 表名格式类似于：表名,<br>
	 * @param String key--关键字,<br>
	 * @param String [] data--关键值,<br>
	 * @return true-成功，false 代表操作失败
	 * @throws
	 */
	public boolean DeleteDataFromDB(String table, String key, String[] data)
	{
		int rownum = 0;
		try {
			// The clause holds a single placeholder, so data must hold exactly one element.
			rownum = mSDB.delete(table, key+"=?", data);
			Logs.i(TAG, "DeleteDataFromDB is OK,rowid == "+rownum);
		} catch (Exception e) {
			Logs.e(TAG, "DeleteDataFromDB is fail, Exception e == "+e);
			if(mSDB.isOpen())
				mSDB.close();
			return false;
		}
		
		if(mSDB.isOpen())
			mSDB.close();
		if(rownum > 0)
			return true;
		else
			return false;
	}
	
	/**
	 *更新数据库里的数据
	 * @param String table - 表名格式类似于：表名,<br>
	 * @param String key--关键字,<br>
	 * @param String olddata--关键值,<br>
	 * @param ContentValues values--基于key 的新的数据值,<br>
	 * @return true-成功，false 代表操作失败
	 * @throws
	 */
	public boolean UpdateDataFromDB(String table, String key, String olddata, ContentValues values)
	{
		int rownum = 0;
		try
		{
			// Returns true only when at least one row matched olddata.
			rownum = mSDB.update(table, values, key+"=?", new String[] {olddata});
		}catch (Exception e) {
			Logs.e(TAG, "UpdateDataFromDB is fail, Exception e == "+e);
			if(mSDB.isOpen())
				mSDB.close();
			return false;
		}
		
		if(mSDB.isOpen())
			mSDB.close();
		if(rownum > 0)
			return true;
		else
			return false;
	}

	/**
	 *获取数据库名称
	 * @param void,<br>
	 * @return 数据库名称
	 * @throws 
	 */
	public String[] GetDBName()
	{
        String[] list = null;
        // Lists only the databases in the app's private database folder, not ones on the SD card.
        list = dk_context.databaseList();
        return list;
	}
	
	/**
	 *重命名数据库
	 * @param String oldDBname-> 旧的数据库名称,<br>
	 * @param String newDBname-> 新的数据库名称<br>
	 * @return 成功-true 失败-false
	 * @throws 
	 */
	public boolean ReNameDB(String oldDBname, String newDBname)
	{
		boolean b = false;
		File f = dk_context.getDatabasePath(oldDBname);
		Logs.i(TAG, "oldDBname AbsolutePath ===  "+f.getAbsolutePath());
		File rf = dk_context.getDatabasePath(newDBname);
		Logs.i(TAG, "newDBname AbsolutePath ===  "+rf.getAbsolutePath());
		// Only the main file is renamed. It returns false if the old file is missing or the new
		// name is already taken.
		b = f.renameTo(rf);
		if(b)
			Logs.i(TAG, "ReNameDB is OK");
		else
			Logs.i(TAG, "ReNameDB is Fail");
		
		return b;
	}
	
	/**
	 *备份数据库,将旧的数据库文件复制到新的备份数据库名称
	 * @param String oldDBname-> 旧的数据库名称,<br>
	 * @param String backupDBname-> 新的备份的数据库名称<br>
	 * @return 成功-true 失败-false
	 * @throws 
	 */
	public boolean BackUpDB(String oldDBname, String backupDBname)
	{
		boolean b = false;
		
		File old_f = dk_context.getDatabasePath(oldDBname);
		File back_f = dk_context.getDatabasePath(backupDBname);
		
		String path = back_f.getAbsolutePath();
		
        try 
        {
			FileInputStream fis = new FileInputStream(old_f);
			FileOutputStream fos = new FileOutputStream(path);
			BufferedOutputStream bos = new BufferedOutputStream(fos);
			
			// Copies in 128-byte chunks until read returns -1 at end of file.
			byte[] buf = new byte[128];
			
			int numread;
            while ((numread = (fis.read(buf))) > 0) 
            {  
                bos.write(buf, 0, numread);  
            }  
            // The streams are closed only on the success path; an exception skips these closes.
            bos.close();  
            bos = null;
            fos.close();
            fos = null;
            fis.close(); 
            fis = null;
            b = true;
		} catch (Exception e) {
			b = false;
            Logs.e(TAG, "BackUpDB is Fail, e == "+e);
		}

		return b;
	}
	
	/**
	 * 执行SQL语句
	 * @param sql--格式类似于： delete from 表名 where 关键字=关键值,<br>
	 */
	public void OperateSQL(String sql){
		// Unlike the other methods, exceptions from execSQL reach the caller, and the database is
		// then left open.
		mSDB.execSQL(sql);
		if(mSDB.isOpen())
			mSDB.close();
	}
	
	/**
	 * 删除表
	 * @param String table -- 要删除的表名
	 * @return true-成功， false-失败
	 */
	public boolean DeleteTable(String table){
		boolean b = true;
		try {
			// "if exists" makes a missing table count as success.
			mSDB.execSQL("drop table if exists "+ table);//删除指定的表
		} catch (Exception e) {
			b = false;
			Logs.e(TAG, "DeleteTable is fail, e == "+e);
		}
		
		if(mSDB.isOpen())
			mSDB.close();
		
		return b;
	}
	
	/**
	 * 删除数据库
	 * @param String dbname -- 要删除的数据库名
	 * @return true-成功， false-失败
	 */
	public boolean DeleteDB(String dbname){
		boolean b = true;
		try {
			// deleteDatabase works on names in the app's database folder, not on SD card paths.
			b = dk_context.deleteDatabase(dbname);
			if(b)
			Logs.i(TAG, "DeleteDB is OK,name == "+dbname);
			else
			Logs.i(TAG, "DeleteDB is fail,name == "+dbname);
		} catch (Exception e) {
			b = false;
			Logs.e(TAG, "DeleteDB is fail, e == "+e);
		}
		return b;
	}
	
	/**
	 * 从SD卡上删除数据库--SQLite创建的数据库
	 * @param String dbname -- 要删除的数据库名, 从根目录开始即:BRASARIA/ 文件夹开始
	 * @return true-成功， false-失败
	 */
	public boolean DeleteDBFromSD(String dbname){
		// dbname is a full file path here, not a name resolved by the context.
		if(dbname == null)
		{
			Logs.e(TAG, "DeleteDBFromSD is fail,name == "+dbname);
			return false;
		}
		
		boolean b = true;
		File file_db = new File(dbname);
		// A file that does not exist counts as deleted and returns true.
		if(file_db.exists())
			b = file_db.delete();
			
	    if(b)
            Logs.i(TAG, "DeleteDBFromSD is OK,name == "+dbname);
	    else
            Logs.i(TAG, "DeleteDBFromSD is fail,name == "+dbname);
		
		return b;
	}
}
