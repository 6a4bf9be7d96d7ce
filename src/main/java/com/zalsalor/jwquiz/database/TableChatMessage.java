/*
 * Holds one chat message as a plain data object: its id, chat, player and owner ids, text, status
 * and creation time string. Every constructor sets the sent status constant and a new random UUID
 * reference id. Setting the creation string also stores date-only and time-only forms derived from
 * it, which the two getters return.
 */
package com.zalsalor.jwquiz.database;

import android.text.format.DateUtils;

import com.zalsalor.jwquiz.utilities.CONST;
import com.zalsalor.jwquiz.utilities.MyDateUtils;

import java.util.UUID;

public class TableChatMessage {
    private Long _id;
    private Long _chat_id;
    private Long _player_id;
    private Long _owner_id;
    private String _message;
    /**
     * Raw creation string as given; _date and _time below are derived from it and change only
     * through setDateCreated.
     */
    private String _date_created;
    private int _status;
    private String _date;
    private String _time;
    private String _reference_id;

    /**
     * Leaves ids, text and creation date null, so getDateOnly and getTimeOnly return null until
     * setDateCreated is called.
     */
    public TableChatMessage(){
        setStatus(CONST.STATUS_MESSAGE_SENT);
        createRandomReferenceId();
    }
    public TableChatMessage(Long id, String message, String date_created){
        setId(id);
        setMessage(message);
        setDateCreated(date_created);
        setStatus(CONST.STATUS_MESSAGE_SENT);
        createRandomReferenceId();
    }

    public TableChatMessage(Long id, Long player_id, String message, String date_created){
        setId(id);
        setPlayerId(player_id);
        setMessage(message);
        setDateCreated(date_created);
        setStatus(CONST.STATUS_MESSAGE_SENT);
        createRandomReferenceId();
    }

    public void setId(Long id) {
        this._id = id;
    }

    public Long getId() {
        return this._id;
    }

    public void setChatId(Long chat_id) {
        this._chat_id = chat_id;
    }

    public Long getChatId() {
        return this._chat_id;
    }

    public void setPlayerId(Long player_id) {
        this._player_id = player_id;
    }

    public Long getPlayerId() {
        return this._player_id;
    }

    public void setOwnerId(Long owner_id) {
        this._owner_id = owner_id;
    }

    public Long getOwnerId() {
        return this._owner_id;
    }

    public void setMessage(String message) {
        this._message = message;
    }

    public String getMessage() {
        return this._message;
    }

    public void setDateCreated(String date_created) {
        this._date_created = date_created;
        // Both derived values are recomputed on each call by passing the same string to
        // MyDateUtils.filterDate with the DateUtils date or time flag, which keeps the three
        // fields in step.
        _date = MyDateUtils.filterDate(date_created, DateUtils.FORMAT_SHOW_DATE);
        _time = MyDateUtils.filterDate(date_created, DateUtils.FORMAT_SHOW_TIME);
    }

    public String getDateCreated() {
        return this._date_created;
    }

    public void setStatus(int status) {
        this._status = status;
    }

    public int getStatus() {
        return this._status;
    }

    public String getDateOnly() {
        return this._date;
    }

    public String getTimeOnly() {
        return this._time;
    }

    /**
     * Replaces any existing reference id, including one set through setReferenceId, with a new
     * UUID string.
     */
    public void createRandomReferenceId() {
        _reference_id = UUID.randomUUID().toString();
    }

    public void setReferenceId(String reference_id) {
        this._reference_id = reference_id;
    }

    public String getReferenceId() {
        return this._reference_id;
    }
}
