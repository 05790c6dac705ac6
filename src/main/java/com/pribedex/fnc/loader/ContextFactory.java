package com.pribedex.fnc.loader;

import com.pribedex.fnc.Context;
import com.pribedex.fnc.JServer;
import com.pribedex.fnc.ServerThread;

/**
 * Provides method to create {@link com.pribedex.fnc.Context} object
 */
public class ContextFactory {
    /**
     * Creates instance of {@link com.pribedex.fnc.Context} object.
     *
     * @param reference to Context object in C layer.
     * @return a Java-side context when running hybrid, otherwise a context backed by the C layer
     */
    public static Context getInstance(long reference, ClassLoader loader) {
        // In hybrid mode the context reads and writes the shared parameter memory directly, using
        // this thread's FNCSecInt.
        if (JServer.on_hybrid) {
            return new ContextJava(reference, ServerThread.getThreadFNCSecInt(), loader);
        }
        // Otherwise every context operation is a round trip to the C layer.
        return new ContextC(reference, loader);
    }
}
