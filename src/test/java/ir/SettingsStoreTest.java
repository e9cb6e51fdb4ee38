/*
 * Checks the settings store through static bellaFen calls. A toggled option is persisted in the
 * bellaFen shared preferences under "option" followed by its id, accessibilityPlus controls
 * whether bellaFenAccessibility reads true, a restore rejected for a bad value changes nothing,
 * and setDescription writes the checked label and the given text into a view's content
 * description.
 */
package ir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.view.View;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The settings store behind the bellaFen facade, reached through the native instance. */
@RunWith(RobolectricTestRunner.class)
public class SettingsStoreTest {

    @Test
    public void toggledOptionIsReadBackAndStored() {
        boolean after = bellaFen.toggleOption(bellaFen.emoji);
        assertEquals(after, bellaFen.getOption(bellaFen.emoji));
        // The preference default is the opposite of the expected value, so a missing key fails the
        // check.
        assertEquals(after, RuntimeEnvironment.getApplication().getSharedPreferences("bellaFen", Context.MODE_PRIVATE)
                .getBoolean("option" + bellaFen.emoji, !after));
        // The second toggle returns the option to its starting value, so other tests see it
        // unchanged.
        assertEquals(!after, bellaFen.toggleOption(bellaFen.emoji));
    }

    @Test
    public void accessibilityOptionNeedsAccessibilityPlus() {
        if (!bellaFen.getOption(bellaFen.accessibilityPlus)) {
            bellaFen.toggleOption(bellaFen.accessibilityPlus);
        }
        if (!bellaFen.getOption(bellaFen.bellaFenAccessibility)) {
            bellaFen.toggleOption(bellaFen.bellaFenAccessibility);
        }
        assertTrue(bellaFen.getOption(bellaFen.bellaFenAccessibility));
        bellaFen.toggleOption(bellaFen.accessibilityPlus);
        // Turning accessibilityPlus off makes bellaFenAccessibility read false; turning it back on
        // brings back true without touching bellaFenAccessibility, so its stored choice is kept.
        assertFalse(bellaFen.getOption(bellaFen.bellaFenAccessibility));
        bellaFen.toggleOption(bellaFen.accessibilityPlus);
        assertTrue(bellaFen.getOption(bellaFen.bellaFenAccessibility));
    }

    @Test
    public void restoreRejectsOutOfRangeValueAndKeepsSettings() throws JSONException {
        // The backup taken first lets the test prove that nothing changed, not even the flipped
        // emoji option sent in the same object.
        String before = bellaFen.backup();
        int seekPercent = bellaFen.getSeekPercent();
        try {
            // seekPercent 0 is out of range, so the whole restore is refused with JSONException
            // and the emoji value next to it is not applied either.
            bellaFen.restore("{\"seekPercent\": 0, \"option" + bellaFen.emoji + "\": " + !bellaFen.getOption(bellaFen.emoji) + "}");
            fail("restore accepted seekPercent 0");
        } catch (JSONException expected) {
            // rejected
        }
        assertEquals(seekPercent, bellaFen.getSeekPercent());
        assertEquals(before, bellaFen.backup());
    }

    @Test
    public void descriptionReachesTheView() {
        View view = new View(RuntimeEnvironment.getApplication());
        bellaFen.setDescription(view, true, "x");
        String description = String.valueOf(view.getContentDescription());
        assertTrue(description, description.contains(bellaFen.getString(org.telegram.messenger.R.string.bellaFen_Checked)) && description.endsWith("x"));
    }
}
