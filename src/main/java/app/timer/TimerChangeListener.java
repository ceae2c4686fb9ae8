/*
 * Declares an empty interface with no methods; implementing it adds no behaviour.
 */
package app.timer;

public interface TimerChangeListener {
}
