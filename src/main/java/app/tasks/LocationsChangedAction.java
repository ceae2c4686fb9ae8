/*
 * Task named "Locations changed" with status 5 and no data of its own.
 */
package app.tasks;

public final class LocationsChangedAction extends AppTask {

    public LocationsChangedAction() {
        super("Locations changed", 5);
    }

}
