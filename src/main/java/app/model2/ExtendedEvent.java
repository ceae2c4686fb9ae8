/*
 * An event whose identity is its eventKey and groupKey pair: equality and hash code use only those
 * two keys, so they stay consistent, and matching another event is defined as equality.
 */
package app.model2;

import androidx.annotation.Nullable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public final class ExtendedEvent extends EpgEvent {

    public String eventKey;
    public String groupKey;
    public boolean isSeries;
    public Integer seasonNumber;

    @Override
    public final boolean equals(@Nullable final Object o) {
        if (o == null) return false;
        if (o == this) return true;
        // Exact class comparison, so a plain EpgEvent or any other subclass is never equal to
        // this.
        if (o.getClass() != ExtendedEvent.class) return false;
        final ExtendedEvent obj = (ExtendedEvent)o;
        final EqualsBuilder value = new EqualsBuilder();
        value.append(this.eventKey, obj.eventKey);
        value.append(this.groupKey, obj.groupKey);
        return value.isEquals();
    }

    @Override
    public final int hashCode() {
        final HashCodeBuilder b = new HashCodeBuilder();
        b.append(this.eventKey);
        b.append(this.groupKey);
        return b.toHashCode();
    }

    @Override
    public final boolean matches(EpgEvent test) {
        // An EpgEvent that is not an ExtendedEvent therefore never matches, whatever its title,
        // reference and start.
        return equals(test);
    }
}
