/*
 * Stand-in for GeckoView (Mozilla's browser engine, not to be had here): the members the app calls.
 */
package org.mozilla.geckoview;

import androidx.annotation.Nullable;

/** A result that is already complete. */
public class GeckoResult<T> {
    private final T value;
    private final Throwable error;

    private GeckoResult(T value, Throwable error) {
        this.value = value;
        this.error = error;
    }

    public static <U> GeckoResult<U> fromValue(@Nullable U value) {
        return new GeckoResult<>(value, null);
    }

    public interface Consumer<T> {
        void accept(@Nullable T t);
    }

    public GeckoResult<Void> accept(Consumer<T> onValue, Consumer<Throwable> onException) {
        if (error == null) onValue.accept(value); else onException.accept(error);
        return new GeckoResult<>(null, null);
    }
}
