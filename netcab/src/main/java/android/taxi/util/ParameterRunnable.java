/*
 * Runnable whose subclasses override run and read the constructor's arguments from mParams.
 */
package android.taxi.util;

public class ParameterRunnable implements Runnable {
    protected Object[] mParams;

    protected ParameterRunnable(final Object[] params) {
        mParams = params;
    }

    @Override
    public void run() {
        // default implementation does nothing
    }
}
