/*
 * Carries one game's id, player id, status, opponent username, image index and language. The
 * overloaded constructors fill progressively more fields through the setters. Whatever a
 * constructor leaves out keeps the Java default: null for the ids, username and language, and 0
 * for status and image index.
 */
package com.zalsalor.jwquiz.database;

public class TableGame {
    private Long _id;
    /**
     * No constructor sets the language; it stays null until setLanguage is called.
     */
    private TableLanguage _language;
    private Long _player_id;
    private String _opponent_username;
    private int _image_index;
    private int _status;

    public TableGame(){
    }

    public TableGame(Long game_id, int status, String opponent_username){
        setId(game_id);
        setStatus(status);
        setOpponentUsername(opponent_username);
    }

    public TableGame(Long game_id, Long player_id, int status, String opponent_username){
        setId(game_id);
        setPlayerId(player_id);
        setStatus(status);
        setOpponentUsername(opponent_username);
    }

    /**
     * Only this overload sets the image index; the others leave it at 0.
     */
    public TableGame(Long game_id, Long player_id, int status, String opponent_username, int image_index) {
        setId(game_id);
        setPlayerId(player_id);
        setStatus(status);
        setOpponentUsername(opponent_username);
        setImageIndex(image_index);
    }

    public void setId(Long id) {
        _id = id;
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

    public void setStatus(int status) {
        _status = status;
    }

    public int getStatus() {
        return _status;
    }

    public void setOpponentUsername(String opponent_username) {
        _opponent_username = opponent_username;
    }

    public String getOpponentUsername() {
        return _opponent_username;
    }

    public void setImageIndex(int image_index) {
        _image_index = image_index;
    }

    public int getImageIndex() {
        return _image_index;
    }

    public TableLanguage getLanguage() {
        return _language;
    }

    public void setLanguage(TableLanguage language) {
        this._language = language;
    }
}
