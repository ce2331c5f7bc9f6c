// Stand-in for AppCompat's action bar, which the app reaches under this shrunk name; no served
// package holds it. Nothing of it is called but through its subclass v_2.
package d;

public abstract class a_2 {
}
