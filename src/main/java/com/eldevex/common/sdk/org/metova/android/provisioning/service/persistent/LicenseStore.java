/*
 * Singleton that keeps licence text in a one-column SQLite table. Every method opens the database
 * through a new helper built on the application context, runs one statement and closes the
 * database in finally. The methods are synchronized on the single instance, so load, emptyTable
 * and persist never interleave. persist appends a row while load reads any one row with LIMIT 1,
 * so keeping a single licence depends on emptyTable running before persist.
 */
package com.eldevex.common.sdk.org.metova.android.provisioning.service.persistent;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.eldevex.common.sdk.org.metova.android.provisioning.service.ProvisionedPaymentApplication;
import com.eldevex.common.sdk.org.metova.mobile.provisioning.model.license.License;

/**
 * Keeps the one stored licence, in the License table of its own database.
 */
public class LicenseStore
{
	private static final String DATABASE_NAME = "LicenseDatabase";
	
	private static LicenseStore myself;
	
	private LicenseStore()
	{
	}
	
	public static synchronized LicenseStore instance()
	{
		if (myself == null)
		{
			myself = new LicenseStore();
		}
		return myself;
	}
	
	/**
	 * The stored licence, or null when there is none.
	 */
	public synchronized License load()
	{
		SQLiteDatabase db = getDatabase();
		try
		{
			Cursor cursor = db.rawQuery("SELECT Text FROM License LIMIT 1", null);
			try
			{
				// An empty table makes moveToFirst false, which gives null; otherwise column 0 is
				// the Text column.
				return cursor.moveToFirst() ? new License(cursor.getString(0)) : null;
			}finally
			{
				cursor.close();
			}
		}finally
		{
			db.close();
		}
	}
	
	public synchronized void emptyTable()
	{
		SQLiteDatabase db = getDatabase();
		try
		{
			db.execSQL("DELETE FROM License");
		}finally
		{
			db.close();
		}
	}
	
	public synchronized void persist(License license)
	{
		SQLiteDatabase db = getDatabase();
		try
		{
			db.execSQL("INSERT INTO License (Text) VALUES (?)", new Object[] { license.getText() });
		}finally
		{
			db.close();
		}
	}
	
	private SQLiteDatabase getDatabase()
	{
		// Depends on ProvisionedPaymentApplication.onCreate having already set the context.
		return new DatabaseHelper(ProvisionedPaymentApplication.getContext()).getWritableDatabase();
	}
	
	private static class DatabaseHelper extends SQLiteOpenHelper
	{
		public DatabaseHelper(Context context)
		{
			// Schema version 1: onCreate creates the table on the first open, and onUpgrade has
			// nothing to run while the version stays at 1.
			super(context, DATABASE_NAME, null, 1);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db)
		{
			db.execSQL("CREATE TABLE License (Text TEXT)");
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
		}
	}
}
