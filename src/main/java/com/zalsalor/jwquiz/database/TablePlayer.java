/*
 * Holds one player's identity (id, a separate player id, username, language, status, image index)
 * together with a running score and total bonus time. Every constructor sets the score to 0.
 * Callers then raise the score one point at a time with incrementScore and the bonus time by
 * seconds with incrementBonusTime.
 */
package com.zalsalor.jwquiz.database;

public class TablePlayer {
    private Long _id;
    /**
     * Language is kept as a plain string here, unlike the TableLanguage object used by TableGame.
     */
    private String _language;
    private Long _player_id;
    private String _username;
    private int _score;
    private int _total_bonus_time;
    private int _status;
    private int _image_index;

    public TablePlayer() {
        setScore(0);
    }

    public TablePlayer(Long id, String username, int status) {
        setId(id);
        setUsername(username);
        setStatus(status);
        setScore(0);
        // Passes the field's own current value, which is still the default 0 during construction,
        // so the bonus time starts at 0; each constructor does the same.
        setBonusTime(_total_bonus_time);
    }

    public TablePlayer(Long id, String username, String language) {
        setId(id);
        setUsername(username);
        setLanguage(language);
        setScore(0);
        setBonusTime(_total_bonus_time);
    }

    public TablePlayer(Long id, String username, String language, int status) {
        setId(id);
        setUsername(username);
        setLanguage(language);
        setStatus(status);
        setScore(0);
        setBonusTime(_total_bonus_time);
    }

    public TablePlayer(Long id, Long player_id, String username, int status) {
        setId(id);
        setPlayerId(player_id);
        setUsername(username);
        setStatus(status);
        setScore(0);
        setBonusTime(_total_bonus_time);
    }

    /**
     * The only constructor that sets the image index; the others leave it at 0.
     */
    public TablePlayer(Long id, Long player_id, String username, int status, int image_index) {
        setId(id);
        setPlayerId(player_id);
        setUsername(username);
        setStatus(status);
        setScore(0);
        setImageIndex(image_index);
        setBonusTime(_total_bonus_time);
    }

    public void setId(Long id) {
        this._id = id;
    }

    public Long getId() {
        return _id;
    }

    public void setPlayerId(Long player_id) {
        _player_id = player_id;
    }

    public Long getPlayerId() {
        return _player_id;
    }

    public void setUsername(String username) {
        _username = username;
    }

    public String getUsername() {
        return _username;
    }

    public void setLanguage(String language) {
        _language = language;
    }

    public String getLanguage() {
        return _language;
    }

    public void setStatus(int status) {
        _status = status;
    }

    public int getStatus() {
        return _status;
    }

    public void setScore(int score) {
        _score = score;
    }

    public int getScore() {
        return _score;
    }

    /**
     * Adds exactly one point; there is no matching decrement, so lowering the score needs
     * setScore.
     */
    public void incrementScore() {
        _score++;
    }

    public void setBonusTime(int total_bonus_time) {
        _total_bonus_time = total_bonus_time;
    }

    public int getBonusTime() {
        return _total_bonus_time;
    }

    /**
     * Adds the given seconds without bounds checks, so a negative argument lowers the total.
     */
    public void incrementBonusTime(int seconds_temp) {
        _total_bonus_time += seconds_temp;
    }

    public void setImageIndex(int image_index) {
        _image_index = image_index;
    }

    public int getImageIndex() {
        return _image_index;
    }
}
