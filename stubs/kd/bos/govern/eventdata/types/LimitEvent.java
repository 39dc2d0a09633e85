// Stand-in for the platform's limit event types: each kind of limit event is a singleton with its name.
package kd.bos.govern.eventdata.types;

public abstract class LimitEvent {
	private final String name;

	protected LimitEvent(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/** 组件限流事件 */
	public static final class ComponentLimitEvent extends LimitEvent {
		private static final ComponentLimitEvent INSTANCE = new ComponentLimitEvent();

		private ComponentLimitEvent() {
			super("ComponentLimitEvent");
		}

		public static ComponentLimitEvent getInstance() {
			return INSTANCE;
		}
	}
}
