/*
 * Stand-in (stubs/): compile-time placeholder for androidx.databinding.DataBindingComponent.
 * The app generates the real interface; this file only lets the data-binding runtime stand-in
 * compile against its name. stubs/pom.xml keeps it off the compile list and javac emits no class
 * for it (-implicit:none), so the app's own interface is the one loaded at run time.
 */
package androidx.databinding;

public interface DataBindingComponent {
}
