/*
 * Creates the DAOs for the four telemetry tables (items, components, entries and details) over one
 * SQLiteDatabase and registers each under its bean class. The constructor copies the shared
 * per-DAO configs and gives each copy a fresh identity scope; the getters then hand out the same
 * DAO instances for the whole session, and the entry DAO reaches the detail DAO through this
 * session.
 */
package com.zalnolin.fmslib.telemetry;

import android.database.sqlite.SQLiteDatabase;

import com.zalnolin.fmslib.telemetry.telemetry.FMSTelemetryComponentFactory;
import com.zalnolin.fmslib.telemetry.telemetry.FMSTelemetryDetailFactory;
import com.zalnolin.fmslib.telemetry.telemetry.FMSTelemetryEntryFactory;
import com.zalnolin.fmslib.telemetry.telemetry.FMSTelemetryItemFactory;
import com.zalnolin.fmslib.telemetry.telemetry.bean.FMSTelemetryComponent;
import com.zalnolin.fmslib.telemetry.telemetry.bean.FMSTelemetryDetail;
import com.zalnolin.fmslib.telemetry.telemetry.bean.FMSTelemetryEntry;
import com.zalnolin.fmslib.telemetry.telemetry.bean.FMSTelemetryItem;

import java.util.Map;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * Holds one DAO per telemetry table. Each DAO gets its own copy of the master's config, so the
 * identity scope (entity cache) belongs to this session only.
 */
public class DBTelemetrySession extends AbstractDaoSession {

	private final DaoConfig fmsItemFactoryConfig;
	private final DaoConfig fmsComponentFactoryConfig;
	private final DaoConfig fmsEntryFactoryConfig;
	private final DaoConfig fmsDetailsFactoryConfig;

	private final FMSTelemetryItemFactory fmsItemFactory;
	private final FMSTelemetryComponentFactory fmsComponentFactory;
	private final FMSTelemetryEntryFactory fmsEntryFactory;
	private final FMSTelemetryDetailFactory fmsDetailsFactory;

	public DBTelemetrySession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
		super(db);

		// The map must hold a config for each of the four DAO classes; a missing one makes get
		// return null and the clone call throw.
		fmsItemFactoryConfig = daoConfigMap.get(FMSTelemetryItemFactory.class).clone();
		fmsItemFactoryConfig.initIdentityScope(type);

		fmsComponentFactoryConfig = daoConfigMap.get(FMSTelemetryComponentFactory.class).clone();
		fmsComponentFactoryConfig.initIdentityScope(type);

		fmsEntryFactoryConfig = daoConfigMap.get(FMSTelemetryEntryFactory.class).clone();
		fmsEntryFactoryConfig.initIdentityScope(type);

		fmsDetailsFactoryConfig = daoConfigMap.get(FMSTelemetryDetailFactory.class).clone();
		fmsDetailsFactoryConfig.initIdentityScope(type);

		// The configs must be copied and scoped before this point, because each DAO takes its
		// identity scope from the config it is given.
		fmsItemFactory = new FMSTelemetryItemFactory(fmsItemFactoryConfig, this);
		fmsComponentFactory = new FMSTelemetryComponentFactory(fmsComponentFactoryConfig, this);
		fmsEntryFactory = new FMSTelemetryEntryFactory(fmsEntryFactoryConfig, this);
		fmsDetailsFactory = new FMSTelemetryDetailFactory(fmsDetailsFactoryConfig, this);

		// Registering lets the base session's generic insert, load and delete calls find the right
		// DAO from the entity's class.
		registerDao(FMSTelemetryItem.class, fmsItemFactory);
		registerDao(FMSTelemetryComponent.class, fmsComponentFactory);
		registerDao(FMSTelemetryEntry.class, fmsEntryFactory);
		registerDao(FMSTelemetryDetail.class, fmsDetailsFactory);
	}

	public FMSTelemetryItemFactory getFmsItemFactory() {
		return fmsItemFactory;
	}

	public FMSTelemetryComponentFactory getFmsComponentFactory() {
		return fmsComponentFactory;
	}

	public FMSTelemetryEntryFactory getFmsEntryFactory() {
		return fmsEntryFactory;
	}

	/**
	 * FMSTelemetryEntryFactory calls this on its session to load and delete an entry's details.
	 */
	public FMSTelemetryDetailFactory getFmsDetailsFactory() {
		return fmsDetailsFactory;
	}

}
