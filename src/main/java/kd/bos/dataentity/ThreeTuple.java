/*
 * Holds three values in public, reassignable fields; equality stays identity-based.
 */
package kd.bos.dataentity;

/**
 * A triple of values.
 */
public class ThreeTuple<T1, T2, T3> {
	public T1 item1;
	public T2 item2;
	public T3 item3;

	public ThreeTuple(T1 item1, T2 item2, T3 item3) {
		this.item1 = item1;
		this.item2 = item2;
		this.item3 = item3;
	}
}
