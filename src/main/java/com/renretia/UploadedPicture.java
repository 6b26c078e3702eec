/*
 * Keeps the data of one uploaded picture and builds a framed copy of it. setEncodedPic stores the
 * Base64 text, decodes it into pic and passes that bitmap to setPic, which draws it into a scaled
 * window graphic held in picWithWindow. The other members are plain fields with getters and
 * setters, so both bitmaps stay null until setEncodedPic or setPic runs.
 */
package com.renretia;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.Base64;

public class UploadedPicture {
    private String pic_encoded = null;
    private Bitmap pic = null;
    private Bitmap picWithWindow = null;
    private int id;
    private double longitude = 0;
    private double latitude = 0;
    private String city;
    private String country;
    private String coordinates;
    private int average_distance;
    private int status;
    private String checksum;

    public String getEncodedPic() {
        return pic_encoded;
    }
    public Bitmap getPic() {
        return pic;
    }
    public Bitmap getPicWithWindow() {
        return picWithWindow;
    }
    public int getId() {
        return id;
    }
    public double getLongitude() {
        return longitude;
    }
    public double getLatitude() {
        return latitude;
    }
    public String getCity() {
        return city;
    }
    public String getCountry() {
        return country;
    }
    public String getGuessedCoordinates() {
        return coordinates;
    }
    public int getAverageDistance() {
        return average_distance;
    }

    public int getStatus() {
        return status;
    }
    public String getChecksum() {
        return checksum;
    }

    /**
     * Base64 text that is not a decodable image makes decodeByteArray return null, which setPic
     * then cannot scale; a malformed Base64 string throws from Base64.decode after pic_encoded is
     * already set.
     */
    public void setEncodedPic(String encoded) {
        pic_encoded = encoded;
        byte[] decodedString = Base64.decode(encoded, Base64.DEFAULT);
        pic = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

        // Generate the picture with the window frame
        setPic(pic);
    }
    /**
     * Only picWithWindow is written here; pic stays as it was, so calling this alone leaves getPic
     * unchanged.
     */
    public void setPic(Bitmap new_pic) {
        Bitmap scaled_pic = Bitmap.createScaledBitmap(new_pic, 761, 761, true);

        Bitmap background = BitmapFactory.decodeResource(AppControl.getApplicationContext().getResources(), R.drawable.window);
        Bitmap bg_scaled = Bitmap.createScaledBitmap(background, 890, 890, true);
        picWithWindow = Bitmap.createBitmap(bg_scaled.getWidth(), bg_scaled.getHeight(), bg_scaled.getConfig());
        Canvas canvas = new Canvas(picWithWindow);

        canvas.drawBitmap(bg_scaled, 0, 0, null);
        // The 761-pixel picture starts at x 65, y 64 inside the 890-pixel frame, so its right edge
        // ends at 826 and its bottom at 825, leaving 64 pixels of frame on the right and 65 at the
        // bottom.
        canvas.drawBitmap(scaled_pic, 65, 64, null);
    }
    public void setId(int image_id) {
        this.id = image_id;
    }
    public void setLongitude(double image_longitude) {
        this.longitude = image_longitude;
    }
    public void setLatitude(double image_latitude) {
        this.latitude = image_latitude;
    }
    public void setCity(String image_city) {
        this.city = image_city;
    }
    public void setCountry(String image_country) {
        this.country = image_country;
    }
    public void setCoordinates(String guessed_coordinates) {
        this.coordinates = guessed_coordinates;
    }
    public void setAverageDistance(int image_average_distance) {
        this.average_distance = image_average_distance;
    }

    public void setStatus(int image_status) {
        this.status = image_status;
    }

    public void setChecksum(String image_checksum) {
        this.checksum = image_checksum;
    }
}
