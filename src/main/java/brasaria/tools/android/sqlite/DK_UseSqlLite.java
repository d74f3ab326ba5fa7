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
 * Wrapper around one open SQLiteDatabase handle; every data method assumes an Open* call has
 * succeeded first and throws NullPointerException otherwise.
 */
public class DK_UseSqlLite 
{
	private DK_DataBaseHelper dk_databasehelper;
	private SQLiteDatabase dk_sqllitedatabase;
	private Context dk_context;
	private File file_path;
	private File file_db;
	public static final String TAG="brasaria_db";
	public DK_UseSqlLite(Context context)
	{
		this.dk_context = context;	    			    	
	}	
	
	/**
	 * 打开数据库，并获取一个可操作数据库的句柄
	 * @param db_name  数据库名称
	 * @param db_version  数据库版本号
	 * @param db_info 	{表名称,表字段(加字段类型)}eg:{"userInfo",userName varchar(200) not null,userPwd varchar(200) not null}
	 */
	public void OpenWriteDB(String db_name,int db_version,String[][] db_info) //创建数据库
	{
		dk_databasehelper = new DK_DataBaseHelper(dk_context,db_name,null,db_version,db_info);
		dk_databasehelper.setDropTableName(dk_droptable_name);
		dk_sqllitedatabase = dk_databasehelper.getWritableDatabase();  
	}
	
	/**
	 * 打开数据库，并获取一个可只读的数据库(不可增，删，改)句柄
	 * @param db_name 数据库名称
	 * @param db_version  数据库版本号
	 * @param db_info 	{表名称,表字段(加字段类型)}eg:{"userInfo",userName varchar(200) not null,userPwd varchar(200) not null}
	 */
	public void OpenReadDB(String db_name,int db_version,String[][] db_info)
	{
		dk_databasehelper = new DK_DataBaseHelper(dk_context,db_name,null,db_version,db_info);
		dk_databasehelper.setDropTableName(dk_droptable_name);
		dk_sqllitedatabase = dk_databasehelper.getReadableDatabase();  
	}
	
	/**
	 * 开启SD卡中的数据库,若数据库存在，则打开，反之，则创建一个数据库，并返回可读写数据库的句柄
	 * @param db_path  数据库路径（路径格式："/XXXX/XXXX//"，则传入的参数要去掉"/XXXX//"前面的"Environment.getExternalStorageDirectory().toString()"路径）
	 * @param db_name  数据库名称
	 * @param db_version 数据库版本号(若数据库表发生改变，请修改数据库版本号)
	 * @param db_info 	{表名称,表字段(加字段类型)}eg:{"userInfo",userName varchar(200) not null,userPwd varchar(200) not null}
	 */
	public void OpenDBFromSD(String db_path,String db_name,int db_version,String[] []db_info)
	{
		try
		{
			// db_path is appended directly, so it must start and end with a separator, e.g.
			// "/app/db/" plus "x.db" gives "<external>/app/db/x.db".
			String path=Environment.getExternalStorageDirectory().toString()+db_path;
			
	 		//数据库所在目录
	 		file_path=new File(path);
				   

	 	    Logs.i(TAG, "path + db_name   ==   "+path+db_name);
	 	    //判断是否有这个数据库文件
	 	    file_db =new  File(path+db_name);
	 		if(!file_path.exists())            //判断是否存在路径，
	 	    {       
	 		
	 			file_path.mkdirs();                         //如果不存在，就创建这个文件夹  
	 	    }
	 	    if(!file_db.exists())                      //判断数据库文件是否存在
	 	    {       
	 		    try {         //文件不存在， 创建文件
					file_db.createNewFile();
				}
				 catch (IOException exception) 
				 {
					 exception.printStackTrace();
					 Logs.e(TAG, "CreateNewFile is Error");
				 }        	        
	      	}

	 	    dk_sqllitedatabase = SQLiteDatabase.openOrCreateDatabase(file_db, null);
	 	
			boolean iscreatetable=false;
	 			
			//数据库版本号判断  
           	int oldversion=dk_sqllitedatabase.getVersion();
           	Logs.i(TAG, "oldversion  ==  "+oldversion);
           	// Any version difference, including a downgrade or a fresh file at version 0, triggers
           	// the drop-and-create path.
           	if(oldversion!=db_version) {//如果版本号不同，则删除之前的表格
	 				iscreatetable=true;
	 				//删除表（版本号更新时删除）
	 				if(dk_droptable_name!=null)
	 				{
	 					// The same list that OpenWriteDB and OpenReadDB hand to the helper;
	 					// setDropTableName must run before this method to take effect.
	 					for (int i = 0; i < dk_droptable_name.length; i++) {
	 						dk_sqllitedatabase.execSQL("drop table if exists "+dk_droptable_name[i]);
						}
	 				}
	 			} 	//数据库版本号判断 	end
	          	 	
	          	   
	          	if(db_info!=null&&dk_sqllitedatabase!=null&&iscreatetable) //创建表格
	      		{    	           	
	          		 // The version is written before the tables are created, so a failed create is
	          		 // not retried on the next open.
	          		 dk_sqllitedatabase.setVersion(db_version);
	          		 int length=db_info.length;
	          	  	 // As in the helper, a failing table is logged and the loop goes on to the
	          	  	 // rest.
	          	  	 for (int i = 0; i < length; i++) {
	          	  		 try {
	          	  			String sql="create table "+db_info[i][0]+" (" +db_info[i][1]+");";
	          	  		    dk_sqllitedatabase.execSQL(sql);
	          	  		    Logs.i(TAG, "create table["+i+"] is OK");
	          	  		} catch (SQLException e) {
	          	  			Logs.e(TAG, "create table["+i+"] is Fail, e == "+e);
	          	  		}
	          	  		
					}
	      		}
		} catch (Exception e) {
			Logs.e(TAG, "openOrCreateDatabase is Error, e == "+e);
		}

	}
	
	
	private String dk_droptable_name[]=null;

	/**
	 * 设置删除表的名字
	 * @param droptablename 版本号变化时要删除的表的名字
	 */
	public void setDropTableName(String[] droptablename) {
		this.dk_droptable_name = droptablename;
	}
	
	/**
	 * 关闭数据库
	 */
	public void CloseDB()  //关闭数据库
	{
		if(dk_sqllitedatabase!=null)
		{
			if(dk_sqllitedatabase.isOpen())
			{
				dk_sqllitedatabase.close(); 
			}
			// Cleared even if already closed, so a second CloseDB is harmless.
			dk_sqllitedatabase=null;
		}
     
      if(dk_databasehelper!=null){
    	  // Closing the helper after the handle covers the case where the handle came from the
    	  // helper; for the SD path the helper is null.
    	  dk_databasehelper.close();
    	  dk_databasehelper=null;
      }
	}
	
	/**
	 * 查询数据信息
	 * @param 等同于 dk_sqllitedatabase.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit)
	 * @return 返回查询结果集
	 */
	public Cursor QueryDB(String table, String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having,
			String orderBy, String limit)  //查询数据库
	{
	
		 Cursor cursor=null;
		 try {
        	 // Returns null on failure; callers must check before use and close the cursor
        	 // themselves.
        	 cursor =dk_sqllitedatabase.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
		} catch (Exception e) {
			Logs.e(TAG, "QueryDB is fail, e == "+e);
		}

		 return cursor;
	}
	
	/**
	 * 查询数据库信息
	 * @param sql 执行完整的查询sql语句
	 * @return 返回查询结果集
	 */
	public Cursor RawQueryDB(String sql)
	{

	    Cursor cursor=null;
	    try {
	    	cursor = dk_sqllitedatabase.rawQuery(sql, null);
		} catch (Exception e) {
			Logs.e(TAG, "RawQueryDB is fail, e == "+e);
		}
        return cursor;
	}
	
	
	/**
	 * 
	 * 增加数据到数据库
	 * @param contentvalues
	 *            要增加的对象,一个对象代表数据库的一行
	 *            eg: ContentValues cv = new ContentValues();
	 *				cv.put("username", fname);
	 *				cv.put("userpwd", fpwd);
     *
	 * @param tablename
	 *            对应的表的名称
	 * @return 返回新增数据所在表中的位置,否则-1
	 */
	public long AddDatatoDB(ContentValues contentvalues, String tablename)  //插入数据
	{

		long id = 0;
		dk_sqllitedatabase.beginTransaction();
		try {        	
			id = dk_sqllitedatabase.insert(tablename, null, contentvalues);
			// Marked successful even when insert returns -1, since insert reports failure by
			// return value rather than by throwing.
			dk_sqllitedatabase.setTransactionSuccessful();
			if(id==-1)
				Logs.e(TAG, "Add data is fail,id == "+id);
			
		} catch (Exception e) {
			id = -1;
			Logs.e(TAG, "Exception, e == "+e);	
		} finally{
			dk_sqllitedatabase.endTransaction();
		}


		return id;
	}

	/**
	 * 
	 * 增加多条数据到数据库
	 * @param lstContentValues
	 *            要增加的对象,一个对象代表数据库的一行
	 *            eg: ContentValues cv = new ContentValues();
	 *				cv.put("username", fname);
	 *				cv.put("userpwd", fpwd);
     *
	 * @param tablename
	 *            对应的表的名称
	 * @return  false表示数据插入失败
	 */
	public boolean AddDatastoDB(List<ContentValues> lstContentValues, String tablename)  //插入数据
	{

		boolean isaction = true;
		dk_sqllitedatabase.beginTransaction();

		try {
			int numValues = lstContentValues.size();
			// An empty list commits an empty transaction and returns true.
			for (int i = 0; i < numValues; i++) {
				long r = dk_sqllitedatabase.insert(tablename, null, lstContentValues.get(i));
				// [1] 使用返回值，判断插入是否失败
				if (r < 0) {
					isaction = false;
					// Returning here skips setTransactionSuccessful, so endTransaction in finally
					// rolls back every row inserted so far.
					return false;
				}
			}
			// [2] 设置成功
			dk_sqllitedatabase.setTransactionSuccessful();

		} catch (Exception e) {
			isaction = false;

			Logs.e(TAG, "Exception, e == "+e);

		} finally {
			dk_sqllitedatabase.endTransaction();
		}


		return isaction;
	}


	/**
	 * 删除数据库中与sql相关的数据
	 * sql 要移除的记录字段sql语句
	 * @return false 表示删除失败  
	 */
	public boolean DeleteDataFromDB(String sql)
	{   
		boolean isaction=true;
		try {
			// Runs any statement, not only deletes; false means only that it threw, not that
			// nothing was removed.
			dk_sqllitedatabase.execSQL(sql);
		} catch (Exception e) {
			isaction=false;

			Logs.e(TAG, "DeleteDataFromDB, Exception e == "+e);	
		}

		return isaction;
	}
	
	/**
	 * 删除数据库中一条数据
	 * @param table 对应的表的名称
	 * @param key 对应的字段
	 * @param data 数据库中的数据内容，仅支持字符串数据的删除，格式为<key>=<data>
	 * @return false 表示删除失败 
	 */
	public boolean DeleteDataFromDB(String table,String key,String data)
	{
		int rownum = 0;
	       
		try {
			// The value is bound as a String argument; key is concatenated, so it must be a plain
			// column name.
			rownum = dk_sqllitedatabase.delete(table, key + "=?",
	                new String[] { data });
        } catch (Exception e) {
        	Logs.e(TAG, "DeleteDataFromDB is fail,Exception e == "+e);
        	 return false;
		}
        
		// Zero matching rows is reported the same as a failure.
		if (rownum > 0) {
			return true;
        }

        return false;
	}
	
	/**
	 * 
	 * 删除数据库中一些数据
	 * @param table  对应的表的名称
	 * @param key 对应的字段
	 * @param data 数据库中的数据内容，仅支持字符串数据的删除，格式为<key>=<data>
	 * @return false 表示删除失败 
	 */
	public boolean DeleteDataFromDB(String table,String key,String [] data)
	{
		int rownum = 0;
        
		try {
			// Only one "?" is in the clause, so the array must hold exactly one element or the
			// delete throws and false is returned.
			rownum = dk_sqllitedatabase.delete(table, key + "=?",
	                data);
        } catch (Exception e) {
        	Logs.e(TAG, "DeleteDataFromDB is fail, Exception e == "+e);
        	 return false;
		}
        
		if (rownum > 0) {
			return true;
        }

        return false;
	}
	
	/**
	 * 
	 * 修改数据库中的数据
	 * @param table 对应的表的名称
	 * @param key 对应的字段
	 * @param value 数据库中的数据内容，仅支持字符串数据的修改，格式为<key>=<value>
	 * @param cv 要更新的数据 eg: ContentValues cv = new ContentValues();
	 *                            cv.put("username", "aa");
	 *                            cv.put("userpwd", "bb");
	 * 
	 * @return 有受影响的行返回true，否则false
	 */
	public boolean UpdateDataFromDB(String table,String key,String value,ContentValues cv)
	{
		int rownum = 0;
        
		try {
			// Returns false both when the update throws and when no row matches value.
			rownum = dk_sqllitedatabase.update(table, cv, key + "=?",new String[] { value });
	    } catch (Exception e) {
	    	Logs.e(TAG, "UpdateDataFromDB is fail, Exception e == "+e);
        	    return false;
		}
	       
		if (rownum > 0) {
	       	return true;
	    }

	       return false;
	}


	
	/**
	 *获取系统中所有数据库的名字 
	 * @return 应用中所有数据库的名字
	 */
	public String[] GetDBName()
	{
		
		String[] list=null;
		// databaseList() lists only the app's private database directory, not files opened from
		// external storage.
		list = dk_context.databaseList();
		for (int i = 0; i < list.length; i++) {
			Logs.i(TAG, "DBName = "+list[i]);
		}
		
		return list;
	}


	/**
	 * 重修改数据库名字
	 * @param oldDBname 原来的数据库名字
	 * @param newDBname 新的数据库名字
	 * @return 若成功，返回true,若失败，则返回false
	 */
	public boolean ReNameDB(String oldDBname, String newDBname) {
		boolean isaction=false;
		File f=dk_context.getDatabasePath(oldDBname);
		Logs.i(TAG, "oldDBname AbsolutePath ===  "+f.getAbsolutePath());
		File rf=dk_context.getDatabasePath(newDBname);
		Logs.i(TAG, "newDBname AbsolutePath ===  "+rf.getAbsolutePath());
		// Renames only the main file; side files such as a journal keep the old name. Returns
		// false if the source is missing or the target cannot be replaced.
		isaction=f.renameTo(rf);
		if(isaction)
			Logs.i(TAG, "ReNameDB is OK");
		else
			Logs.i(TAG, "ReNameDB is Fail");
		return isaction;
	}

	/**
	 * 备份数据库
	 * @param oldDBname 占用数据库的名字
	 * @param backupDBname 备份数据库的名字
	 * @return 若备份成功，返回true,若失败，则返回false
	 */
	public boolean BackUpDB(String oldDBname, String backupDBname) {
		boolean isaction=false;
		File old_f=dk_context.getDatabasePath(oldDBname);
		File back_f=dk_context.getDatabasePath(backupDBname);
		String path = back_f.getAbsolutePath();
		try {
			// Copies the raw file, so the source should not be mid-write; on an exception the
			// streams opened so far are left open.
			FileInputStream fis = new FileInputStream(old_f);
			FileOutputStream fos = new FileOutputStream(path);
			BufferedOutputStream bos =new BufferedOutputStream(fos);
			byte[] buffer = new byte[128];
			int numread;
			// read returns -1 at end of file; a 0 return would also stop the loop.
			while ((numread = fis.read(buffer)) > 0) {
				bos.write(buffer, 0, numread);
			}
			bos.close();
			bos = null;
			fos.close();
			fos = null;
			fis.close();
			fis = null;
			isaction=true;
			
		} catch (Exception e) {
			isaction=false;
			Logs.e(TAG, "BackUpDB is Fail, e == "+e);
		}
		return isaction;
	}

	/**
	 * 直接操作数据库
	 * @param sql
	 *           要执行的sql语句
	 */
	public void OperateSQL(String sql){
		// Not wrapped in a try, so SQLException reaches the caller, unlike the other methods here.
		dk_sqllitedatabase.execSQL(sql);
	}
	
	/**
	 * 删除表
	 * @param tablename 要删除的表格的名字
	 * @return 返回true表示删除成功，否则false
	 */
	public boolean DeleteTable(String tablename)
	{
		boolean isaction=true;
		try {
			dk_sqllitedatabase.execSQL("drop table if exists "+tablename);
		} catch (Exception e) {
			isaction=false;
			Logs.e(TAG, "DeleteTable is fail, e == "+e);
		}
		return isaction;
	}

	/**
	 * 删除数据库
	 * @param name  要删除的数据库的名字
	 * @return 返回true表示删除成功，否则false
	 */
	public boolean DeleteDB(String name)
	{
		boolean isaction=true;
		try {
			// Works only for databases in the app's private directory; deleteDatabase returns
			// false when the file is absent.
			isaction = dk_context.deleteDatabase(name);
			if(isaction)
				Logs.i(TAG, "DeleteDB is OK,name == "+name);
			else
				Logs.i(TAG, "DeleteDB is fail,name == "+name);
		} catch (Exception e) {
			isaction=false;
			Logs.e(TAG, "DeleteDB is fail, e == "+e);
		}

		return isaction;
	}

	/**
	 * 删除SD卡上的数据库
	 * @param dbname 数据库路径
     * @return 如果删除成功，则返回true，否则返回false
	 */
	public boolean DeleteDBFromSD(String dbname)
	{
		if(dbname==null)
		{
			Logs.e(TAG, "DeleteDBFromSD is fail,name == "+dbname);
			return false;
		}
		boolean isaction=true;

		File file_db =new  File(dbname);
		// A missing file counts as success, so true means only that no file remains at that path.
		if(file_db.exists())
			isaction=file_db.delete();
		if(isaction)
			Logs.i(TAG, "DeleteDBFromSD is OK,name == "+dbname);
		else
			Logs.i(TAG, "DeleteDBFromSD is fail,name == "+dbname);
		
		return isaction;
	}
	
	
}
