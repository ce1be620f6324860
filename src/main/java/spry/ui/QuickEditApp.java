package spry.ui;

/** Names the Preferences node of the user-interface settings. */
public class QuickEditApp {
}
