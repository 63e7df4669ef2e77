/*
 * Wraps a Class as a ClassDescriptor whose equality and hash follow the wrapped class, so two
 * wrappers of the same class are equal.
 */
package app.reflection;

public final class ClassReference implements ClassDescriptor {
    public final Class jClass;

    public ClassReference(Class jClass) {
        this.jClass = jClass;
    }

    @Override
    public Class jClass() {
        return jClass;
    }

    @Override
    public boolean equals(Object o) {
        // The other object must also be a ClassReference; a different descriptor type around the
        // same class is not equal.
        return o instanceof ClassReference && Checks.areEqual(jClass, ((ClassReference) o).jClass);
    }

    @Override
    public int hashCode() {
        return jClass.hashCode();
    }

    @Override
    public String toString() {
        return jClass + " (Kotlin reflection is not available)";
    }
}
