/*
 * Immutable answer counts for one level, with the total fixed at construction and percentages
 * derived on request.
 */
package com.zalsalor.jwquiz.database;

public class TableLevelStats {
    private int _level_id;
    private long _correct;
    private long _wrong;
    private long _total;

    public TableLevelStats(int level_id, long correct, long wrong) {
        _level_id = level_id;
        _correct = correct;
        _wrong = wrong;
        _total = _correct + _wrong;
    }

    public int getLevelId() {
        return _level_id;
    }

    public long getTotal() {
        return _total;
    }

    public long getCorrect() {
        return _correct;
    }

    public long getWrong() {
        return _wrong;
    }

    public long getCorrectPerCent() {
        long result = 0;

        if(_total > 0 && _correct > 0) {
            // Integer division truncates: with 2 correct and 1 wrong this gives 200 / 3 = 66 and
            // the wrong share 33, so the two can sum below 100; a zero total returns 0 instead of
            // dividing.
            result = (_correct * 100) / _total;
        }

        return result;
    }

    public long getWrongPerCent() {
        long result = 0;

        if(_total > 0 && _wrong > 0) {
            result = (_wrong * 100) / _total;
        }

        return result;
    }
}
