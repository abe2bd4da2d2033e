/*
 * Tests EventDispatchRunnable jobs selected by their second argument: delivering activity results
 * through a registry, turning an intent-sender failure into a result, notifying listener sets, and
 * passing a scroll percentage to a tabs callback. The registry maps request codes to keys and keys
 * to callbacks and pending results, and it tracks launched keys. The tests fill those maps
 * directly, then check what reached the callback or stayed pending.
 */
package app.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import activity.ActivityResults;
import activityresult.CallbackHolder;
import android.app.Instrumentation;
import android.content.IntentSender;
import android.os.Bundle;
import events.EventInvoker;
import events.ListenerEntry;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import listeners.ListenerEvent;
import listeners.ListenerHolder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import results.SynchronousResult;
import tabs.TabsCallback;

@RunWith(RobolectricTestRunner.class)
public class EventDispatchJobsTest {
    private final List<Object> got = new ArrayList<>();
    private final ActivityResults registry = new ActivityResults();

    /**
     * Links a request code to a key, a recording callback and a launched mark, which together let
     * a result reach got.
     */
    private void register(int requestCode, String key) {
        registry.requestCodeToKey.put(requestCode, key);
        registry.keyToCallback.put(key, new CallbackHolder(got::add));
        registry.launchedKeys.add(key);
    }

    @Test
    public void resultReachesItsCallbackOncePerLaunchOrIsKeptPending() {
        register(1, "pick");
        registry.requestCodeToKey.put(2, "later");
        registry.pendingResults.put("later", "raw");
        // Code 1 is delivered once, and the second result for it is dropped, since got holds only
        // "a". Code 2 has no callback, so its result is kept as pending. Code 3 maps to no key and
        // changes nothing.
        new EventDispatchRunnable(1, 2, registry, new SynchronousResult("a")).run();
        new EventDispatchRunnable(1, 2, registry, new SynchronousResult("again")).run();
        new EventDispatchRunnable(2, 2, registry, new SynchronousResult("b")).run();
        new EventDispatchRunnable(3, 2, registry, new SynchronousResult("unknown")).run();
        assertEquals(List.of("a"), got);
        // The raw entry for "later" leaves pendingResults, and the new result takes its place in
        // the parsed map.
        assertEquals(Map.of("later", "b"), registry.parsedPendingResults);
        assertTrue(registry.pendingResults.isEmpty());
    }

    @Test
    public void intentSenderFailureComesBackAsResultZero() {
        register(5, "sender");
        IntentSender.SendIntentException failure = new IntentSender.SendIntentException("gone");
        // Kind 3 takes an exception instead of a result; the callback should get result code 0
        // with the exception stored under the send-intent extra key.
        new EventDispatchRunnable(5, 3, registry, failure).run();
        Instrumentation.ActivityResult result = (Instrumentation.ActivityResult) got.get(0);
        assertEquals(0, result.getResultCode());
        assertSame(failure, result.getResultData().getSerializableExtra("androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION"));
    }

    @Test
    public void listenersNotReleasedGetTheEventAndItsFlag() {
        ListenerHolder live = new ListenerHolder("live");
        ListenerHolder released = new ListenerHolder("released");
        released.released = true;
        // Released holders are skipped; the live holder records flag 7 and is marked as needing an
        // iteration-finished event.
        new EventDispatchRunnable(7, 4, new CopyOnWriteArraySet<>(List.of(live, released)), (ListenerEvent) got::add).run();
        // Flag -1 still notifies the live holder but adds nothing to its flags, which stay {7}.
        new EventDispatchRunnable(-1, 4, new CopyOnWriteArraySet<>(List.of(live)), (ListenerEvent) got::add).run();
        assertEquals(List.of("live", "live"), got);
        assertEquals(Set.of(7), live.flags);
        assertTrue(live.needsIterationFinishedEvent);
        assertFalse(released.needsIterationFinishedEvent);

        ListenerEntry entry = new ListenerEntry("entry");
        ListenerEntry releasedEntry = new ListenerEntry("released entry");
        releasedEntry.released = true;
        // Kind 9 treats ListenerEntry sets the same way through an EventInvoker: only the
        // unreleased entry is invoked, so got grows to three.
        new EventDispatchRunnable(3, 9, new CopyOnWriteArraySet<>(List.of(entry, releasedEntry)), (EventInvoker) got::add).run();
        assertEquals("entry", got.get(2));
        assertEquals(3, got.size());
        assertEquals(Set.of(3), entry.flags);
        assertTrue(entry.needsIterationFinishedEvent);
        assertFalse(releasedEntry.needsIterationFinishedEvent);
    }

    @Test
    public void tabsCallbackGetsScrollPercentageAndExtras() {
        Bundle extras = new Bundle();
        // Kind 5 passes the percentage 40 and the same Bundle instance to the tabs callback.
        new EventDispatchRunnable(40, 5, (TabsCallback) (percent, bundle) -> got.add(percent + " " + (bundle == extras)), extras).run();
        assertEquals(List.of("40 true"), got);
    }
}
