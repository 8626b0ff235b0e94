package se.obvonia.android.mobitime.Language;

import android.content.res.Resources;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import se.obvonia.android.mobitime.main.MobiTimeApplication;

/**
 * Texts of a region in the app's language, from the region's language resource. Its lines read
 * "name:text", where name is the name of the app's string resource the text replaces and "\n" in text is a line break.
 * A text the resource lacks comes from the app's own string.
 */
public class Language implements Serializable {
    private static final long serialVersionUID = 1L;

    private final HashMap<String, String> texts = new HashMap<>();

    public Language(byte[] resource) {
        if (resource != null) {
            for (String line : new String(resource, StandardCharsets.UTF_8).split("\n")) {
                String[] parts = line.split(":", 2);
                if (parts.length == 2) {
                    texts.put(parts[0].trim(), parts[1].trim().replace("\\n", "\n"));
                }
            }
        }
    }

    /**
     * The name of the language resource for the app's current language.
     */
    public static String getResourceID() {
        return "language_" + MobiTimeApplication.instance.getLanguageCodeAndSetIfNotSet() + ".txt";
    }

    public String get(int stringId) {
        Resources resources = MobiTimeApplication.instance.getResources();
        String text = texts.get(resources.getResourceEntryName(stringId));
        return text != null ? text : resources.getString(stringId);
    }
}
