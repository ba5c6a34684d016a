/*
 * Wraps one SQLite database, opened through a lazily built SQLiteOpenHelper, and serves three
 * jobs: running read queries whose rows come back as JSON, running write statements that report
 * the last inserted row id and the changed row count, and loading the EventControl rules into the
 * application's BlockingManager maps. Each public method that takes a Context reaches the writable
 * database through getDatabase, which builds the inner helper on first use. Schema upgrades replay
 * numbered asset scripts, one per version step, while creation runs nothing. One shared instance
 * comes from getInstance, and most methods synchronize on it.
 */
package com.eldevex.core.service.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.eldevex.common.sdk.org.metova.mobile.util.text.Text;
import com.eldevex.common.util.LogUtil;
import com.eldevex.core.EldeVexApplication;
import com.eldevex.core.util.BlockingManager;
import com.eldevex.core.util.NumbersUtil;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrivacyDatabaseHelper {

	
	
	/**
	 * Built by getDatabaseHelper(Context) on first use and kept until setDatabaseHelper replaces
	 * it, so the context passed on that first call is the one the helper holds.
	 */
	private DatabaseHelper databaseHelper;

	private static final String DATABASE_NAME = "EldeVexDatabase";
	
	/**
	 * Created lazily in getInstance and never reset.
	 */
	private static PrivacyDatabaseHelper instance;

	private static final String BLOCK_TABLE_NAME = "EventControl";

	/**
	 * These three names are looked up per row by populateManagingHashMaps and queryToHashMap, so
	 * the table must have columns with exactly these names.
	 */
	private static final String COLUMN_ACTION_CODE = "ActionCode";
	private static final String COLUMN_EVENT_CODE = "EventCode";
	private static final String COLUMN_MATCH_VALUE = "MatchValue";

	/**
	 * Synchronized on the class so two threads cannot each build an instance; no context is needed
	 * here because the database opens only when a method given a Context runs.
	 */
	public synchronized static PrivacyDatabaseHelper getInstance(){
		if(instance == null){
			instance = new PrivacyDatabaseHelper();
		}
		return instance;
	}
	
	private PrivacyDatabaseHelper(){
	}
	
	/**
	 * Passed to SQLiteOpenHelper; raising it makes onUpgrade run every script above the stored
	 * version, e.g. stored 1 and returned 3 runs update2 then update3.
	 */
	private int getDatabaseVersion() {
		return 1;
	}

	/**
	 * Called by the inner helper when the database file is new; it runs no statements, so a fresh
	 * file gets no tables from this class.
	 */
	protected void onCreate(SQLiteDatabase db){
	}
	
	
	
	
	
	/**
	 * Reads the single row that SELECT last_insert_rowid() yields, stores it as a string under
	 * lastRowId, and closes the cursor it was given.
	 */
	private synchronized void parseLastInsertID(JSONObject callbackJSON, Cursor cursor) throws JSONException {
        
        cursor.moveToFirst();
        String lastRowId = cursor.getString(cursor.getColumnIndex("LastRowId"));
       	callbackJSON.put("lastRowId", lastRowId);
       	
        cursor.close();
    }
	
	/**
	 * changes() counts rows touched by the latest INSERT, UPDATE or DELETE on this connection, so
	 * this reading only means something right after executeSQL's statement.
	 */
	private synchronized void parseRowsAffected(JSONObject callbackJSON, Cursor cursor) throws JSONException {
        
        cursor.moveToFirst();
        String rowsAffected = cursor.getString(cursor.getColumnIndex("RowsAffected"));
       	callbackJSON.put("rowsAffected", rowsAffected);
       	
        cursor.close();
    }
	
	
	
	/**
	 * Runs a read query with no bound arguments and turns every row into JSON through queryToJSON;
	 * any failure is logged and the caller gets null. The database stays open afterwards, unlike
	 * in manageEventControlTable and executeSQL.
	 */
	public synchronized JSONObject execSQLWithResult(String query, Context context) {
		JSONObject queryResult = null;
		Cursor cursor = null;
		try {
			SQLiteDatabase db = getDatabase(context);
			cursor = db.rawQuery(query, new String[] {});
			queryResult = queryToJSON(cursor);
		} catch (Exception e) {
			LogUtil.e("PrivacyDatabaseHelper#execSQLWithResult", "Error executing query --> "+query, context);
            e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return queryResult; // queryResult may be null
	}

	/**
	 * Loads every EventControl row into the BlockingManager maps; errors are logged, not thrown,
	 * so a failure partway leaves the rows already processed in the maps and the rest missing.
	 */
	public synchronized void manageEventControlTable(Context context){
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try{
			db = getDatabase(context);
			// SELECT * so the by-name column lookups in populateManagingHashMaps find all three
			// rule columns.
			cursor = db.rawQuery("SELECT * FROM EventControl", new String[] {});
			populateManagingHashMaps(cursor, context);
		}
		catch(Exception e){
			LogUtil.e("PrivacyDatabaseHelper#populateHashManagers", "Error populating blocking managers", context);
			e.printStackTrace();
		}
		finally{
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
	}
	
	
	/**
	 * - Receives an sql statement and executes it.  Returns a JSONObject with the number of rows affected and last inserted row id
	 * - If an error is executing the sql statement, the details are returned in the json object.
	 * - No validation is done of the sql statement.  It is the responsibility of the calling app to validate before calling this method
	 * - NOTE:  this method should only be used for creating, deleting, updating rows and NOT querying for data.
	 */
	public synchronized JSONObject executeSQL(Context context, String sql){
		SQLiteDatabase db = null;
		JSONObject execJson = new JSONObject();
		
		try {
			
			db = getDatabase(context);
			// The transaction keeps the statement and the two follow-up queries on the same
			// connection, which last_insert_rowid() and changes() depend on.
			db.beginTransaction();
			db.execSQL(sql);
			
			// last_insert_rowid() keeps the id of the latest successful insert on this connection,
			// so for an UPDATE or DELETE it reports an earlier insert's id, or 0 if none.
			Cursor cursor = db.rawQuery("SELECT last_insert_rowid() as LastRowId", new String[] {});
			parseLastInsertID(execJson, cursor);
			
			// The SELECT just above does not reset changes(), so this still counts the rows from
			// the statement at 136.
			cursor = db.rawQuery("SELECT changes() as RowsAffected", new String[] {});
			parseRowsAffected(execJson, cursor);
			
		} catch (Exception e) {
			LogUtil.e("PrivacyDatabaseHelper#executeSQL", "Error executing SQL ----> " +sql, context);
            e.printStackTrace();
            
            try{
            	// If the failure came from the changes() query, lastRowId is already in the object
            	// alongside this message.
            	execJson.put("exceptionDetail", e.getMessage());
            }catch(JSONException e1){
            	e1.printStackTrace();
            }
            
            
		} finally{
			if (db != null) {
				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();
			}
		}
		
		return execJson; 
	}

	
	/**
	 * Builds {"results":[{column: value, ...}, ...]} from the cursor's current column names; zero
	 * rows give an empty results array. Closes the cursor itself.
	 */
	private synchronized JSONObject queryToJSON(Cursor cursor) throws JSONException {
        JSONObject queryJSON = new JSONObject();
        JSONObject rowObject; // JSONObject representing a row of the table
        JSONArray resultsJSONArray = new JSONArray();

        String[] columnNamesArray = cursor.getColumnNames();
        String columnName;
        String columnValue;

        // With zero rows moveToFirst fails and the count check skips the do-while, which would
        // otherwise read from an invalid position.
        cursor.moveToFirst();
        // for each row of resultset
        if (cursor.getCount() > 0) {
            do {
                rowObject = new JSONObject();
                // for each column in a row
                for (int i = 0; i < columnNamesArray.length; i++) {
                    columnName = columnNamesArray[i];
                    // Every value is read as text, e.g. an integer 5 becomes "5"; a NULL column
                    // yields null, and JSONObject.put with null removes the key, so that column is
                    // absent from the row.
                    columnValue = cursor.getString(cursor.getColumnIndex(columnName));

                    rowObject.put(columnName, columnValue);
                }
                resultsJSONArray.put(rowObject);
            } while (cursor.moveToNext());
        }
        cursor.close();

        queryJSON.put("results", resultsJSONArray);

        return queryJSON;
    }

	
	
	private synchronized boolean populateManagingHashMaps(Cursor cursor, Context context){
		
		// The application context must be an EldeVexApplication; otherwise the cast throws and
		// manageEventControlTable logs it.
		BlockingManager blockManager = ((EldeVexApplication)context.getApplicationContext()).getBlockingManager();
		
		cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            do {
            	String matchValue = cursor.getString(cursor.getColumnIndex(COLUMN_MATCH_VALUE));
	    	    int eventCode     = cursor.getInt(cursor.getColumnIndex(COLUMN_EVENT_CODE) );
	    	    // An EVENTCODE_BOTH row passes both the call and the SMS checks below, so it lands
	    	    // in one call map and one SMS map.
	    	    int actionCode    = cursor.getInt(cursor.getColumnIndex(COLUMN_ACTION_CODE));
	    	    
	    	    //-------- process block records ------------//
	    	    if(eventCode == BlockingManager.EVENTCODE_CALL || eventCode == BlockingManager.EVENTCODE_BOTH){
	    	    	
	    	    	// Block and voicemail rules share the same call maps; the stored actionCode
	    	    	// tells them apart.
	    	    	if(actionCode == BlockingManager.ACTIONCODE_BLOCK || actionCode == BlockingManager.ACTIONCODE_VOICEMAIL){
	    	    		
	    	    		//special case to handle calls/sms that have names and sms that have no matching number on phone
	    	    		if(Text.equalsIgnoreCase(matchValue, BlockingManager.MATCHVALUE_DND) || Text.equalsIgnoreCase(matchValue, BlockingManager.MATCHVALUE_EMPTY_STRING) || Text.equalsIgnoreCase(matchValue, BlockingManager.MATCHVALUE_UNKNOWN)){
	    	    			
	    	    			// Special-case keys are kept as the row's original string, case
	    	    			// included.
	    	    			blockManager.getSpecialCasesCallBlocksMap().put(matchValue, actionCode);
	    	    			
	    	    		}else{
	    	    			
	    	    			// Patterns of at least two characters ending in "*", e.g. "555*", go
	    	    			// to the group map verbatim; a lone "*" fails the length test and
	    	    			// falls to the numeric branch.
	    	    			if(matchValue.length() >=2 && Text.endsWithIgnoreCase(matchValue, "*")){
	    	    			
	    	    				blockManager.getGroupBlockMap().put(matchValue, actionCode);
	    	    			
	    	    			}else{
	    	    			
	    	    				// The key is the long parsed after stripNonNumericCharacters and
	    	    				// NumbersUtil.getLast10Digits; text that is not a valid long makes
	    	    				// parseLong throw, ending the loop with later rows unloaded.
	    	    				blockManager.getCallsBlocklistMap().put(Long.parseLong(NumbersUtil.getLast10Digits(Text.stripNonNumericCharacters(matchValue), context)), actionCode);
	    	    				
	    	    			}
	    	    			
	    	    		}
	    	    		
	    	    	}else if(actionCode == BlockingManager.ACTIONCODE_ALLOW){
	    	    		
	    	    		
	    	    		if(matchValue.length() >=2 && Text.endsWithIgnoreCase(matchValue, "*")){
    	    			
	    	    			blockManager.getGroupWhitelistMap().put(matchValue, actionCode);
    	    			
    	    			}else{
	    	    		
	    	    			blockManager.getCallsWhitelistMap().put(Long.parseLong(NumbersUtil.getLast10Digits(Text.stripNonNumericCharacters(matchValue), context)), actionCode);
	    	    		
    	    			}
	    	    	}else{
	    	    		
	    	    		// An unknown action code is only logged; the row still reaches the SMS
	    	    		// check if its event code allows.
	    	    		LogUtil.w("", "Call rule found with unkown actioncode --> matchvalue: " +matchValue +"action code: " +actionCode, context);
	    	    			
	    	    	}
	    	    }
	    	    
	    	  //----- process sms records ---------//
	    	    if(eventCode == BlockingManager.EVENTCODE_SMS || eventCode == BlockingManager.EVENTCODE_BOTH){
	    	   	  
	    	   	  // Only ACTIONCODE_BLOCK counts for SMS, so an SMS or BOTH row with
	    	   	  // ACTIONCODE_VOICEMAIL reaches the SMS warning below, even though a BOTH row is
	    	   	  // also stored as a call rule.
	    	   	  if(actionCode == BlockingManager.ACTIONCODE_BLOCK){
	    	   		  
	    	   		  if(Text.equalsIgnoreCase(matchValue, BlockingManager.MATCHVALUE_DND) || Text.equalsIgnoreCase(matchValue, BlockingManager.MATCHVALUE_EMPTY_STRING) || Text.equalsIgnoreCase(matchValue, BlockingManager.MATCHVALUE_UNKNOWN)){
	    	   			  
	    	   			  blockManager.getSpecialCasesSmsBlocksMap().put(matchValue, actionCode);
	    	   			  
	    	   		  }else{
	    	   		  
	    	   			   // This test has no length check, so a lone "*" goes to the SMS group
	    	   			   // map here.
	    	   			   if(Text.endsWithIgnoreCase(matchValue, "*")){
	    	   			  
	    	   				   blockManager.getGroupSmsBlockMap().put(matchValue, actionCode);
	    	   			  
	    	   			   }else{
	    	   			  
	    	   				   blockManager.getSmsBlocklistMap().put(Long.parseLong(NumbersUtil.getLast10Digits(Text.stripNonNumericCharacters(matchValue), context)), actionCode);
	    	   			   }
	    	   		  }
	    	   		  
	    	   	  }else if(actionCode == BlockingManager.ACTIONCODE_ALLOW){
	    	   		 
	    	   		  
	    	   		 if(matchValue.length() >=2 && Text.endsWithIgnoreCase(matchValue, "*")){
	    	   			 
	    	   			 blockManager.getGroupSmsWhitelistMap().put(matchValue, actionCode);
	    	   			 
	    	   		 }else{
	    	   			 
	    	   			 blockManager.getSmsWhitelistMap().put(Long.parseLong(NumbersUtil.getLast10Digits(Text.stripNonNumericCharacters(matchValue), context)), actionCode);
	    	   		
	    	   		 }
	    	   		  
	    	   	  }else{
	    	   	
	    	   		  LogUtil.w("", "SMS rule found with unkown actioncode --> matchvalue: " +matchValue +"action code: " +actionCode, context);
	    	   	
	    	   	  }
	    	    }
	    	   
            } while (cursor.moveToNext());
        }
        cursor.close();
        // Reached only when the loop completes; any exception propagates to the caller instead of
        // returning false.
        return true;
		
		
	}
	
	/**
	 * Maps each row's MatchValue to its ActionCode; when two rows share a match value, the later
	 * row's code wins.
	 */
	private synchronized HashMap<String,Integer> queryToHashMap(Cursor cursor){
		
		HashMap<String, Integer> resultHash = new HashMap<String,Integer>();
		 
		 cursor.moveToFirst();
	        if (cursor.getCount() > 0) {
	            do {
	            	String matchValue = cursor.getString(cursor.getColumnIndex(COLUMN_MATCH_VALUE));
		    	    int actionCode    = cursor.getInt(cursor.getColumnIndex(COLUMN_ACTION_CODE));
	            	
		    	    resultHash.put(matchValue, actionCode);
		    	    
	            } while (cursor.moveToNext());
	        }
		 
	        cursor.close();
		 return resultHash;
	}
	
	/**
	 * SQLiteOpenHelper calls this inside its own upgrade transaction when the stored version is
	 * below getDatabaseVersion.
	 */
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		// The callback receives no Context, so the application's static context supplies the asset
		// manager.
		EldeVexApplication eldeVexApplication = ((EldeVexApplication) EldeVexApplication.getContext());
		
		
		// The script named after oldVersion is already applied.
		int version = oldVersion + 1;
		try {
			// apply each versioned update script from the assets in turn
			while (version <= newVersion) {
			
				// A missing script makes open throw, aborting the whole upgrade; e.g. going from 1
				// to 3 needs eventcontrol_db_update2.txt and eventcontrol_db_update3.txt.
				InputStream inputStream = eldeVexApplication.getAssets().open("eventcontrol_db_update" + version +".txt");
				
				if (inputStream != null) {
					Scanner scanner = new Scanner(inputStream);
					// The scanner strips each ";" and the call below adds it back. Each statement runs
					// on the database being upgraded, inside the upgrade's own transaction; the
					// blank rest after the last ";" is no statement.
					scanner.useDelimiter(";"); // statement delimiter
					while (scanner.hasNext()) {
						String statement = scanner.next();
						if (!Text.isNull(statement.trim())) {
							db.execSQL(statement+";");
						}
					}
					scanner.close();
					
				}
				version++;
			}
		} catch (Throwable e) {
			LogUtil.e("PrivacyDatabaseHelper#onUpgrade", "Error updating from version " +oldVersion +" to " +newVersion, eldeVexApplication);
			e.printStackTrace();
			// Rolls the upgrade back, so the old version stays recorded and the upgrade runs again.
			throw new SQLException("Error updating from version " +oldVersion +" to " +newVersion, e);
		}
		
	}

	/**
	 * getDatabase opens the database first if needed, and errors are only logged; the helper stays
	 * cached, so a later call reopens the connection.
	 */
	public synchronized void closeDatabase(Context context){
		try{
			SQLiteDatabase db = getDatabase(context);
			db.close();
		}
		catch(Exception e){
			LogUtil.e("PrivacyDatabaseHelper#closeDatabase", "Error closing database", context);
		}
	}
	
	/**
	 * Get the write database
	 *
	 * @return the write database
	 */
	protected SQLiteDatabase getDatabase(Context context) {
		// getWritableDatabase may create the file and run onCreate or onUpgrade on its first call.
		return getDatabaseHelper(context).getWritableDatabase();
	}

	/**
	 * Get the database helper object
	 *
	 * @return the database helper object
	 */
	protected synchronized DatabaseHelper getDatabaseHelper(Context context) {
		// Only the first context is used; later calls with a different context get the same
		// helper.
		if(databaseHelper == null){
			setDatabaseHelper(new DatabaseHelper(context));
		}

		return databaseHelper;
	}
	
	/**
	 * Returns null until getDatabaseHelper(Context) or setDatabaseHelper has run.
	 */
	public DatabaseHelper getDatabaseHelper() {
		return databaseHelper;
	}

	public void setDatabaseHelper(DatabaseHelper databaseHelper) {
		this.databaseHelper = databaseHelper;
	}


	/**
	 * Non-static so it can forward the open-helper callbacks to the outer instance; it fixes the
	 * file name and the version.
	 */
	protected class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, getDatabaseVersion());
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			PrivacyDatabaseHelper.this.onCreate(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			PrivacyDatabaseHelper.this.onUpgrade(db, oldVersion, newVersion);
		}

	}
}
