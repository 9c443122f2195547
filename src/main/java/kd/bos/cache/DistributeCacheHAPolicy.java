package kd.bos.cache;

/**
 * High-availability options of a distributed cache; the defaults apply.
 */
public class DistributeCacheHAPolicy {
}
