/*
 * Abstract serializable base that records a target container, a class, a name, a signature and a
 * reflection flag, and turns the class into a descriptor on request.
 */
package app.reflection;

import app.callable.Invocable;
import app.core.Container;

import java.io.Serializable;

public abstract class ReflectiveKey implements Invocable, Serializable {
    public final Container target;
    public final Class type;
    public final String name;
    public final String signature;
    public final boolean useKotlinReflection;

    /**
     * Being transient, the delegate is not serialized and is null after deserialization.
     */
    public transient Invocable delegate;

    public ReflectiveKey(Container target, Class type, String name, String signature, boolean useKotlinReflection) {
        this.target = target;
        this.type = type;
        this.name = name;
        this.signature = signature;
        this.useKotlinReflection = useKotlinReflection;
    }

    public final ClassDescriptor resolve() {
        // The flag chooses ClassReference when set and TypeReference otherwise; a new descriptor
        // is created on each call.
        return useKotlinReflection
            ? new ClassReference(type)
            : new TypeReference(type);
    }
}
