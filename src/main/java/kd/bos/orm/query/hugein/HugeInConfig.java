/*
 * Exposes the settings that decide whether a large IN list in a query is rewritten and which
 * rewrite is used. Each value is read from HugeInConfig4DB, and that class's option enum is mapped
 * onto the local OptType.
 */
package kd.bos.orm.query.hugein;

import kd.bos.bundle.BosRes;
import kd.bos.db.HugeInConfig4DB;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * 对查询过程中的最大in进行优化的配置。
 */
public class HugeInConfig {

	/**
	 * Strategy for rewriting a large IN list. Each constant carries a short string id that from()
	 * matches against.
	 */
	public enum OptType {
		/**
		 * 临时表方式
		 */
		temp_table("temp"),

		/**
		 * 分批SQL
		 */
		split_in("split");

		private String id;

		OptType(String id) {
			this.id = id;
		}

		/**
		 * Only the exact id "split" yields split_in. Any other id, including null or a different
		 * case, falls back to temp_table.
		 */
		public static OptType from(String id) {
			if (split_in.id.equals(id)) {
				return split_in;
			}
			// 默认
			return temp_table;
		}
	}

	/**
	 * 阈值
	 */
	public static int inThreshold() {
		return HugeInConfig4DB.inThreshold();
	}

	/**
	 * in最大限制
	 */
	public static int inMaxSize() {
		return HugeInConfig4DB.inMaxSize();
	}

	/**
	 * 是否启用自动优化
	 */
	public static boolean isEnableOpt() {
		return HugeInConfig4DB.isEnableOpt();
	}

	/**
	 * 限制in的数量（抛异常）
	 */
	public static void limitInSize(int inSize) {
		// A maximum of zero or less turns the check off. For example, with a maximum of 1000, an
		// inSize of 1001 throws and 1000 passes.
		if (inMaxSize() > 0 && inSize > inMaxSize())
			throw new IllegalArgumentException(BosRes.get("bos-ormengine", "HugeInConfig_0", "in参数个数超限:{0}>{1}",
					inSize, inMaxSize()));
	}

	public static OptType getOptType() {
		HugeInConfig4DB.OptType org = HugeInConfig4DB.getOptType();
		// Each DB-level option maps to the local constant of the same name. Any other constant
		// raises KDException.
		switch (org) {
			case split_in:
				return OptType.split_in;
			case temp_table:
				return OptType.temp_table;
			default:
				throw new KDException(BosErrorCode.bOS, "Unknown opt type: " + org.name());
		}
	}

	/**
	 * db是否参数化
	 */
	public static boolean isParamWithSql() {
		return HugeInConfig4DB.isParamWithSql();
	}

}
