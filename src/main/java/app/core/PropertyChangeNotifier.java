/*
 * Delivers one property value to every listener registered on the controller, as a task to be run.
 */
package app.core;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Task class for notifying the property change listeners.
 * 
 */
public final class PropertyChangeNotifier implements Runnable {
    public final String propertyName;
    public final Object newValue;

    public final EpgController manager;

    // Task constructor with data
    public PropertyChangeNotifier(EpgController managerRef, String propertyNameRef, Object newValueRef) {
        this.manager = managerRef;
        this.propertyName = propertyNameRef;
        this.newValue = newValueRef;
    }

    // Task runner
    @Override
    public final void run() {
        for (PropertyChangeListener listener : manager.listeners) {
            // The event's source is this notifier and its old value null, so listeners get no
            // earlier value to compare with.
            listener.propertyChange(new PropertyChangeEvent(this, propertyName, null, newValue));
        }
    }
}
