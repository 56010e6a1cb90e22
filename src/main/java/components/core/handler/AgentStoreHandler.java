/*
 * Stores the agent's devices, groups, toners, counters, orders, tickets, events and deletion
 * records in an embedded H2 database, and loads them back into object graphs. Each public method
 * wraps its SQL in read or write. Reads take a pooled connection with no lock. Writes serialize on
 * one JVM-wide lock and run as a single transaction that rolls back on any exception. StoreMapper
 * maps rows to and from entity fields, and merge and save upsert by a key column, assigning an id
 * first when the entity has none.
 */
package components.core.handler;

import components.base.utils.StringUtils;
import components.common.backend.login.UserLogin;
import components.common.mapper.StoreMapper;
import components.common.objectchanges.ObjectChange;
import components.common.objectchanges.ObjectChangesList;
import components.core.configuration.SystemConfig;
import components.core.contacts.Recipient;
import components.core.device.Contract;
import components.core.device.Cover;
import components.core.device.DeviceAlert;
import components.core.device.DeviceGroup;
import components.core.device.InputTray;
import components.core.device.IpRange;
import components.core.device.NetworkDevice;
import components.core.device.OutputTray;
import components.core.device.PrintCounter;
import components.core.device.PrintDevice;
import components.core.device.SupplyPart;
import components.core.device.TCounter;
import components.core.device.TCounterRow;
import components.core.device.Toner;
import components.core.device.TonerChange;
import components.core.device.TonerChangeRequest;
import components.core.device.TonerLevel;
import components.core.device.TonerOrder;
import components.core.device.enums.CounterTypes;
import components.core.device.enums.TonerLevelTypes;
import components.core.device.list.DeviceList;
import components.core.device.list.GroupList;
import components.core.device.list.SupplyPartList;
import components.core.device.list.TCounterList;
import components.core.device.tickets.Ticket;
import components.core.events.DeviceEvent;
import components.core.interfaces.IAgentHandlers;
import components.core.interfaces.IStoreHandler;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import org.h2.jdbcx.JdbcConnectionPool;

/**
 * The agent's store: H2 embedded at SystemConfig.getEmbeddedDbPath(), one table per store entity
 * with the columns that StoreMapper maps (DDL: resource store/ddl.sql, or ddl.sql in the ddl path).
 * Reads run in parallel on pooled connections; writes run one at a time, each in a transaction.
 */
public class AgentStoreHandler implements IStoreHandler {
	/**
	 * It is static, so every instance in the JVM shares it. Write and shutdown hold it, which
	 * keeps at most one write transaction open and makes shutdown wait for a running write.
	 */
	private static final Object writeLock = new Object();
	/**
	 * These are the tables that deleteDevice clears by deviceId. NetworkDevice is last, so the
	 * device row goes after its parts. PrintCounter and TCounterRow are not listed because
	 * deleteDevice clears them first.
	 */
	private static final String[] DEVICE_TABLES = { "Toner", "TonerLevel", "TonerOrder", "TonerChange", "TonerChangeRequest", "DeviceAlert", "InputTray", "OutputTray", "Cover", "Console", "Contract", "PrintDevice", "NetworkDevice" };

	private final IAgentHandlers handlers;
	/**
	 * The constructor limits it to 32 connections, which caps how many reads run at once.
	 */
	private final JdbcConnectionPool pool;

	/**
	 * Body of a read or write that returns a value, such as an update count or a loaded entity.
	 */
	private interface Work<T> {
		T run(Connection c) throws Exception;
	}

	/**
	 * Body without a result, run through change or look.
	 */
	private interface Step {
		void run(Connection c) throws Exception;
	}

	public AgentStoreHandler(IAgentHandlers handlers) throws Exception {
		this.handlers = handlers;
		SystemConfig config = handlers.getConfigHandler().getSystemConfig();
		String path = config.getEmbeddedDbPath() + File.separator + "store";
		// Checked before any connection opens the database, because opening an H2 database creates
		// the .mv.db file; only a database that did not exist yet gets the DDL.
		boolean isNew = !new File(path + ".mv.db").exists();
		pool = JdbcConnectionPool.create("jdbc:h2:" + path, "sa", "");
		pool.setMaxConnections(32);
		if (isNew) {
			runDdl(new File(config.getDdlPath(), "ddl.sql"));
		}
	}

	/**
	 * Prefers ddl.sql in the given folder and falls back to the classpath resource store/ddl.sql.
	 * The text is split at every semicolon, and each non-blank piece runs as one statement.
	 */
	private void runDdl(File file) throws Exception {
		String ddl;
		if (file.exists()) {
			ddl = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		} else {
			try (InputStream in = AgentStoreHandler.class.getClassLoader().getResourceAsStream("store/ddl.sql")) {
				ddl = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		}
		// Runs through change, so the DDL holds the write lock like any other write.
		change(c -> {
			try (Statement st = c.createStatement()) {
				for (String sql : ddl.split(";")) {
					if (!sql.isBlank()) {
						st.execute(sql);
					}
				}
			}
		});
	}

	// ---- plumbing

	private <T> T read(Work<T> work) throws Exception {
		// No lock is taken and auto-commit stays on, so reads run alongside each other and
		// alongside a write. The connection returns to the pool when the try block closes it.
		try (Connection c = pool.getConnection()) {
			return work.run(c);
		}
	}

	private <T> T write(Work<T> work) throws Exception {
		// Only one writer at a time across the JVM. With auto-commit off, every statement of work
		// belongs to one transaction.
		synchronized (writeLock) {
			try (Connection c = pool.getConnection()) {
				c.setAutoCommit(false);
				try {
					T result = work.run(c);
					// The commit happens only after work returns, so a result is never handed back
					// for an uncommitted change.
					c.commit();
					return result;
				} catch (Exception e) {
					// Any exception undoes every statement of work and is rethrown to the caller.
					c.rollback();
					throw e;
				} finally {
					// Auto-commit is restored before the connection goes back to the pool, so a
					// later read gets the default mode.
					c.setAutoCommit(true);
				}
			}
		}
	}

	private void change(Step step) throws Exception {
		// Adapts a Step to write by returning null; look does the same for read.
		write(c -> {
			step.run(c);
			return null;
		});
	}

	private void look(Step step) throws Exception {
		read(c -> {
			step.run(c);
			return null;
		});
	}

	private static PreparedStatement prepare(Connection c, String sql, Object... params) throws SQLException {
		PreparedStatement ps = c.prepareStatement(sql);
		// Binds params in order to the 1-based placeholders using setObject, so the driver chooses
		// the SQL type from each Java value.
		for (int i = 0; i < params.length; i++) {
			ps.setObject(i + 1, params[i]);
		}
		return ps;
	}

	private static int execute(Connection c, String sql, Object... params) throws SQLException {
		try (PreparedStatement ps = prepare(c, sql, params)) {
			// The statement is closed after running, and the count of affected rows is returned.
			return ps.executeUpdate();
		}
	}

	private static <T> List<T> select(Connection c, Supplier<T> factory, String sql, Object... params) throws Exception {
		List<T> list = new ArrayList<T>();
		try (PreparedStatement ps = prepare(c, sql, params); ResultSet rs = ps.executeQuery()) {
			ResultSetMetaData md = rs.getMetaData();
			// Each row becomes a map from column label to value, and StoreMapper.fromColumns fills
			// the object that factory supplies from it. The list keeps the query's row order.
			while (rs.next()) {
				Map<String, Object> row = new HashMap<String, Object>();
				for (int i = 1; i <= md.getColumnCount(); i++) {
					row.put(md.getColumnLabel(i), rs.getObject(i));
				}
				list.add(StoreMapper.fromColumns(row, factory.get()));
			}
		}
		return list;
	}

	private static <T> T first(Connection c, Supplier<T> factory, String sql, Object... params) throws Exception {
		List<T> list = select(c, factory, sql, params);
		// Returns null when no row matches; any further rows are still read and then dropped.
		return list.isEmpty() ? null : list.get(0);
	}

	private static List<Object> column(Connection c, String sql, Object... params) throws SQLException {
		List<Object> values = new ArrayList<Object>();
		try (PreparedStatement ps = prepare(c, sql, params); ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				// Only the first column of each row is kept, as the raw JDBC value.
				values.add(rs.getObject(1));
			}
		}
		return values;
	}

	// Inserts or updates the row of entity by its key column; extra holds column/value pairs that
	// the entity has no field for.
	private static void merge(Connection c, Object entity, String key, Object... extra) throws Exception {
		// Extra pairs go in first, and putAll then overrides any of them the entity also maps
		// while keeping their position. Example: a PrintDevice mapped to {model} with extra
		// (deviceId, d1) gives MERGE INTO PrintDevice (deviceId,model) KEY(deviceId) VALUES (?,?),
		// bound to d1 and the model.
		Map<String, Object> columns = new LinkedHashMap<String, Object>();
		for (int i = 0; i < extra.length; i += 2) {
			columns.put((String) extra[i], extra[i + 1]);
		}
		columns.putAll(StoreMapper.toColumns(entity));
		// The table name is the entity's simple class name. MERGE with KEY updates the row whose
		// key column matches and inserts a new row otherwise.
		execute(c, "MERGE INTO " + entity.getClass().getSimpleName() + " (" + String.join(",", columns.keySet()) + ") KEY(" + key + ") VALUES ("
				+ String.join(",", Collections.nCopies(columns.size(), "?")) + ")", columns.values().toArray());
	}

	private static boolean unset(String id) {
		// An id counts as unset when StringUtils.isNullOrEmpty0 holds for it or it equals the
		// string -99999.
		return StringUtils.isNullOrEmpty0(id) || id.equals("-99999");
	}

	// A new row (int id 0 or below, string id empty) gets the next id of its table or a UUID first.
	private static void save(Connection c, Object entity, String key) throws Exception {
		// getField finds only public fields, so key must name a public field of the entity.
		Field f = entity.getClass().getField(key);
		if (f.getType() == int.class) {
			if (f.getInt(entity) <= 0) {
				String table = entity.getClass().getSimpleName();
				// Example: with ids 3 and 7 stored the entity gets 8, and an empty table gives 1
				// through COALESCE. Every caller runs inside write, so two saves in this JVM
				// cannot draw the same number.
				f.setInt(entity, ((Number) column(c, "SELECT COALESCE(MAX(" + key + "), 0) + 1 FROM " + table).get(0)).intValue());
			}
		} else if (unset((String) f.get(entity))) {
			// Any key type other than int is read as a string and gets a fresh UUID string when
			// unset.
			f.set(entity, StringUtils.getUUDIString());
		}
		merge(c, entity, key);
	}

	// Stores the rows of one parent (parentColumn = parentId) and deletes its rows no longer listed.
	private static void saveList(Connection c, String key, String parentColumn, String parentId, Collection<?> items, String table) throws Exception {
		List<Object> ids = new ArrayList<Object>();
		for (Object item : items) {
			// Each item is stamped with parentId through its public field and then saved. Saving
			// may assign a new id, which is collected next.
			item.getClass().getField(parentColumn).set(item, parentId);
			save(c, item, key);
			ids.add(item.getClass().getField(key).get(item));
		}
		// Stored rows of this parent whose id is not in the list are deleted. Example: with trays
		// 1, 2 and 3 stored and only 1 and 3 listed, tray 2 goes. An empty list deletes all of the
		// parent's rows.
		for (Object id : column(c, "SELECT " + key + " FROM " + table + " WHERE " + parentColumn + " = ?", parentId)) {
			if (!ids.contains(id)) {
				execute(c, "DELETE FROM " + table + " WHERE " + key + " = ?", id);
			}
		}
	}

	private static void addDeleted(Connection c, String objectId, String objectId2, String className, String changedBy) throws Exception {
		// Writes an ObjectChange of type DELETE with no further data; changedBy carries the
		// caller's reason or an empty string.
		merge(c, new ObjectChange(objectId, objectId2, className, ObjectChange.DELETE, null, changedBy), "changeId");
	}

	// ---- saving the parts of a device

	private static void saveDevice(Connection c, NetworkDevice device) throws Exception {
		// A new device gets its UUID through updateDeviceId before anything is stored, so the
		// print device row below takes the same id.
		if (unset(device.deviceId)) {
			device.updateDeviceId(StringUtils.getUUDIString());
		}
		merge(c, device, "deviceId");
		if (device.printDevice != null) {
			// The print device row gets the device's id as an extra deviceId column and is keyed
			// by it.
			merge(c, device.printDevice, "deviceId", "deviceId", device.deviceId);
		}
	}

	private static void saveToner(Connection c, NetworkDevice device, Toner toner) throws Exception {
		// A given device moves the toner to that device's id; with a null device the toner keeps
		// its own deviceId.
		if (device != null && !Objects.equals(device.deviceId, toner.deviceId)) {
			toner.updateDeviceId(device.deviceId);
		}
		if (unset(toner.tonerId)) {
			toner.updateTonerId(StringUtils.getUUDIString());
		}
		merge(c, toner, "tonerId");
	}

	private static void saveLevel(Connection c, Toner toner, TonerLevel level) throws Exception {
		// Both ids are copied from the toner every time, so the toner must have its final id
		// before its levels are saved.
		level.tonerId = toner.tonerId;
		level.deviceId = toner.deviceId;
		save(c, level, "tonerLevelId");
	}

	// the current level and the held-back ones
	private static void saveLevels(Connection c, Toner toner) throws Exception {
		for (TonerLevel level : toner.tonerLevels) {
			saveLevel(c, toner, level);
		}
		// The held increase and decrease levels live in their own fields and are saved only when
		// present.
		for (TonerLevel level : new TonerLevel[] { toner.lastIncLevelIncrease, toner.lastIncLevelDecrease }) {
			if (level != null) {
				saveLevel(c, toner, level);
			}
		}
	}

	private static void saveOrder(Connection c, NetworkDevice device, TonerOrder order) throws Exception {
		// device may be null, as persistTonerOrder(order, sync) passes it. A deviceId already set
		// on the order is kept.
		if (device != null && unset(order.deviceId)) {
			order.deviceId = device.deviceId;
		}
		save(c, order, "tonerOrderId");
	}

	private static void saveChange(Connection c, NetworkDevice device, TonerChange change) throws Exception {
		// Only an unset deviceId is filled, and filling it reads device, so device must not be
		// null in that case.
		if (unset(change.deviceId)) {
			change.deviceId = device.deviceId;
		}
		save(c, change, "tonerChangeId");
	}

	private static void saveCounter(Connection c, NetworkDevice device, PrintCounter counter) throws Exception {
		counter.deviceId = device.deviceId;
		// Saving first gives a new counter its id, which its TCounterRow then takes as its key.
		save(c, counter, "counterId");
		if (counter.tCounter != null) {
			counter.tCounter.counterId = counter.counterId;
			merge(c, counter.tCounter, "counterId");
		}
	}

	private static void saveContract(Connection c, Contract contract) throws Exception {
		// A contract without an id gets a UUID through updateContractId before the merge.
		if (unset(contract.contractId)) {
			contract.updateContractId(StringUtils.getUUDIString());
		}
		merge(c, contract, "contractId");
	}

	// The device and print device rows always; status: trays, covers and console; supplies: toners
	// with their current and held levels, changes and change requests.
	private static void saveParts(Connection c, NetworkDevice device, boolean status, boolean counters, boolean supplies, boolean alerts) throws Exception {
		saveDevice(c, device);
		PrintDevice pd = device.printDevice;
		// Without a print device, only the device row is stored and every flag is ignored.
		if (pd == null) {
			return;
		}
		if (status) {
			// Trays, covers and alerts go through saveList, so rows missing from the device's
			// lists are deleted. Counters, toners, levels, changes and requests below are only
			// inserted or updated.
			saveList(c, "trayId", "deviceId", device.deviceId, pd.inputTrays, "InputTray");
			saveList(c, "trayId", "deviceId", device.deviceId, pd.outputTrays, "OutputTray");
			saveList(c, "coverId", "deviceId", device.deviceId, pd.covers, "Cover");
			if (pd.console != null) {
				pd.console.deviceId = device.deviceId;
				// the display lines are a list: one text column, a line each
				merge(c, pd.console, "deviceId", "displayLines", pd.console.displayLinesText());
			}
		}
		if (counters) {
			// Each counter is saved on its own, and stored counters absent from the list stay.
			for (PrintCounter counter : pd.counters) {
				saveCounter(c, device, counter);
			}
		}
		if (supplies) {
			for (Toner toner : pd.toners) {
				// The toner is saved first so that its levels copy its final ids.
				saveToner(c, device, toner);
				saveLevels(c, toner);
				for (TonerChange change : toner.tonerChanges) {
					saveChange(c, device, change);
				}
				for (TonerChangeRequest request : toner.tonerChangeRequests) {
					// Requests always take the device's id, unlike changes, which keep an id that
					// is already set.
					request.deviceId = device.deviceId;
					save(c, request, "tonerChangeRequestId");
				}
			}
		}
		if (alerts) {
			saveList(c, "alertId", "deviceId", device.deviceId, pd.alerts, "DeviceAlert");
		}
	}

	// Stores what the device handler took over from a device update (persistFetchedDeviceData).
	public void persistDeviceParts(NetworkDevice device, boolean status, boolean counters, boolean supplies, boolean alerts) throws Exception {
		// All chosen parts go in one transaction, so a failure leaves none of them stored.
		change(c -> saveParts(c, device, status, counters, supplies, alerts));
	}

	// ---- IStoreHandler

	public void persistDevice(NetworkDevice device) throws Exception {
		// Stores only the device and print device rows.
		change(c -> saveDevice(c, device));
	}

	public void persistDeviceFull(NetworkDevice device) throws Exception {
		change(c -> {
			// Besides saveParts with every flag set, this stores the device's contract and every
			// toner's orders in the same transaction. printDevice.contract is dereferenced, so it
			// must be set.
			saveParts(c, device, true, true, true, true);
			if (device.printDevice != null) {
				device.printDevice.contract.deviceId = device.deviceId;
				saveContract(c, device.printDevice.contract);
				for (Toner toner : device.printDevice.toners) {
					for (TonerOrder order : toner.tonerOrders) {
						saveOrder(c, device, order);
					}
				}
			}
		});
	}

	public void deleteDevice(NetworkDevice device, String reason) throws Exception {
		change(c -> {
			// Counter detail rows go first because their subquery needs the PrintCounter rows that
			// are deleted next.
			execute(c, "DELETE FROM TCounterRow WHERE counterId IN (SELECT counterId FROM PrintCounter WHERE deviceId = ?)", device.deviceId);
			execute(c, "DELETE FROM PrintCounter WHERE deviceId = ?", device.deviceId);
			for (String table : DEVICE_TABLES) {
				execute(c, "DELETE FROM " + table + " WHERE deviceId = ?", device.deviceId);
			}
			// The reason is recorded as the deletion record's changedBy.
			addDeleted(c, device.deviceId, "", "NetworkDevice", reason);
		});
	}

	// all: every counter row of the device; otherwise the cleared rows (closed periods) stay
	public void deleteCounters(NetworkDevice device, boolean all) throws Exception {
		// Example: with all false, a counter whose cleared column holds a value survives, together
		// with its TCounterRow.
		String where = all ? "deviceId = ?" : "deviceId = ? AND cleared IS NULL";
		write(c -> {
			// TCounterRow is cleared before PrintCounter for the same reason as in deleteDevice.
			execute(c, "DELETE FROM TCounterRow WHERE counterId IN (SELECT counterId FROM PrintCounter WHERE " + where + ")", device.deviceId);
			return execute(c, "DELETE FROM PrintCounter WHERE " + where, device.deviceId);
		});
	}

	public void deleteTonerLevels(NetworkDevice device) throws Exception {
		// Writes no deletion record, unlike deleteDevice.
		write(c -> execute(c, "DELETE FROM TonerLevel WHERE deviceId = ?", device.deviceId));
	}

	public void deleteAlerts(NetworkDevice device) throws Exception {
		write(c -> execute(c, "DELETE FROM DeviceAlert WHERE deviceId = ?", device.deviceId));
	}

	public void persistDeviceGroup(DeviceGroup group) throws Exception {
		change(c -> {
			// The group needs its id before its contract and IP ranges can point to it.
			if (unset(group.groupId)) {
				group.updateGroupId(StringUtils.getUUDIString());
			}
			merge(c, group, "groupId");
			group.contract.deviceGroupId = group.groupId;
			saveContract(c, group.contract);
			// saveList deletes stored ranges of the group that are no longer listed.
			saveList(c, "rangeId", "groupId", group.groupId, group.ipRanges, "IpRange");
		});
	}

	public void deleteDeviceGroup(DeviceGroup group, String reason) throws Exception {
		change(c -> {
			execute(c, "DELETE FROM IpRange WHERE groupId = ?", group.groupId);
			// Only the group's own contract, the one with no deviceId, is deleted; contracts of
			// devices that name the group stay.
			execute(c, "DELETE FROM Contract WHERE deviceGroupId = ? AND COALESCE(deviceId, '') = ''", group.groupId);
			execute(c, "DELETE FROM DeviceGroup WHERE groupId = ?", group.groupId);
			addDeleted(c, group.groupId, "", "DeviceGroup", reason);
		});
	}

	public void persistToner(NetworkDevice device, Toner toner) throws Exception {
		change(c -> saveToner(c, device, toner));
	}

	public void deleteToner(Toner toner) throws Exception {
		change(c -> {
			// Child tables are cleared before Toner. The deletion record keeps the toner's device
			// id as its second object id.
			for (String table : new String[] { "TonerLevel", "TonerOrder", "TonerChange", "TonerChangeRequest", "Toner" }) {
				execute(c, "DELETE FROM " + table + " WHERE tonerId = ?", toner.tonerId);
			}
			addDeleted(c, toner.tonerId, toner.deviceId, "Toner", "");
		});
	}

	public void persistTonerLevels(NetworkDevice device) throws Exception {
		change(c -> {
			// printDevice must not be null here. Each level takes its ids from its toner.
			for (Toner toner : device.printDevice.toners) {
				saveLevels(c, toner);
			}
		});
	}

	public void persistTonerIncLevel(NetworkDevice device, Toner toner, TonerLevel level) throws Exception {
		change(c -> saveLevel(c, toner, level));
	}

	public TonerLevel getDeviceFirstTonerLevel(NetworkDevice device, Toner toner) throws Exception {
		// Returns the normal-type level with the lowest tonerLevelId. Because save draws ids as
		// max plus one, this is the oldest such row still stored.
		return read(c -> first(c, () -> new TonerLevel(toner.agentId), "SELECT * FROM TonerLevel WHERE tonerId = ? AND tonerLevelType = ? ORDER BY tonerLevelId LIMIT 1",
				toner.tonerId, TonerLevelTypes.normal.getValue()));
	}

	public void persistTonerChange(NetworkDevice device, TonerChange change) throws Exception {
		change(c -> saveChange(c, device, change));
	}

	public void deleteTonerChange(TonerChange change) throws Exception {
		if (change != null) {
			deleteTonerChange(change.tonerChangeId);
		}
	}

	public void deleteTonerChange(int tonerChangeId) throws Exception {
		write(c -> {
			// The toner id is read before the delete because the deletion record needs it. When no
			// row matches, nothing is recorded and nothing is deleted.
			for (Object tonerId : column(c, "SELECT tonerId FROM TonerChange WHERE tonerChangeId = ?", tonerChangeId)) {
				addDeleted(c, String.valueOf(tonerChangeId), (String) tonerId, "TonerChange", "");
			}
			return execute(c, "DELETE FROM TonerChange WHERE tonerChangeId = ?", tonerChangeId);
		});
	}

	public void persistTonerChanges(NetworkDevice device) throws Exception {
		change(c -> {
			for (Toner toner : device.printDevice.toners) {
				for (TonerChange change : toner.tonerChanges) {
					saveChange(c, device, change);
				}
			}
		});
	}

	public void persistTonerChangeRequests(NetworkDevice device) throws Exception {
		change(c -> {
			for (Toner toner : device.printDevice.toners) {
				for (TonerChangeRequest request : toner.tonerChangeRequests) {
					request.deviceId = device.deviceId;
					save(c, request, "tonerChangeRequestId");
				}
			}
		});
	}

	// Reloads the changes of every toner of the device.
	public void loadTonerChangeSet(NetworkDevice device) throws Exception {
		look(c -> {
			for (Toner toner : device.printDevice.toners) {
				// The in-memory list is replaced rather than merged, in tonerChangeId order.
				toner.tonerChanges.clear();
				toner.tonerChanges.addAll(select(c, TonerChange::new, "SELECT * FROM TonerChange WHERE tonerId = ? ORDER BY tonerChangeId", toner.tonerId));
			}
		});
	}

	public void loadTonerOrderSet(NetworkDevice device, Toner toner) throws Exception {
		look(c -> {
			// The in-memory orders are replaced by the stored ones, in no set order.
			toner.tonerOrders.clear();
			toner.tonerOrders.addAll(select(c, TonerOrder::new, "SELECT * FROM TonerOrder WHERE tonerId = ?", toner.tonerId));
		});
	}

	public void persistTonerOrder(NetworkDevice device, TonerOrder order) throws Exception {
		change(c -> saveOrder(c, device, order));
	}

	// sync (true when a sync delivers the order) changes nothing in how it is stored
	public void persistTonerOrder(TonerOrder order, boolean sync) throws Exception {
		// A null device keeps whatever deviceId the order already carries.
		persistTonerOrder(null, order);
	}

	public TonerOrder getTonerOrder(String tonerOrderId) throws Exception {
		return read(c -> first(c, TonerOrder::new, "SELECT * FROM TonerOrder WHERE tonerOrderId = ?", tonerOrderId));
	}

	public void deleteTonerOrder(TonerOrder order) throws Exception {
		if (order != null) {
			write(c -> {
				addDeleted(c, order.tonerOrderId, order.tonerId, "TonerOrder", "");
				return execute(c, "DELETE FROM TonerOrder WHERE tonerOrderId = ?", order.tonerOrderId);
			});
		}
	}

	// The counter row with its vendor counter row; callers pass false, false.
	public PrintCounter getPrintCounter(int counterId, boolean b1, boolean b2) throws Exception {
		return read(c -> {
			PrintCounter counter = first(c, PrintCounter::new, "SELECT * FROM PrintCounter WHERE counterId = ?", counterId);
			if (counter != null) {
				// tCounter stays null when no TCounterRow is stored for the counter.
				counter.tCounter = first(c, TCounterRow::new, "SELECT * FROM TCounterRow WHERE counterId = ?", counterId);
			}
			return counter;
		});
	}

	public void persistSupplyPart(SupplyPart part) throws Exception {
		if (part != null) {
			// A null part stores nothing.
			change(c -> save(c, part, "partId"));
		}
	}

	public void deletePart(SupplyPart part) throws Exception {
		write(c -> {
			// The deletion is recorded before the row is removed, both in one transaction.
			addDeleted(c, part.partId, "", "SupplyPart", "");
			return execute(c, "DELETE FROM SupplyPart WHERE partId = ?", part.partId);
		});
	}

	public void persistTCounterName(TCounter counter) throws Exception {
		// Saving with key counterId fills in a missing id first.
		change(c -> save(c, counter, "counterId"));
	}

	public void persistTicket(Ticket ticket, boolean sync) throws Exception {
		change(c -> {
			// A ticket without an id gets a UUID through updateTicketId before the merge.
			if (unset(ticket.ticketId)) {
				ticket.updateTicketId(StringUtils.getUUDIString());
			}
			merge(c, ticket, "ticketId");
		});
	}

	public Ticket getTicket(String ticketId) throws Exception {
		return read(c -> first(c, Ticket::new, "SELECT * FROM Ticket WHERE ticketId = ?", ticketId));
	}

	public DeviceEvent getEvent(String eventId) throws Exception {
		// Each event is created with the agent id before StoreMapper fills it.
		return read(c -> first(c, () -> new DeviceEvent(handlers.getAgentId()), "SELECT * FROM DeviceEvent WHERE eventId = ?", eventId));
	}

	public void persistEvent(DeviceEvent event, boolean sync) throws Exception {
		change(c -> save(c, event, "eventId"));
	}

	// Contacts and logins live in the contact handler's files; the store records their deletion.
	public void deleteContact(Recipient recipient) throws Exception {
		// Writes only a deletion record, in its own transaction.
		addDeletedItem(recipient.contactId, "", "Recipient", "");
	}

	public void deleteLogin(UserLogin login) throws Exception {
		addDeletedItem(login.userId, "", "UserLogin", "");
	}

	public ObjectChangesList getObjectChanges() throws Exception {
		ObjectChangesList list = new ObjectChangesList();
		// Returned oldest first by changeTimestamp.
		list.addAll(read(c -> select(c, ObjectChange::new, "SELECT * FROM ObjectChange ORDER BY changeTimestamp")));
		return list;
	}

	public void persistObjectChanges(ObjectChangesList changes) throws Exception {
		change(c -> {
			for (ObjectChange change : changes) {
				// Merged by changeId, so changes already stored are updated rather than
				// duplicated.
				merge(c, change, "changeId");
			}
		});
	}

	public void clearObjectChanges(String objectId) throws Exception {
		// Removes every record for objectId, whatever its className.
		write(c -> execute(c, "DELETE FROM ObjectChange WHERE objectId = ?", objectId));
	}

	public void addDeletedItem(String objectId, String objectId2, String className, String changedBy) throws Exception {
		change(c -> addDeleted(c, objectId, objectId2, className, changedBy));
	}

	// Closes the database, compacting it when the database config asks for it.
	public void shutdown() throws Exception {
		// Without a database config, the plain SHUTDOWN runs.
		boolean compact = handlers.getDatabaseConfig() != null && handlers.getDatabaseConfig().isCompactOnStop();
		// Holding the write lock keeps shutdown from closing the database in the middle of a write
		// transaction.
		synchronized (writeLock) {
			try {
				// SHUTDOWN runs on a pooled connection, and the finally block disposes of the pool
				// even when SHUTDOWN fails.
				read(c -> execute(c, compact ? "SHUTDOWN COMPACT" : "SHUTDOWN"));
			} finally {
				pool.dispose();
			}
		}
	}

	// ---- loading (for the device handler)

	// The devices with managed = managed, each with everything that hangs off it.
	public DeviceList loadDevices(boolean managed) throws Exception {
		DeviceList list = new DeviceList();
		look(c -> {
			// managed is bound as a query parameter, and each device loads its parts on the same
			// connection.
			for (NetworkDevice device : select(c, () -> new NetworkDevice(handlers.getAgentId()), "SELECT * FROM NetworkDevice WHERE managed = ?", managed)) {
				loadParts(c, device);
				list.add(device);
			}
		});
		return list;
	}

	// Replaces the device's print device with the stored one.
	public void loadDeviceParts(NetworkDevice device) throws Exception {
		look(c -> loadParts(c, device));
	}

	private void loadParts(Connection c, NetworkDevice device) throws Exception {
		String agentId = handlers.getAgentId();
		String id = device.deviceId;
		// The print device is rebuilt from scratch, so parts loaded earlier do not survive the
		// reload.
		device.printDevice = null;
		device.initPrintDevice();
		PrintDevice pd = device.printDevice;
		// the factories hand out the objects already in place, so absent rows leave their defaults
		first(c, () -> pd, "SELECT * FROM PrintDevice WHERE deviceId = ?", id);
		first(c, () -> pd.contract, "SELECT * FROM Contract WHERE deviceId = ?", id);
		first(c, () -> pd.console, "SELECT * FROM Console WHERE deviceId = ?", id);
		// The stored text is split at each newline; for example, Ready\nTray 1 empty gives two
		// lines. An empty or missing value leaves the console's default lines.
		for (Object lines : column(c, "SELECT displayLines FROM Console WHERE deviceId = ? AND displayLines <> ''", id))
			pd.console.displayLines = new ArrayList<String>(Arrays.asList(((String) lines).split("\n")));
		// Trays and covers load in index order and alerts in id order.
		pd.inputTrays.addAll(select(c, () -> new InputTray(agentId), "SELECT * FROM InputTray WHERE deviceId = ? ORDER BY trayIndex", id));
		pd.outputTrays.addAll(select(c, OutputTray::new, "SELECT * FROM OutputTray WHERE deviceId = ? ORDER BY trayIndex", id));
		pd.covers.addAll(select(c, Cover::new, "SELECT * FROM Cover WHERE deviceId = ? ORDER BY coverIndex", id));
		pd.alerts.addAll(select(c, () -> new DeviceAlert(device), "SELECT * FROM DeviceAlert WHERE deviceId = ? ORDER BY alertId", id));
		// the latest readout and the open (not cleared) period, total and contingent rows
		List<PrintCounter> counters = select(c, PrintCounter::new, "SELECT * FROM PrintCounter WHERE deviceId = ? AND counterType = ? ORDER BY counterId DESC LIMIT 1", id, CounterTypes.ReadOut.getValue());
		// Example: readouts 5 and 9 plus open rows 6 and 7 load in the order 9, 6, 7.
		counters.addAll(select(c, PrintCounter::new, "SELECT * FROM PrintCounter WHERE deviceId = ? AND counterType <> ? AND cleared IS NULL ORDER BY counterId", id, CounterTypes.ReadOut.getValue()));
		for (PrintCounter counter : counters) {
			// Each counter gets its TCounterRow, or null when none is stored.
			counter.tCounter = first(c, TCounterRow::new, "SELECT * FROM TCounterRow WHERE counterId = ?", counter.counterId);
			pd.counters.add(counter);
		}
		for (Toner toner : select(c, () -> new Toner(device, agentId), "SELECT * FROM Toner WHERE deviceId = ? ORDER BY tonerIndex", id)) {
			String level = "SELECT * FROM TonerLevel WHERE tonerId = ? AND tonerLevelType = ? ";
			// Only the newest normal level is loaded, not the level history.
			TonerLevel current = first(c, () -> new TonerLevel(agentId), level + "ORDER BY tonerLevelId DESC LIMIT 1", toner.tonerId, TonerLevelTypes.normal.getValue());
			if (current != null) {
				toner.tonerLevels.add(current);
			}
			// The held levels are the newest of their type not marked incCleared, or null when
			// there is none.
			toner.lastIncLevelIncrease = first(c, () -> new TonerLevel(agentId), level + "AND incCleared = FALSE ORDER BY tonerLevelId DESC LIMIT 1", toner.tonerId, TonerLevelTypes.incIncreaseLevel.getValue());
			toner.lastIncLevelDecrease = first(c, () -> new TonerLevel(agentId), level + "AND incCleared = FALSE ORDER BY tonerLevelId DESC LIMIT 1", toner.tonerId, TonerLevelTypes.incDecreaseLevel.getValue());
			toner.tonerOrders.addAll(select(c, TonerOrder::new, "SELECT * FROM TonerOrder WHERE tonerId = ?", toner.tonerId));
			toner.tonerChanges.addAll(select(c, TonerChange::new, "SELECT * FROM TonerChange WHERE tonerId = ? ORDER BY tonerChangeId", toner.tonerId));
			// Only the newest change request is kept.
			TonerChangeRequest request = first(c, TonerChangeRequest::new, "SELECT * FROM TonerChangeRequest WHERE tonerId = ? ORDER BY tonerChangeRequestId DESC LIMIT 1", toner.tonerId);
			if (request != null) {
				toner.tonerChangeRequests.add(request);
			}
			pd.toners.add(toner);
		}
		// Runs once every part is attached.
		device.setParent(device);
	}

	public GroupList loadDeviceGroups() throws Exception {
		GroupList list = new GroupList();
		look(c -> {
			// Groups load by name, and each gets the contract with no deviceId plus its IP ranges.
			for (DeviceGroup group : select(c, () -> new DeviceGroup(handlers.getAgentId()), "SELECT * FROM DeviceGroup ORDER BY groupName")) {
				first(c, () -> group.contract, "SELECT * FROM Contract WHERE deviceGroupId = ? AND COALESCE(deviceId, '') = ''", group.groupId);
				group.ipRanges.addAll(select(c, IpRange::new, "SELECT * FROM IpRange WHERE groupId = ?", group.groupId));
				list.add(group);
			}
		});
		return list;
	}

	public SupplyPartList loadSupplyParts() throws Exception {
		SupplyPartList list = new SupplyPartList();
		// Loaded in no set order.
		list.addAll(read(c -> select(c, SupplyPart::new, "SELECT * FROM SupplyPart")));
		return list;
	}

	public TCounterList loadTCounterNames() throws Exception {
		TCounterList list = new TCounterList(handlers.getAgentId());
		// Loaded ordered by counterName.
		list.addAll(read(c -> select(c, TCounter::new, "SELECT * FROM TCounter ORDER BY counterName")));
		return list;
	}

	// The agent's own contract: the one of no device and no group.
	public Contract loadSystemContract() throws Exception {
		// COALESCE treats null and empty ids alike. The method returns null when no such contract
		// exists, and only the first row is returned when several match.
		return read(c -> first(c, Contract::new, "SELECT * FROM Contract WHERE COALESCE(deviceId, '') = '' AND COALESCE(deviceGroupId, '') = ''"));
	}

	public void persistSystemContract(Contract contract) throws Exception {
		// No device or group id is set here, so the contract is stored with whatever ids it
		// carries.
		change(c -> saveContract(c, contract));
	}
}
