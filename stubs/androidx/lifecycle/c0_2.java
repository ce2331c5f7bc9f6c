// Stand-in for AndroidX's store owner, under the shrunk name the app names; no served package
// holds it. i() gives the owner's store.
package androidx.lifecycle;

public interface c0_2 {
    ViewModelStore i();
}
