/*
 * Maps FMSTelemetryComponent beans to a single-column SQLite table whose text primary key is the
 * component name. Static methods create and drop the table; greenDAO calls the overrides to bind a
 * bean into an insert or update statement and to build beans back from cursor rows.
 */
package com.zalnolin.fmslib.telemetry.telemetry;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.zalnolin.fmslib.telemetry.DBTelemetrySession;
import com.zalnolin.fmslib.telemetry.telemetry.bean.FMSTelemetryComponent;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "FMSTELEMETRY_COMPONENT": one row per component name. The name is the primary
 * key, so inserting a name a second time throws.
 */
public class FMSTelemetryComponentFactory extends AbstractDao<FMSTelemetryComponent, String> {

	public static final String TABLENAME = "FMSTELEMETRY_COMPONENT";

	/** Properties of entity FMSTelemetryComponent, read by DaoConfig through reflection. */
	public static class Properties {
		/**
		 * Ordinal 0 and the "NAME" column must match the index read in readKey and readEntity and
		 * the bind index 1 used in bindValues.
		 */
		public final static Property Name = new Property(0, String.class, "name", true, "NAME");
	}

	public FMSTelemetryComponentFactory(DaoConfig config, DBTelemetrySession daoSession) {
		super(config, daoSession);
	}

	/** Creates the underlying database table. */
	public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
		String constraint = ifNotExists ? "IF NOT EXISTS " : "";
		db.execSQL("CREATE TABLE " + constraint + "\"FMSTELEMETRY_COMPONENT\" (" +
				"\"NAME\" TEXT PRIMARY KEY NOT NULL );"); // 0: name
	}

	/** Drops the underlying database table. */
	public static void dropTable(SQLiteDatabase db, boolean ifExists) {
		db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"FMSTELEMETRY_COMPONENT\"");
	}

	@Override
	protected void bindValues(SQLiteStatement stmt, FMSTelemetryComponent entity) {
		// The statement is reused between rows, so old bindings are cleared first. A null name
		// makes bindString throw, matching the NOT NULL column.
		stmt.clearBindings();
		stmt.bindString(1, entity.getName());
	}

	@Override
	protected String readKey(Cursor cursor, int offset) {
		// offset is where this table's columns begin in the cursor row: 0 for a plain query, later
		// when the columns follow others.
		return cursor.getString(offset + 0);
	}

	@Override
	protected FMSTelemetryComponent readEntity(Cursor cursor, int offset) {
		return new FMSTelemetryComponent(cursor.getString(offset + 0));
	}

	@Override
	protected void readEntity(Cursor cursor, FMSTelemetryComponent entity, int offset) {
		entity.setName(cursor.getString(offset + 0));
	}

	@Override
	protected String updateKeyAfterInsert(FMSTelemetryComponent entity, long rowId) {
		// The row id from SQLite is ignored, since the key is the name the bean already carries.
		return entity.getName();
	}

	@Override
	protected String getKey(FMSTelemetryComponent entity) {
		return entity != null ? entity.getName() : null;
	}

	@Override
	protected boolean isEntityUpdateable() {
		return true;
	}

}
