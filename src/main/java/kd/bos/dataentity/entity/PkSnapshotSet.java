/*
 * Serializable holder of PkSnapshot entries; the public list starts empty and is never null unless
 * someone reassigns it.
 */
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.sdk.annotation.SdkPublic;

/**
 * 实体的主键快照集合，每表一项
 */
@SdkPublic
public class PkSnapshotSet implements Serializable {
	private static final long serialVersionUID = 1L;

	public List<PkSnapshot> Snapshots = new ArrayList<>();
}
