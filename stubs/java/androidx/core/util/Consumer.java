// Stand-in for androidx.core (not served here): the one-method callback type.
package androidx.core.util;

public interface Consumer<T> {
    void accept(T t);
}
