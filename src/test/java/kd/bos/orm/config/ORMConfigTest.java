/*
 * Checks that ORMConfig entries follow the shared configuration on every read, so setting a key
 * changes what getInt and getBoolean return at once.
 */
package kd.bos.orm.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.util.ConfigurationUtil;

class ORMConfigTest {
	@Test
	void followsConfigurationChanges() {
		String key = ORMConfig.INNER_JOIN_IN_SIZE.getKey();
		assertEquals(500, ORMConfig.INNER_JOIN_IN_SIZE.getInt());
		ConfigurationUtil.set(key, "42");
		try {
			assertEquals(42, ORMConfig.INNER_JOIN_IN_SIZE.getInt());
			assertEquals(false, ORMConfig.OPTIMIZE_ON_COST.getBoolean());
			ConfigurationUtil.set(ORMConfig.OPTIMIZE_ON_COST.getKey(), "TRUE");
			assertEquals(true, ORMConfig.OPTIMIZE_ON_COST.getBoolean());
		} finally {
			// Setting both keys back to null in finally restores the defaults even when an
			// assertion fails, and the last check shows that 500 returns.
			ConfigurationUtil.set(key, null);
			ConfigurationUtil.set(ORMConfig.OPTIMIZE_ON_COST.getKey(), null);
		}
		assertEquals(500, ORMConfig.INNER_JOIN_IN_SIZE.getInt());
	}
}
