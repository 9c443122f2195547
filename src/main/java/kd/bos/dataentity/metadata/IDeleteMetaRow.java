package kd.bos.dataentity.metadata;

/**
 * A row to delete, by primary key.
 */
public interface IDeleteMetaRow {
	Object getOid();
}
