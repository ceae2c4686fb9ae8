/*
 * A service in a bouquet, treated as an event without programme data. It keeps its own name and
 * reference fields: setName fills serviceName2 and mirrors it into the inherited name, and
 * setReference stores serviceRef and derives flagged2 from the reference and that name, so the
 * name must be set first. getReference decodes escaped colons, and the hash code combines the
 * reference, parent, source and name fields.
 */
package app.model2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.common.ServiceRef;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public final class ServiceEntry extends EpgEvent implements ServiceRef {

    public String serviceRef;
    public String parentRef;
    public String sourceRef;
    public String serviceName2;
    public String provider;
    public String url;
    public String streamUrl;
    public int serviceId;
    public int serviceType;

    public boolean flagged2 = false;
    public boolean locked = false;
    public boolean hidden = false;

    {
        // Every service entry starts marked as service-only.
        serviceOnly = true;
    }

    public final String getProvider() {
        return provider;
    }

    @Override
    public final String getName() {
        return serviceName2;
    }

    @Override
    public final void setReference(final String str) {
        // Same rule as EpgEvent.isSpecialEntry, applied to serviceName2 and stored in flagged2;
        // the inherited reference and flagged fields are left unchanged.
        boolean z = true;
        serviceRef = str;
        if (str != null) {
            if (!serviceRef.startsWith("1:64:") && !serviceRef.startsWith("1:832:")) {
                if (serviceName2 == null || !serviceName2.startsWith("####")) {
                    if (serviceName2 == null || !serviceName2.startsWith("====")) {
                        if (serviceName2 == null || !serviceName2.startsWith("----")) {
                            z = false;
                        }
                    }
                }
            }
        } else {
            z = false;
        }
        flagged2 = z;
    }

    @Override
    public final void setName(final String serviceName) {
        serviceName2 = unescapeXml(serviceName);
        name = serviceName2; // read as the event's channel name (EpgSingleAdapter2, DreamTimelineView)
    }

    @Override
    public final String getReference() {
        // Turns "%3A" into ":", so "1%3A0%3A1" reads as "1:0:1"; unlike the base class it returns
        // null when no reference is set.
        String str = serviceRef;
        if (str != null) {
            str = str.replace("%3A", ":");
        }
        return str;
    }

    @Override
    public final boolean isFlagged() {
        return flagged2;
    }

    @Override
    @NonNull
    public final String toString() {
        return serviceName2;
    }

    @Override
    public final boolean equals(@Nullable final Object obj) {

        if (obj == null) {
            return false;
        }

        if (obj == this) {
            return true;
        }

        // Exact class check, so plain events and other subclasses are never equal to a service
        // entry.
        if (obj.getClass() != ServiceEntry.class) {
            return false;
        }

        ServiceEntry svc = (ServiceEntry) obj;
        EqualsBuilder value = new EqualsBuilder();
        boolean superEquals = super.equals(obj);
        value.appendSuper(superEquals);

        value.append(serviceRef, svc.serviceRef);
        value.append(parentRef, svc.parentRef);
        value.append(sourceRef, svc.sourceRef);
        value.append(serviceName2, svc.serviceName2);

        return value.isEquals();
    }

    @Override
    public final int hashCode() {
        HashCodeBuilder b2 = new HashCodeBuilder();
        b2.append(serviceRef);
        b2.append(parentRef);
        b2.append(sourceRef);
        b2.append(serviceName2);
        return b2.toHashCode();
    }
}
