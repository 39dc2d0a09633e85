/*
 * Lists image resource directories; Gui is its only constant.
 */
package kd.bos.dataentity.resource;

/** 图片资源目录 */
public enum ImageDirectory {
	Gui
}
