/*
 * Stand-in for the AndroidEventBus library (org.simple.eventbus), written from the app's calls:
 * register/unregister objects and post events by tag to their @Subscriber methods.
 */
package org.simple.eventbus;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Event bus: register(obj) collects obj's methods annotated with @Subscriber (also private and
 * inherited ones) that take one parameter; post(event, tag) calls every registered method with
 * that tag whose parameter type accepts the event, on the thread its mode asks for.
 */
public final class EventBus {

    /** Tag of subscribers that name none. */
    public static final String DEFAULT_TAG = "default_tag";

    private static final String TAG = "EventBus";

    private static volatile EventBus defaultBus;

    private final List<Subscription> subscriptions = new CopyOnWriteArrayList<Subscription>();
    private final ExecutorService asyncExecutor = Executors.newCachedThreadPool();
    private Handler mainHandler;

    /** One subscriber method of one registered object. */
    private static final class Subscription {
        final Object target;
        final Method method;
        final String tag;
        final Class<?> eventType;
        final ThreadMode mode;

        Subscription(Object target, Method method, Subscriber s) {
            this.target = target;
            this.method = method;
            this.tag = s.tag();
            this.eventType = box(method.getParameterTypes()[0]);
            this.mode = s.mode();
        }
    }

    public static EventBus getDefault() {
        if (defaultBus == null) {
            synchronized (EventBus.class) {
                if (defaultBus == null) {
                    defaultBus = new EventBus();
                }
            }
        }
        return defaultBus;
    }

    /** Adds the subscriber methods of obj; registering the same object again changes nothing. */
    public void register(Object obj) {
        if (obj == null) {
            return;
        }
        synchronized (subscriptions) {
            for (Subscription s : subscriptions) {
                if (s.target == obj) {
                    return;
                }
            }
            List<Subscription> found = new ArrayList<Subscription>();
            for (Class<?> c = obj.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                String name = c.getName();
                if (name.startsWith("android.") || name.startsWith("java.")) {
                    break;
                }
                for (Method m : c.getDeclaredMethods()) {
                    Subscriber s = m.getAnnotation(Subscriber.class);
                    if (s != null && m.getParameterTypes().length == 1) {
                        m.setAccessible(true);
                        found.add(new Subscription(obj, m, s));
                    }
                }
            }
            subscriptions.addAll(found);
        }
    }

    /** Removes every subscriber method of obj. */
    public void unregister(Object obj) {
        if (obj == null) {
            return;
        }
        synchronized (subscriptions) {
            List<Subscription> gone = new ArrayList<Subscription>();
            for (Subscription s : subscriptions) {
                if (s.target == obj) {
                    gone.add(s);
                }
            }
            subscriptions.removeAll(gone);
        }
    }

    /** Delivers event to the subscribers of tag whose parameter type accepts it. */
    public void post(Object event, String tag) {
        if (event == null) {
            return;
        }
        String t = tag == null ? DEFAULT_TAG : tag;
        for (final Subscription s : subscriptions) {
            if (!s.tag.equals(t) || !s.eventType.isInstance(event)) {
                continue;
            }
            deliver(s, event);
        }
    }

    private void deliver(final Subscription s, final Object event) {
        switch (s.mode) {
            case POST:
                invoke(s, event);
                break;
            case ASYNC:
                asyncExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        invoke(s, event);
                    }
                });
                break;
            case MAIN:
            default:
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    invoke(s, event);
                } else {
                    mainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            invoke(s, event);
                        }
                    });
                }
                break;
        }
    }

    private synchronized Handler mainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    private void invoke(Subscription s, Object event) {
        // A subscriber unregistered after the post was queued no longer receives it.
        if (!subscriptions.contains(s)) {
            return;
        }
        try {
            s.method.invoke(s.target, event);
        } catch (InvocationTargetException e) {
            Log.e(TAG, "subscriber " + s.method + " failed", e.getCause());
        } catch (IllegalAccessException e) {
            Log.e(TAG, "subscriber " + s.method + " not callable", e);
        }
    }

    private static Class<?> box(Class<?> c) {
        if (!c.isPrimitive()) {
            return c;
        }
        if (c == int.class) {
            return Integer.class;
        } else if (c == long.class) {
            return Long.class;
        } else if (c == boolean.class) {
            return Boolean.class;
        } else if (c == double.class) {
            return Double.class;
        } else if (c == float.class) {
            return Float.class;
        } else if (c == short.class) {
            return Short.class;
        } else if (c == byte.class) {
            return Byte.class;
        }
        return Character.class;
    }
}
