package com.zalsalor.jwquiz.utilities;

import android.text.SpannableStringBuilder;

import java.text.NumberFormat;
import java.text.ParsePosition;

/**
 * MyTextUtils
 */
public class MyTextUtils {

    /**
     * Drops one trailing newline only: "a\n\n" becomes "a\n", and "a\n" becomes "a".
     */
    public static void handleP(SpannableStringBuilder span) {
        int len = span.length();
        if (len >= 1 && span.charAt(len - 1) == '\n') {
            if (len >= 2 && span.charAt(len - 2) == '\n')
                span.replace(len - 2, len - 1, "");
            else
                span.replace(len - 1, len, "");
        }
    }

    /**
     * start and end index into s; end is exclusive. For example, trim("  ab ", 0, 5) gives "ab".
     */
    public static CharSequence trim(CharSequence s, int start, int end) {
        // Skip over leading space characters
        while (start < end && Character.isWhitespace(s.charAt(start)))
            start++;

        // Skip over trailing space characters
        while (end > start && Character.isWhitespace(s.charAt(end - 1)))
            end--;

        return s.subSequence(start, end);
    }

    public static CharSequence trim(CharSequence s) {
        int start = 0;
        int end = s.length();

        // Skip over leading space characters
        while (start < end && Character.isWhitespace(s.charAt(start)))
            start++;

        // Skip over trailing space characters
        while (end > start && Character.isWhitespace(s.charAt(end - 1)))
            end--;

        return s.subSequence(start, end);
    }

    /**
     * Removes the first "<p...>" tag and the first "</p>" after it, ignoring case. For example,
     * "<p class=x>hi</p> more" becomes "hi more". Returns without change if there is no "<p" or no
     * closing ">".
     */
    public static void handleHtmlParagraph(SpannableStringBuilder span) {
        int start;
        int end;
        int len = span.length();
        if (len < 2)
            return;

        // Get the atrs of text section
        for (start = 0; start<len && !span.toString().regionMatches(true, start, "<p", 0, 2); start++);
        // The loop can stop at len, so this recheck tells "found" from "ran off the end".
        if (!span.toString().regionMatches(true, start, "<p", 0, 2))
            return;
        for (end = start + 1; end<len && !span.toString().subSequence(end, end + 1).toString().equalsIgnoreCase(">"); end++);

        // Check if text section located
        if (end >= len)
            return;

        // Remove atr section
        span.replace(start, end + 1, "");

        // Remove end section, searching from where the text now starts
        len = span.length();
        // end is the exclusive end of a 4-character window. Starting at start+4 begins the search
        // where the tag was.
        for (end = start + 4; end <= len; end++) {
            if (span.subSequence(end - 4, end).toString().equalsIgnoreCase("</p>")) {
                span.replace(end - 4, end, "");
                return;
            }
        }
    }

    /**
     * Like handleHtmlParagraph, but removes the last "</p>" rather than the first. For example,
     * "<p>a</p><p>b</p>" becomes "a</p><p>b".
     */
    public static void handleOneParagraph(SpannableStringBuilder span) {
        int start;
        int end;
        int len;

        // Start
        len = span.length();
        if (len < 2)
            return;
        // Any tag starting "<p" matches, ignoring case.
        for (start = 0; start<len && !span.toString().regionMatches(true, start, "<p", 0, 2); start++);
        if (!span.toString().regionMatches(true, start, "<p", 0, 2))
            return;
        for (end = start + 1; end<len && !span.toString().subSequence(end, end + 1).toString().equalsIgnoreCase(">"); end++);
        if (end >= len)
            return;
        span.replace(start, end + 1, "");

        // End: search backwards for the last closing tag, down to where the text now starts
        end = start;
        // Scans the 4-character window backwards, never before the point where the removed tag
        // began.
        for (start = span.length(); start >= end + 4; start--) {
            if (span.subSequence(start - 4, start).toString().equalsIgnoreCase("</p>")) {
                span.replace(start - 4, start, "");
                return;
            }
        }
    }

    /**
     * null gives an empty string. Only trailing whitespace is removed, so an all-whitespace input
     * gives "".
     */
    public static CharSequence trimTrailingWhitespace(CharSequence source) {

        if (source == null)
            return "";

        int i = source.length();

        // loop back to the first non-whitespace character
        while (--i >= 0 && Character.isWhitespace(source.charAt(i))) {
        }

        // i stops on the last non-whitespace character, or -1; the increment turns it into an
        // exclusive end.
        i++;
        return source.subSequence(0, i);
    }

    /**
     * Parsed with the default locale's NumberFormat. True only when the whole string is consumed,
     * so "12" is true, while "12a" and "" are false.
     */
    public static boolean isNumeric(String s) {
        // Try to parse if s is double
        NumberFormat formatter = NumberFormat.getInstance();
        ParsePosition pos = new ParsePosition(0);
        formatter.parse(s, pos);
        return s.length() > 0 && s.length() == pos.getIndex();
    }
}
