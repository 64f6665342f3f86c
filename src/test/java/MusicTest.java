import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import org.junit.Test;

/** Job 11: the tunes requested at their moments while sound is on, none while it is off. */
public class MusicTest {
    /** Takes the place of the music player: the tunes that would sound (19 intro, 20 race, 21 win, 22 fail). */
    static class Tunes implements SoundControl {
        /**
         * volatile because the test thread reads it while the game's thread may call setEnabled.
         */
        volatile boolean on = true;
        /**
         * Appended to from the game's thread while the test thread reads it.
         */
        final List<Integer> heard = new CopyOnWriteArrayList<>();
        public void load(int tune) {}
        public void setEnabled(boolean enabled) { on = enabled; }
        /**
         * Tunes asked for while off, and tune -1, are not recorded, so heard lists only what would
         * sound.
         */
        public void play(int tune, int loop) { if (on && tune != -1) heard.add(tune); }
        public void release() {}
    }

    // closes the ride's goal dialog with the select key once it is open
    static void closeDialog(Object stage) throws Exception {
        // Waits until the dialog is open, then presses select until the flag clears.
        Game.waitFor("dialog", () -> (Boolean) Game.field(stage, "dialogOpen"));
        while ((Boolean) Game.field(stage, "dialogOpen")) Game.key('5');
    }

    @Test
    public void introRaceAndFailTunesWhileSoundIsOnAndNoneWhenOff() throws Exception {
        Tunes tunes = new Tunes();
        // Language 0, and -6 keeps sound on, so the splash plays the intro tune.
        EAS3D game = Game.menu(0, -6, tunes);
        assertEquals("intro tune from the splash", asList(19), tunes.heard);
        Game.pick("Career");
        Game.pick("Level 1");
        Game.waitFor("ride", () -> SettingsStore.getLevel() == 1);
        assertEquals("race tune", asList(19, 20), tunes.heard);
        // no key pressed on the ride: the level's goals are not met at the finish
        Object stage = Game.field(game, "game");
        closeDialog(stage);
        Game.waitFor("finish", () -> tunes.heard.size() == 3);
        assertEquals("fail tune", 22, (int) tunes.heard.get(2));
        closeDialog(stage);
        // Closing the fail dialog starts the level again, which asks for the race tune again.
        assertEquals("race tune for the retry", asList(19, 20, 22, 20), tunes.heard);
        Game.key(-7);
        Game.waitFor("menu", () -> SettingsStore.getLevel() == 0);
        Game.pick("Options");
        // Left on the first options item turns sound off.
        Game.key('4');
        assertFalse("sound off stops the music", tunes.on);
        Game.key(-7);
        Game.pick("Continue");
        Game.waitFor("ride", () -> SettingsStore.getLevel() == 1);
        // Gives the ride time to ask for a tune. With sound off nothing is added, so the count
        // stays at 4.
        Thread.sleep(200);
        assertEquals("no tune while off", 4, tunes.heard.size());
    }

    @Test
    public void musicStartsAgainWhenTheDeviceComesBack() throws Exception {
        List<String> calls = new CopyOnWriteArrayList<>();
        // Records each method name and returns null, so only methods without a primitive result
        // may be called on it.
        Player tune = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[] {Player.class},
            (proxy, method, args) -> { calls.add(method.getName()); return null; });
        MusicPlayer music = new MusicPlayer();
        // Puts the proxy where MusicPlayer keeps its player.
        Field player = MusicPlayer.class.getDeclaredField("player");
        player.setAccessible(true);
        player.set(music, tune);
        music.playerUpdate(tune, PlayerListener.DEVICE_UNAVAILABLE, null); // a call takes the device
        // Losing the device calls nothing on the player. Getting it back calls start exactly once.
        assertEquals(asList(), calls);
        music.playerUpdate(tune, PlayerListener.DEVICE_AVAILABLE, null);
        assertEquals(asList("start"), calls);
    }
}
