package app.functional;

/**
 * Maps an input value to an output value.
 */
public interface Transform {
    /**
     * Apply the transformation to the input.
     * @param input Value to transform
     * @return Transformed value
     */
    Object apply(Object input);
}
