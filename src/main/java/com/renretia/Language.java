package com.renretia;

/**
 * Access to the localized strings from anywhere, worker threads included.
 */
public class Language {

    /**
     * Returns the string resource with the given id, read through the application context.
     */
    public static String get(int id) {
        return AppControl.getApplicationContext().getString(id);
    }
}
