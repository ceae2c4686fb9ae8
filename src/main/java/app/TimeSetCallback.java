/*
 * Receives a chosen time: id is the picker fragment's numeric tag.
 */
package app;

import java.util.Date;

public interface TimeSetCallback {

    void onTimeChosen(final int id, final Date date);

}
