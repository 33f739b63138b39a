package com.miratra.q.core.prop;

import java.lang.annotation.Annotation;

import norterex.Settings;

import org.jetbrains.annotations.NotNull;

final class PropKeys {
    private PropKeys() {
    }

    /**
     * Returns the descriptor written on the extended type ({@code extends @QPropDescB(...) BooleanProp}),
     * else the one written on the class.
     */
    @NotNull
    static <A extends Annotation> A descriptor(@NotNull Class<?> type, @NotNull Class<A> annotationType) {
        A desc = type.getAnnotatedSuperclass().getAnnotation(annotationType);
        if (desc == null) {
            desc = type.getAnnotation(annotationType);
        }
        if (desc == null) {
            throw new IllegalStateException(type.getName() + " has no @" + annotationType.getSimpleName());
        }
        return desc;
    }

    /**
     * Returns the first of the key and its alternates that holds a value, else the key.
     */
    @NotNull
    static String find(@NotNull String key, @NotNull String[] alternates) {
        if (Settings.getString(key, null) != null) {
            return key;
        }
        for (String entry : alternates) {
            for (String alternate : entry.split(",")) {
                alternate = alternate.trim();
                if (!alternate.isEmpty() && Settings.getString(alternate, null) != null) {
                    return alternate;
                }
            }
        }
        return key;
    }
}
