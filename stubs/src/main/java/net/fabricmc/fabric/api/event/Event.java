// Stand-in for the Fabric API (not served by a registry here): listeners of one event.
package net.fabricmc.fabric.api.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public final class Event<T> {
    private static final List<Event<?>> ALL = new ArrayList<>();
    private final List<T> listeners = new ArrayList<>();

    public Event() {
        ALL.add(this);
    }

    public void register(T listener) {
        listeners.add(listener);
    }

    /** Calls every listener, in the order they registered. */
    public void fire(Consumer<T> call) {
        listeners.forEach(call);
    }

    /** Forgets the listeners of every event, for a new server in the same JVM. */
    public static void clearAll() {
        ALL.forEach(event -> event.listeners.clear());
    }
}
