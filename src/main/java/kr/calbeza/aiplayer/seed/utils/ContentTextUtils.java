/*
 * Masks text and parses HTML across Android versions.
 */
package kr.calbeza.aiplayer.seed.utils;

import android.os.Build;
import android.text.Html;

public class ContentTextUtils {
    public static String replaceAsterisk(final boolean noReplace, final String text) {
        if (!noReplace) {
            // Keeps spaces and the listed punctuation and turns every other character into "×", so
            // "Hi, you" becomes "××, ×××".
            return text.replaceAll("[^ ~!@#$%^&*()_+|`\\-=\\?/><,.\"']", "\u00D7");
        }

        return text;
    }

    public static CharSequence fromHtml(final String html) {
        // The flagged overload needs API 24; older devices use the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(html);
        }
    }
}
