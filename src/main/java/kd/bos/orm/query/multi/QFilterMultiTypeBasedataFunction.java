/*
 * Rewrites a filter whose value is a MultiBaseDataFilterValue so that it targets the named
 * base-data entity directly. It also registers a left join from the join property to that entity's
 * id on the shared MultiQueryParameter. For an ordinary property filter, apply swaps the
 * join-property prefix for the base-data name, and convertValue then parses the string values into
 * the target property's Java type. A filter on the constant property "1" with an operator other
 * than ftlike or match instead has its string value parsed as an integer. Each call with a
 * multi-type value appends one more join to mp.joinFilters.
 */
package kd.bos.orm.query.multi;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;

import kd.bos.bundle.BosRes;
import kd.bos.orm.ORMHint;
import kd.bos.orm.query.EntityItemProperty;
import kd.bos.orm.query.MultiBaseDataFilterValue;
import kd.bos.orm.query.NoSuchPropertyException;
import kd.bos.orm.query.QContext;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;

public class QFilterMultiTypeBasedataFunction implements Function<QFilter, QFilter> {
	
	private MultiQueryParameter mp;
	
	private QContext ctx;
	
	/**
	 * Used for strings whose trimmed length is 10; dateTimeSdf handles every other length.
	 */
	private SimpleDateFormat dateSdf = new SimpleDateFormat("yyyy-MM-dd");
	
	private SimpleDateFormat dateTimeSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	public QFilterMultiTypeBasedataFunction(MultiQueryParameter mp, QContext ctx) {
		this.mp = mp;
		this.ctx = ctx;
	}

	@Override
	public QFilter apply(QFilter filter) {
		if(filter == null) {
			return filter;
		}
		Object value = filter.getValue();
		if(value instanceof MultiBaseDataFilterValue) {
			MultiBaseDataFilterValue multi = (MultiBaseDataFilterValue) value;
			String baseDataName = multi.getBaseDataName();
			if(StringUtils.isEmpty(baseDataName)) {
				throw new IllegalArgumentException("not declare basedtaname!");
			}
			String joinProperty = multi.getJoinProperty();
			String filterProperty = filter.getProperty(); 
			//对展开性质的字段进行转换和进行全量查询
			if(!"1".equalsIgnoreCase(filterProperty) || "ftlike".equalsIgnoreCase(filter.getCP()) || "match".equalsIgnoreCase(filter.getCP())) {
				// This assumes filterProperty starts with joinProperty. For example, joinProperty
				// "f", filterProperty "f.number" and base-data name "bd" give the new property
				// "bd.number".
				int index = joinProperty.length();
				filter.__setProperty(baseDataName + "" + filterProperty.substring(index));
				//类型转换
				convertValue(multi, filterProperty, index);
			}else if(multi.getValue() instanceof String ){
				//类型之间过滤(只有等值比较、不等值比较的时候；其余情况应该是字符型)
				multi.setValue(Integer.parseInt((String)multi.getValue()));
			}
			// The left join links the value of joinProperty to the base-data entity's id, so the
			// rewritten property can be resolved.
			QFilter join = QFilter.join(joinProperty, baseDataName + ".id", null, ORMHint.JoinHint.LEFT, true);
			QFilter[] newJoinFilters;
			int length = 1;
			// The existing joins are copied into an array one slot longer, with the new join last;
			// when no joins exist yet, a one-element array is used.
			if(mp.joinFilters != null) {
				length = mp.joinFilters.length + 1;
				newJoinFilters = new QFilter[length];
				for(int i = 0; i < mp.joinFilters.length; i++) {
					newJoinFilters[i] = mp.joinFilters[i];
				}
				newJoinFilters[length - 1] = join;
			} else {
				newJoinFilters = new QFilter[length];
				newJoinFilters[0] = join;
			}
			mp.joinFilters = newJoinFilters;
		}
		return filter;
	}

	@SuppressWarnings("unchecked")
	private void convertValue(MultiBaseDataFilterValue multi, String filterProperty, int index) {
		// The +1 skips the dot after the join property. For example, "f.group.number" with index 1
		// gives "group.number", which the split below turns into object "bd.group" and property
		// "number".
		String bdProperty = filterProperty.substring(index + 1);
		//如果存在引用基础资料的引用属性，可以自动修正多类型基础资料引用属性
		int dotIndex = bdProperty.lastIndexOf(".");
		String fullObjectName = multi.getBaseDataName();
		if(dotIndex != -1) {
			fullObjectName += "." + bdProperty.substring(0, dotIndex);
			bdProperty = bdProperty.substring(dotIndex + 1);
		}
		EntityItemProperty propertyItem = ctx.getEntityItem(fullObjectName).getPropertyItem(bdProperty);
		
		// The property lookup runs before the null check, so an unknown property throws even when
		// the value is null.
		if(propertyItem == null) {
			throw new NoSuchPropertyException(BosRes.get("bos-ormengine","EntityItem_0","{0}属性不存在或未设置字段:{1}", new Object[]{multi.getBaseDataName(), bdProperty}));
		}
		Class<?> propertyType = propertyItem.getPropertyType().getPropertyType();
		Object value = multi.getValue();
		if(value == null) {
			return;
		}
		// Collections and arrays are both replaced by a new ArrayList of converted elements, so an
		// array value ends up as a List.
		boolean isCollection = value instanceof Collection;
		if(isCollection) {
			Collection c = (Collection)value;
			Iterator iterator = c.iterator();
			List<Object> values = new ArrayList<>(c.size());
			while(iterator.hasNext()) {
				values.add(tranferValue(propertyType, iterator.next()));
			}
			multi.setValue(values);
		} else if(value.getClass().isArray()){
			int length = Array.getLength(value);
			List<Object> convertValue = new ArrayList<>(length);
			for(int i = 0; i < length; i++) {
				convertValue.add(tranferValue(propertyType, Array.get(value, i)));
			}
			multi.setValue(convertValue);
		} else {
			multi.setValue(tranferValue(propertyType, value));
		}
	}

	private Object tranferValue(Class<?> propertyType, Object value) {
		// Only strings are parsed; other values, and types not listed below, pass through
		// unchanged. Bad numbers throw NumberFormatException, char takes the first character, and
		// any text other than "true" becomes false.
		if(!(value instanceof String)) {
			return value;
		}
		if(propertyType == Long.class || propertyType == long.class){
			return Long.parseLong((String)value);
		}else if(propertyType == Integer.class || propertyType == int.class){
			return Integer.parseInt((String)value);
		}else if(propertyType == Byte.class || propertyType == byte.class){
			return Byte.parseByte((String)value);
		}else if(propertyType == Short.class || propertyType == short.class){
			return Short.parseShort((String)value);
		}else if(propertyType == Double.class || propertyType == double.class){
			return Double.parseDouble((String)value);
		}else if(propertyType == Character.class || propertyType == char.class){
			return ((String)value).charAt(0);
		}else if(propertyType == Boolean.class || propertyType == boolean.class){
			return Boolean.parseBoolean((String)value);
		}else if(propertyType == BigDecimal.class){
			return new BigDecimal((String)value);
		}else if(propertyType == Date.class || propertyType == Timestamp.class) {
			String dateStr = (String)value;
			Date returnDate = null;
			try {
				// The length test uses the trimmed string, but the untrimmed string is what gets
				// parsed; parse errors are rethrown unchecked.
				if(dateStr.trim().length() == 10) {
					returnDate = dateSdf.parse(dateStr);
				} else {
					returnDate = dateTimeSdf.parse(dateStr);
				}
			} catch (Exception e) {
				throw new RuntimeException(e.getMessage(), e);
			}
			// A Timestamp target gets a Timestamp built from the parsed epoch milliseconds; Date
			// targets get the parsed Date itself.
			return propertyType == Timestamp.class ? new Timestamp(returnDate.getTime()) : returnDate;
		} else {
			return value;
		}
	}
	
}
