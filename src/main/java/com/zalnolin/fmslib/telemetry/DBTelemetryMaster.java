/*
 * Sets up the SQLite schema for four telemetry tables through greenDAO. Static helpers create or
 * drop every table, and the open helpers call them when Android's SQLiteOpenHelper creates or
 * upgrades the database file. The master registers the four DAO classes, so every session built
 * from it shares their configuration. A caller opens a database through an OpenHelper, wraps it in
 * this master, then calls newSession to get DAOs.
 */
package com.zalnolin.fmslib.telemetry;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.telemetry.telemetry.FMSTelemetryComponentFactory;
import com.zalnolin.fmslib.telemetry.telemetry.FMSTelemetryDetailFactory;
import com.zalnolin.fmslib.telemetry.telemetry.FMSTelemetryEntryFactory;
import com.zalnolin.fmslib.telemetry.telemetry.FMSTelemetryItemFactory;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

public class DBTelemetryMaster extends AbstractDaoMaster {
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases, which in
	 * DevOpenHelper deletes all stored rows.
	 */
	public static final int SCHEMA_VERSION = 1;

	/** Creates underlying database table using DAOs. */
	public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
		FMSTelemetryDetailFactory.createTable(db, ifNotExists);
		FMSTelemetryItemFactory.createTable(db, ifNotExists);
		FMSTelemetryComponentFactory.createTable(db, ifNotExists);
		FMSTelemetryEntryFactory.createTable(db, ifNotExists);
	}

	/** Drops underlying database table using DAOs. */
	public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
		FMSTelemetryDetailFactory.dropTable(db, ifExists);
		FMSTelemetryItemFactory.dropTable(db, ifExists);
		FMSTelemetryComponentFactory.dropTable(db, ifExists);
		FMSTelemetryEntryFactory.dropTable(db, ifExists);
	}

	public static abstract class OpenHelper extends SQLiteOpenHelper {

		public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
			super(context, name, factory, SCHEMA_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			FMSLog.i("greenDAO Creating tables for schema version " + SCHEMA_VERSION);
			// Passes false, leaving out the if-not-exists guard; this holds because
			// SQLiteOpenHelper calls onCreate only for a database still at version zero.
			createAllTables(db, false);
		}
	}

	/** WARNING: Drops all table on Upgrade! Use only during development. */
	public static class DevOpenHelper extends OpenHelper {
		public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
			super(context, name, factory);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			FMSLog.i("greenDAO Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
			// Drops with ifExists true so a missing table does not stop the upgrade, then onCreate
			// rebuilds empty tables.
			dropAllTables(db, true);
			onCreate(db);
		}
	}

	public DBTelemetryMaster(SQLiteDatabase db) {
		super(db, SCHEMA_VERSION);
		// Each registration adds a config to daoConfigMap, which sessions use to build their DAOs.
		registerDaoClass(FMSTelemetryComponentFactory.class);
		registerDaoClass(FMSTelemetryDetailFactory.class);
		registerDaoClass(FMSTelemetryItemFactory.class);
		registerDaoClass(FMSTelemetryEntryFactory.class);
	}

	public DBTelemetrySession newSession() {
		// Session scope caches loaded entities per session, so loading one row twice returns the
		// same object.
		return new DBTelemetrySession(db, IdentityScopeType.Session, daoConfigMap);
	}

	public DBTelemetrySession newSession(IdentityScopeType type) {
		return new DBTelemetrySession(db, type, daoConfigMap);
	}

}
