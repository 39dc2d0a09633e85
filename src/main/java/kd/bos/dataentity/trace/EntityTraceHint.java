package kd.bos.dataentity.trace;

/**
 * 实体跟踪提示：创建跟踪段时的选项
 */
public final class EntityTraceHint {
	private static final EntityTraceHint DIS_LINK_APM = new EntityTraceHint(true);

	private final boolean disLinkAPM;

	private EntityTraceHint(boolean disLinkAPM) {
		this.disLinkAPM = disLinkAPM;
	}

	/** The hint for spans that stay local and are not linked to the application monitor. */
	public static EntityTraceHint getHintDisLinkAPM() {
		return DIS_LINK_APM;
	}

	public boolean isDisLinkAPM() {
		return disLinkAPM;
	}
}
