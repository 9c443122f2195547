package kd.bos.xdb.sharding.config;

/**
 * The sharding rule of a table. Sharding is off, so no table has one.
 */
public class ShardingConfig {
}
