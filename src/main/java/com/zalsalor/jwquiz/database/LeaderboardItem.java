/*
 * Holds one leaderboard row: a position, an image index, a username, a score kept as text and an
 * _only_dots flag. Every field has a getter and a setter, and both constructors start the flag
 * false, so only setOnlyDots can turn it on.
 */
package com.zalsalor.jwquiz.database;

public class LeaderboardItem {
    private int _position;
    private int _image_index;
    private String _username;
    private String _score;
    /**
     * Off by default; only setOnlyDots changes it.
     */
    private boolean _only_dots;

    /**
     * Leaves position and image index at 0 and username and score null until the setters fill
     * them.
     */
    public LeaderboardItem() {
        _only_dots = false;
    }

    public LeaderboardItem(int position, int image_index, String username, String score) {
        _position = position;
        _image_index = image_index;
        _username = username;
        _score = score;
        _only_dots = false;
    }

    public int getPosition() {
        return _position;
    }

    public int getImageIndex() {
        return _image_index;
    }

    public String getUsername() {
        return _username;
    }

    public String getScore() {
        return _score;
    }

    public void setPosition(int position) {
        _position = position;
    }

    public void setImageIndex(int image_index) {
        _image_index = image_index;
    }

    public void setUsername(String username) {
        _username = username;
    }

    public void setScore(String score) {
        _score = score;
    }

    public void setOnlyDots(boolean value) {
        _only_dots = value;
    }

    public boolean getOnlyDots() {
        return _only_dots;
    }
}
