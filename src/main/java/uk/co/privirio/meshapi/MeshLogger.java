/*
 * Forwards log text, such as the HTTP logs MeshapiClient writes in debug mode, to a single
 * listener that the app registers; with no listener set, messages are dropped.
 */
package uk.co.privirio.meshapi;

public class MeshLogger {
    private static MeshLogger instance = null;

    private static LogListener listener = null;

    /**
     * @return MeshLogger instance
     */
    public synchronized static MeshLogger getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * private constructor for singleton
     */
    private MeshLogger() {

    }

    public void setListener(LogListener listener) {
        // The listener is static, so setting it through the singleton replaces it for every
        // caller.
        this.listener = listener;
    }

    /**
     * Output
     *
     * @param message
     */
    public void log(String message) {
        if (listener != null) {
            listener.log(message);
        }
    }

    public interface LogListener {
        public void log(String message);
    }

    /**
     * Singleton holder
     */
    private static class InstanceHolder {
        private static final MeshLogger INSTANCE = new MeshLogger();
    }
}
