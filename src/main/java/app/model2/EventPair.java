/*
 * Holds two events side by side, assigned by the constructor.
 */
package app.model2;

public final class EventPair {

    public EpgEvent first;
    public EpgEvent second;

    public EventPair(final EpgEvent event1, final EpgEvent event2) {
        super();
        first = event1;
        second = event2;
    }
}
