/*
 * Holds published events in a queue until enablePublishingAndFlushPending is called, and
 * afterwards delivers each event at once to every handler subscribed to its exact type, on the
 * executor given for that handler. Subscriptions live in a map from event type to a concurrent map
 * of handler to executor. The outer map and the queue are guarded by the bus's own lock, while
 * delivery runs outside that lock.
 */
package com.google.firebase.components;

import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;
import com.google.firebase.events.Publisher;
import com.google.firebase.events.Subscriber;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

class QueuedEventBus implements Subscriber, Publisher {

  /**
   * Keyed by the exact event type: getHandlers looks up only event.getType(), so a handler
   * subscribed to a supertype never receives subtypes.
   */
  private final Map<Class<?>, ConcurrentHashMap<EventHandler<Object>, Executor>> handlerMap =
      new HashMap<>();
  /**
   * Non-null while publishing is off and events are being collected; null once publishing is on.
   */
  private Queue<Event<?>> pendingEvents = new ArrayDeque<>();

  private final Executor defaultExecutor;

  QueuedEventBus(Executor executor) {
    this.defaultExecutor = executor;
  }

  private synchronized Set<Map.Entry<EventHandler<Object>, Executor>> getHandlers(Event<?> event) {
    Map<EventHandler<Object>, Executor> subscribers = handlerMap.get(event.getType());
    // Returns the live entry set of the concurrent map, so publish can iterate it outside the lock
    // while handlers are added or removed.
    return subscribers == null
        ? Collections.<Map.Entry<EventHandler<Object>, Executor>>emptySet()
        : subscribers.entrySet();
  }

  // Publishes the events queued before this method was first called
  void enablePublishingAndFlushPending() {
    Queue<Event<?>> pending = null;
    synchronized (this) {
      if (pendingEvents != null) {
        pending = pendingEvents;
        // Setting the queue to null under the lock makes every later publish call deliver
        // directly. A second call finds null and does nothing.
        pendingEvents = null;
      }
    }

    if (pending != null) {
      for (Event<?> event : pending) {
        // Events are sent in the order they were queued, to the handlers subscribed at flush time,
        // not at publish time.
        publish(event);
      }
    }
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  public void publish(Event<?> event) {
    Preconditions.checkNotNull(event);
    synchronized (this) {
      if (pendingEvents != null) {
        pendingEvents.add(event);
        return;
      }
    }

    for (Map.Entry<EventHandler<Object>, Executor> entry : getHandlers(event)) {
      // Each handler runs on its own executor, and publish does not wait for any of them to
      // finish.
      entry.getValue().execute(() -> ((EventHandler) entry.getKey()).handle(event));
    }
  }

  @Override
  public <T> void subscribe(Class<T> type, EventHandler<? super T> handler) {
    subscribe(type, defaultExecutor, handler);
  }

  @SuppressWarnings("unchecked")
  @Override
  public synchronized <T> void subscribe(
      Class<T> type, Executor executor, EventHandler<? super T> handler) {
    Preconditions.checkNotNull(type);
    Preconditions.checkNotNull(handler);
    Preconditions.checkNotNull(executor);
    if (!handlerMap.containsKey(type)) {
      handlerMap.put(type, new ConcurrentHashMap<EventHandler<Object>, Executor>());
    }
    ConcurrentHashMap<EventHandler<Object>, Executor> handlers = handlerMap.get(type);
    // Subscribing the same handler again replaces its executor, so a handler is held at most once
    // per type.
    handlers.put((EventHandler<Object>) handler, executor);
  }

  @Override
  public synchronized <T> void unsubscribe(Class<T> type, EventHandler<? super T> handler) {
    Preconditions.checkNotNull(type);
    Preconditions.checkNotNull(handler);
    ConcurrentHashMap<EventHandler<Object>, Executor> handlers = handlerMap.get(type);
    if (handlers == null) {
      return;
    }
    handlers.remove(handler);
    // Empty per-type maps are dropped, so getHandlers falls back to the empty set for that type.
    if (handlers.isEmpty()) {
      handlerMap.remove(type);
    }
  }

}
