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

class r implements Subscriber, Publisher {

  private final Map<Class<?>, ConcurrentHashMap<EventHandler<Object>, Executor>> a =
      new HashMap<>();
  private Queue<Event<?>> b = new ArrayDeque<>();

  private final Executor c;

  r(Executor executor) {
    this.c = executor;
  }

  private synchronized Set<Map.Entry<EventHandler<Object>, Executor>> b(Event<?> event) {
    Map<EventHandler<Object>, Executor> subscribers = a.get(event.getType());
    return subscribers == null
        ? Collections.<Map.Entry<EventHandler<Object>, Executor>>emptySet()
        : subscribers.entrySet();
  }

  // Publishes the events queued before this method was first called
  void a() {
    Queue<Event<?>> pending = null;
    synchronized (this) {
      if (b != null) {
        pending = b;
        b = null;
      }
    }

    if (pending != null) {
      for (Event<?> event : pending) {
        publish(event);
      }
    }
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  public void publish(Event<?> event) {
    Preconditions.checkNotNull(event);
    synchronized (this) {
      if (b != null) {
        b.add(event);
        return;
      }
    }

    for (Map.Entry<EventHandler<Object>, Executor> entry : b(event)) {
      entry.getValue().execute(() -> ((EventHandler) entry.getKey()).handle(event));
    }
  }

  @Override
  public <T> void subscribe(Class<T> type, EventHandler<? super T> handler) {
    subscribe(type, c, handler);
  }

  @SuppressWarnings("unchecked")
  @Override
  public synchronized <T> void subscribe(
      Class<T> type, Executor executor, EventHandler<? super T> handler) {
    Preconditions.checkNotNull(type);
    Preconditions.checkNotNull(handler);
    Preconditions.checkNotNull(executor);
    if (!a.containsKey(type)) {
      a.put(type, new ConcurrentHashMap<EventHandler<Object>, Executor>());
    }
    ConcurrentHashMap<EventHandler<Object>, Executor> handlers = a.get(type);
    handlers.put((EventHandler<Object>) handler, executor);
  }

  @Override
  public synchronized <T> void unsubscribe(Class<T> type, EventHandler<? super T> handler) {
    Preconditions.checkNotNull(type);
    Preconditions.checkNotNull(handler);
    ConcurrentHashMap<EventHandler<Object>, Executor> handlers = a.get(type);
    if (handlers == null) {
      return;
    }
    handlers.remove(handler);
    if (handlers.isEmpty()) {
      a.remove(type);
    }
  }

}
