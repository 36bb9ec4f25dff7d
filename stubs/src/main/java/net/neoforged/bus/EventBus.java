// Stand-in for NeoForge's EventBus implementation; the host creates the mod bus with `new EventBus()`.
package net.neoforged.bus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;

/**
 * Listeners are kept sorted by priority (HIGHEST first), in registration order within a priority.
 * A canceled event skips the listeners that do not receive canceled events. Exceptions thrown by a
 * listener propagate out of {@link #post}. {@link #register} sees public methods only; registering the same
 * class or object again does nothing; no @SubscribeEvent method, a static/instance mismatch, or a listener
 * for an abstract event type throws IllegalArgumentException.
 * <p>
 * {@link #addListener(Consumer)} cannot read the event type of a lambda or method reference (they
 * carry no generic signature), so such a listener is offered every event; when the consumer's own
 * {@code accept} frame rejects it with a ClassCastException (the cast to its parameter type), the event
 * class is remembered as "not this listener's type". A ClassCastException thrown anywhere deeper (inside
 * the listener's body) propagates as usual.
 */
public class EventBus implements IEventBus {
    private record Listener(Class<?> type, EventPriority priority, boolean receiveCanceled,
                            Consumer<Object> action, Set<Class<?>> rejected) {
    }

    private final List<Listener> listeners = new ArrayList<>();
    private final Set<Object> registeredTargets = ConcurrentHashMap.newKeySet();

    public EventBus() {
    }

    @Override
    public void register(Object target) {
        if (registeredTargets.contains(target)) return; // registering the same class or object again does nothing
        boolean isClass = target instanceof Class<?>;
        Class<?> cls = isClass ? (Class<?>) target : target.getClass();
        int count = 0;
        for (Method method : cls.getMethods()) {
            SubscribeEvent subscribe = method.getAnnotation(SubscribeEvent.class);
            if (subscribe == null) continue;
            boolean isStatic = Modifier.isStatic(method.getModifiers());
            if (isStatic != isClass) {
                throw new IllegalArgumentException("Expected @SubscribeEvent method " + method + (isClass
                        ? " to be static, because register() was called with a class"
                        : " to not be static, because register() was called with an instance"));
            }
            Class<?>[] params = method.getParameterTypes();
            if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                throw new IllegalArgumentException("Method " + method
                        + " has @SubscribeEvent annotation, but requires exactly one argument that is an Event");
            }
            method.setAccessible(true);
            Object receiver = isClass ? null : target;
            add(params[0], subscribe.priority(), subscribe.receiveCanceled(), event -> invoke(method, receiver, event));
            count++;
        }
        if (count == 0) {
            throw new IllegalArgumentException(cls + " has no @SubscribeEvent methods, but register was called anyway.");
        }
        registeredTargets.add(target);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Consumer<T> listener) {
        // NeoForge resolves a lambda's event type with TypeTools, while here the listener is
        // offered every event instead.
        add(null, EventPriority.NORMAL, false, (Consumer<Object>) (Consumer<?>) listener);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Class<T> eventType, Consumer<T> listener) {
        add(eventType, EventPriority.NORMAL, false, (Consumer<Object>) (Consumer<?>) listener);
    }

    @Override
    public <T extends Event> T post(T event) {
        List<Listener> snapshot;
        synchronized (listeners) {
            snapshot = new ArrayList<>(listeners);
        }
        for (Listener listener : snapshot) {
            if (!listener.receiveCanceled() && event instanceof ICancellableEvent c && c.isCanceled()) continue;
            if (listener.type() != null) {
                if (listener.type().isInstance(event)) listener.action().accept(event);
            } else if (!listener.rejected().contains(event.getClass())) {
                offer(listener, event);
            }
        }
        return event;
    }

    private void add(Class<?> type, EventPriority priority, boolean receiveCanceled, Consumer<Object> action) {
        if (type != null && Modifier.isAbstract(type.getModifiers())) {
            throw new IllegalArgumentException("Cannot register a listener for the abstract event " + type.getName());
        }
        Listener listener = new Listener(type, priority, receiveCanceled, action, ConcurrentHashMap.newKeySet());
        synchronized (listeners) {
            int i = 0;
            while (i < listeners.size() && listeners.get(i).priority().ordinal() <= priority.ordinal()) i++;
            listeners.add(i, listener);
        }
    }

    /** Delivers an event to a listener of unknown type (see the class comment). */
    private static void offer(Listener listener, Event event) {
        try {
            deliver(listener.action(), event);
        } catch (ClassCastException e) {
            StackTraceElement[] trace = e.getStackTrace();
            boolean fromAcceptCast = trace.length == 0
                    || (trace[0].getClassName().equals(EventBus.class.getName()) && trace[0].getMethodName().equals("deliver"))
                    || (trace[0].getClassName().equals(listener.action().getClass().getName())
                        && trace[0].getMethodName().equals("accept"));
            if (!fromAcceptCast) throw e;
            listener.rejected().add(event.getClass());
        }
    }

    /** The frame directly below a lambda's hidden {@code accept} frame (hidden frames are not in stack traces). */
    private static void deliver(Consumer<Object> action, Object event) {
        action.accept(event);
    }

    private static void invoke(Method method, Object receiver, Object event) {
        try {
            method.invoke(receiver, event);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException r) throw r;
            if (cause instanceof Error err) throw err;
            throw new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
