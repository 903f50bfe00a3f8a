package com.galritro.ultitools.utils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Reflection helpers. */
public final class ReflectionUtil {

    private ReflectionUtil() {
    }

    /**
     * The declared fields of the type and of its superclasses: the topmost superclass first, each
     * class's fields in the order getDeclaredFields gives them, so the order is the same on every
     * call.
     */
    public static List<Field> getFields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> current = type; current != null && current != Object.class; current = current.getSuperclass()) {
            // Each superclass's fields are inserted at the front, so for B extends A, A's fields
            // come before B's. Object's fields are never included. A null type gives an empty
            // list.
            fields.addAll(0, Arrays.asList(current.getDeclaredFields()));
        }
        return fields;
    }
}
