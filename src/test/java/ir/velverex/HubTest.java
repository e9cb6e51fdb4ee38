/*
 * Drives the app from its launch activity into the add-on's hub by tapping the host's Settings row
 * and then the bellaFenSettings row. It then checks that the top fragment is a BellaFenArea and
 * that the screen text includes eight rows: general, messages, chats, media, menu, backup, restore
 * and the update check.
 */
package ir.velverex;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.R;
import org.telegram.ui.LaunchActivity;

import stubs.device.Device;

/** The host's settings row opens the add-on's hub, which lists its rows. */
@RunWith(RobolectricTestRunner.class)
public class HubTest {

    @Test
    public void settingsRowOpensHubWithItsRows() {
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        Device.idle();
        assertTrue(Device.click(activity, activity.getString(R.string.Settings), false));
        Device.idle();
        assertTrue(Device.click(activity, activity.getString(R.string.bellaFenSettings), false));
        Device.idle();
        assertTrue(LaunchActivity.getLastFragment() instanceof BellaFenArea);
        List<String> screen = Device.screen(activity);
        for (int row : new int[]{R.string.bellaFenGeneral, R.string.bellaFenMessages, R.string.bellaFenChats, R.string.bellaFenMedia,
                R.string.bellaFenMenuLabel, R.string.backup, R.string.restore, R.string.bellaFenCheckUpdate}) {
            // The failure message names the missing row and lists everything the screen showed.
            assertTrue(activity.getString(row) + " in " + screen, screen.contains(activity.getString(row)));
        }
    }
}
