/*
 * Persists FMSTelemetryEntry beans keyed by a text identifier, and treats an entry together with
 * its rows in FMSTELEMETRY_DETAIL as one unit when loading and deleting. loadAllWithDetails reads
 * all entries and then fetches each entry's details through the detail DAO of the shared
 * DBTelemetrySession; delete removes detail rows and entries inside one database transaction.
 */
package com.zalnolin.fmslib.telemetry.telemetry;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.zalnolin.fmslib.telemetry.DBTelemetrySession;
import com.zalnolin.fmslib.telemetry.telemetry.bean.FMSTelemetryEntry;

import java.util.List;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "FMSTELEMETRY_ENTRY", keyed by the entry's identifier. The details of an entry
 * live in FMSTELEMETRY_DETAIL under the same identifier.
 */
public class FMSTelemetryEntryFactory extends AbstractDao<FMSTelemetryEntry, String> {

	public static final String TABLENAME = "FMSTELEMETRY_ENTRY";

	/** Properties of entity FMSTelemetryEntry, read by DaoConfig through reflection. */
	public static class Properties {
		public final static Property Identifier = new Property(0, String.class, "identifier", true, "IDENTIFIER");
		public final static Property Date = new Property(1, String.class, "date", false, "DATE");
		public final static Property Item = new Property(2, String.class, "item", false, "ITEM");
		public final static Property Component = new Property(3, String.class, "component", false, "COMPONENT");
	}

	/**
	 * Kept as the concrete session type so loadAllWithDetails can call getFmsDetailsFactory.
	 */
	private final DBTelemetrySession daoSession;

	public FMSTelemetryEntryFactory(DaoConfig config, DBTelemetrySession daoSession) {
		super(config, daoSession);
		this.daoSession = daoSession;
	}

	/** Creates the underlying database table. COMPONENT is NOT NULL, so callers store "" for none. */
	public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
		String constraint = ifNotExists ? "IF NOT EXISTS " : "";
		db.execSQL("CREATE TABLE " + constraint + "\"FMSTELEMETRY_ENTRY\" (" +
				"\"IDENTIFIER\" TEXT PRIMARY KEY NOT NULL ," + // 0: identifier
				"\"DATE\" TEXT," + // 1: date
				"\"ITEM\" TEXT," + // 2: item
				"\"COMPONENT\" TEXT NOT NULL );"); // 3: component
	}

	/** Drops the underlying database table. */
	public static void dropTable(SQLiteDatabase db, boolean ifExists) {
		db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"FMSTELEMETRY_ENTRY\"");
	}

	/** Loads every stored entry, in insertion order, each with its details list filled. */
	public List<FMSTelemetryEntry> loadAllWithDetails() {
		List<FMSTelemetryEntry> entries = loadAll();
		FMSTelemetryDetailFactory detailFactory = daoSession.getFmsDetailsFactory();
		// One detail query runs per entry: for three entries this is one loadAll plus three detail
		// queries. An entry with no details gets an empty list.
		for (FMSTelemetryEntry entry : entries) {
			entry.setDetails(detailFactory.queryBuilder()
					.where(FMSTelemetryDetailFactory.Properties.EntryIdentifier.eq(entry.getIdentifier())).list());
		}
		return entries;
	}

	/** Deletes the entries and all details stored under their identifiers, in one transaction. */
	public void delete(List<FMSTelemetryEntry> entries) {
		// Built from the property's column name so it matches the detail table; the result is
		// "ENTRY_IDENTIFIER"=? with the identifier bound per entry.
		String where = "\"" + FMSTelemetryDetailFactory.Properties.EntryIdentifier.columnName + "\"=?";
		db.beginTransaction();
		try {
			for (FMSTelemetryEntry entry : entries) {
				// Details are removed first, by identifier, so no detail row is left pointing at a
				// deleted entry.
				db.delete(FMSTelemetryDetailFactory.TABLENAME, where, new String[] { entry.getIdentifier() });
			}
			// deleteInTx opens its own transaction, which nests inside this one; its deletes
			// become durable only when the outer transaction is marked successful.
			deleteInTx(entries);
			db.setTransactionSuccessful();
		} finally {
			// Reached on any exception too; if setTransactionSuccessful has not run,
			// endTransaction rolls back both the detail and the entry deletes.
			db.endTransaction();
		}
	}

	@Override
	protected void bindValues(SQLiteStatement stmt, FMSTelemetryEntry entity) {
		stmt.clearBindings();
		stmt.bindString(1, entity.getIdentifier());
		String date = entity.getDate();
		if (date != null) {
			stmt.bindString(2, date);
		}
		String item = entity.getItem();
		if (item != null) {
			stmt.bindString(3, item);
		}
		// component is bound unconditionally because the column is NOT NULL; a null component
		// makes bindString throw.
		stmt.bindString(4, entity.getComponent());
	}

	@Override
	protected String readKey(Cursor cursor, int offset) {
		return cursor.getString(offset + 0);
	}

	@Override
	protected FMSTelemetryEntry readEntity(Cursor cursor, int offset) {
		return new FMSTelemetryEntry( //
				cursor.getString(offset + 0), // identifier
				cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // date
				cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // item
				cursor.getString(offset + 3) // component
		);
	}

	@Override
	protected void readEntity(Cursor cursor, FMSTelemetryEntry entity, int offset) {
		entity.setIdentifier(cursor.getString(offset + 0));
		entity.setDate(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
		entity.setItem(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
		entity.setComponent(cursor.getString(offset + 3));
	}

	@Override
	protected String updateKeyAfterInsert(FMSTelemetryEntry entity, long rowId) {
		// The key is the identifier the bean already holds, so SQLite's rowId is not used.
		return entity.getIdentifier();
	}

	@Override
	protected String getKey(FMSTelemetryEntry entity) {
		return entity != null ? entity.getIdentifier() : null;
	}

	@Override
	protected boolean isEntityUpdateable() {
		return true;
	}

}
