/*
 * Keeps the logged-in player's state in static fields for the whole process, so every screen reads
 * and writes the same values through static getters and setters without passing objects around.
 * Registration stores the e-mail and password here, the input limits bound what such screens
 * accept, and loaded games, opponents, pictures and rankings are parked here between screens. The
 * lists start empty rather than null and their getters hand out the live lists, while each list
 * setter replaces the whole list object. AppControl.removeCurrentSession clears the session key
 * and the loaded single-player game when the session ends.
 */
package com.renretia;

import java.util.ArrayList;

/**
 * The state of the logged-in player, shared by all screens.
 */
public class Player {
    /**
     * null until a session is set, and set back to null by AppControl.removeCurrentSession.
     */
    private static String sessionKey = null;
    private static String name;
    private static String email;
    private static String password;
    /**
     * Tracked apart from password, so it can be true even while password itself is null in memory.
     */
    private static boolean passwordSet;
    /** One of GeoMath's unit codes. */
    private static int distanceUnit = GeoMath.SYSTEM_METRIC;
    private static boolean emailNotifications;
    private static boolean appNotifications;
    /**
     * Counters as last stored by callers; nothing here changes them on its own.
     */
    private static int hints;
    private static int games;
    private static int score;
    private static int rank;
    private static int uploadsCount;

    /** Input limits as sent by the server when the guest account is made. */
    private static int minNameLength;
    /**
     * Every limit stays 0 until set, and callers compare lengths inclusively against them; with
     * both bounds 0, only an empty entry fits.
     */
    private static int maxNameLength;
    private static int minEmailLength;
    private static int maxEmailLength;
    private static int minPasswordLength;
    private static int maxPasswordLength;

    /**
     * Replaced as a whole by Ranking.updateShortRanking, which builds it from the full ranking
     * list.
     */
    private static ShortRanking currentShortRanking = null;
    /**
     * null once there is no unplayed game; AppControl.removeCurrentSession also sets it to null so
     * the next player cannot reuse it.
     */
    private static Game currentSinglePlayerGame = null;
    private static VersusGame currentVersusGame = null;
    /**
     * These start as empty lists so callers can iterate before anything is loaded; a setter given
     * null would undo that.
     */
    private static ArrayList<VersusGame> runningVersusGames = new ArrayList<>();
    private static ArrayList<VersusGame> waitingVersusGames = new ArrayList<>();
    private static ArrayList<VersusGame> finishedVersusGames = new ArrayList<>();
    private static ArrayList<VersusOpponent> versusOpponents = new ArrayList<>();
    private static ArrayList<UploadedPicture> uploadedPictures = new ArrayList<>();
    /**
     * Only stored and returned here; nothing in this class sets or clears it apart from its
     * setter.
     */
    private static boolean updateUploadedPicturesList = false;

    /** The last location fix while taking a picture; 0 when there is none. */
    private static double lastLongitude = 0;
    private static double lastLatitude = 0;

    /**
     * True once Settings holds "true" for the introduction.
     */
    public static boolean introductionIsCompleted() {
        // Comparing from the literal side gives false instead of throwing if Settings returns
        // null, and any text other than exactly "true" also gives false.
        return "true".equals(Settings.getIntroductionCompleted());
    }

    /**
     * True while a single-player game is loaded and not yet played.
     */
    public static boolean isSingleplayerGameAvailable() {
        // Only tests for a loaded game; whether it has been played is tracked by callers clearing
        // the field.
        return currentSinglePlayerGame != null;
    }

    public static String getSessionKey() {
        return sessionKey;
    }
    public static String getName() {
        return name;
    }
    public static String getEmail() {
        return email;
    }
    public static String getPassword() {
        return password;
    }
    public static boolean isPasswordSet() {
        return passwordSet;
    }
    public static int getDistanceUnit() {
        return distanceUnit;
    }
    public static boolean emailNotificationsEnabled() {
        return emailNotifications;
    }
    public static boolean appNotificationsEnabled() {
        return appNotifications;
    }
    public static int getHints() {
        return hints;
    }
    public static int getGames() {
        return games;
    }
    public static int getScore() {
        return score;
    }
    public static int getRank() {
        return rank;
    }
    public static int getUploadsCount() {
        return uploadsCount;
    }
    public static int getMinNameLength() {
        return minNameLength;
    }
    public static int getMaxNameLength() {
        return maxNameLength;
    }
    public static int getMinEmailLength() {
        return minEmailLength;
    }
    public static int getMaxEmailLength() {
        return maxEmailLength;
    }
    public static int getMinPasswordLength() {
        return minPasswordLength;
    }
    public static int getMaxPasswordLength() {
        return maxPasswordLength;
    }
    public static ShortRanking getCurrentShortRanking() {
        return currentShortRanking;
    }
    public static Game getCurrentSinglePlayerGame() {
        return currentSinglePlayerGame;
    }
    public static VersusGame getCurrentVersusGame() {
        return currentVersusGame;
    }
    public static ArrayList<VersusGame> getRunningVersusGames() {
        // Returns the live list, so adding or removing through it changes Player's state for every
        // screen.
        return runningVersusGames;
    }
    public static ArrayList<VersusGame> getWaitingVersusGames() {
        return waitingVersusGames;
    }
    public static ArrayList<VersusGame> getFinishedVersusGames() {
        return finishedVersusGames;
    }
    public static ArrayList<VersusOpponent> getVersusOpponents() {
        return versusOpponents;
    }
    public static ArrayList<UploadedPicture> getUploadedPictures() {
        return uploadedPictures;
    }
    public static boolean getUpdateUploadedPicturesList() {
        return updateUploadedPicturesList;
    }
    public static double getLastLongitude() {
        return lastLongitude;
    }
    public static double getLastLatitude() {
        return lastLatitude;
    }

    public static void setSessionKey(String x) {
        sessionKey = x;
    }
    public static void setName(String x) {
        name = x;
    }
    public static void setEmail(String x) {
        email = x;
    }
    public static void setPassword(String x) {
        password = x;
    }
    public static void setIsPasswordSet(boolean x) {
        passwordSet = x;
    }
    public static void setDistanceUnit(int x) {
        distanceUnit = x;
    }
    public static void setEmailNotificationsEnabled(boolean x) {
        emailNotifications = x;
    }
    public static void setAppNotificationsEnabled(boolean x) {
        appNotifications = x;
    }
    public static void setHints(int x) {
        hints = x;
    }
    public static void setGames(int x) {
        games = x;
    }
    public static void setScore(int x) {
        score = x;
    }
    public static void setRank(int x) {
        rank = x;
    }
    public static void setUploadsCount(int x) {
        uploadsCount = x;
    }
    public static void setMinNameLength(int x) {
        minNameLength = x;
    }
    public static void setMaxNameLength(int x) {
        maxNameLength = x;
    }
    public static void setMinEmailLength(int x) {
        minEmailLength = x;
    }
    public static void setMaxEmailLength(int x) {
        maxEmailLength = x;
    }
    public static void setMinPasswordLength(int x) {
        minPasswordLength = x;
    }
    public static void setMaxPasswordLength(int x) {
        maxPasswordLength = x;
    }
    public static void setCurrentShortRanking(ShortRanking x) {
        currentShortRanking = x;
    }
    public static void setCurrentSinglePlayerGame(Game x) {
        currentSinglePlayerGame = x;
    }
    public static void setCurrentVersusGame(VersusGame x) {
        currentVersusGame = x;
    }
    /**
     * Replaces the list object; lists obtained earlier from the getter keep the old contents and
     * no longer reflect Player.
     */
    public static void setRunningVersusGames(ArrayList<VersusGame> x) {
        runningVersusGames = x;
    }
    public static void setWaitingVersusGames(ArrayList<VersusGame> x) {
        waitingVersusGames = x;
    }
    public static void setFinishedVersusGames(ArrayList<VersusGame> x) {
        finishedVersusGames = x;
    }
    public static void setVersusOpponents(ArrayList<VersusOpponent> x) {
        versusOpponents = x;
    }
    public static void setUploadedPictures(ArrayList<UploadedPicture> x) {
        uploadedPictures = x;
    }
    public static void setUpdateUploadedPicturesList(boolean x) {
        updateUploadedPicturesList = x;
    }
    /**
     * Longitude and latitude are stored apart from each other, so callers set both to keep the
     * pair from mixing two fixes.
     */
    public static void setLastLongitude(double x) {
        lastLongitude = x;
    }
    public static void setLastLatitude(double x) {
        lastLatitude = x;
    }
}
