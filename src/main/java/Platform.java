/**
 * Static factories that each build a new GameCanvas, MusicPlayer or HighScoreScreen under a
 * broader declared type.
 */
public final class Platform {

    public static CommandBar createCanvas() {
        return new GameCanvas();
    }

    public static SoundControl createSound() {
        return new MusicPlayer();
    }

    public static Launcher createLauncher() {
        return new HighScoreScreen();
    }
}
