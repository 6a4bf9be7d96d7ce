/*
 * Holds a set number of string parts indexed from zero, records which slots have been set, and
 * joins the parts in index order into one string. isImageComplete tells whether every slot was set
 * before getImage joins them.
 */
package com.zalsalor.jwquiz.utilities;

public class ImagePartGroup {

    private String[] _parts;
    private int _length;
    /**
     * These are Boolean objects, so initStoredArray must fill them with false before isPartStored
     * or isImageComplete unboxes them.
     */
    private Boolean[] _stored;

    public ImagePartGroup()
    {
        _length = 1;
        _parts = new String[_length];
        _stored = new Boolean[_length];
        initStoredArray();
    }

    public ImagePartGroup(int length)
    {
        _length = length;
        _parts = new String[_length];
        _stored = new Boolean[_length];
        initStoredArray();
    }

    public ImagePartGroup(int length, String part)
    {
        _length = length;
        _parts = new String[_length];
        _stored = new Boolean[_length];
        initStoredArray();
        setPart(0, part);
    }

    /**
     * Discards every stored part and marks all slots as not stored.
     */
    public void setLength(int length)
    {
        _parts = new String[length];
        _stored = new Boolean[length];

        _length = length;
        initStoredArray();
    }

    public int getLength()
    {
        return _length;
    }

    public void setPart(int index, String part)
    {
        // Out-of-range indexes are ignored without error.
        if(index > -1 && index < _length) {

            _parts[index] = part;
            _stored[index] = true;
        }
    }

    public String getPart(int index)
    {
        if(index > -1 && index < _length) {

            return _parts[index];
        }

        return null;
    }

    public boolean isPartStored(int index)
    {
        if(index > -1 && index < _length) {

            return _stored[index];
        }

        return (false);
    }

    public boolean isImageComplete()
    {
        // A zero length has no slots to check, so it counts as complete. Example: with length 3
        // and parts set at 0 and 2, the loop stops at slot 1 and returns false.
        for(int i=0; i<_length; i++)
            if(!_stored[i])
                return(false);

        return(true);
    }

    public String getImage()
    {
        StringBuilder buffer = new StringBuilder();

        // A slot never set holds null, which StringBuilder appends as the text "null".
        for(int i=0; i<_length; i++)
            buffer.append(_parts[i]);

        return(buffer.toString());
    }

    private void initStoredArray()
    {
        for(int i=0; i<_length; i++)
            _stored[i] = false;
    }
}
