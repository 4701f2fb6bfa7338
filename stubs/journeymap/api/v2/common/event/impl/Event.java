// Stand-in for JourneyMap API v2: Event, a list of subscribers by mod id.
package journeymap.api.v2.common.event.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Subscribers are only stored, and nothing here ever calls them. JourneyMap calls them when the
 * event fires.
 */
public class Event<T> {
    private record Subscriber<T>(String modId, Consumer<T> listener) {
    }

    private final List<Subscriber<T>> subscribers = new ArrayList<>();

    public void subscribe(String modId, Consumer<T> listener) {
        subscribers.add(new Subscriber<>(modId, listener));
    }
}
