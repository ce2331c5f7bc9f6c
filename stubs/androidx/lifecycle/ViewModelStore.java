// Stand-in for AndroidX's store that an owner keeps; the app calls none of its members.
package androidx.lifecycle;

public final class ViewModelStore {
}
