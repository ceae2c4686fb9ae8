package app.model2;

import androidx.annotation.Nullable;

public final class ExtendedEvent extends EpgEvent {

    public String eventKey;
    public String groupKey;
    public boolean isSeries;
    public Integer seasonNumber;

    @Override
    public final boolean equals(@Nullable final Object o) {
        if (o == null) return false;
        if (o == this) return true;
        if (o.getClass() != ExtendedEvent.class) return false;
        final ExtendedEvent obj = (ExtendedEvent)o;
        final q6.a_2 value = new q6.a_2();
        value.a(this.eventKey, obj.eventKey);
        value.a(this.groupKey, obj.groupKey);
        return value.a;
    }

    @Override
    public final int hashCode() {
        final q6.b_2 b = new q6.b_2();
        b.a(this.eventKey);
        b.a(this.groupKey);
        return b.b;
    }

    @Override
    public final boolean matches(EpgEvent test) {
        return equals(test);
    }
}
