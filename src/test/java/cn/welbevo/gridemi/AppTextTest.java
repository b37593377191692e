/*
 * Tests AppText through a created MainActivity; its keys are the Simplified Chinese texts and
 * format fills {0}-style places. With no chosen language, language() follows the default Locale. A
 * chosen "appLanguage" preference overrides it.
 */
package cn.welbevo.gridemi;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app's text: the chosen or the system language, and its fallbacks. */
@RunWith(RobolectricTestRunner.class)
public class AppTextTest {
    final MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
    final AppText text = activity.appText;

    void choose(String language) {
        // Committed at once; the lookups that follow already obey it.
        activity.prefs.edit().putString("appLanguage", language).commit();
    }

    @Test public void systemLanguage() {
        // A Hant script wins over a CN region, and HK maps to Hant. The region is dropped for pt
        // and ko, and the unsupported "sv" falls back to "en".
        String[][] cases = {{"zh-CN", "zh-Hans"}, {"zh-TW", "zh-Hant"}, {"zh-Hant-CN", "zh-Hant"},
            {"zh-HK", "zh-Hant"}, {"pt-BR", "pt"}, {"ko-KR", "ko"}, {"sv-SE", "en"}};
        for (String[] c : cases) {
            Locale.setDefault(Locale.forLanguageTag(c[0]));
            assertEquals(c[0], c[1], text.language());
        }
        Locale.setDefault(Locale.forLanguageTag("zh-TW"));
        assertEquals("設定", text.get("设置"));
    }

    @Test public void chosenLanguageAndFallbacks() {
        Locale.setDefault(Locale.US);
        choose("de");
        assertEquals("Einstellungen", text.get("设置"));
        assertEquals("Rätsel 7", text.format("第 {0} 题", 7));
        assertEquals("Zeile 1, Spalte 2 bis Zeile 3, Spalte 4", text.format("第 {0} 行第 {1} 列至第 {2} 行第 {3} 列", 1, 2, 3, 4));
        // An unknown language falls back to English, and a key missing from the table comes back
        // unchanged.
        choose("xx");
        assertEquals("Settings", text.get("设置"));
        assertEquals("不在表中", text.get("不在表中"));
        choose("zh-Hans");
        assertEquals("设置", text.get("设置"));
    }
}
