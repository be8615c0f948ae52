/*
 * A no-argument change notice; listeners must look up what changed themselves.
 */
package common.base.lib.app.data;

/**
 * Told when the object it listens to has changed.
 */
public interface ChangeListener {
    void onChanged();
}
