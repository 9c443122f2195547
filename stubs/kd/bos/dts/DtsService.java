/*
 * Stand-in for the data-sync (DTS) service: off until an entity is configured for sync; then it
 * receives the changed rows of that entity's writes and keeps the configured quick-search fields
 * of each entity in the full-text index stand-in.
 */
package kd.bos.dts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.fulltext.FullTextFactory;

public final class DtsService {
	/** A change as received: operation, table, per row its root entity key and values. */
	public static final class Message {
		public final String op, tableName;
		public final List<Object> entityKeys;
		public final List<Map<String, Object>> rows;

		Message(String op, String tableName, List<Object> entityKeys, List<Map<String, Object>> rows) {
			this.op = op;
			this.tableName = tableName;
			this.entityKeys = entityKeys;
			this.rows = rows;
		}
	}

	private static final Map<String, String> entities = new ConcurrentHashMap<>();
	private static final List<Message> received = Collections.synchronizedList(new ArrayList<>());
	private static final Map<String, Map<String, Object>> documents = new ConcurrentHashMap<>();

	private DtsService() {
	}

	/** Syncs the entity; quickSearchFields (comma separated property names) are indexed. */
	public static void configure(String entityNumber, String quickSearchFields) {
		entities.put(entityNumber.toLowerCase(Locale.ENGLISH), quickSearchFields == null ? "" : quickSearchFields);
	}

	/** Syncs nothing and forgets what was received. */
	public static void reset() {
		entities.clear();
		received.clear();
		documents.clear();
	}

	public static boolean isEnable() {
		return !entities.isEmpty();
	}

	public static boolean isConfigured(String entityNumber) {
		return entityNumber != null && entities.containsKey(entityNumber.toLowerCase(Locale.ENGLISH));
	}

	public static String getFields(String entityNumber) {
		return entityNumber == null ? null : entities.get(entityNumber.toLowerCase(Locale.ENGLISH));
	}

	public static List<Message> getReceived() {
		return new ArrayList<>(received);
	}

	/**
	 * Takes a change of a synced entity; rows with a root entity key update that entity's index
	 * document (locale rows, holding "localeid", give a text per locale), deletes remove it.
	 */
	public static void receive(String op, String entityNumber, String tableName, List<Object> entityKeys, List<Map<String, Object>> rows) {
		if (!isConfigured(entityNumber)) {
			return;
		}
		received.add(new Message(op, tableName, entityKeys, rows));
		List<String> fields = new ArrayList<>();
		for (String f : getFields(entityNumber).split(",")) {
			if (!f.trim().isEmpty()) {
				fields.add(f.trim());
			}
		}
		for (int i = 0; i < entityKeys.size(); i++) {
			if (entityKeys.get(i) == null) {
				continue;
			}
			String pk = entityKeys.get(i).toString(), docKey = entityNumber + "/" + pk;
			if ("DELETE".equals(op)) {
				documents.remove(docKey);
				FullTextFactory.remove(entityNumber, pk);
				continue;
			}
			Map<String, Object> doc = documents.computeIfAbsent(docKey, k -> new ConcurrentHashMap<>());
			Map<String, Object> row = rows.get(i);
			Object locale = row.get("localeid");
			for (String f : fields) {
				Object v = row.get(f);
				if (v == null) {
					continue;
				}
				if (locale != null) {
					Object texts = doc.get(f);
					Map<String, Object> m = texts instanceof Map ? new HashMap<>((Map<String, Object>) texts) : new HashMap<>();
					m.put(locale.toString(), v);
					doc.put(f, m);
				} else if (!(doc.get(f) instanceof Map)) {
					doc.put(f, v);
				}
			}
			FullTextFactory.index(entityNumber, pk, new HashMap<>(doc));
		}
	}
}
