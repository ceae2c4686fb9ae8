package app.util;

/**
 * Marker interface for types that refer to themselves as type parameter.
 */
public interface SelfTyped<T extends SelfTyped<T>>
{
}
