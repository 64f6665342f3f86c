/**
 * Each factory method returns a new instance of one fixed concrete implementation.
 */
public final class Platform {

    public static CommandBar createVector() {
        return new GameCanvas();
    }

    public static SoundControl createQuaternion() {
        return new MusicPlayer();
    }

    public static Launcher createMatrix() {
        return new HighScoreScreen();
    }
}
