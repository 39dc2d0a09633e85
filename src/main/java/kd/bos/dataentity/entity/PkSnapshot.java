/*
 * Plain serializable record with public fields: a table name and two arrays of key values read
 * from that table.
 */
package kd.bos.dataentity.entity;

import java.io.Serializable;

import kd.sdk.annotation.SdkPublic;

/**
 * 一张表在读取时的主键快照
 */
@SdkPublic
public class PkSnapshot implements Serializable {
	private static final long serialVersionUID = 1L;

	public String TableName;
	public Object[] Oids;
	public Object[] Opids;
}
