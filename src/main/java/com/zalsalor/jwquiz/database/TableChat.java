package com.zalsalor.jwquiz.database;

/**
 * Holds one chat of the owner (the logged-in player) with another player. The title and chat image
 * are what the lists show: the other player's name and picture. The constructors start them as the
 * username and image index given, so a chat read from the database, where those columns hold the
 * other player's name and picture, shows them without further calls.
 */
public class TableChat {
    private Long _id;
    private Long _player_id;
    /**
     * Stays null until setOwnerId is called. QuizDatasource then files the chat under
     * APP.PLAYER_ID.
     */
    private Long _owner_id;
    private String _title;
    private int _image_index;
    /**
     * Both indices start equal. setChatImageIndex changes only the picture shown, while
     * getImageIndex keeps the value given to the constructor.
     */
    private int _chat_image_index;
    private String _date_updated;
    private String _last_active;

    /**
     * Player id stays null with this constructor.
     */
    public TableChat(Long chat_id, int image_index, String date_updated, String last_active) {
        // This constructor also leaves the title null until setTitle is called.
        _id = chat_id;
        _image_index = image_index;
        _chat_image_index = image_index;
        _date_updated = date_updated;
        _last_active = last_active;
    }

    public TableChat(Long chat_id, Long player_id, String username, int image_index, String date_updated, String last_active) {
        _id = chat_id;
        _player_id = player_id;
        _title = username;
        _image_index = image_index;
        _chat_image_index = image_index;
        _date_updated = date_updated;
        _last_active = last_active;
    }

    public Long getId() {
        return _id;
    }

    public Long getPlayerId() {
        return _player_id;
    }

    public void setOwnerId(Long owner_id) {
        _owner_id = owner_id;
    }

    public Long getOwnerId() {
        return _owner_id;
    }

    public void setTitle(String title) {
        _title = title;
    }

    public String getTitle() {
        return _title;
    }

    public int getImageIndex() {
        return _image_index;
    }

    public void setChatImageIndex(int chat_image_index) {
        _chat_image_index = chat_image_index;
    }

    public int getChatImageIndex() {
        return _chat_image_index;
    }

    public void setDateUpdated(String date_updated) {
        _date_updated = date_updated;
    }

    public String getDateUpdated() {
        return _date_updated;
    }

    public void setLastActive(String last_active) {
        _last_active = last_active;
    }

    public String getLastActive() {
        return _last_active;
    }
}
