package androidx.databinding;

/**
 * What the data-binding compiler generates for the app: the component type the bindings take.
 * The app's layouts use no binding adapters, so it has no members.
 */
public interface DataBindingComponent {
}
