/*
 * Stand-in for the Mule IDE's event bus: listeners registered per event type, called in
 * registration order on the posting thread. A listener that throws does not stop the others.
 */
package org.mule.tooling.utils.eventbus;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class EventBus {

	private final Map<EventType<?>, List<IEventHandler>> listeners = new ConcurrentHashMap<>();

	public void registerListener(EventType<?> type, IEventHandler handler) {
		listeners.computeIfAbsent(type, t -> new CopyOnWriteArrayList<>()).add(handler);
	}

	public void unRegisterListener(EventType<?> type, IEventHandler handler) {
		List<IEventHandler> list = listeners.get(type);
		if (list != null) list.remove(handler);
	}

	@SuppressWarnings("unchecked")
	public <T extends IEventHandler> void fireEvent(EventType<T> type, Consumer<T> call) {
		for (IEventHandler handler : listeners.getOrDefault(type, List.of())) {
			try {
				call.accept((T) handler);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}
}
