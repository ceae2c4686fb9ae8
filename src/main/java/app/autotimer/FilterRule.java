/*
 * Holds one search filter as a type word and a text value, and converts that type to and from the
 * numeric codes 0 to 3 that encoded rule strings carry.
 */
package app.autotimer;

public final class FilterRule {
    public String type;
    public String value;

    public final int getTypeCode() {
        // A null or unrecognised type falls through to 0, the same code as title, so a rule built
        // without a type encodes as a title rule.
        int result = 0;
        if ("title".equals(this.type)) {
            result = 0;
        } else if ("description".equals(this.type)) {
            result = 1;
        } else if ("shortdescription".equals(this.type)) {
            result = 2;
        } else if ("dayofweek".equals(this.type)) {
            result = 3;
        }
        return result;
    }

    public final void setTypeFromCode(String value) {
        try {
            int code = Integer.parseInt(value);
            if (0 == code) {
                this.type = "title";
            } else if (1 == code) {
                this.type = "description";
            } else if (2 == code) {
                this.type = "shortdescription";
            } else if (3 == code) {
                this.type = "dayofweek";
            } else {
                // Numeric codes outside 0 to 3, such as 7 or -1, also become title.
                this.type = "title";
            }
        } catch (Exception ex) {
            // a non-numeric code leaves the type unchanged
        }
    }

    public final int getType() { return getTypeCode(); }

    public final String getValue() {
        // A null value reads as empty, so callers can chain replace on it.
        return this.value == null ? "" : this.value;
    }
}
