/*
 * Holds a lifecycle owner with its ViewModelStore and writes a one-line debug dump. The line holds
 * the prefix, a class tag, this instance's identity hash in hex and the owner's toString.
 */
package app.loader;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewModelStore;

import java.io.FileDescriptor;
import java.io.PrintWriter;

/**
 * Keeps the owner it is bound to and that owner's store.
 */
class OwnerScopedManagerImpl extends OwnerScopedManager {

    private final LifecycleOwner owner;
    private final ViewModelStore store;

    OwnerScopedManagerImpl(LifecycleOwner owner, ViewModelStore store) {
        this.owner = owner;
        this.store = store;
    }

    @Override
    @Deprecated
    public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        writer.print(prefix);
        writer.print("OwnerScopedManager{");
        // The identity hash ignores any overridden hashCode, so the tag names this instance
        // itself.
        writer.print(Integer.toHexString(System.identityHashCode(this)));
        writer.print(" in ");
        writer.print(owner);
        writer.println("}");
    }
}
