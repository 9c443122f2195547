package kd.bos.orm.query.hugein;

/**
 * Resources a query holds while it runs (temp tables, sharding hints): onQueried() ends what is
 * only needed to run the SQL, close() releases the rest.
 */
public interface AutoRelease extends AutoCloseable {
	@Override
	void close();

	/**
	 * Ends only what running the SQL needed; the rows may still be read after it, and close()
	 * releases the rest.
	 */
	void onQueried();
}
