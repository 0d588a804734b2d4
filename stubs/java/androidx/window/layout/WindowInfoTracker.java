// Stand-in for androidx.window (not served here): the device's fold posture is a host these
// machines lack. The tracker holds one posture for the device, none (no folding feature) until a
// test's own call to setFoldingState sets one, and delivers the layout to each listener when it is
// added and whenever the posture changes.
package androidx.window.layout;

import android.content.Context;

import androidx.core.util.Consumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class WindowInfoTracker {

    public static final Companion Companion = new Companion();

    private static final WindowInfoTracker INSTANCE = new WindowInfoTracker();

    private FoldingFeature.State state;
    private final Map<Consumer<WindowLayoutInfo>, Executor> listeners = new LinkedHashMap<>();

    public static final class Companion {
        public WindowInfoTracker getOrCreate(Context context) {
            return INSTANCE;
        }
    }

    /** For tests only: the device's posture; null for a device without a folding feature. */
    public static void setFoldingState(FoldingFeature.State newState) {
        synchronized (INSTANCE) {
            if (newState == INSTANCE.state)
                return;
            INSTANCE.state = newState;
            for (Map.Entry<Consumer<WindowLayoutInfo>, Executor> e : INSTANCE.listeners.entrySet())
                INSTANCE.deliver(e.getValue(), e.getKey());
        }
    }

    public synchronized void addListener(Executor executor, Consumer<WindowLayoutInfo> consumer) {
        listeners.put(consumer, executor);
        deliver(executor, consumer);
    }

    public synchronized void removeListener(Consumer<WindowLayoutInfo> consumer) {
        listeners.remove(consumer);
    }

    private void deliver(Executor executor, Consumer<WindowLayoutInfo> consumer) {
        final FoldingFeature.State current = state;
        List<DisplayFeature> features = new ArrayList<>();
        if (current != null)
            features.add((FoldingFeature) () -> current);
        final WindowLayoutInfo info = new WindowLayoutInfo(Collections.unmodifiableList(features));
        executor.execute(() -> consumer.accept(info));
    }
}
