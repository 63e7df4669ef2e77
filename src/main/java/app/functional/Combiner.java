package app.functional;

/**
 * Maps two input values to one output value.
 */
public interface Combiner {
    /**
     * Combine two values into a result.
     * @param acc First value
     * @param item Second value
     * @return Combined value
     */
    Object combine(Object acc, Object item);
}
