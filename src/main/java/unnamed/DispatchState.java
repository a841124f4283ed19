/*
 * Three dispatch states: available, being dispatched, and already dispatched.
 */
package unnamed;

public enum DispatchState {
    AVAILABLE,
    IN_DISPATCH,
    DISPATCHED
}
