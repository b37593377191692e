/*
 * Loads translations.json once into a JSON object whose entries map language codes to text. If the
 * file is missing or invalid, the object is empty and every lookup returns its key. The language
 * is worked out again on each get from the stored preference, so a changed setting takes effect
 * without building a new instance.
 */
package cn.welbevo.gridemi;

import java.util.Locale;

import org.json.JSONObject;

final class AppText {
    private final MainActivity activity;
    private final JSONObject translations;

    AppText(MainActivity activity) {
        this.activity = activity;
        JSONObject loaded;
        try { loaded = new JSONObject(activity.readAsset("translations.json")); }
        catch (Exception e) { loaded = new JSONObject(); }
        translations = loaded;
    }

    /**
     * A stored value other than "system" is returned unchecked. Chinese becomes zh-Hant for Hant
     * script or TW, HK or MO, and zh-Hans otherwise. The eight listed codes pass through, and
     * anything else falls back to en.
     */
    String language() {
        String stored = activity.prefs.getString("appLanguage", "system");
        if (!"system".equals(stored)) return stored;
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        if ("zh".equals(language)) {
            String script = locale.getScript();
            String country = locale.getCountry();
            return "Hant".equalsIgnoreCase(script) || "TW".equalsIgnoreCase(country)
                    || "HK".equalsIgnoreCase(country) || "MO".equalsIgnoreCase(country)
                    ? "zh-Hant" : "zh-Hans";
        }
        return switch (language) {
            case "en", "de", "fr", "it", "es", "pt", "ja", "ko" -> language;
            default -> "en";
        };
    }

    String get(String key) {
        JSONObject entry = translations.optJSONObject(key);
        if (entry == null) return key;
        String language = language();
        // The lookup order is the chosen language, then "en", then the key itself.
        return entry.optString(language, entry.optString("en", key));
    }

    String format(String key, Object... values) {
        String text = get(key);
        // Each {i} is replaced everywhere with String.valueOf of argument i, so null prints as
        // "null". For example, with no entry, format("{0}/{1}", 3, 5) gives "3/5".
        for (int i = 0; i < values.length; i++) text = text.replace("{" + i + "}", String.valueOf(values[i]));
        return text;
    }
}
