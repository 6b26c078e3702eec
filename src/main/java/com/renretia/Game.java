/*
 * Holds one round's data as plain fields that are filled through setters and read back by the
 * screens. setEncodedPic hands the decoding to UploadedPicture and keeps both bitmaps it yields,
 * one with the window and one without. Numbers start at 0, and the strings and hint lists start at
 * null until set.
 */
package com.renretia;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * One round: the picture, the true place and the guesses, the changes it brought and the hints
 * shown in it. Guesses are 0 until set.
 */
public class Game {
    private Bitmap picWithWindow = null;
    private Bitmap picWithoutWindow = null;
    private double longitude = 0;
    private double latitude = 0;
    /**
     * The player's guess, held apart from the true place above; both pairs stay 0 until set.
     */
    private double guessedLongitude = 0;
    private double guessedLatitude = 0;
    /**
     * Same as the player's guess, but for the opponent.
     */
    private double opponentGuessedLongitude = 0;
    private double opponentGuessedLatitude = 0;
    private String city;
    private String country;
    /**
     * Changes the round brought to the player's score, hint count and rank, as stored by the
     * caller; nothing here computes them.
     */
    private int scoreChange;
    private int hintChange;
    private int rankChange;
    /**
     * Both hint lists are stored and returned as the same list objects, so a caller changing a
     * returned list changes this game's list.
     */
    private ArrayList<Double> hintLongitudes;
    private ArrayList<Double> hintLatitudes;

    /**
     * Decodes the Base64 picture and frames it exactly as an uploaded picture is framed.
     */
    public void setEncodedPic(String encoded) {
        // A new UploadedPicture is made on each call, so a second call replaces both bitmaps
        // rather than adding to them.
        UploadedPicture picture = new UploadedPicture();
        picture.setEncodedPic(encoded);
        picWithoutWindow = picture.getPic();
        picWithWindow = picture.getPicWithWindow();
    }

    public Bitmap getPicWithWindow() {
        return picWithWindow;
    }
    public Bitmap getPicWithoutWindow() {
        return picWithoutWindow;
    }
    public double getLongitude() {
        return longitude;
    }
    public double getLatitude() {
        return latitude;
    }
    public double getGuessedLongitude() {
        return guessedLongitude;
    }
    public double getGuessedLatitude() {
        return guessedLatitude;
    }
    public double getOpponentGuessedLongitude() {
        return opponentGuessedLongitude;
    }
    public double getOpponentGuessedLatitude() {
        return opponentGuessedLatitude;
    }
    public String getCity() {
        return city;
    }
    public String getCountry() {
        return country;
    }
    public int getScoreChange() {
        return scoreChange;
    }
    public int getHintChange() {
        return hintChange;
    }
    public int getRankChange() {
        return rankChange;
    }
    public ArrayList<Double> getHintLongitudes() {
        return hintLongitudes;
    }
    public ArrayList<Double> getHintLatitudes() {
        return hintLatitudes;
    }

    public void setLongitude(double x) {
        this.longitude = x;
    }
    public void setLatitude(double x) {
        this.latitude = x;
    }
    public void setGuessedLongitude(double x) {
        this.guessedLongitude = x;
    }
    public void setGuessedLatitude(double x) {
        this.guessedLatitude = x;
    }
    public void setOpponentGuessedLongitude(double x) {
        this.opponentGuessedLongitude = x;
    }
    public void setOpponentGuessedLatitude(double x) {
        this.opponentGuessedLatitude = x;
    }
    public void setCity(String x) {
        this.city = x;
    }
    public void setCountry(String x) {
        this.country = x;
    }
    public void setScoreChange(int x) {
        this.scoreChange = x;
    }
    public void setHintChange(int x) {
        this.hintChange = x;
    }
    public void setRankChange(int x) {
        this.rankChange = x;
    }
    public void setHintLongitudes(ArrayList<Double> x) {
        this.hintLongitudes = x;
    }
    public void setHintLatitudes(ArrayList<Double> x) {
        this.hintLatitudes = x;
    }
}
