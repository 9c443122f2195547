package kd.bos.dataentity.metadata;

/**
 * The property that receives the modify time on save.
 */
public interface IModifyTimeProperty extends ISimpleProperty {
}
