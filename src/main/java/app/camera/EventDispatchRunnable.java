/*
 * Defers one of several event deliveries until an executor runs it, chosen by type. It can send a
 * capture event to a CaptureListener, a value and payload to a dispatcher, an activity result or
 * intent-sender failure to a result registry, a listener event to each live listener in a set, or
 * a scroll percentage to a tabs callback. The meaning of value depends on the type.
 */
package app.camera;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import activity.ActivityResults;
import activityresult.CallbackHolder;
import activityresult.ResultCallback;
import activityresult.ResultRegistry;
import cameracore.DispatchHolder;
import capture.CaptureListener;
import device.CaptureRequestInfo;
import dispatchers.EventTarget;
import events.EventInvoker;
import events.ListenerEntry;
import listeners.ListenerEvent;
import listeners.ListenerHolder;
import results.SynchronousResult;
import tabs.TabsCallback;

import java.util.concurrent.CopyOnWriteArraySet;

public final class EventDispatchRunnable implements Runnable
{
    public final int type;
    public final Object target;
    /**
     * Request code for types 2 and 3, event flag for type 4 and the default, scroll percentage for
     * type 5, and passed through for types 0 and 1.
     */
    public final int value;
    public final Object payload;

    public EventDispatchRunnable(final int value, final int type, final Object target, final Object payload) {
        this.type = type;
        this.target = target;
        this.value = value;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0: {
                final CaptureListener listener = (CaptureListener)this.target;
                final CaptureRequestInfo info = (CaptureRequestInfo)this.payload;
                listener.dispatch(RequestInfoAdapter.wrap(info), this.value);
                return;
            }
            case 1: {
                ((EventTarget)((DispatchHolder)this.target).dispatcher).handle(this.value, this.payload);
                return;
            }
            case 2: {
                final ResultRegistry registry = (ActivityResults)this.target;
                final Object result = ((SynchronousResult)this.payload).value;
                // An unknown request code maps to no key, and the result is dropped.
                final String key = (String)registry.requestCodeToKey.get(this.value);
                if (key != null) {
                    final CallbackHolder holder = (CallbackHolder)registry.keyToCallback.get(key);
                    // With no callback registered, the result, already parsed, is stored as the
                    // key's parsed pending result, and any raw pending result for it is removed.
                    if ((holder != null ? holder.callback : null) == null) {
                        registry.pendingResults.remove(key);
                        registry.parsedPendingResults.put(key, result);
                    }
                    else {
                        final ResultCallback callback = holder.callback;
                        // Removing the key returns true only when it was marked launched, so a
                        // result reaches the callback at most once per launch.
                        if (registry.launchedKeys.remove(key)) {
                            callback.onResult(result);
                        }
                    }
                }
                return;
            }
            case 3: {
                final ResultRegistry registry = (ActivityResults)this.target;
                final IntentSender.SendIntentException ex = (IntentSender.SendIntentException)this.payload;
                final Intent intent = new Intent()
                        .setAction("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST")
                        .putExtra("androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION", ex);
                // The exception travels inside the intent extra, so the registry handles it as an
                // ordinary result with result code 0.
                registry.dispatchResult(this.value, 0, intent);
                return;
            }
            case 4: {
                final CopyOnWriteArraySet set = (CopyOnWriteArraySet)this.target;
                final ListenerEvent event = (ListenerEvent)this.payload;
                // Iterating a CopyOnWriteArraySet walks a snapshot, so listeners added or removed
                // by event.invoke do not affect this pass.
                for (final ListenerHolder holder : (CopyOnWriteArraySet<ListenerHolder>)set) {
                    if (!holder.released) {
                        final int value = this.value;
                        // -1 means no event flag to record
                        if (value != -1) {
                            holder.flags.add(value);
                        }
                        // Set for every live listener reached, even when no flag was recorded.
                        holder.needsIterationFinishedEvent = true;
                        event.invoke(holder.listener);
                    }
                }
                return;
            }
            case 5: {
                final TabsCallback callback = (TabsCallback)this.target;
                final Bundle bundle = (Bundle)this.payload;
                callback.onGreatestScrollPercentageIncreased(this.value, bundle);
                return;
            }
            default: {
                final CopyOnWriteArraySet set = (CopyOnWriteArraySet)this.target;
                final EventInvoker invoker = (EventInvoker)this.payload;
                // Same walk as type 4, with an EventInvoker in place of a ListenerEvent.
                for (final ListenerEntry entry : (CopyOnWriteArraySet<ListenerEntry>)set) {
                    if (!entry.released) {
                        final int value = this.value;
                        if (value != -1) {
                            entry.flags.add(value);
                        }
                        entry.needsIterationFinishedEvent = true;
                        invoker.invoke(entry.listener);
                    }
                }
                return;
            }
        }
    }

    /**
     * Shortcut for type 0: run wraps info with RequestInfoAdapter.wrap before dispatching it with
     * value.
     */
    public EventDispatchRunnable(final CaptureListener listener, final RequestInfoAdapter adapter, final CaptureRequestInfo info, final int value) {
        this.type = 0;
        this.target = listener;
        this.payload = info;
        this.value = value;
    }
}
