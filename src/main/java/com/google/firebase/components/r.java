package com.google.firebase.components;

import c.b.b.f.a_2;
import c.b.b.f.b_2;
import c.b.b.f.c_2;
import c.b.b.f.d_2;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

class r implements d_2, c_2 {

  private final Map<Class<?>, ConcurrentHashMap<b_2<Object>, Executor>> a =
      new HashMap<>();
  private Queue<a_2<?>> b = new ArrayDeque<>();

  private final Executor c;

  r(Executor executor) {
    this.c = executor;
  }

  private synchronized Set<Map.Entry<b_2<Object>, Executor>> b(a_2<?> event) {
    Map<b_2<Object>, Executor> subscribers = a.get(event.b());
    return subscribers == null
        ? Collections.<Map.Entry<b_2<Object>, Executor>>emptySet()
        : subscribers.entrySet();
  }

  // Publishes the events queued before this method was first called
  void a() {
    Queue<a_2<?>> pending = null;
    synchronized (this) {
      if (b != null) {
        pending = b;
        b = null;
      }
    }

    if (pending != null) {
      for (a_2<?> event : pending) {
        a(event);
      }
    }
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  public void a(a_2<?> event) {
    u.a(event);
    synchronized (this) {
      if (b != null) {
        b.add(event);
        return;
      }
    }

    for (Map.Entry<b_2<Object>, Executor> entry : b(event)) {
      entry.getValue().execute(() -> ((b_2) entry.getKey()).a(event));
    }
  }

  @Override
  public <T> void a(Class<T> type, b_2<? super T> handler) {
    a(type, c, handler);
  }

  @SuppressWarnings("unchecked")
  @Override
  public synchronized <T> void a(
      Class<T> type, Executor executor, b_2<? super T> handler) {
    u.a(type);
    u.a(handler);
    u.a(executor);
    if (!a.containsKey(type)) {
      a.put(type, new ConcurrentHashMap<b_2<Object>, Executor>());
    }
    ConcurrentHashMap<b_2<Object>, Executor> handlers = a.get(type);
    handlers.put((b_2<Object>) handler, executor);
  }

}
