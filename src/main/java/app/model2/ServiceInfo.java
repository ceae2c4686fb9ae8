/*
 * Plain holder for a service's reference, name, type and url strings.
 */
package app.model2;

public final class ServiceInfo {
    public String reference;
    public String name;
    public String type;
    public String url;

}
