package com.pribedex.fnc.loader;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * Object stream that resolves serialized classes through a given loader, so that classes visible
 * only to that loader can be deserialized.
 */
public class ObjectInputStreamWithLoader extends ObjectInputStream {

    private ClassLoader loader;

    public ObjectInputStreamWithLoader(InputStream in, ClassLoader loader)
            throws IOException {
        super(in);
        this.loader = loader;
    }

    /**
     * Resolve a class specified by the descriptor using the specified
     * ClassLoader or the super() class resolveClass() method.
     */
    @Override
    protected java.lang.Class<?> resolveClass(ObjectStreamClass desc)
            throws IOException, ClassNotFoundException {
        if (loader == null) {
            return super.resolveClass(desc);
        } else {
            // initialize=false means static initializers do not run during deserialization. A null
            // loader falls back to the default resolution.
            return Class.forName(desc.getName(), false, loader);
        }
    }

}
