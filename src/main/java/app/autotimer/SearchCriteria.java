/*
 * Holds the settings of one autotimer search as public fields, and exposes them through getters
 * that fill in defaults for empty text, turn Unix-second strings into Date values and split the
 * range into its two halves. Alias getters map the same fields onto the edit parameters. Filter
 * rules live in three lists; include and exclude rules are written out as "code=value" parts
 * joined by ";" and parsed back from that form. The time range is kept twice, as the combined
 * range string and as the rangeStart and rangeEnd helpers: setRange refreshes the helpers from the
 * string, and buildRange writes them back into it.
 */
package app.autotimer;

import androidx.annotation.NonNull;

import app.database.EpgDatabaseHelper;
import app.model2.EpgEvent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class SearchCriteria extends EpgEvent implements Cloneable {
    public int position;

    // base attributes
    public String name = "";
    public String query = "";
    public String sortBy = "";
    public boolean enabled = true;
    public int offset = 0;
    public int matchMode = 2;
    public int joinMode = 1;
    public int limit = 0;
    public int searchMode = 0;

    public String tag = "";
    public String station = "";
    public String label = "";
    public String range = "";
    public String matchType = "partial";
    public String caseSensitivity = "insensitive";
    public String charset = "ISO8859-15";
    public String endDate = "";
    public String startDate = "";
    public String title = "";
    public String title2 = "";
    public String summary = "";
    public String notes = "";

    public boolean inverted = false;
    public int revision = 1;

    public boolean frozen;
    /**
     * dirty is the value isExtended reports.
     */
    public boolean dirty;

    // counter of the autotimer and its format, tags of its timers (space separated)
    public int flags2 = 0;
    public String counterFormat = "";
    public String tags = "";
    // 1 while the autotimer has timers to come (the link column updateAutotimerLinks sets)
    public int link = 0;

    // secondary params
    public final ArrayList<String> columns = new ArrayList<>();

    // multi-values params
    public final ArrayList<String> selectedFields = new ArrayList<>();
    public final ArrayList<FilterRule> includeRules = new ArrayList<>();
    public final ArrayList<FilterRule> excludeRules = new ArrayList<>();

    // primary values list
    public final ArrayList<FilterRule> primaryRules = new ArrayList<>();

    // helpers
    public String rangeStart = "";
    /**
     * Editable halves of range; setRange sets them, and buildRange needs both to be non-null
     * before it runs.
     */
    public String rangeEnd = "";

    public SearchCriteria() { }

    /**
     * Copies the settings field by field; the five lists receive the same element objects, so
     * FilterRule instances are shared with src, while position, searchMode, link, rangeStart and
     * rangeEnd keep their defaults.
     */
    public SearchCriteria(SearchCriteria src) {
        this.name = src.name;
        this.query = src.query;
        this.sortBy = src.sortBy;
        this.enabled = src.enabled;
        this.offset = src.offset;
        this.matchMode = src.matchMode;
        this.joinMode = src.joinMode;
        this.limit = src.limit;

        this.tag = src.tag;
        this.station = src.station;
        this.label = src.label;
        this.range = src.range;
        this.matchType = src.matchType;
        this.caseSensitivity = src.caseSensitivity;
        this.charset = src.charset;
        this.endDate = src.endDate;
        this.startDate = src.startDate;
        this.title = src.title;
        this.title2 = src.title2;
        this.summary = src.summary;
        this.notes = src.notes;

        this.inverted = src.inverted;
        this.revision = src.revision;

        this.frozen = src.frozen;
        this.dirty = src.dirty;

        this.flags2 = src.flags2;
        this.counterFormat = src.counterFormat;
        this.tags = src.tags;

        this.columns.addAll(src.columns);
        this.selectedFields.addAll(src.selectedFields);
        this.includeRules.addAll(src.includeRules);
        this.excludeRules.addAll(src.excludeRules);
        this.primaryRules.addAll(src.primaryRules);

        // The description comes through src's getter rather than a direct field copy.
        this.description = src.getDescription();
    }

    @NonNull
    @Override
    public Object clone() throws CloneNotSupportedException {
        return (SearchCriteria) super.clone();
    }

    /**
     * Getters
     */
    @Override
    public String getTitle() { return this.query; }

    public String getSortBy() { return this.sortBy; }

    public boolean isEnabled() { return this.enabled; }
    public boolean isEnabled2() { return this.isEnabled(); }
    /**
     * Text form of the enabled state, "1" or "0"; setEnabled accepts this form back.
     */
    public String getEnabledFlag() { return this.isEnabled() ? "1" : "0"; }

    public String getTag() { return this.tag; }
    public boolean hasTag() { return this.tag != null && this.tag.length() > 0; }

    public String getStation() { return this.station; }
    public String getLabel() { return this.label; }
    public String getTags() { return this.tags != null ? this.tags : ""; }
    /**
     * Same field as getStation; setSubject writes it.
     */
    public String getSubject() { return this.station; }

    // the /autotimer/edit parameters (saveAutoTimer) read from the fields the /autotimer XML fills
    @Override
    public String getName() { return this.getTitle(); }
    public String getMatch() { return this.getSortBy(); }
    public String getEnabled() { return this.getEnabledFlag(); }
    public String getTimespanFrom() { return this.getTag(); }
    public String getTimespanTo() { return this.getSubject(); }
    /**
     * Seconds parsed from startDate, or 0 when it is empty or not a number.
     */
    public long getAfter() { return this.getStartTime(); }
    public long getBefore() { return this.getEndTime(); }
    public String getSearchType() { return this.getMatchType(); }
    public String getSearchCase() { return this.getCaseSensitivity(); }
    public String getEncoding() { return this.getCharset(); }
    public String getMaxDuration() { return this.getCountText(); }
    public String getAfterEvent() { return this.getPrimaryValue(); }
    public String getLocation() { return this.getLabel(); }
    public String getServices() { return this.getColumnsString(); }
    public String getBouquets() { return this.getSelectedFieldsString(); }
    // the filters the editor and the preview (LIKE) treat as include are kept in excludeRules, the exclude ones in includeRules
    public List<FilterRule> getIncludes() { return this.getExcludeRules(); }
    public List<FilterRule> getExcludes() { return this.getIncludeRules(); }
    public String getNotesRaw() { return this.notes; }
    public final String getCharset() {
        if (this.charset == null || this.charset.length() == 0) {
            return "ISO8859-15";
        }
        return this.charset;
    }
    public String getStartDateRaw() { return this.startDate; }
    public boolean hasStartDate() { return this.startDate != null && this.startDate.length() > 0; }
    public String getEndDateRaw() { return this.endDate; }

    @Override
    public final String getFlags() { return this.inverted ? "1" : "0"; }
    @Override
    public final boolean isExtended() {
        return this.dirty;
    }
    public final String getCountText() {
        // A limit of 0 renders as empty text rather than "0"; setCount turns empty or unparsable
        // text back into 0.
        if (this.limit == 0) {
            return "";
        }
        return String.valueOf(limit);
    }
    public String getNotes() {
        // Falls back to path, inherited from EpgEvent, when no label is set; the notes field
        // itself is read only through getNotesRaw.
        if (this.label == null || this.label.length() == 0) {
            return this.path;
        }
        return this.label;
    }

    public final String getMatchType() {
        if (this.matchType == null || this.matchType.length() == 0) {
            return "partial";
        }
        return this.matchType;
    }

    public final String getCaseSensitivity() {
        if (this.caseSensitivity == null || this.caseSensitivity.length() == 0) {
            return "insensitive";
        }
        return this.caseSensitivity;
    }

    /**
     * A range without a comma counts as both start and end, so "a" gives "a" here and in
     * getRangeEnd. For "a,b" this returns "a"; for "a," split drops the trailing empty piece,
     * leaves one part and yields "".
     */
    public final String getRangeStart() {
        String value = "";
        if (this.range != null && this.range.length() > 0) {
            if (!this.range.contains(",")) {
                value = this.range;
            } else {
                String[] parts = this.range.split(",");
                if (parts.length > 1) {
                    value = parts[0];
                }
            }
        }
        return value;
    }

    /**
     * For ",b" split keeps the leading empty piece, so this returns "b" while getRangeStart
     * returns "".
     */
    public final String getRangeEnd() {
        String value = "";
        if (this.range != null && this.range.length() > 0) {
            if (!this.range.contains(",")) {
                value = this.range;
            } else {
                String[] parts = this.range.split(",");
                if (parts.length > 1) {
                    value = parts[1];
                }
            }
        }
        return value;
    }

    @Override
    public final String getType() {
        String result = "";
        // Only the first primary rule counts; with no rules the type is empty.
        if (this.primaryRules != null && this.primaryRules.size() > 0) {
            result = this.primaryRules.get(0).getValue();
        }
        return result;
    }

    public Date getStartDate() {
        Date result = null;
        if (this.startDate != null && this.startDate.length() > 0) {
            try {
                // The stored text is in seconds, and Date needs milliseconds; text that fails to
                // parse leaves the result null.
                result = new Date(Long.parseLong(this.startDate) * 1000L);
            } catch (Exception ex) {
                // nop
            }
        }
        return result;
    }

    public long getStartTime() {
        long result = 0;
        Date date = this.getStartDate();
        if (date != null) {
            // Dividing by 1000 undoes the scaling above, so startDate "60" yields 60.
            result = date.getTime() / 1000L;
        }
        return result;
    }

    public Date getEndDate() {
        Date result = null;
        if (this.endDate != null && this.endDate.length() > 0) {
            try {
                result = new Date(Long.parseLong(this.endDate) * 1000L);
            } catch (Exception ex) {
                // nop
            }
        }
        return result;
    }

    public long getEndTime() {
        long result = 0;
        Date date = this.getEndDate();
        if (date != null) {
            result = date.getTime() / 1000L;
        }
        return result;
    }

    public final String getPrimaryValue() {
        String result = "";
        if (this.primaryRules != null && this.primaryRules.size() > 0) {
            result = this.primaryRules.get(0).getValue();
        }
        return result;
    }

    public List<String> getColumns() {
        return this.columns;
    }
    public String getColumnsString() {
        StringBuilder value = new StringBuilder();
        int counter = 0;
        for (String next: this.columns) {
            if (counter > 0) {
                value.append(",");
            }
            // Each column is passed through sanitizeBouquetName before joining, unlike
            // getSelectedFieldsString, which joins the items as they are.
            value.append(EpgDatabaseHelper.sanitizeBouquetName(next));
            counter++;
        }
        return value.toString();
    }
    public List<String> getSelectedFields() {
        return this.selectedFields;
    }
    public String getSelectedFieldsString() {
        StringBuilder value = new StringBuilder();
        int counter = 0;
        for (String next: this.selectedFields) {
            if (counter > 0) {
                value.append(",");
            }
            value.append(next);
            counter++;
        }
        return value.toString();
    }

    public List<FilterRule> getIncludeRules() {
        return this.includeRules;
    }
    /**
     * Writes each rule as its type code, "=" and its value, separated by ";"; a description rule
     * with value "a=b" followed by a title rule "x" gives "1=ab;0=x" before escaping.
     */
    public String encodeIncludeRules() {
        StringBuilder value = new StringBuilder();
        int counter = 0;
        for (FilterRule next: this.includeRules) {
            if (counter > 0) {
                value.append(";");
            }
            value.append(next.getTypeCode());
            value.append("=");
            value.append(
                    EpgDatabaseHelper.escapeSqlString(
                    next.getValue().replace(";", "").replace("=", "")));
            counter++;
        }
        return value.toString();
    }

    public String describeIncludeRules(String singular, String plural, String empty) {
        // Three rules give "3 " plus the plural word; an empty list returns the empty text without
        // any count.
        if (this.includeRules.size() == 1) {
            return this.includeRules.size() + " " + singular;
        } else if (this.includeRules.size() > 1) {
            return this.includeRules.size() + " " + plural;
        }
        return empty;
    }

    public List<FilterRule> getExcludeRules() {
        return this.excludeRules;
    }
    public String encodeExcludeRules() {
        StringBuilder value = new StringBuilder();
        int counter = 0;
        for (FilterRule next: this.excludeRules) {
            if (counter > 0) {
                value.append(";");
            }
            value.append(next.getTypeCode());
            value.append("=");
            value.append(
                    EpgDatabaseHelper.escapeSqlString(
                    next.getValue().replace(";", "").replace("=", "")));
            counter++;
        }
        return value.toString();
    }

    public String describeExcludeRules(String singular, String plural, String empty) {
        if (this.excludeRules.size() == 1) {
            return this.excludeRules.size() + " " + singular;
        } else if (this.excludeRules.size() > 1) {
            return this.excludeRules.size() + " " + plural;
        }
        return empty;
    }

    /**
     * Setters
     */

    public void setTag(String value) {
        this.tag = value;
    }
    public void setNotes(String value) {
        this.notes = value;
    }
    public void setEnabled(String value) {
        // Only "yes" or "1" enable the search; any other text, including null, disables it.
        this.enabled = "yes".equals(value) || "1".equals(value);
    }
    @Override
    public void setTitle(String value) {
        this.query = value;
    }
    public void setSortBy(String value) {
        this.sortBy = value;
    }
    public void setSubject(String value) {
        this.station = value;
    }
    public final void setCount(String value) {
        try {
            if (value != null && value.length() > 0) {
                // An unparsable count such as "ten" lands in the catch and resets the limit to 0.
                this.limit = Integer.parseInt(value);
            } else {
                this.limit = 0;
            }
        } catch (Exception ex) {
            this.limit = 0;
        }
    }
    public final void setPrimaryValue(String value) {
        if (this.primaryRules != null) {
            // Replaces any existing rules with a single one whose type stays null, so its type
            // code reads as 0.
            this.primaryRules.clear();
            FilterRule newRule = new FilterRule();
            newRule.value = value;
            this.primaryRules.add(newRule);
        }
    }
    public void setStartDateRaw(String value) {
        this.startDate = value;
    }
    public void setStartDate(Date date) {
        // Stores whole seconds, dropping the milliseconds of the date.
        this.startDate = "" + (date.getTime() / 1000L);
    }

    public void setEndDateRaw(String value) {
        // this far-future placeholder stands for "no end date"
        if ("2145913200".equals(value)) {
            this.endDate = "";
        } else {
            this.endDate = value;
        }
    }
    public void setEndOfDay(Date date) {
        // Uses the default time zone and sets hour and minute only, so the seconds and
        // milliseconds of the given date are kept.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        this.endDate = "" + (cal.getTimeInMillis() / 1000L);
    }

    public final void setRange(String value) {
        // The helpers are derived only after range is assigned, since both getters read the new
        // value.
        this.range = value;
        this.rangeEnd = this.getRangeEnd();
        this.rangeStart = this.getRangeStart();
    }

    public final void buildRange() {
        // Blank halves become "0"; with rangeStart "20:00" and rangeEnd "" the range becomes
        // "20:00,0", while two zero halves clear the range to "".
        if (this.rangeStart.trim().length() == 0) {
            this.rangeStart = "0";
        }
        if (this.rangeEnd.trim().length() == 0) {
            this.rangeEnd = "0";
        }

        if ("0".equals(this.rangeStart) && "0".equals(this.rangeEnd)) {
            this.setRange("");
        } else {
            // setRange re-derives the helpers from the joined text, so they stay in step with
            // range.
            this.setRange(this.rangeStart + "," + this.rangeEnd);
        }
    }

    public void setColumns(List<String> items) {
        this.columns.clear();
        this.columns.addAll(items);
    }
    public void setIncludeRules(String value) {
        this.includeRules.clear();
        if (value != null && value.length() > 0) {
            // Parts without "=" are skipped, so "x;1=abc" yields a single description rule.
            String[] parts = value.split(";");
            for (String part: parts) {
                if (part.contains("=")) {
                    FilterRule newRule = new FilterRule();
                    // Only the first "=" divides the part, so "1=a=b" gives a description rule
                    // with value "a=b".
                    newRule.setTypeFromCode(part.substring(0, part.indexOf("=")));
                    newRule.value = part.substring(part.indexOf("=") + 1);
                    this.includeRules.add(newRule);
                }
            }
        }
    }
    public void setExcludeRules(String value) {
        this.excludeRules.clear();
        if (value != null && value.length() > 0) {
            String[] parts = value.split(";");
            for (String part: parts) {
                if (part.contains("=")) {
                    FilterRule newRule = new FilterRule();
                    // A non-numeric code before "=" leaves the rule's type null, which encodes
                    // back as 0.
                    newRule.setTypeFromCode(part.substring(0, part.indexOf("=")));
                    newRule.value = part.substring(part.indexOf("=") + 1);
                    this.excludeRules.add(newRule);
                }
            }
        }
    }
    public void setSelectedFields(List<String> items) {
        // The list is replaced, not merged, and items must not be null because addAll would throw.
        this.selectedFields.clear();
        this.selectedFields.addAll(items);
    }
}
