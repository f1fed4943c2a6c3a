package im.getsocial.sdk.strings;

import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The SDK's texts and the language used to pick texts the server sends in several languages.
 * The language is the one the game set, else the device's.
 */
public class Localisation {
    private static final Strings strings = new Strings();
    private static volatile String userLanguageCode;

    public static Strings getStrings() {
        return strings;
    }

    public static void setUserLanguageCode(String languageCode) {
        userLanguageCode = languageCode;
    }

    /**
     * The language set by the game, or the device's language when none was set.
     */
    public static String getUserLanguageCode() {
        return userLanguageCode != null ? userLanguageCode : Locale.getDefault().getLanguage();
    }

    /**
     * The text for the current language from a language -> text object, else the English one,
     * else any; "" for null or empty. Never null.
     */
    public static String getLocalisedString(JSONObject texts) {
        if (texts == null || texts.length() == 0) {
            return "";
        }
        String language = getUserLanguageCode();
        if (language != null && texts.has(language)) {
            return texts.optString(language);
        }
        if (texts.has("en")) {
            return texts.optString("en");
        }
        Iterator<String> keys = texts.keys();
        return texts.optString(keys.next());
    }
}
