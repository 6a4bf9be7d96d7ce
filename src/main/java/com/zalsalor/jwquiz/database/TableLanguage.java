/*
 * An immutable pair of a language id and its display name. Both values are set once in the
 * constructor and are only read afterwards.
 */
package com.zalsalor.jwquiz.database;

/**
 * A language the server offers for questions.
 */
public class TableLanguage {

    private int _id;
    private String _name;

    public TableLanguage(int id, String name) {
        this._id = id;
        this._name = name;
    }

    public int getId() {
        return _id;
    }

    public String getName() {
        return _name;
    }
}
