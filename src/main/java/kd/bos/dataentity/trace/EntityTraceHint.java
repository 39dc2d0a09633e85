/*
 * Only one hint instance exists, and getHintDisLinkAPM hands it out, so hints can be compared by
 * identity.
 */
package kd.bos.dataentity.trace;

/**
 * 实体跟踪提示：创建跟踪段时的选项
 */
public final class EntityTraceHint {
	private static final EntityTraceHint DIS_LINK_APM = new EntityTraceHint();

	private EntityTraceHint() {
	}

	/**
	 * The hint for spans that stay local and are not linked to the application monitor; with no
	 * monitor here, every span is local.
	 */
	public static EntityTraceHint getHintDisLinkAPM() {
		return DIS_LINK_APM;
	}
}
