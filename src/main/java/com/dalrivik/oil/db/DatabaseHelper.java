/*
 * Opens the SQLite database and keeps its one business table, whose schema comes from DbMetaData.
 * Static helpers work on a SQLiteDatabase the caller has already opened: they upsert a row from a
 * column-name map, query by id, and delete rows. Any version change drops the table and builds it
 * again, so all stored rows are lost.
 */
package com.dalrivik.oil.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.HashMap;

public class DatabaseHelper extends SQLiteOpenHelper {

	public DatabaseHelper (Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}
	
	public DatabaseHelper(Context context,String name,int version){
		this(context, name, null, version);
	}
	
	/**
	 * The version is DbMetaData.DB_VERSION, so raising that constant makes the next open run
	 * onUpgrade on an older database.
	 */
	public DatabaseHelper(Context context,String name){
		this(context, name, DbMetaData.DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DbMetaData.CREATE_BUSINESS_SQL);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Old and new versions are ignored: every upgrade throws away all business rows rather
		// than migrating them.
		db.execSQL("drop table if exists " + DbMetaData.BUSINESS_TABLE_NAME);
		onCreate(db);
	}
	
	/**
	 * 系统表business操作代码
	 */
	public static void insertBusiness(SQLiteDatabase db,HashMap<String,String> business){
		// Null or empty values are left out. On insert those columns stay NULL, and on update
		// their stored values are kept.
		ContentValues cv = new ContentValues();
		
		if(!TextUtils.isEmpty(business.get(DbMetaData.BUSINESS_ID))) cv.put(DbMetaData.BUSINESS_ID,business.get(DbMetaData.BUSINESS_ID));
		if(!TextUtils.isEmpty(business.get(DbMetaData.BUSINESS_NAME))) cv.put(DbMetaData.BUSINESS_NAME,business.get(DbMetaData.BUSINESS_NAME));
		if(!TextUtils.isEmpty(business.get(DbMetaData.BUSINESS_TEXT))) cv.put(DbMetaData.BUSINESS_TEXT,business.get(DbMetaData.BUSINESS_TEXT));
		if(!TextUtils.isEmpty(business.get(DbMetaData.BUSINESS_TEL))) cv.put(DbMetaData.BUSINESS_TEL,business.get(DbMetaData.BUSINESS_TEL));
		if(!TextUtils.isEmpty(business.get(DbMetaData.BUSINESS_DISTANCE))) cv.put(DbMetaData.BUSINESS_DISTANCE,business.get(DbMetaData.BUSINESS_DISTANCE));
		if(!TextUtils.isEmpty(business.get(DbMetaData.BUSINESS_ADDRESS))) cv.put(DbMetaData.BUSINESS_ADDRESS,business.get(DbMetaData.BUSINESS_ADDRESS));
		if(!TextUtils.isEmpty(business.get(DbMetaData.BUSINESS_PRICE))) cv.put(DbMetaData.BUSINESS_PRICE,business.get(DbMetaData.BUSINESS_PRICE));
		if(!TextUtils.isEmpty(business.get(DbMetaData.BUSINESS_LAT))) cv.put(DbMetaData.BUSINESS_LAT,business.get(DbMetaData.BUSINESS_LAT));
		if(!TextUtils.isEmpty(business.get(DbMetaData.BUSINESS_LNG))) cv.put(DbMetaData.BUSINESS_LNG,business.get(DbMetaData.BUSINESS_LNG));
		
		// 插入失败（id已存在）时改为更新
		if(db.insert(DbMetaData.BUSINESS_TABLE_NAME, null, cv)== -1){
			// insert returns -1 when the row is rejected, for example when the id already exists
			// as PRIMARY KEY. Example: map {id:"7", name:"A"} with row 7 present fails to insert,
			// so the update sets name to "A" and leaves the other columns as they were. Update
			// exceptions are swallowed, so the caller cannot tell whether either step worked.
			try{
				db.update(DbMetaData.BUSINESS_TABLE_NAME, cv, DbMetaData.BUSINESS_ID+"=?", new String[]{business.get(DbMetaData.BUSINESS_ID)});
			}catch(Exception e){}
		}
	}
	//根据id获取对应的资源
	public static Cursor getBusinessById(SQLiteDatabase db,String id){
		// Only the id column is projected, so the cursor just shows whether the row exists; the
		// caller must close it.
		return db.query(DbMetaData.BUSINESS_TABLE_NAME, new String[]{DbMetaData.BUSINESS_ID}, DbMetaData.BUSINESS_ID+"=?", new String[]{id}, null, null, null);
	}
	
	public static Cursor getBusinessById(SQLiteDatabase db,String id,String[] columns){
		// Passing null as columns returns every column of the matching row.
		return db.query(DbMetaData.BUSINESS_TABLE_NAME, columns, DbMetaData.BUSINESS_ID+"=?", new String[]{id}, null, null, null);
	}
	public static int deleteAllBusiness(SQLiteDatabase db){
		// With no where clause every row is deleted, but the table itself stays.
		return db.delete(DbMetaData.BUSINESS_TABLE_NAME, null, null);
	}
	public static int deleteByIdBusiness(SQLiteDatabase db,String id){
		// Because id is the primary key, at most one row matches, so the result is 0 or 1.
		return db.delete(DbMetaData.BUSINESS_TABLE_NAME, DbMetaData.BUSINESS_ID+"=?", new String[]{id});
	}
	
}
