package functions;

/** A consumer of the events of the app's bus. */
public interface EventConsumer<T> extends io.reactivex.functions.Consumer<T> {
}
