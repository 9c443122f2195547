/*
 * Builds a row meta from the select fields and gives Algo an empty iterator over it.
 * createEmptyPeekingDataSet wraps that same empty set in a PeekingDataSet with an empty peeked-row
 * list.
 */
package kd.bos.orm.query.multi;

import java.util.ArrayList;
import java.util.Collections;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DataSetDataType;
import kd.bos.db.PeekingDataSet;

/**
 * Result of a query that is known to match nothing: no rows, one column per select field.
 */
public class EmptyDataSet {

	public static DataSet createEmptyDataSet(String algoKey, PropertyField[] fields) {
		Field[] fs = new Field[fields.length];
		for (int i = 0; i < fs.length; i++) {
			IDataEntityProperty dp = fields[i].getPeropertyType();
			// A reference column holds the referenced object's key, so it takes the type of that
			// type's primary key rather than a type of its own.
			if (dp instanceof IComplexProperty) {
				dp = ((IComplexProperty) dp).getComplexType().getPrimaryKey();
			}
			// A field without a property, or a complex type without a primary key, gets
			// UnknownType instead of failing.
			DataType dt = dp == null ? DataType.UnknownType : DataSetDataType.getDataType(dp.getPropertyType());
			fs[i] = new Field(fields[i].getAlias(), dt, true);
		}
		return Algo.create(algoKey).createDataSet(Collections.emptyIterator(), new RowMeta(fs));
	}

	public static PeekingDataSet createEmptyPeekingDataSet(String algoKey, PropertyField[] fields) {
		return new PeekingDataSet(algoKey, new ArrayList<>(0), createEmptyDataSet(algoKey, fields));
	}
}
