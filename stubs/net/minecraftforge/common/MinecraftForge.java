// Stand-in for Forge's MinecraftForge.EVENT_BUS (not the real bus): finds @SubscribeEvent methods with
// one event parameter and calls them by priority for events of their parameter's type.
package net.minecraftforge.common;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class MinecraftForge {
    public static final IEventBus EVENT_BUS = new Bus();

    private MinecraftForge() {
    }

    private static final class Bus implements IEventBus {
        private final List<Listener> listeners = new CopyOnWriteArrayList<>();

        @Override
        public void register(Object target) {
            for (Method method : target.getClass().getMethods()) {
                SubscribeEvent subscribe = method.getAnnotation(SubscribeEvent.class);
                if (subscribe == null || method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) continue;
                listeners.add(new Listener(target, method, subscribe.priority().ordinal()));
            }
            listeners.sort(Comparator.comparingInt(Listener::priority));
        }

        @Override
        public boolean post(Event event) {
            // Every matching listener runs even after one cancels the event, while Forge's bus
            // skips cancelled events for listeners not marked to receive them.
            for (Listener listener : listeners) {
                if (!listener.method().getParameterTypes()[0].isInstance(event)) continue;
                try {
                    listener.method().invoke(listener.target(), event);
                } catch (InvocationTargetException exception) {
                    throw new RuntimeException(exception.getCause());
                } catch (IllegalAccessException exception) {
                    throw new IllegalStateException(exception);
                }
            }
            return event.isCanceled();
        }
    }

    private record Listener(Object target, Method method, int priority) {
    }
}
