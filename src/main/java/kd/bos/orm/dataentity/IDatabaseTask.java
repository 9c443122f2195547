package kd.bos.orm.dataentity;

/**
 * A write to run when a save commits; tasks run by ascending level.
 */
public interface IDatabaseTask {
	/** Runs the write; gives the rows affected. */
	int execute();

	/**
	 * Lower levels run first; ORM deletes and row shifts use negative levels.
	 */
	int getLevel();
}
