/*
 * Read-only summary of a player's results. The score is kept as a string, and the game count is
 * stored as given rather than summed from wins, losses and draws.
 */
package com.zalsalor.jwquiz.database;

public class TablePlayerStats {
    String _player_score;
    int _games_played;
    int _wins;
    int _losses;
    int _draws;

    /**
     * Games played comes last in the argument list, after draws.
     */
    public TablePlayerStats(String player_score, int wins, int losses, int draws, int games_played) {
        _player_score = player_score;
        _games_played = games_played;
        _wins = wins;
        _losses = losses;
        _draws = draws;
    }

    public String getPlayerScore() {
        return _player_score;
    }

    public int getGamesPlayed() {
        return _games_played;
    }

    public int getWins() {
        return _wins;
    }

    public int getLosses() {
        return _losses;
    }

    public int getDraws() {
        return _draws;
    }
}
