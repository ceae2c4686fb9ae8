/*
 * Empty RowHolder implementation with no fields or methods of its own.
 */
package app.model2;

public class ServiceItem implements RowHolder {
}
