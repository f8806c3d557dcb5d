/*
 * Manages the SQLite database "KeyDB", which has three tables: keys (miss counts per key number),
 * Daily (dated scores with four extra counts) and Custom (type, state and item position).
 * getInstance hands out one shared helper built on the application context. Each create method
 * opens a writable database, inserts one model object's values and closes it. Read and list
 * methods query by id or scan whole tables, then turn each column into a field by getString and
 * parse, following the column order of the *_COLUMNS arrays and the CREATE statements. Schema
 * handling comes in three forms: onUpgrade drops and recreates every table, the drop methods reset
 * one table, and alterDaily/checkDailyUpdated add and probe the four later Daily columns.
 * getMonthCount builds on getAllDailies to test whether a month is fully covered.
 */
package com.CymeRix.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class SQLiteHelper extends SQLiteOpenHelper {
	 
    // Database Version
    private static final int database_VERSION = 1;
    // Database Name
    private static final String database_NAME = "KeyDB";
    // Database instance
    private static SQLiteHelper sInstance;
    
    // Keys Table Name
    private static final String table_KEYS = "keys";
    // Daily Table Name
    private static final String table_DAILY = "Daily";
    // Custom Table Name
    private static final String table_CUSTOM = "Custom";
    /***** Table Columns Names *****/
    //Keys Table columns name
    private static final String key_ID = "id";
    private static final String key_KEYNUM = "keyNum";
    private static final String key_MISSES = "misses";
    
    /**
     * Order matters: readKey reads columns by position 0 to 2 in this order.
     */
    private static final String[] KEY_COLUMNS = {key_ID,key_KEYNUM,key_MISSES};
    
    // Daily Table Columns names
    private static final String daily_ID = "id";
    private static final String daily_DATE = "date";
    private static final String daily_SCORE = "score";
    private static final String daily_READ = "read";
    private static final String daily_TIME = "time";
    private static final String daily_UNDERSTAND = "understand";
    private static final String daily_LISTEN = "listen";
    
    /**
     * readDaily maps positions 0 to 6 of this array to id, date, score, read, time, understand and
     * listen.
     */
    private static final String[] DAILY_COLUMNS = {daily_ID,daily_DATE,daily_SCORE,daily_READ,daily_TIME,daily_UNDERSTAND,daily_LISTEN};
    
    // Custom Table Columns names
    private static final String custom_ID = "id";
    private static final String custom_TYPE = "type";
    private static final String custom_STATE = "state";
    private static final String custom_ITEMPOS = "itemPos";
    
    private static final String[] CUSTOM_COLUMNS = {custom_ID,custom_TYPE,custom_STATE,custom_ITEMPOS};
    
    /**
     * Created lazily once under the class lock; the application context means the shared helper
     * holds no Activity, and any later call returns the same instance whatever context it passes.
     */
    public static synchronized SQLiteHelper getInstance(Context context) {

        if (sInstance == null) {
            sInstance = new SQLiteHelper(context.getApplicationContext());
        }
        return sInstance;
    }
    
    public SQLiteHelper(Context context) {
        // Version 1 here means onUpgrade only runs when this number is raised above the version
        // stored on the device.
        super(context, database_NAME, null, database_VERSION);
    }
 
    // Create the keys, daily and custom tables
    @Override
    public void onCreate(SQLiteDatabase db) {
    	// IF NOT EXISTS lets the drop methods call onCreate to rebuild only the table they dropped
    	// while leaving the other two untouched.
    	String CREATE_KEY_TABLE = "CREATE TABLE IF NOT EXISTS "+table_KEYS+" ( "+
    			  key_ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "+
                  key_KEYNUM+" INTEGER, "+
    			  key_MISSES+" INTEGER )";
    	
    	String CREATE_DAILY_TABLE = "CREATE TABLE IF NOT EXISTS "+table_DAILY+" ( "+
    			daily_ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "+
    			daily_DATE+" INTEGER, "+
    			daily_SCORE+" INTEGER,"+    			
    			daily_READ+" INTEGER DEFAULT 0,"+
    			daily_TIME+" INTEGER DEFAULT 0,"+
    			daily_UNDERSTAND+" INTEGER DEFAULT 0,"+
    			daily_LISTEN+" INTEGER DEFAULT 0 )";
    	
    	String CREATE_CUSTOM_TABLE = "CREATE TABLE IF NOT EXISTS "+table_CUSTOM+" ( "+
		  	custom_ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "+
			custom_TYPE+" INTEGER, "+
			custom_STATE+" INTEGER, "+   
			custom_ITEMPOS+" INTEGER )";
       
        // create table
        db.execSQL(CREATE_KEY_TABLE);
        db.execSQL(CREATE_DAILY_TABLE);
        db.execSQL(CREATE_CUSTOM_TABLE);
        
    }
    
    /**
     * The four ADD COLUMN statements run in order inside one try, and any exception is swallowed;
     * if read already exists, the first statement throws and time, understand and listen are not
     * attempted.
     */
    public void alterDaily(SQLiteDatabase db){
    	try{    	
	    	String ALTER_DAILY_TABLE = "ALTER TABLE "+table_DAILY+" ADD COLUMN "+daily_READ+" INTEGER DEFAULT 0";
	    	db.execSQL(ALTER_DAILY_TABLE);
	    	ALTER_DAILY_TABLE = "ALTER TABLE "+table_DAILY+" ADD COLUMN "+daily_TIME+" INTEGER DEFAULT 0";
	    	db.execSQL(ALTER_DAILY_TABLE);
	    	ALTER_DAILY_TABLE = "ALTER TABLE "+table_DAILY+" ADD COLUMN "+daily_UNDERSTAND+" INTEGER DEFAULT 0";
	    	db.execSQL(ALTER_DAILY_TABLE);
	    	ALTER_DAILY_TABLE = "ALTER TABLE "+table_DAILY+" ADD COLUMN "+daily_LISTEN+" INTEGER DEFAULT 0";
	    	db.execSQL(ALTER_DAILY_TABLE);
    	} catch(Exception e){
    		
    	}
    }
    
    /**
     * Returns true only if the SELECT of listen goes through execSQL without throwing, and false
     * on any exception. SQLite table names are case-insensitive, so "daily" names the Daily table.
     */
    public boolean checkDailyUpdated(SQLiteDatabase db){
    	boolean updated = false;
    	try{
    		String CHECK_DAILY = "SELECT "+daily_LISTEN+" FROM daily";
    		db.execSQL(CHECK_DAILY);
    		updated = true;
    	} catch (Exception e){
    		updated = false;
    	}
    	return updated;
    }    
    
    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + table_KEYS);
        db.execSQL("DROP TABLE IF EXISTS " + table_DAILY);
        db.execSQL("DROP TABLE IF EXISTS " + table_CUSTOM);
        onCreate(db);
    }
    
    /**
     * Empties one table by dropping it and recreating it, which also restarts its ids; onCreate's
     * IF NOT EXISTS leaves the other tables as they are.
     */
    public void dropKeys(SQLiteDatabase db){
    	db.execSQL("DROP TABLE IF EXISTS " + table_KEYS);
        onCreate(db);
    }
    
    public void dropDailies(SQLiteDatabase db){
    	db.execSQL("DROP TABLE IF EXISTS " + table_DAILY);
        onCreate(db);
    }
    
    public void dropCustoms(SQLiteDatabase db){
    	db.execSQL("DROP TABLE IF EXISTS " + table_CUSTOM);
        onCreate(db);
    }

 // ------------------------ "keys" table methods ----------------//

    /**
     * Create Key
     */
    public void createKey(Key key) {
        // The insert result is ignored, and the id AUTOINCREMENT assigns is not copied back onto
        // key.
        SQLiteDatabase db = this.getWritableDatabase();
 
        ContentValues values = new ContentValues();
        values.put(key_KEYNUM, key.getKeyNum()); // Key Number
        values.put(key_MISSES, key.getMisses()); // Misses
        
        db.insert(table_KEYS, null, values);
        db.close(); // Closing database connection
    }
    
    /**
     * Create Daily
     */
    public void createDaily(Daily daily) {
        SQLiteDatabase db = this.getWritableDatabase();
 
        ContentValues values = new ContentValues();
        values.put(daily_DATE, daily.getDate()); // Date
        values.put(daily_SCORE, daily.getScore()); // Score
        values.put(daily_READ, daily.getRead());
        values.put(daily_TIME, daily.getTime());
        values.put(daily_UNDERSTAND, daily.getUnderstand());
        values.put(daily_LISTEN, daily.getListen());
        
        db.insert(table_DAILY, null, values);
        db.close(); // Closing database connection
    }
    
    /**
     * Create Custom
     */
    public void createCustom(Custom custom) {
        SQLiteDatabase db = this.getWritableDatabase();
 
        ContentValues values = new ContentValues();
        values.put(custom_TYPE, custom.getType()); // Type
        values.put(custom_STATE, custom.getState()); // State
        values.put(custom_ITEMPOS, custom.getItemPos());
        
        db.insert(table_CUSTOM, null, values);
        db.close(); // Closing database connection
    }
     
    /**
     * Read Key
     */
    public Key readKey(int id) {
        // Precondition: a row with this id must exist; otherwise moveToFirst finds no row and the
        // getString calls below throw.
        SQLiteDatabase db = this.getReadableDatabase();
     
        Cursor key = db.query(table_KEYS,  KEY_COLUMNS, " id = ?",
                new String[] { String.valueOf(id) }, null, null, null, null);
        
        if (key != null){
        	key.moveToFirst();
        }
     
        Key keyClass = new Key();
        // Each column comes back as a string and is parsed; a NULL value gives getString null,
        // which parseInt rejects with NumberFormatException.
        keyClass.setId(Integer.parseInt(key.getString(0)));
        keyClass.setKeyNum(Integer.parseInt(key.getString(1)));
        keyClass.setMisses(Integer.parseInt(key.getString(2)));
     
        return keyClass;
    }
    
    /**
     * Read Daily
     */
    public Daily readDaily(int id) {
        SQLiteDatabase db = this.getReadableDatabase();
     
        Cursor daily = db.query(table_DAILY,  DAILY_COLUMNS, " id = ?",
                new String[] { String.valueOf(id) }, null, null, null, null);
        
        if (daily != null){
        	daily.moveToFirst();
        }
     
        Daily dailyClass = new Daily();
        dailyClass.setId(Integer.parseInt(daily.getString(0)));
        // parseLong is used because the date holds epoch milliseconds, which exceed int range.
        dailyClass.setDate(Long.parseLong(daily.getString(1)));
        dailyClass.setScore(Integer.parseInt(daily.getString(2)));
        dailyClass.setRead(Integer.parseInt(daily.getString(3)));
        dailyClass.setTime(Integer.parseInt(daily.getString(4)));
        dailyClass.setUnderstand(Integer.parseInt(daily.getString(5)));
        dailyClass.setListen(Integer.parseInt(daily.getString(6)));
     
        return dailyClass;
    }
    
    
    /**
     * Read Custom
     */
    public Custom readCustom(int id) {
        SQLiteDatabase db = this.getReadableDatabase();
     
        Cursor custom = db.query(table_CUSTOM,  CUSTOM_COLUMNS, " id = ?",
                new String[] { String.valueOf(id) }, null, null, null, null);
        
        if (custom != null){
        	custom.moveToFirst();
        }
     
        Custom customClass = new Custom();
        customClass.setId(Integer.parseInt(custom.getString(0)));
        customClass.setType(Integer.parseInt(custom.getString(1)));
        customClass.setState(Integer.parseInt(custom.getString(2)));
        customClass.setItemPos(Integer.parseInt(custom.getString(3)));
        
        return customClass;
    }
     
    // Get all Keys
    public List getAllKeys() {
        // Returns raw-typed Key objects in cursor order; an empty table makes moveToFirst false,
        // giving an empty list.
        List keys = new LinkedList();
 
        // 1. build the query
        String query = "SELECT  * FROM " + table_KEYS;
 
        // 2. get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, null);
       
        // 3. go over each row, build Key and add it to list
        Key key = null;
        if (cursor.moveToFirst()) {
            do {
            	key = new Key();
            	key.setId(Integer.parseInt(cursor.getString(0)));
            	key.setKeyNum(Integer.parseInt(cursor.getString(1)));
            	key.setMisses(Integer.parseInt(cursor.getString(2)));
     
                // Add Key to list
                keys.add(key);
            } while (cursor.moveToNext());
        }
        
        return keys;
    }
    
    // Get all Customs
    public List<Custom> getCustoms() {
        List<Custom> customs = new LinkedList<Custom>();
 
        // 1. build the query
        String query = "SELECT  * FROM " + table_CUSTOM;
 
        // 2. get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, null);
       
        // 3. go over each row, build Custom and add it to list
        Custom custom = null;
        if (cursor.moveToFirst()) {
            do {
            	custom = new Custom();
            	custom.setId(Integer.parseInt(cursor.getString(0)));
            	custom.setType(Integer.parseInt(cursor.getString(1)));
            	custom.setState(Integer.parseInt(cursor.getString(2)));
            	custom.setItemPos(Integer.parseInt(cursor.getString(3)));
     
                // Add Custom to list
                customs.add(custom);
            } while (cursor.moveToNext());
        }
        
        return customs;
    }
    
    // Get all Dailies with a score
    public List getAllDailies() {
        List keys = new LinkedList();
 
        // 1. build the query
        String query = "SELECT  * FROM " + table_DAILY + " WHERE "+daily_SCORE+" > -1";
 
        // 2. get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, null);
       
        // 3. go over each row, build Daily and add it to list
        Daily daily = null;
        if (cursor.moveToFirst()) {
            do {
            	daily = new Daily();
            	daily.setId(Integer.parseInt(cursor.getString(0)));
            	daily.setDate(Long.parseLong(cursor.getString(1)));
            	daily.setScore(Integer.parseInt(cursor.getString(2)));
            	daily.setRead(Integer.parseInt(cursor.getString(3)));
            	daily.setTime(Integer.parseInt(cursor.getString(4)));
            	daily.setUnderstand(Integer.parseInt(cursor.getString(5)));
            	daily.setListen(Integer.parseInt(cursor.getString(6)));
     
                // Add Daily to list
                keys.add(daily);
            } while (cursor.moveToNext());
        }
        
        return keys;
    }
    
    // Get latest Daily
    public Date getLatestDaily() {
 
        // 1. build the query
        String query = "SELECT "+
        				daily_DATE+
        				" "+				
        				" FROM " + table_DAILY + " ORDER BY "+daily_DATE+" desc LIMIT 1";
 
        // 2. get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, null);
       
        // 3. read the date of the row
        long latestLong = Long.MIN_VALUE;
        if (cursor.moveToFirst()) {
            do {
            	latestLong = Long.parseLong(cursor.getString(0));     
            } while (cursor.moveToNext());
        }
        
        return new Date(latestLong);
    }
    
    // Get earliest Daily
    public Date getEarliestDaily() {
 
        // 1. build the query
        String query = "SELECT "+
        				daily_DATE+
        				" "+				
        				" FROM " + table_DAILY + " ORDER BY "+daily_DATE+" LIMIT 1";
 
        // 2. get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();
        // Same as getLatestDaily but with ascending order, so the smallest date comes first; an
        // empty table again yields Date(Long.MIN_VALUE).
        Cursor cursor = db.rawQuery(query, null);
       
        // 3. read the date of the row
        long earliestLong = Long.MIN_VALUE;
        if (cursor.moveToFirst()) {
            do {
            	earliestLong = Long.parseLong(cursor.getString(0));     
            } while (cursor.moveToNext());
        }
        
        return new Date(earliestLong);
    }
    
    // Get total misses per key number
    public List getTotals() {
        List keys = new LinkedList();
 
        // 1. build the query
        String query = "SELECT "+
        				key_KEYNUM+
        				", SUM("+key_MISSES+") AS Total "+				
        				"FROM " + table_KEYS + " GROUP BY "+key_KEYNUM;
 
        // 2. get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, null);
       
        // 3. go over each row, build Key and add it to list
        Key key = null;
        if (cursor.moveToFirst()) {
            do {
            	key = new Key();
            	
            	key.setKeyNum(Integer.parseInt(cursor.getString(0)));
            	key.setMisses(Integer.parseInt(cursor.getString(1)));
     
                // Add Key to list
                keys.add(key);
            } while (cursor.moveToNext());
        }
        
        return keys;
    }
    
    // Check whether every day of the given month has a scored Daily
    public boolean getMonthCount(Calendar newMonth) {
        // Counts scored Daily rows, not distinct days, and requires an exact match: a 30-day month
        // needs exactly 30 rows, so 31 rows (two on one day) returns false.
        List<Daily> dailys = new LinkedList<Daily>();
        int count = 0;
 
        dailys = getAllDailies();
        long dateLong = 0;
        long score = 0;
        int month = 0;
        int year = 0;
        Calendar cal = null;
       
        // count the Dailies in the same month and year
        for(Daily daily : dailys){
        	score = daily.getScore();
        	dateLong = daily.getDate();
        	Date date = new Date(dateLong);
        	// Each date is converted in the default time zone, so a row near midnight can land in
        	// a different month on a device set to another zone.
        	cal = Calendar.getInstance();
        	cal.setTime(date);
        	month = cal.get(Calendar.MONTH);
        	year = cal.get(Calendar.YEAR);
        	// Both values are zero-based Calendar.MONTH, so they compare directly; the year check
        	// keeps the same month of another year from counting.
        	if(month == newMonth.get(Calendar.MONTH)){
	        	if(year == newMonth.get(Calendar.YEAR)){
	        		if(score > -1){
	        			count++;
	        		}
	        	}
        	}
        }
        
        // getActualMaximum uses newMonth's own year, so February yields 28 or 29 days depending on
        // leap years.
        int target = newMonth.getActualMaximum(Calendar.DAY_OF_MONTH);
        return count == target;
    }
      
    /**
     * Update Key
     */
    public int updateKey(Key key) {
     
        // 1. get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();
     
        // 2. create ContentValues to add key col/value
        ContentValues values = new ContentValues();
        values.put(key_KEYNUM, key.getKeyNum()); // Key Number
        values.put(key_MISSES, key.getMisses()); // Misses
     
        // 3. updating row
        int i = db.update(table_KEYS, //table
                values, // column/value
                key_ID+" = ?", // selections
                new String[] { String.valueOf(key.getId()) }); //selection args
     
        // 4. close
        db.close();
     
        return i;
     
    }

    /**
     * Delete Key
     */
    public void deleteKey(Key key) {
     
        // 1. get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();
     
        // 2. delete
        db.delete(table_KEYS,
                key_ID+" = ?",
                new String[] { String.valueOf(key.getId()) });
     
        // 3. close
        db.close();
     
    }
    
}
