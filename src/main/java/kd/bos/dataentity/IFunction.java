package kd.bos.dataentity;

/**
 * A function from T to R.
 */
public interface IFunction<T, R> {
	/**
	 * It has a single abstract method, so a lambda can implement it.
	 */
	R apply(T t);
}
