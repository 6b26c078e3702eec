package com.renretia;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * Settings
 *
 * Persist data on disk using shared preferences
 */

public class Settings {

    // Keys of the stored settings
    private static final String settingKeys[] = {
            "sessionKey",
            "unredeemedHintPurchase",
            "introductionCompleted",
            "fcmToken"};

    /**
     * In-memory copy shared by all callers; getters return null until load() has run or a value
     * was set.
     */
    private static Map<String, String> settings = new HashMap<>();

    /**
     * Loads the values from android storage.
     **/
    public static void load() {
        // Missing keys load as null, so a fresh install yields null for every setting.
        SharedPreferences sharedPref = AppControl.getApplicationContext().getSharedPreferences("pinmi", Context.MODE_PRIVATE);

        for (String key : settingKeys) {
            settings.put(key, sharedPref.getString(key, null));
        }
    }

    /**
     * Saves the values on the android storage.
     **/
    public static void save() {
        SharedPreferences sharedPref = AppControl.getApplicationContext().getSharedPreferences("pinmi", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        // Only keys in settingKeys are written; a value set under any other key stays in memory
        // and is lost on restart.
        for (String key : settingKeys) {
            editor.putString(key, settings.get(key));
        }
        // apply() writes asynchronously, so the disk may lag briefly behind memory.
        editor.apply();
    }

    /**
     * Stores a value in memory under the given key.
     * @param key the key to save the value with
     * @param value the value to save
     */
    public static void set(String key, String value) {
        // Changes stay in memory until save() is called.
        settings.put(key, value);
    }

    public static String getSavedSessionKey() {
        return settings.get("sessionKey");
    }

    public static String getUnredeemedHintPurchase() {
        return settings.get("unredeemedHintPurchase");
    }

    public static String getIntroductionCompleted() {
        return settings.get("introductionCompleted");
    }

    public static String getFCMToken() {
        return settings.get("fcmToken");
    }

    public static void setSavedSessionKey(String value) {
        set("sessionKey", value);
    }

    public static void setUnredeemedHintPurchase(String value) {
        set("unredeemedHintPurchase", value);
    }

    public static void setIntroductionCompleted(String value) {
        set("introductionCompleted", value);
    }

    public static void setFCMToken(String token) {
        set("fcmToken", token);
    }
}
