/*
 * Plain mutable holder pairing a user name with a password string.
 */
package app.model2;

public final class Credentials {

    public String user;
    public String password;
}
