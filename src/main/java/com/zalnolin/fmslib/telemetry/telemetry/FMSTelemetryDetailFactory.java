/*
 * Stores FMSTelemetryDetail beans, each a key/value pair linked by entry identifier to a row of
 * FMSTELEMETRY_ENTRY, in a table with a SQLite-generated integer id. greenDAO binds beans through
 * bindValues, rebuilds them from cursors through the readEntity methods and, after an insert,
 * copies the new row id into the bean through updateKeyAfterInsert; FMSTelemetryEntryFactory
 * queries and deletes rows here by ENTRY_IDENTIFIER.
 */
package com.zalnolin.fmslib.telemetry.telemetry;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.zalnolin.fmslib.telemetry.DBTelemetrySession;
import com.zalnolin.fmslib.telemetry.telemetry.bean.FMSTelemetryDetail;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "FMSTELEMETRY_DETAIL": one key/value row per detail, pointing at its entry through
 * ENTRY_IDENTIFIER. The id is assigned by SQLite on insert and written back to the bean.
 */
public class FMSTelemetryDetailFactory extends AbstractDao<FMSTelemetryDetail, Long> {

	public static final String TABLENAME = "FMSTELEMETRY_DETAIL";

	/** Properties of entity FMSTelemetryDetail, read by DaoConfig through reflection. */
	public static class Properties {
		/**
		 * The id property is the primary key and maps to "_id"; ordinals 0 to 3 are the cursor
		 * offsets and, plus one, the bind indices used below.
		 */
		public final static Property Id = new Property(0, Long.class, "id", true, "_id");
		public final static Property EntryIdentifier = new Property(1, String.class, "entryIdentifier", false, "ENTRY_IDENTIFIER");
		public final static Property Key = new Property(2, String.class, "key", false, "KEY");
		public final static Property Value = new Property(3, String.class, "value", false, "VALUE");
	}

	public FMSTelemetryDetailFactory(DaoConfig config, DBTelemetrySession daoSession) {
		super(config, daoSession);
	}

	/** Creates the underlying database table. */
	public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
		String constraint = ifNotExists ? "IF NOT EXISTS " : "";
		db.execSQL("CREATE TABLE " + constraint + "\"FMSTELEMETRY_DETAIL\" (" +
				"\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
				"\"ENTRY_IDENTIFIER\" TEXT NOT NULL ," + // 1: entryIdentifier
				"\"KEY\" TEXT," + // 2: key
				"\"VALUE\" TEXT);"); // 3: value
	}

	/** Drops the underlying database table. */
	public static void dropTable(SQLiteDatabase db, boolean ifExists) {
		db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"FMSTELEMETRY_DETAIL\"");
	}

	@Override
	protected void bindValues(SQLiteStatement stmt, FMSTelemetryDetail entity) {
		stmt.clearBindings();
		Long id = entity.getId();
		// A null id leaves parameter 1 unbound, so SQLite assigns the next id on insert.
		if (id != null) {
			stmt.bindLong(1, id);
		}
		// entryIdentifier must not be null: bindString rejects null, and the column is NOT NULL as
		// well.
		stmt.bindString(2, entity.getEntryIdentifier());
		String key = entity.getKey();
		if (key != null) {
			stmt.bindString(3, key);
		}
		String value = entity.getValue();
		if (value != null) {
			stmt.bindString(4, value);
		}
	}

	@Override
	protected Long readKey(Cursor cursor, int offset) {
		// getLong on a NULL column would read as 0, so isNull is checked first to return null
		// instead.
		return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
	}

	@Override
	protected FMSTelemetryDetail readEntity(Cursor cursor, int offset) {
		return new FMSTelemetryDetail( //
				cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
				cursor.getString(offset + 1), // entryIdentifier
				cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // key
				cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3) // value
		);
	}

	@Override
	protected void readEntity(Cursor cursor, FMSTelemetryDetail entity, int offset) {
		entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
		entity.setEntryIdentifier(cursor.getString(offset + 1));
		entity.setKey(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
		entity.setValue(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
	}

	@Override
	protected Long updateKeyAfterInsert(FMSTelemetryDetail entity, long rowId) {
		// Example: inserting a detail with a null id when the highest id so far is 41 gives rowId
		// 42, which is set on the bean so a later update or delete finds the row.
		entity.setId(rowId);
		return rowId;
	}

	@Override
	protected Long getKey(FMSTelemetryDetail entity) {
		return entity != null ? entity.getId() : null;
	}

	@Override
	protected boolean isEntityUpdateable() {
		return true;
	}

}
