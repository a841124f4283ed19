package androidx.databinding;

/**
 * Stand-in for the binding-component interface that the data-binding compiler generates into each
 * app, because this build has no such step. The app's mappers only pass it through.
 */
public interface DataBindingComponent {
}
