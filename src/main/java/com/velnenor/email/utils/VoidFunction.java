package com.velnenor.email.utils;

/**
 * Functional interface of a function taking one argument and returning nothing.
 *
 * <p>Lambda expression can be used instead of the conventional implementation.</p>
 *
 * @param <T> Argument type of the function.
 */
@FunctionalInterface
public interface VoidFunction<T> {

    /**
     * Calls the function.
     *
     * @param argument Argument of the function.
     */
    void call(T argument);
}
