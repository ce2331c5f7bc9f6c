package app.loader;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewModelStoreOwner;

import java.io.FileDescriptor;
import java.io.PrintWriter;

/**
 * A manager bound to an owner that is both a {@link LifecycleOwner} and a
 * {@link ViewModelStoreOwner}.
 */
public abstract class OwnerScopedManager {

    /**
     * Returns a manager associated with the owner.
     *
     * @param <T> The type of the owner
     * @param owner The owner to be used.
     * @return A manager associated with the given owner.
     */
    public static <T extends LifecycleOwner & ViewModelStoreOwner> OwnerScopedManager forOwner(
            T owner) {
        // One argument meets both type bounds, so the same owner is passed both as itself and as
        // the source of getViewModelStore(). A new manager is built on every call; none is cached
        // here.
        return new OwnerScopedManagerImpl(owner, owner.getViewModelStore());
    }

    /**
     * Dump the state of this manager.
     *
     * @param prefix A text prefix for every line of dumped output.
     * @param fd The raw file descriptor that the dump is being sent to.
     * @param writer A printer to which the textual output is written.
     * @param args Additional arguments to the dump request.
     */
    @Deprecated
    public abstract void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args);
}
