package se.valranor.pinball;

import se.valranor.pinball.common.Leaderboard;

/**
 * What a pinball package sets up before the game starts: its scene and type, the names its toplist
 * is kept under, and the resource ids of its leaderboard screens.
 */
public class PinballGameConfig {
    public String displayName;
    public String toplistCategory;
    public String toplistName;
    public String scene;
    public String gameType;
    public Leaderboard.LeaderboardLayout layout;
}
