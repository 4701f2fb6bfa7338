// Stand-in for DataFixerUpper: DataResult, a value or an error message (with an optional partial value).
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

public final class DataResult<R> {
    private final R value;
    private final Supplier<String> message; // null on success

    private DataResult(R value, Supplier<String> message) {
        this.value = value;
        this.message = message;
    }

    public record Error<R>(Supplier<String> messageSupplier, Optional<R> partialValue) {
        public String message() {
            return messageSupplier.get();
        }
    }

    public static <R> DataResult<R> success(R value) {
        return new DataResult<>(value, null);
    }

    public static <R> DataResult<R> error(Supplier<String> message) {
        return new DataResult<>(null, message);
    }

    public static <R> DataResult<R> error(Supplier<String> message, R partial) {
        return new DataResult<>(partial, message);
    }

    public boolean isSuccess() {
        return message == null;
    }

    public boolean isError() {
        return message != null;
    }

    public Optional<R> result() {
        // A success that holds null gives an empty Optional here, whereas the library's result()
        // would throw on a null success value.
        return message == null ? Optional.ofNullable(value) : Optional.empty();
    }

    public Optional<Error<R>> error() {
        return message == null ? Optional.empty() : Optional.of(new Error<>(message, Optional.ofNullable(value)));
    }

    public R getOrThrow() {
        return getOrThrow(IllegalStateException::new);
    }

    public <E extends Throwable> R getOrThrow(Function<String, E> exception) throws E {
        if (message != null) {
            throw exception.apply(message.get());
        }
        return value;
    }

    public <T> DataResult<T> map(Function<? super R, ? extends T> f) {
        return new DataResult<>(value == null ? null : f.apply(value), message);
    }

    public <T> DataResult<T> flatMap(Function<? super R, ? extends DataResult<T>> f) {
        // A success that holds null skips f and stays a success of null here, whereas the
        // library's success always applies f.
        if (value == null) {
            return new DataResult<>(null, message);
        }
        DataResult<T> next = f.apply(value);
        if (message == null) {
            return next;
        }
        Supplier<String> first = message;
        return new DataResult<>(next.value,
                next.message == null ? first : () -> first.get() + "; " + next.message.get());
    }

    public DataResult<R> mapError(UnaryOperator<String> f) {
        if (message == null) {
            return this;
        }
        Supplier<String> m = message;
        return new DataResult<>(value, () -> f.apply(m.get()));
    }

    @Override
    public String toString() {
        return message == null ? "DataResult.Success[" + value + "]" : "DataResult.Error['" + message.get() + "']";
    }
}
