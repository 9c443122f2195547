package kd.bos.dataentity.metadata;

/**
 * The property that receives the modifying user on save.
 */
public interface IModifierProperty extends ISimpleProperty {
}
