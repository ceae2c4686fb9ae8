/*
 * Mutable progress report: percent, done flag, counts and a message.
 */
package app.model2;

public final class Progress {

    public int percent;
    public boolean done;
    public int total;
    public int current;
    public String message;
}
