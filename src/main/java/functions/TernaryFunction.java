package functions;

import functions.base.FunctionBase;

/**
 * Defines function that accepts three parameters and returns a value.
 * @param <P1> parameter #1 type.
 * @param <P2> parameter #2 type.
 * @param <P3> parameter #3 type.
 * @param <R> the result type.
 */
public interface TernaryFunction<P1, P2, P3, R> extends FunctionBase<R>
{

    /**
     * Invoke a function.
     * @param arg1 1st argument.
     * @param arg2 2nd argument.
     * @param arg3 3rd argument.
     * @return result.
     */
    R invoke(P1 arg1, P2 arg2, P3 arg3);
}
