/*
 * Creates and upgrades the SQLite database of stations and favorites. Both onCreate and the
 * version 1 to 2 upgrade go through createTables. createTables creates the stations table, inserts
 * a row for each station reference read from the shared harmonics file, and then creates the
 * favorites table. Station rows are keyed by a unique recordNumber, which is also the only thing a
 * favorite stores.
 */
package com.alvovik.targets.app.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.alvovik.app.HarmonicsFileSI;
import com.alvovik.library.HarmonicsFile;
import com.alvovik.library.StationRef;

public class StationDBOpenHelper extends SQLiteOpenHelper {
	
	/**
	 * Each station's recordNumber must be unique, and names get a case-insensitive index for
	 * lookups by name.
	 */
	private static final String createStationsTableSQL = 
		"CREATE TABLE stations ("
		+ "\t_id          INTEGER         PRIMARY KEY AUTOINCREMENT,"
		+ "\trecordNumber INT             NOT NULL UNIQUE,"
		+ "\tname         VARCHAR( 100 ),"
		+ "\tlat          REAL            DEFAULT ( 0 ),"
		+ "\tlng          REAL            DEFAULT ( 0 ),"
		+ "\ttimeZone     VARCHAR( 20 ),"
		+ "\tisReference  BOOLEAN,"
		+ "\tisCurrent    BOOLEAN"
		+ ");"
		+ "CREATE INDEX stations_name_index ON stations ("
		+ "\tname COLLATE NOCASE ASC"
		+ ");"
		+ "CREATE INDEX stations_recordNumber_index ON stations ("
		+ "\trecordNumber ASC"
		+ ");";
		
	/**
	 * A favorite stores only a record number, and nothing enforces a link from it to a stations
	 * row.
	 */
	private static final String createFavoritesTableSQL = 
		"CREATE TABLE favorites ("
		+ "\t_id INTEGER PRIMARY KEY AUTOINCREMENT,"
		+ "\trecordNumber INTEGER NOT NULL"
		+ ");"
		+ "CREATE INDEX \"favorite_recordNumber_index\" on favorites (recordNumber ASC);";

	public StationDBOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createTables(db);		
	}
	
	/**
	 * Pulls station references from the shared HarmonicsFile until getNextStationRef returns null,
	 * inserting one row for each. A duplicate recordNumber breaks the UNIQUE constraint, so
	 * db.insert returns -1 for that row instead of throwing.
	 */
	private void fetchStationsFromTCD(SQLiteDatabase db) {
		ContentValues values;
		HarmonicsFile hf = HarmonicsFileSI.getInstance();
		StationRef station;
		
		for (station = hf.getNextStationRef(); station != null; station = hf.getNextStationRef()) {
			
			values = new ContentValues();
			values.put("recordNumber", station.getRecordNumber());
			values.put("name", station.getName());
			values.put("lat", station.getLatitude());
			values.put("lng", station.getLongitude());
			values.put("timeZone", station.getTimeZone());
			values.put("isReference", station.isReference());
			values.put("isCurrent", station.isCurrent());
			
			db.insert("stations", null, values);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Runs each step from oldVersion up to newVersion-1 in turn, so an upgrade from 1 to 3
		// would run case 1 and then case 2. A version with no case does nothing.
		for (int i = oldVersion; i < newVersion; i++) {
			switch (i) {
				case 1:
					upgradFromVer1ToVer2(db);
					break;
			}
		}
	}
	
	/**
	 * Station data is rebuilt from the harmonics file rather than carried over from the old table.
	 */
	private void upgradFromVer1ToVer2(SQLiteDatabase db) {	
		db.execSQL("DROP TABLE stations");
		createTables(db);
	}
	
	private void createTables(SQLiteDatabase db) {
		db.execSQL(createStationsTableSQL);
		
		// Must come after the stations table is created, because it inserts into that table.
		this.fetchStationsFromTCD(db);
		
		db.execSQL(createFavoritesTableSQL);
	}
}
