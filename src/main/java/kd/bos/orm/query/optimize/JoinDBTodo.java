package kd.bos.orm.query.optimize;

/**
 * Hook run before every single query is executed; the databases joined here need no check.
 */
public class JoinDBTodo {
	/**
	 * The body is empty, so a call has no effect.
	 */
	public static void test() {
	}
}
