/*
 * Loads a regular and a bold typeface from the app's assets, using paths held in string resources,
 * and applies them through static helpers to single views, to arrays of views and to lists of text
 * views. The helpers reach the typefaces through a shared instance that is built lazily and that
 * the constructor registers as itself.
 */
package com.zalsalor.jwquiz.utilities;

import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import com.zalsalor.jwquiz.MyApplication;
import com.zalsalor.jwquiz.R;

import java.util.ArrayList;

/**
 * Custom Font Manager
 */
public class FontManager
{
    private static FontManager _fontManager;    

    private String _font;
    private String _font_bold;
    private Typeface _typeface;
    private Typeface _typeface_bold;

    public  FontManager()
    {
        super();

        _font = MyApplication.getAppContext().getString(R.string.font_path);
        _font_bold = MyApplication.getAppContext().getString(R.string.font_path_bold);
        _typeface = Typeface.createFromAsset(MyApplication.getAppContext().getAssets(), _font);
        _typeface_bold = Typeface.createFromAsset(MyApplication.getAppContext().getAssets(), _font_bold);

        // Registering here is what lets getInstance reuse this object. Any later construction
        // replaces the shared instance and reads the assets again.
        _fontManager = this;
    }

    /**
     * Every View passed in must be a TextView, or the cast throws ClassCastException.
     */
    public static void setTypeface(View view)
    {
        ((TextView)view).setTypeface(getInstance()._typeface);
    }

    public static void setTypefaceBold(View view)
    {
        ((TextView)view).setTypeface(getInstance()._typeface_bold);
    }

    public static void setTypeface(View[] views)
    {
        // An empty array applies nothing and does not build the shared instance.
        for(View view : views)
            ((TextView)view).setTypeface(getInstance()._typeface);
    }

    public static void setTypefaceBold(View[] views)
    {
        for(View view : views)
            ((TextView)view).setTypeface(getInstance()._typeface_bold);
    }

    public static void setTypeface(ArrayList<TextView> views)
    {
        for (TextView view : views)
            view.setTypeface(getInstance()._typeface);
    }

    private static FontManager getInstance()
    {
        FontManager result = _fontManager;
        return (result == null ? new FontManager() : result);
    }
}
