package androidx.databinding;

/** The test's own component interface, as an app generates one. */
public interface DataBindingComponent {
}
