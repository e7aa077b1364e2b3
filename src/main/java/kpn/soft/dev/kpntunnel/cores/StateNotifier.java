package kpn.soft.dev.kpntunnel.cores;

/** Tells the tunnel's state to the listener that registered last. */
public class StateNotifier {

    private static StateListener listener;

    public StateNotifier(StateListener listener) {
        // Static, so each new notifier replaces the listener for all callers.
        StateNotifier.listener = listener;
    }

    public static void notifyState(int state) {
        StateListener l = listener;
        if (l != null) l.onStateChanged(state);
    }
}
