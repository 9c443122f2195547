/*
 * Declares the ORM's tunable settings as typed items, each pairing a configuration key with a
 * default value and a description. Callers read a setting through the getter that matches the
 * item's type parameter. That getter passes the key and the default to ConfigurationUtil on every
 * call, so no value is cached here. Each getter casts the default to its own type, so only the
 * matching getter should be used: getLong on an Integer item fails with a ClassCastException.
 */
package kd.bos.orm.config;

import kd.bos.util.ConfigurationUtil;

public class ORMConfig {
	public static final ORMConfigItem<Boolean> FUZZY_QUERY_SUPPORT_SPECIAL_CHAR=new ORMConfigItem<>("orm.opt.support.special.char",false,"ORM fuzzy query support special character. E.g. _ \\");

	public static final ORMConfigItem<Boolean> AGGREGATE_BY_SQL=new ORMConfigItem<>("orm.aggregate.samedb.bysql",true,"ORM aggregate query only use dataSet mode");

	public static final ORMConfigItem<Boolean> AGGREGATE_CROSSDB_BY_SQL=new ORMConfigItem<>("orm.aggregate.crossdb.bysql",true,"ORM aggregate query only use dataSet mode");

	public static final ORMConfigItem<Boolean> AGGREGATE_INMEMORY = new ORMConfigItem<>("orm.aggregate.inmemoery",
			true, "ORM aggregate query only use dataSet mode");

	public static final ORMConfigItem<Boolean> PRIVACY_ENABLE=new ORMConfigItem<>("orm.opt.privacy.enable",true,"enc or dec from privacy center \\");

	/**
	 * Integer items such as this one must be read with getInt, because getLong's cast of an
	 * Integer default to Long throws.
	 */
	public static final ORMConfigItem<Integer> INNER_JOIN_IN_SIZE=new ORMConfigItem<>("orm.opt.innerjoin.in.size",500,"inner join in size \\");

	public static final ORMConfigItem<Boolean> CROSSDBOR_CROSSSCHEMA=new ORMConfigItem<>("orm.opt.crossdbor.crossschema",true,"crossdbor  crossschema\\");

	public static final ORMConfigItem<Boolean> ENALBE_CROSSDB_OR=new ORMConfigItem<>("orm.enable.crossdbor",true,"crossdbor  crossschema\\");

	public static final ORMConfigItem<Boolean> LOG_RECORD=new ORMConfigItem<>("orm.enable.log.record",false,"crossdbor  crossschema\\");

	public static final ORMConfigItem<String> ESCAPE_CHARS=new ORMConfigItem<>("orm.escape.chars","","ORM support escape chars");

	public static final ORMConfigItem<Boolean> REPLACE_EXTEND=new ORMConfigItem<>("orm.optimize.replaceextend",true,"ORM support escape chars");

	public static final ORMConfigItem<Boolean> ENABLE_OPTIMIZE_EXTEND_MAINTABLE=new ORMConfigItem<>("orm.optimize.extendmaintable",true,"orm.optimize.extendmaintable");

	public static final ORMConfigItem<Boolean> ALIAS_NEW=new ORMConfigItem<>("orm.opt.in.aliasnew.enable",true,"ORM in aliasnew enable");

	/**
	 * Both maximum sizes are Integer items, so getInt is the matching getter; 10000000 still fits
	 * easily within int range.
	 */
	public static final ORMConfigItem<Integer> AGGREGATE_LONGPRIMARY_MAXSIZE=new ORMConfigItem<>("orm.opt.aggregate.longprimary.maxsize",10000000,"ORM aggregate size");
	public static final ORMConfigItem<Integer> AGGREGATE_STRINGPRIMARY_MAXSIZE=new ORMConfigItem<>("orm.opt.aggregate.stringprimary.maxsize",4000000,"ORM aggregate size");

	public static final ORMConfigItem<Boolean> NOTEQUAL_ENABLE=new ORMConfigItem<>("orm.opt.notequal.enable",true,"ORM not equal tranfer enable");

	public static final ORMConfigItem<Boolean> NOTEQUAL_SAMEDBMERGE_ENABLE=new ORMConfigItem<>("orm.opt.notequal.samedbmerge.enable",true,"ORM not equal samedbmerge tranfer enable");

	public static final ORMConfigItem<Boolean> NOTEQUAL_OPT_PRIMARYKEY = new ORMConfigItem<>(
			"orm.opt.notequal.optprimarykey.enable", true, "ORM support escape chars");

	public static final ORMConfigItem<Boolean> OPTIMIZE_ON_COST=new ORMConfigItem<>("orm.opt.on.cost",false,"ORM support escape chars");

	public static final ORMConfigItem<Integer> OPTIMIZE_ON_COST_CACHESIZE  = new ORMConfigItem<>("orm.opt.on.cost.cachesize",
			20000, "ORM support escape chars");

	public static final ORMConfigItem<Boolean> OPTIMIZE_ON_COST_JUDGEFILTER  = new ORMConfigItem<>("orm.opt.on.cost.judgefilter",
			false, "ORM support escape chars");

	public static final ORMConfigItem<Boolean> TEMP_CROSSOR_PK = new ORMConfigItem<>(
			"orm.enable.crossdbor.pk", true, "ORM crossor get pk");

	/**
	 * Immutable holder for one setting. The type parameter only records which getter is meant,
	 * since the values themselves come from ConfigurationUtil.
	 */
	public static class ORMConfigItem<T>{
		private final String key;
		private final T defaultValue;
		private final String description;

		/**
		 * Stores the arguments as given, with no checks, so a null default reaches
		 * ConfigurationUtil unchanged.
		 */
		public ORMConfigItem(String key,T defaultValue,String description) {
			this.key=key;
			this.defaultValue=defaultValue;
			this.description=description;
		}

		/**
		 * The (Integer) cast runs before any lookup, so an item declared with another type fails
		 * here with a ClassCastException.
		 */
		public int getInt(){
			return ConfigurationUtil.getInteger(key,(Integer) defaultValue);
		}

		public long getLong(){
			return ConfigurationUtil.getLong(key,(Long) defaultValue);
		}

		public String getString(){
			return ConfigurationUtil.getString(key,(String)defaultValue);
		}

		public boolean getBoolean(){
			return ConfigurationUtil.getBoolean(key,(Boolean)defaultValue);
		}

		/**
		 * Shows the key, the default and the description, not the value currently configured; e.g.
		 * [orm.enable.crossdbor.pk=true,ORM crossor get pk].
		 */
		@Override
		public String toString() {
			return String.format("[%s=%s,%s]",key,defaultValue,description);
		}

		public String getKey() {
			return key;
		}
	}
}
