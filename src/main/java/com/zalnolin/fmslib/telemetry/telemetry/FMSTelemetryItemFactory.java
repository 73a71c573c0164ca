package com.zalnolin.fmslib.telemetry.telemetry;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.zalnolin.fmslib.telemetry.DBTelemetrySession;
import com.zalnolin.fmslib.telemetry.telemetry.bean.FMSTelemetryItem;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** DAO for table "FMSTELEMETRY_ITEM": one row per telemetry item name, the name being the key. */
public class FMSTelemetryItemFactory extends AbstractDao<FMSTelemetryItem, String> {

	public static final String TABLENAME = "FMSTELEMETRY_ITEM";

	/** Properties of entity FMSTelemetryItem, read by DaoConfig through reflection. */
	public static class Properties {
		public final static Property Name = new Property(0, String.class, "name", true, "NAME");
	}

	public FMSTelemetryItemFactory(DaoConfig config, DBTelemetrySession daoSession) {
		super(config, daoSession);
	}

	/** Creates the underlying database table. */
	public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
		String constraint = ifNotExists ? "IF NOT EXISTS " : "";
		db.execSQL("CREATE TABLE " + constraint + "\"FMSTELEMETRY_ITEM\" (" +
				"\"NAME\" TEXT PRIMARY KEY NOT NULL );"); // 0: name
	}

	/** Drops the underlying database table. */
	public static void dropTable(SQLiteDatabase db, boolean ifExists) {
		db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"FMSTELEMETRY_ITEM\"");
	}

	/** Returns the stored item with this name, or null when there is none (or name is null). */
	public FMSTelemetryItem loadItemByName(String name) {
		return load(name);
	}

	@Override
	protected void bindValues(SQLiteStatement stmt, FMSTelemetryItem entity) {
		stmt.clearBindings();
		stmt.bindString(1, entity.getName());
	}

	@Override
	protected String readKey(Cursor cursor, int offset) {
		return cursor.getString(offset + 0);
	}

	@Override
	protected FMSTelemetryItem readEntity(Cursor cursor, int offset) {
		return new FMSTelemetryItem(cursor.getString(offset + 0));
	}

	@Override
	protected void readEntity(Cursor cursor, FMSTelemetryItem entity, int offset) {
		entity.setName(cursor.getString(offset + 0));
	}

	@Override
	protected String updateKeyAfterInsert(FMSTelemetryItem entity, long rowId) {
		return entity.getName();
	}

	@Override
	protected String getKey(FMSTelemetryItem entity) {
		return entity != null ? entity.getName() : null;
	}

	@Override
	protected boolean isEntityUpdateable() {
		return true;
	}

}
