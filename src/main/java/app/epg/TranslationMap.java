/*
 * Looks up a string for a key, falling back to the "en" entry and then to an empty string when
 * neither key is present.
 */
package app.epg;

import java.util.HashMap;

public final class TranslationMap {
    public HashMap translations;

    public TranslationMap() {
        this.translations = new HashMap();
    }

    public final String translate(final String s) {
        if (this.translations.containsKey(s)) {
            // Values are cast to String, so the map must hold only String values.
            return (String) this.translations.get(s);
        }
        if (this.translations.containsKey("en")) {
            return (String) this.translations.get("en");
        }
        return "";
    }
}
