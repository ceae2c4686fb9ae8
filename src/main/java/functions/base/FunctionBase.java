package functions.base;

/**
 * The common type of the function interfaces in {@code functions}; each of them declares its own {@code invoke}.
 * @param <R> the result type.
 */
public interface FunctionBase<R>
{
}
