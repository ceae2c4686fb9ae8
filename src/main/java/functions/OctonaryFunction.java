package functions;

import functions.base.FunctionBase;

/**
 * Function with 8 parameters.
 *
 * @param <P1> the type of the p1.
 * @param <P2> the type of the p2.
 * @param <P3> the type of the p3.
 * @param <P4> the type of the p4.
 * @param <P5> the type of the p5.
 * @param <P6> the type of the p6.
 * @param <P7> the type of the p7.
 * @param <P8> the type of the p8.
 * @param <R>  the type of the return.
 */
public interface OctonaryFunction<P1, P2, P3, P4, P5, P6, P7, P8, R> extends FunctionBase<R>
{
}
