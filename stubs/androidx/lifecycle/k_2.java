// Stand-in for AndroidX's lifecycle owner, under the shrunk name the app names; no served
// package holds it. The app calls none of its members.
package androidx.lifecycle;

public interface k_2 {
}
