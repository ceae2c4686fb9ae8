package functions;

import functions.base.FunctionBase;

/**
 * Defines function that accepts one parameter and returns a value.
 * @param <P1> parameter type.
 * @param <R> the result type.
 */
public interface UnaryFunction<P1, R> extends FunctionBase<R>
{

    /**
     * Invoke a function.
     * @param arg argument.
     * @return result.
     */
    R invoke(P1 arg);
}
