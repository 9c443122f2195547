package kd.bos.orm.query;

import java.io.Serializable;

/**
 * Filter value for a multi-type basedata property: the concrete basedata entity, the path of the
 * property that holds the reference, and the value compared.
 */
public class MultiBaseDataFilterValue implements Serializable {
	private static final long serialVersionUID = 1L;
	private final String baseDataName;
	private final String joinProperty;
	/**
	 * Only the value is mutable, so a filter's compared value can change while the basedata and
	 * path stay fixed.
	 */
	private Object value;

	public MultiBaseDataFilterValue(String baseDataName, String joinProperty, Object value) {
		this.baseDataName = baseDataName;
		this.joinProperty = joinProperty;
		this.value = value;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public String getBaseDataName() {
		return baseDataName;
	}

	public String getJoinProperty() {
		return joinProperty;
	}

	@Override
	public String toString() {
		// For example "bd_x:org.id=100". When QFilter compiles, only the value is bound; the two
		// names are not used there.
		return baseDataName + ':' + joinProperty + '=' + value;
	}
}
