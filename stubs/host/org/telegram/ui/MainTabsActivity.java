/*
 * Host stand-in: the messaging app's MainTabsActivity, of which this project uses only the
 * marker interface for fragments that can sit in a main tab.
 */
package org.telegram.ui;

public class MainTabsActivity {

    public interface TabFragmentDelegate {
    }
}
