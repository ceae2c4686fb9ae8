package functions;

import functions.base.FunctionBase;

/**
 * Defines a function that supplies a value.
 * @param <R> the result type.
 */
public interface NullaryFunction<R> extends FunctionBase<R>
{

    /**
	 * Invoke a function.
	 * @return result.
	 */
	R invoke();
}
