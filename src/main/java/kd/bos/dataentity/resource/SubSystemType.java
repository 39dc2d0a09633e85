/*
 * Lists the subsystem types; BOS is the only constant declared.
 */
package kd.bos.dataentity.resource;

/** 子系统类型 */
public enum SubSystemType {
	BOS
}
