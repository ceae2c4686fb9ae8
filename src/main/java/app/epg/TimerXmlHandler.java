/*
 * SAX handler that turns a list of timer elements into SearchCriteria objects. startElement copies
 * the timer's attributes onto the criteria, parsing the numeric ones, and remembers the where
 * attribute of each include or exclude tag. endElement then adds service references, bouquets,
 * filter rules, after-event rules and tags from the nested elements' text.
 */
package app.epg;

import org.xml.sax.Attributes;

import app.autotimer.FilterRule;
import app.autotimer.SearchCriteria;

public final class TimerXmlHandler extends BaseXmlHandler {

    /**
     * Where attribute of the latest include or exclude start tag; it is copied into the rule built
     * when that element closes.
     */
    public String where;

    public TimerXmlHandler() {
        super("timer");
    }

    @Override
    public void createItem() {
        current = new SearchCriteria();
    }

    @Override
    public void endElement(String uri, String localName, String name) {
        SearchCriteria criteria = (SearchCriteria) current;
        if (criteria != null) {
            // Both the serviceref and the e2servicereference spelling are accepted.
            if ("serviceref".equals(localName) || "e2servicereference".equals(localName)) {
                // A reference containing FROM BOUQUET in any case goes into the selected fields,
                // and any other reference goes into columns; for example, text containing "from
                // bouquet" lands in the selected fields.
                if (getText() != null && getText().toUpperCase().contains("FROM BOUQUET")) {
                    criteria.getSelectedFields().add(getText());
                } else {
                    criteria.getColumns().add(getText());
                }
            } else if ("bouquet".equals(localName)) {
                criteria.getSelectedFields().add(getText());
            } else if ("include".equals(localName)) {
                // Each include or exclude element yields a FilterRule that carries the remembered
                // where type and the element text.
                FilterRule filterRule = new FilterRule();
                filterRule.type = where;
                filterRule.value = getText();
                criteria.getExcludeRules().add(filterRule);
            } else if ("exclude".equals(localName)) {
                FilterRule filterRule = new FilterRule();
                filterRule.type = where;
                filterRule.value = getText();
                criteria.getIncludeRules().add(filterRule);
            } else if ("afterevent".equals(localName)) {
                // After-event rules take only the element text; no type is set.
                FilterRule filterRule = new FilterRule();
                filterRule.value = getText();
                criteria.primaryRules.add(filterRule);
            } else if ("e2tags".equals(localName)) {
                criteria.tags = getText();
            }
        }

        // Runs last, so the criteria joins items only after the closing timer tag has been handled
        // here.
        super.endElement(uri, localName, name);
    }

    @Override
    public void startElement(String namespaceURI, String loc, String raw, Attributes attrs) {
        super.startElement(namespaceURI, loc, raw, attrs);

        // Attributes are read at the timer start tag because the base call has just created the
        // criteria there.
        if (loc.equals("timer")) {
            SearchCriteria criteria = (SearchCriteria) current;
            if (criteria != null) {
                criteria.name = attrs.getValue("id");
                criteria.setTitle(attrs.getValue("name"));
                criteria.setSortBy(attrs.getValue("match"));
                criteria.setEnabled(attrs.getValue("enabled"));
                criteria.setStartDateRaw(attrs.getValue("after"));
                criteria.setEndDateRaw(attrs.getValue("before"));

                // A missing or non-numeric counter sets flags2 to 0, since parseInt throws on null
                // as well.
                String counter = attrs.getValue("counter");
                try {
                    criteria.flags2 = Integer.parseInt(counter);
                } catch (Exception ignored) {
                    criteria.flags2 = 0;
                }
                criteria.counterFormat = attrs.getValue("counterformat");
                criteria.charset = attrs.getValue("encoding");
                criteria.setTag(attrs.getValue("from"));
                criteria.summary = attrs.getValue("lsatactivation");
                criteria.setNotes(attrs.getValue("lastbegin"));
                criteria.title2 = attrs.getValue("left");
                criteria.label = attrs.getValue("location");
                criteria.setCount(attrs.getValue("maxduration"));
                criteria.setRange(attrs.getValue("offset"));
                String overrideAlternatives = attrs.getValue("overrideAlternatives");
                // Unlike counter, these optional numbers keep their previous value when the
                // attribute is absent, empty or malformed; for example, overrideAlternatives=""
                // leaves joinMode unchanged.
                if (overrideAlternatives != null) {
                    try {
                        if (overrideAlternatives.length() > 0) {
                            criteria.joinMode = Integer.parseInt(overrideAlternatives);
                        }
                    } catch (Exception e) {
                        // Ignore
                    }
                }
                criteria.caseSensitivity = attrs.getValue("searchCase");
                criteria.matchType = attrs.getValue("searchType");
                // Only the exact text yes sets frozen; any other value or a missing attribute
                // gives false.
                criteria.frozen = "yes".equals(attrs.getValue("series_labeling"));
                criteria.setSubject(attrs.getValue("to"));
                String dirtyVal = attrs.getValue("vps_enabled");
                // vps_enabled counts as set for yes or 1: "1" gives true and "true" gives false.
                criteria.dirty = "yes".equals(dirtyVal) || "1".equals(dirtyVal);

                String matchMode = attrs.getValue("searchForDuplicateDescription");
                if (matchMode != null) {
                    try {
                        if (matchMode.length() > 0) {
                            criteria.matchMode = Integer.parseInt(matchMode);
                        }
                    } catch (Exception e) {
                        // Ignore
                    }
                }

                String offset = attrs.getValue("avoidDuplicateDescription");
                if (offset != null) {
                    try {
                        if (offset.length() > 0) {
                            criteria.offset = Integer.parseInt(offset);
                        }
                    } catch (Exception e) {
                        // Ignore
                    }
                }

                String inverted = attrs.getValue("justplay");
                if (inverted != null) {
                    try {
                        if (inverted.length() > 0) {
                            // justplay sets inverted only when it is 1; for example, 2 gives
                            // false.
                            criteria.inverted = Integer.parseInt(inverted) == 1;
                        }
                    } catch (Exception e) {
                        // Ignore
                    }
                }

                String revision = attrs.getValue("setEndtime");
                if (revision != null) {
                    try {
                        if (revision.length() > 0) {
                            criteria.revision = Integer.parseInt(revision);
                        }
                    } catch (Exception e) {
                        // Ignore
                    }
                }
            }
        } else if (loc.equals("include") || loc.equals("exclude")) {
            where = attrs.getValue("where");
        } else if (loc.equals("afterevent")) {
            String to = attrs.getValue("to");
            String from = attrs.getValue("from");
        }
    }
}
