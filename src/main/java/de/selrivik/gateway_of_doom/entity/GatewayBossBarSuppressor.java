/*
 * Hides the boss bars a boss object holds. Reflection finds every non-static field typed
 * ServerBossEvent across the class and its superclasses, and the result is cached per concrete
 * class. suppress then makes each non-null bar invisible and removes its viewers.
 */
package de.selrivik.gateway_of_doom.entity;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerBossEvent;

final class GatewayBossBarSuppressor {
    private static final Map<Class<?>, List<Field>> FIELDS = new ConcurrentHashMap<>();

    private GatewayBossBarSuppressor() {}

    static void suppress(Object boss) {
        // The field lookup runs once per class and later calls reuse the cached list.
        for (Field field : FIELDS.computeIfAbsent(boss.getClass(), GatewayBossBarSuppressor::findFields)) {
            try {
                // A null field or a non-bar value fails the instanceof check and is skipped.
                if (field.get(boss) instanceof ServerBossEvent bar) {
                    bar.setVisible(false);
                    if (!bar.getPlayers().isEmpty()) bar.removeAllPlayers();
                }
            } catch (IllegalAccessException ignored) {
                // Inaccessible field; skip it.
            }
        }
    }

    private static List<Field> findFields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            for (Field field : current.getDeclaredFields()) {
                // Fields that trySetAccessible cannot open are left out, so field.get normally
                // does not hit an access error.
                if (!Modifier.isStatic(field.getModifiers())
                        && ServerBossEvent.class.isAssignableFrom(field.getType())
                        && field.trySetAccessible()) {
                    fields.add(field);
                }
            }
        }
        // The cached list is unmodifiable because the same instance is shared by every later
        // suppress call for that class.
        return List.copyOf(fields);
    }
}
