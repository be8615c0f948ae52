package common.base.lib.app.data;

/**
 * An object that can take in the state of a newer copy of itself.
 */
public interface Updatable<T> {
    /**
     * @return true if anything changed
     */
    boolean copyFrom(T other);
}
