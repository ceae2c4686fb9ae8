package functions;

import functions.base.FunctionBase;

/**
 * Defines function that accepts two parameters and returns a value.
 * @param <P1> parameter type.
 * @param <P2> second parameter type.
 * @param <R> the result type.
 */
public interface BinaryFunction<P1, P2, R> extends FunctionBase<R>
{

    /**
     * Invoke a function.
     * @param arg1 1st argument.
     * @param arg2 2nd argument.
     * @return result.
     */
    R invoke(P1 arg1, P2 arg2);
}
