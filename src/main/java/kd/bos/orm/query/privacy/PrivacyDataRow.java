/*
 * Builds a row from a copy of another row's values and puts the privacy data centre's values into
 * the privacy columns. The centre's values are keyed by column name, and each goes to the position
 * the row meta gives for its TempField alias.
 */
package kd.bos.orm.query.privacy;

import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.ArrayRow;

/**
 * A row whose privacy columns show the values kept by the privacy data centre.
 */
public class PrivacyDataRow extends ArrayRow {
	public PrivacyDataRow(Row origin, RowMeta rowMeta, Map<String, Object> privacyValues, Map<String, TempField> columnToField) {
		super(rowMeta, values(origin, rowMeta, privacyValues, columnToField));
	}

	private static Object[] values(Row origin, RowMeta rowMeta, Map<String, Object> privacyValues, Map<String, TempField> columnToField) {
		Object[] values = ArrayRow.values(origin).clone();
		for (Map.Entry<String, TempField> e : columnToField.entrySet()) {
			int i = rowMeta.getFieldIndex(e.getValue().getAlias(), false);
			// A column missing from the meta or from the centre's values keeps the origin's value.
			if (i >= 0 && privacyValues.containsKey(e.getKey())) {
				values[i] = privacyValues.get(e.getKey());
			}
		}
		return values;
	}
}
