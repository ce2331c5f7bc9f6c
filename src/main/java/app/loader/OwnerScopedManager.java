package app.loader;

import androidx.lifecycle.c0_2;
import androidx.lifecycle.k_2;

import java.io.FileDescriptor;
import java.io.PrintWriter;

/**
 * A manager bound to an owner that is both a {@link k_2} and a {@link c0_2}.
 */
public abstract class OwnerScopedManager {

    /**
     * Returns a manager associated with the owner.
     *
     * @param <T> The type of the owner
     * @param owner The owner to be used.
     * @return A manager associated with the given owner.
     */
    public static <T extends k_2 & c0_2> OwnerScopedManager forOwner(
            T owner) {
        // One argument meets both type bounds, so the same owner is passed both as itself and as
        // the source of i(). A new manager is built on every call; none is cached here.
        return new OwnerScopedManagerImpl(owner, owner.i());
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
