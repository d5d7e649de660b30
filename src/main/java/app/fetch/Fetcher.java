/*
 * Supplies a value of type T through its single run method.
 */
package app.fetch;

public interface Fetcher<T> {
    T run();
}
