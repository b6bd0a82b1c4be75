package df;

/**
 * Flags shared between screens while the app runs.
 */
public class ExitFlags {

    /**
     * Set by CreationActivity.onBackPressed before it opens the splash screen, so that back there
     * closes the app instead of returning to the hub beneath.
     */
    public static boolean fromCreation = false;
}
