/*
 * Holds the database file name, schema version, business table and column names, and the CREATE
 * statement built from them. Every column, including distance, price, lat and lng, is stored as
 * text, and id is the primary key that DatabaseHelper uses for upserts and lookups.
 */
package com.dalrivik.oil.db;

public interface DbMetaData {
	public static final String TAG = "db";
	/**
	 * Raising this number makes DatabaseHelper.onUpgrade drop and recreate the business table on
	 * existing installs.
	 */
	public static final int DB_VERSION = 8;
	public static final String DB_NAME = "aizhekeoil.db";
	
	/**
	 * Substituted through %s into CREATE_BUSINESS_SQL and used in the drop statement during
	 * upgrades.
	 */
	public static final String BUSINESS_TABLE_NAME = "business";
	//定义Business表中的列名
	public static final String BUSINESS_ID = "id";
	public static final String BUSINESS_NAME = "name";
	public static final String BUSINESS_TEXT = "text";
	public static final String BUSINESS_TEL = "tel";
	public static final String BUSINESS_DISTANCE = "distance";
	public static final String BUSINESS_ADDRESS = "address";
	public static final String BUSINESS_PRICE = "price";
	public static final String BUSINESS_LAT = "lat";
	public static final String BUSINESS_LNG = "lng";
	
	//创建business表的SQL
	public static final String CREATE_BUSINESS_SQL = String.format(
			"create table if not exists %s (" + BUSINESS_ID + " text PRIMARY KEY, " +
			BUSINESS_NAME +" text, " + BUSINESS_TEXT + " text, " +
			BUSINESS_TEL + " text, " + BUSINESS_DISTANCE + " text, " +
			BUSINESS_ADDRESS + " text, " + BUSINESS_PRICE + " text, " +
			BUSINESS_LAT + " text, " + BUSINESS_LNG + " text)",BUSINESS_TABLE_NAME);	
}
