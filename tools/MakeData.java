import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.file.*;
import javax.imageio.ImageIO;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import javax.sound.midi.*;

/**
 * Writes the data files the game reads from the classpath root (src/main/resources): the strings
 * "l", the menu "m", the resource pack "r" and the 3D scene placeholders 24, 25 and 26.
 * The course (23, 27, 28, 29) is written first by MakeCourse below, so the pack's table holds
 * its files' lengths. Run from the project root: java tools/MakeData.java
 */
public class MakeData {
    /**
     * MakeCourse.save writes to this same folder through its own literal path, so change both
     * together.
     */
    static final Path DIR = Paths.get("src/main/resources");
    static DataOutputStream d;

    // One line per string id: "id text". "\\n" ends a line and "\\p" a page (two characters each);
    // %U, %0U, %1U.. are filled in by the code. Ids not listed are empty. 88-98 are "Level 1".."Level 11".
    static final String EN = """
        0 Level %U
        1 Flip
        2 360 spin
        3 Nose grab
        4 Side grab
        5 Tail grab
        10 Score: %U
        11 Variety bonus: %U
        12 Goal bonus: %U
        13 Total: %U
        14 Level not completed. Goals left:
        15 Level completed!
        16 Do %U tricks
        17 Grind a rail
        18 Pick up a boost
        19 Score %U points
        20 Nose grab (1) right after a spin (9)
        21 Slide a box
        22 Pick up a star
        23 Land a %U-trick combo
        24 Pick up %U stars
        25 Transfer from one rail to the other
        26 Go from a rail onto a box
        27 Transfer rails, then slide a box
        28 Finish without a crash
        29 Two spins (9) in one jump
        30 A spin (9), then a flip (7)
        31 Go from a box onto a rail
        32 Spin (9) straight off a rail
        33 Ride to the finish
        34 New high score!
        36 Player %U: ride down and score as much as you can!
        37 Results
        39 Steer left with %0U and right with %1U.
        40 Goal complete!
        41 In the air, hold %0U, %1U or %2U for a grab.
        42 Well done! You can grab.
        43 In the air, press %0U for a flip or %1U for a spin.
        44 Well done! You can flip and spin.
        45 Jump onto a rail with %0U and grind for 2 seconds. Keep your balance with %1U and %2U.
        46 Well done! You can grind.
        47 Jump onto a box with %U and slide along it.
        48 Well done! You can steer.
        49 Grind a rail, jump off with %0U and do a trick with %1U, %2U or %3U.
        50 Chain %0U different tricks into a combo. Jump with %1U.
        51 Well done! You can do combos.
        52 Time is up. Try again!
        54 Great combo!
        55 Super combo!
        56 %Ux combo!
        57 Rail transfer!
        58 Double transfer!
        59 Mega combo!
        60 Rail to box!
        61 Ultimate combo!
        62 Language
        63 Your name
        64 Steer: 4 and 6\\nJump: 5\\nGrabs: hold 1, 2 or 3\\nFlip: 7  Spin: 9\\nGoals: 0\\pRails and boxes: jump onto them with 5. On a rail keep your balance with 4 and 6.\\pCombos: chain different tricks before the combo bar runs out. More tricks give a bigger multiplier.\\pA boost gives some speed, a star fills the boost bar.
        65 A 3D snowboard game.\\n\\nVersion 1.0
        69 Select
        70 OK
        71 Back
        73 Yes
        74 No
        75 Turn the sound on?
        76 Main menu
        77 Continue
        78 Tutorial
        79 Career
        80 Free run
        81 Turns: 2 players
        82 Turns: 3 players
        83 Turns: 4 players
        84 Options
        85 Help
        86 About
        87 Exit
        99 Sound
        100 On
        101 Off
        102 Well done! You can slide boxes.
        103 Well done! You can do rail tricks.
        104 Place %U in the high scores!
        105 Tutorial: learn to ride, one lesson at a time.
        106 All goals met! Ride on to the finish.
        110 Player %U
        111 Reach the finish within 4 minutes
        118 Your place: %U
        119 Not in the top\s
        122 Retry
        123 High score tables
        125 Enter your name
        129 Delete
        130 High scores
        """;

    static final String DE = """
        0 Level %U
        1 Salto
        2 360er
        3 Nose Grab
        4 Side Grab
        5 Tail Grab
        10 Punkte: %U
        11 Vielfaltsbonus: %U
        12 Zielbonus: %U
        13 Gesamt: %U
        14 Level nicht geschafft. Offene Ziele:
        15 Level geschafft!
        16 %U Tricks machen
        17 Auf einem Rail grinden
        18 Einen Boost einsammeln
        19 %U Punkte erzielen
        20 Nose Grab (1) direkt nach einem 360er (9)
        21 \u00dcber eine Box sliden
        22 Einen Stern einsammeln
        23 Eine %U-Trick-Kombo landen
        24 %U Sterne einsammeln
        25 Von einem Rail aufs andere wechseln
        26 Vom Rail auf eine Box
        27 Rail wechseln, dann auf eine Box
        28 Ohne Sturz ins Ziel
        29 Zwei 360er (9) in einem Sprung
        30 Ein 360er (9), dann ein Salto (7)
        31 Von einer Box auf ein Rail
        32 360er (9) direkt vom Rail
        33 Fahr ins Ziel
        34 Neuer Rekord!
        36 Spieler %U: Fahr ab und hol so viele Punkte wie m\u00f6glich!
        37 Ergebnisse
        39 Lenke mit %0U nach links und mit %1U nach rechts.
        40 Ziel erreicht!
        41 Halte in der Luft %0U, %1U oder %2U f\u00fcr einen Grab.
        42 Gut gemacht! Du kannst grabben.
        43 Dr\u00fccke in der Luft %0U f\u00fcr einen Salto oder %1U f\u00fcr einen 360er.
        44 Gut gemacht! Du kannst Saltos und 360er.
        45 Spring mit %0U auf ein Rail und grinde 2 Sekunden lang. Halte mit %1U und %2U das Gleichgewicht.
        46 Gut gemacht! Du kannst grinden.
        47 Spring mit %U auf eine Box und slide dar\u00fcber.
        48 Gut gemacht! Du kannst lenken.
        49 Grinde ein Rail, spring mit %0U ab und mach einen Trick mit %1U, %2U oder %3U.
        50 Verbinde %0U verschiedene Tricks zu einer Kombo. Springen mit %1U.
        51 Gut gemacht! Du kannst Kombos.
        52 Die Zeit ist um. Versuch es noch einmal!
        54 Starke Kombo!
        55 Super-Kombo!
        56 %Ux Kombo!
        57 Rail-Wechsel!
        58 Doppelter Wechsel!
        59 Mega-Kombo!
        60 Vom Rail auf die Box!
        61 Ultimative Kombo!
        62 Sprache
        63 Dein Name
        64 Lenken: 4 und 6\\nSpringen: 5\\nGrabs: 1, 2 oder 3 halten\\nSalto: 7  360er: 9\\nZiele: 0\\pRails und Boxen: spring mit 5 hinauf. Auf dem Rail h\u00e4ltst du mit 4 und 6 das Gleichgewicht.\\pKombos: verbinde verschiedene Tricks, bevor der Kombo-Balken leer ist. Mehr Tricks geben einen h\u00f6heren Faktor.\\pEin Boost gibt etwas Tempo, ein Stern f\u00fcllt den Boost-Balken.
        65 Ein 3D-Snowboardspiel.\\n\\nVersion 1.0
        69 Ausw\u00e4hlen
        70 OK
        71 Zur\u00fcck
        73 Ja
        74 Nein
        75 Ton einschalten?
        76 Hauptmen\u00fc
        77 Weiter
        78 Tutorial
        79 Karriere
        80 Freie Fahrt
        81 Abwechselnd: 2 Spieler
        82 Abwechselnd: 3 Spieler
        83 Abwechselnd: 4 Spieler
        84 Optionen
        85 Hilfe
        86 Info
        87 Beenden
        99 Ton
        100 An
        101 Aus
        102 Gut gemacht! Du kannst Boxen sliden.
        103 Gut gemacht! Du kannst Rail-Tricks.
        104 Platz %U in der Bestenliste!
        105 Tutorial: Lerne Lektion f\u00fcr Lektion fahren.
        106 Alle Ziele erreicht! Fahr weiter ins Ziel.
        110 Spieler %U
        111 Ziel in 4 Minuten erreichen
        118 Dein Platz: %U
        119 Nicht unter den besten\s
        122 Nochmal
        123 Bestenlisten
        125 Gib deinen Namen ein
        129 L\u00f6schen
        130 Bestenliste
        """;

    // 5x7 glyphs, two hex digits per row (bit 4 = left column): 0-9, then G and O
    static final String FONT = ("0E11131519110E 040C040404040E 0E11010204081F 1F02040201110E 02060A121F0202 1F101E0101110E"
        + " 0608101E11110E 1F010204080808 0E11110E11110E 0E11110F01020C 0E11101711110F 0E11111111110E").replace(" ", "");

    public static void main(String[] a) throws Exception {
        // MakeCourse writes into DIR without creating it, so this line must run first.
        Files.createDirectories(DIR);
        MakeCourse.main(a);
        writeStrings();
        writeMenu();
        byte[] id = {(byte) 0xAB, 0x4A, 0x53, 0x52, 0x31, 0x38, 0x34, (byte) 0xBB, 0x0D, 0x0A, 0x1A, 0x0A};
        // The same 12 bytes go to 24, 25 and 26. These files must exist before writePack, which
        // stores their lengths too.
        for (int i = 24; i <= 26; i++) Files.write(DIR.resolve("" + i), id);
        writePack();
    }

    /**
     * Points the shared d at b. Every later b() and d call fills b until the next out().
     */
    static DataOutputStream out(ByteArrayOutputStream b) { return d = new DataOutputStream(b); }

    /**
     * writeByte keeps only the low 8 bits, so each value must fit a byte.
     */
    static void b(int... v) throws IOException { for (int x : v) d.writeByte(x); }

    // "l": locale count, the codes, one 131-offset table per locale, the data size, the strings, the names
    static void writeStrings() throws IOException {
        String[][] loc = {{"en-GB", "English", EN}, {"de-DE", "Deutsch", DE}};
        // Offsets count from the file start, so head covers everything before the strings. That is
        // 2 for the count, 7 per code (a 2-byte length plus 5 ASCII characters, so every code must
        // be 5 long), 524 (131 ints) per table, and 4 for the size. With 2 locales it is 1068.
        int n = loc.length, head = 2 + 7 * n + 524 * n + 4;
        int[][] off = new int[n][131];
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int l = 0; l < n; l++) {
            String[] s = new String[131];
            java.util.Arrays.fill(s, "");
            // The text block ends in a newline, but split drops the trailing empty string, so no
            // blank line reaches the parser.
            for (String line : loc[l][2].split("\n")) {
                int sp = line.indexOf(' ');
                // Each id must lie in 0-130 and each line needs a space. A repeated id keeps its
                // last text.
                s[Integer.parseInt(line.substring(0, sp))] = line.substring(sp + 1);
            }
            // Ids 88-98 are always overwritten, whatever a locale lists for them: k 1 gives 88 and
            // k 11 gives 98.
            for (int k = 1; k <= 11; k++) s[87 + k] = "Level " + k;
            out(data);
            // Each offset points at the string's 2-byte length. data.size() is exact because
            // DataOutputStream passes every write straight to the byte buffer. writeUTF throws on
            // a string over 65535 encoded bytes.
            for (int i = 0; i < 131; i++) { off[l][i] = head + data.size(); d.writeUTF(s[i]); }
        }
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        out(f).writeShort(n);
        for (String[] x : loc) d.writeUTF(x[0]);
        // One table per locale, in the same order as the codes.
        for (int[] t : off) for (int o : t) d.writeInt(o);
        d.writeInt(data.size());
        data.writeTo(f);
        // The names come after the data, so they move no offset.
        for (String[] x : loc) d.writeUTF(x[1]);
        Files.write(DIR.resolve("l"), f.toByteArray());
    }

    // A screen's first bytes: type, first and second target, alignment, title; for types 0, 1
    // and 3 also the title image (-1: none) and the commands (string id, command type).
    static void head(int type, int p, int s, int align, int title, int... cmds) throws IOException {
        b(type, p, s, align);
        d.writeShort(title);
        // Type 2 stops after 6 bytes, with no image and no commands, so any cmds given for it are
        // dropped.
        if (type == 2) return;
        d.writeInt(-1);
        b(cmds.length / 2);
        // cmds come in pairs. An odd count throws ArrayIndexOutOfBoundsException after the earlier
        // pairs are written.
        for (int i = 0; i < cmds.length; i += 2) { d.writeShort(cmds[i]); b(cmds[i + 1]); }
    }

    // A list item: value key, state flag, label, image (-1), target screen, action bits, then
    // optional sub labels {setting, label ids..} and the option bytes (setting, value pairs).
    static void item(int key, int state, int label, int target, int action, int[] sub, int... opt) throws IOException {
        b(key, state);
        d.writeShort(label);
        d.writeInt(-1);
        // The count leaves out the setting byte: {3, 100, 101} gives count 2, setting 3, and
        // labels 100 and 101.
        b(target, action, sub == null ? 0 : sub.length - 1);
        if (sub != null) { b(sub[0]); for (int i = 1; i < sub.length; i++) d.writeShort(sub[i]); }
        // An empty opt writes only the count byte 0.
        b(opt.length);
        b(opt);
    }

    // "m": screens 1 main, 2 game, 3 career levels, 4 options (its header doubles as screen 10,
    // the language list), 5 help, 6 about, 7 name entry, 8 high scores; 9 is unused (main).
    static void writeMenu() throws IOException {
        ByteArrayOutputStream h = new ByteArrayOutputStream(), s = new ByteArrayOutputStream();
        out(h);
        // colours: title, title bar, text, unused, box, greyed, cursor, selected text, box border
        for (int c : new int[] {0xFFFFFF, 0x1F4F8F, 0x000000, 0, 0xFFFFFF, 0x707880, 0x1F4F8F, 0xFFFFFF, 0x000000}) d.writeInt(c);
        d.writeShort(0);
        for (String k : " ,-,ABC,DEF,GHI,JKL,MNO,PQRS,TUV,WXYZ".split(",")) { b(k.length()); d.writeBytes(k); }
        int[] at = new int[11];
        out(s);
        at[1] = at[9] = s.size();
        head(0, 1, 1, 1, 76);
        // 12 equals the number of items written below (4, then 3 from the loop, then 5). Career
        // has 11 and options 3. Keep each count equal to its items.
        b(12, 0, 32);
        item(6, 1, 77, 2, 33, null, 4, 1);
        item(0, 0, 78, 2, 33, null, 6, 2, 4, 0);
        item(0, 0, 79, 3, 33, null, 4, 0);
        item(0, 0, 80, 2, 33, null, 6, 4, 4, 0);
        for (int p = 2; p <= 4; p++) item(0, 0, 79 + p, 2, 33, null, 6, 5, 8, p, 4, 0);
        item(0, 0, 130, 8, 33, null, 5, 1);
        item(0, 0, 84, 4, 1, null);
        item(0, 0, 85, 5, 1, null);
        item(0, 0, 86, 6, 1, null);
        item(0, 0, 87, 1, 2, null);
        at[2] = s.size();
        b(4, 1, 1);
        at[3] = s.size();
        head(0, 3, 1, 1, 79, 71, 2);
        b(11, 0, 44);
        // Level k is labelled 87 + k, its "Level k" string (88-98). From level 2 on, its key is 11
        // + k, giving 13 to 22.
        for (int k = 1; k <= 11; k++) item(k == 1 ? 0 : 11 + k, k == 1 ? 0 : 1, 87 + k, 2, 33, null, 7, k, 6, 3);
        at[4] = at[10] = s.size();
        head(0, 4, 1, 1, 84, 71, 2);
        b(3, 2, 0);
        item(0, 0, 99, 0, 4, new int[] {3, 100, 101});
        item(2, 1, 62, 10, 1, null);
        item(0, 0, 63, 7, 1, null);
        at[5] = s.size();
        head(1, 1, 1, 0, 85, 71, 2);
        // String 64, the help text.
        d.writeShort(64);
        b(1, 0);
        at[6] = s.size();
        head(2, 1, 1, 1, 65);
        at[7] = s.size();
        head(3, 4, 4, 0, 125, 70, 4);
        b(0, 0, 1, 0);
        at[8] = s.size();
        b(5, 1, 1);
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        out(f);
        b(10);
        // each offset counts from the byte after it
        for (int i = 1; i <= 10; i++) d.writeShort(21 + h.size() + at[i] - (2 * i + 1));
        h.writeTo(f);
        s.writeTo(f);
        // m is always exactly 586 bytes: a shorter one is zero-padded and a longer one stops the
        // run.
        if (f.size() > 586) throw new IllegalStateException("m is " + f.size() + " bytes");
        f.write(new byte[586 - f.size()]);
        Files.write(DIR.resolve("m"), f.toByteArray());
    }

    static BufferedImage img(int w, int h, int rgb) {
        BufferedImage i = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) i.setRGB(x, y, rgb);
        return i;
    }

    static void glyph(BufferedImage i, int g, int x, int y, int sc, int rgb) {
        for (int r = 0; r < 7; r++) {
            // Glyph g starts at character 14g, as 7 rows of 2 hex digits.
            int bits = Integer.parseInt(FONT.substring(g * 14 + r * 2, g * 14 + r * 2 + 2), 16);
            // Each set bit becomes an sc-by-sc square, so a glyph is 5sc wide and 7sc high. It
            // must fit inside the image, since setRGB throws outside it.
            for (int c = 0; c < 5; c++) if ((bits >> (4 - c) & 1) != 0)
                for (int k = 0; k < sc * sc; k++) i.setRGB(x + c * sc + k % sc, y + r * sc + k / sc, rgb);
        }
    }

    static byte[] png(BufferedImage i) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(i, "png", o);
        return o.toByteArray();
    }

    static byte[] midi(int... notes) throws Exception {
        // With 4 ticks per quarter note, each note starts a quarter after the last and sounds for
        // 3 ticks.
        Sequence q = new Sequence(Sequence.PPQ, 4);
        Track t = q.createTrack();
        for (int i = 0; i < notes.length; i++) {
            t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, notes[i], 90), i * 4));
            t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, notes[i], 0), i * 4 + 3));
        }
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // File type 0 takes a single track, and q has only one.
        MidiSystem.write(q, 0, o);
        return o.toByteArray();
    }

    // "r": 31 offsets (23-29 live in their own files: minus their length), then images 0-18 and music 19-22
    static void writePack() throws Exception {
        // blank placeholders: sound question, scroll arrows, loading, back key, intro, splash, banner,
        // backdrop; 8 and 9 are drawn below; balance marker, 11-17 unused, tutorial icon
        int[][] size = {{32, 32}, {12, 36}, {60, 16}, {16, 12}, {96, 48}, {176, 220}, {176, 24}, {128, 24},
            {50, 7}, {112, 18}, {4, 6}, {8, 8}, {8, 8}, {8, 8}, {8, 8}, {8, 8}, {8, 8}, {8, 8}, {16, 16}};
        // Indices 0-18 are the images and 19-22 the tunes, matching offsets 0-22.
        byte[][] res = new byte[23][];
        for (int i = 0; i < 19; i++) {
            // Images 8 and 9 start fully transparent (alpha 0); the rest are opaque grey.
            BufferedImage im = img(size[i][0], size[i][1], i == 8 || i == 9 ? 0 : 0xFFC8D2DC);
            // Ten digits, each 5 wide at x 5g, fill image 8's 50 columns exactly.
            if (i == 8) for (int g = 0; g < 10; g++) glyph(im, g, 5 * g, 0, 1, 0xFFFFFFFF);
            if (i == 9) {
                // countdown: x 0 "1", x 21 "2", x 42 "3" (second 1 shows x 42), "GO" from x 63
                for (int g = 1; g <= 3; g++) glyph(im, g, 21 * g - 16, 2, 2, 0xFFE02010);
                glyph(im, 10, 76, 2, 2, 0xFFE02010);
                glyph(im, 11, 88, 2, 2, 0xFFE02010);
            }
            res[i] = png(im);
        }
        res[19] = midi(60, 64, 67, 72);
        res[20] = midi(60, 62, 64, 65, 67, 65, 64, 62);
        res[21] = midi(67, 72, 76, 79);
        res[22] = midi(67, 63, 60, 55);
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        out(f);
        // There are 31 offsets of 4 bytes each, so the data starts at byte 124.
        int pos = 124;
        for (int i = 0; i < 31; i++) {
            // Entries 0-22 give each resource's start. Entry 30 gets the end of the data, which is
            // the file's size.
            if (i < 23 || i == 30) { d.writeInt(pos); if (i < 23) pos += res[i].length; continue; }
            Path p = DIR.resolve("" + i);
            // Entries 23-29 store minus the size of their file. A missing file counts as 1 and so
            // gives -1.
            int len = Files.exists(p) ? (int) Files.size(p) : 1;
            if (len == 1) System.out.println("file " + i + " missing: its entry is -1 until this is run again");
            d.writeInt(-len);
        }
        for (byte[] r : res) f.write(r);
        Files.write(DIR.resolve("r"), f.toByteArray());
    }
}

/**
 * Writes the course into src/main/resources: 23 (track data, RaceScene.loadStage), 27 and 28 (the
 * collision grid and triangles, CollisionMesh) and 29 (the camera path, Point3.readVertices).
 *
 * World units: x across the run, y down it, z up. The snow runs from y 0 to 13200 between x -800
 * and 800, falling 1 in 4 from z 3300 at y 0 to z 400 at y 11600, then flat. Walls 800 wide stand
 * around it, 2000 high, straight up from the edge of the snow. The features sit on the centre line,
 * one after another, the gaps between them short enough to carry the rider from one to the next.
 */
class MakeCourse {
    static final int HALF = 800, WALL = 800, FACE = 100, RISE = 2000, SLOPE_END = 11600, END = 13200;
    static final int START = 600, SECTOR = 1000, SECTORS = 13, TRACK_POINTS = 6;
    /**
     * The last of the 328 path points is at y 100 + 40 * 327 = 13180, just short of END.
     */
    static final int PATH_FROM = 100, PATH_STEP = 40, PATH_POINTS = 328;

    /** Zone, half width, first y, last y, height above the snow at the first and last y. */
    static final int[][] FEATURES = {
        {2, 150, 1800, 2200, 0, 250},   // kicker, its lip at y 2200
        {30, 150, 4400, 5200, 40, 40},  // box
        {20, 40, 5300, 7300, 40, 40},   // rail, checkpoint 0
        {21, 40, 7400, 9400, 40, 40},   // rail, checkpoint 1
        {30, 150, 9500, 10300, 40, 40}, // box
    };

    /** Pickups: flag (1 coin, 2 boost), x, y. Each one's mesh index is its flag. */
    static final int[][] PICKUPS = {
        {1, 0, 1000}, {1, 0, 1300}, {1, -400, 1500}, {2, 0, 1600}, {2, 400, 3000}, {1, 0, 3600},
        {1, 400, 10600}, {2, -400, 10800}, {1, 0, 11100},
    };

    /**
     * Column edges are the wall, its 100-wide face, the snow, and the feature edges at ±150 and
     * ±40, so each feature covers whole columns.
     */
    static final int[] XS = {-HALF - WALL, -HALF - FACE, -HALF, -150, -40, 40, 150, HALF, HALF + FACE, HALF + WALL};

    /**
     * y is clamped to 0-11600 and the drop is y / 4 rounded down. So snow(0) = 3300, snow(5000) =
     * 2050, and snow(11600) and beyond = 400.
     */
    static int snow(int y) {
        return 3300 - Math.max(0, Math.min(y, SLOPE_END)) / 4;
    }

    static float clamp01(float f) {
        return Math.max(0, Math.min(1, f));
    }

    /** The snow, and the walls rising outside it. */
    static int ground(int x, int y) {
        // out ramps from 0 at the snow's edge to 1 across FACE, so ground(850, 5000) = 2050 +
        // 1000.
        float out = Math.max(clamp01((Math.abs(x) - HALF) / (float) FACE),
            Math.max(clamp01(-y / (float) FACE), clamp01((y - END) / (float) FACE)));
        return snow(y) + Math.round(RISE * out);
    }

    static List<int[]> verts = new ArrayList<>(), faces = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        TreeSet<Integer> ys = new TreeSet<>();
        // The TreeSet sorts the breaks and drops repeats, so consecutive pairs give the quad rows:
        // 17 values, 16 rows.
        for (int y : new int[] {-WALL, -FACE, 0, SLOPE_END, END, END + FACE, END + WALL}) ys.add(y);
        for (int[] f : FEATURES) { ys.add(f[2]); ys.add(f[3]); }
        Integer[] y = ys.toArray(new Integer[0]);

        // One quad per x and y interval, with its own four vertices so that features can stand
        // above the snow; two triangles each, counter-clockwise seen from above (normals up).
        for (int j = 0; j + 1 < y.length; j++) {
            for (int i = 0; i + 1 < XS.length; i++) {
                int x0 = XS[i], x1 = XS[i + 1], y0 = y[j], y1 = y[j + 1];
                int cx = (x0 + x1) / 2, cy = (y0 + y1) / 2;
                // A quad is classed by its centre. Feature ends are y breaks and ±40, ±150 are x
                // breaks, so each quad lies wholly inside or outside a feature. A later feature
                // would win over an earlier one.
                int zone = Math.abs(cx) > HALF || cy < 0 || cy > END ? 31 : 1;
                int[] feat = null;
                for (int[] f : FEATURES) {
                    if (Math.abs(cx) < f[1] && cy > f[2] && cy < f[3]) { feat = f; zone = f[0]; }
                }
                int v = verts.size();
                int[][] corners = {{x0, y0}, {x1, y0}, {x1, y1}, {x0, y1}};
                for (int[] c : corners) {
                    // a wall quad stands straight up at the snow's edge: a face starting at snow
                    // height is, to RaceScene, a box top within 70 of the rider, slid on, not a crash
                    int z = zone == 31 ? snow(c[1]) + RISE : feat == null ? ground(c[0], c[1])
                        : snow(c[1]) + feat[4] + (feat[5] - feat[4]) * (c[1] - feat[2]) / (feat[3] - feat[2]);
                    verts.add(new int[] {c[0], c[1], z});
                }
                faces.add(new int[] {v, v + 1, v + 2, zone});
                faces.add(new int[] {v, v + 2, v + 3, zone});
            }
        }

        // 28: short vertex count, x y z shorts each; short face count, three short vertex
        // indices and a zone byte each.
        DataOutputStream out = open();
        // 16 rows by 9 columns give 144 quads, so 576 vertices and 288 faces. Every value written
        // must fit a short; y reaches 14000 and z 5300.
        out.writeShort(verts.size());
        for (int[] v : verts) for (int k = 0; k < 3; k++) out.writeShort(v[k]);
        out.writeShort(faces.size());
        for (int[] f : faces) { out.writeShort(f[0]); out.writeShort(f[1]); out.writeShort(f[2]); out.writeByte(f[3]); }
        save("28", out);

        // 27: short columns, short rows, then per cell (row-major) a short count and that many
        // shorts, each a face's offset into CollisionMesh.faces (face * 4). A face is listed in
        // every cell its bounding box reaches, mapped the way CollisionMesh.cellIndex maps points.
        int minX = 0, maxX = 0, minY = 0, maxY = 0;
        // The bounds start at 0, which lies inside the course, so they still end at the true
        // extremes: x ±1600, y -800 to 14000.
        for (int[] v : verts) {
            minX = Math.min(minX, v[0]); maxX = Math.max(maxX, v[0]);
            minY = Math.min(minY, v[1]); maxY = Math.max(maxY, v[1]);
        }
        // The +1 keeps the farthest point in the last cell: (14000 + 800) * 148 / 14801 = 147.
        // Each cell is then about 100 units each way.
        int cols = 32, rows = 148, spanX = maxX - minX + 1, spanY = maxY - minY + 1;
        List<List<Integer>> cells = new ArrayList<>();
        for (int c = 0; c < cols * rows; c++) cells.add(new ArrayList<>());
        for (int n = 0; n < faces.size(); n++) {
            int[] f = faces.get(n);
            int ax = Integer.MAX_VALUE, bx = Integer.MIN_VALUE, ay = ax, by = bx;
            for (int k = 0; k < 3; k++) {
                int[] v = verts.get(f[k]);
                ax = Math.min(ax, v[0]); bx = Math.max(bx, v[0]); ay = Math.min(ay, v[1]); by = Math.max(by, v[1]);
            }
            for (int r = (ay - minY) * rows / spanY; r <= (by - minY) * rows / spanY; r++)
                for (int c = (ax - minX) * cols / spanX; c <= (bx - minX) * cols / spanX; c++)
                    cells.get(r * cols + c).add(n * 4);
        }
        out = open();
        out.writeShort(cols);
        out.writeShort(rows);
        for (List<Integer> cell : cells) {
            out.writeShort(cell.size());
            for (int f : cell) out.writeShort(f);
        }
        save("27", out);

        // 29: short point count, then x y z shorts: the camera path, 200 above the snow.
        out = open();
        out.writeShort(PATH_POINTS);
        for (int i = 0; i < PATH_POINTS; i++) point(out, 0, PATH_FROM + PATH_STEP * i, 200);
        save("29", out);

        // 23: mesh count (0 a sector's piece of course, 1 coin, 2 boost); sectors; props;
        // camera records (none); checkpoints; track points.
        out = open();
        out.writeShort(3);
        out.writeShort(SECTORS);
        for (int s = 0; s < SECTORS; s++) {
            // The last sector lies past the end wall, so the camera never comes nearer to it than
            // to the one before, where isFinished holds (the slope's foot).
            int sy = s < SECTORS - 1 ? START + SECTOR * s : END + 1200;
            List<Integer> mine = new ArrayList<>();
            // Each pickup goes to exactly one sector, the one nearest its y. The numbers are
            // indices into the pickup list written below, which must keep this order.
            for (int p = 0; p < PICKUPS.length; p++) if (sectorOf(PICKUPS[p][2]) == s) mine.add(p);
            // Sectors 0-11 sit at y 600 to 11600, one every 1000. The last is at 14400, where
            // snow() is 400.
            transform(out, 0, sy, snow(sy));
            out.writeShort(0);
            out.writeShort(mine.size());
            for (int p : mine) out.writeShort(p);
        }
        out.writeShort(PICKUPS.length);
        for (int[] p : PICKUPS) {
            transform(out, p[1], p[2], snow(p[2]) + 60);
            out.writeShort(p[0]); // type: the mesh index
            out.writeShort(0);    // value: unused
            out.writeByte(p[0]);  // flags: 1 coin, 2 boost
        }
        out.writeShort(0);
        // The checkpoint count must match the features with zone 20-29 written below. There are
        // two here, each written as its first and last point.
        out.writeShort(2);
        for (int[] f : FEATURES) {
            if (f[0] >= 20 && f[0] < 30) { point(out, 0, f[2], f[4]); point(out, 0, f[3], f[5]); }
        }
        // Track point k stands over sector 2k, 100 above the snow: placeOnTrack sets the rider
        // 100 below it, and snapToNearest respawns the rider at point (sector / 2) - 1.
        out.writeShort(TRACK_POINTS);
        // k runs from 0 to 5, giving y 600, 2600 and so on up to 10600.
        for (int k = 0; k < TRACK_POINTS; k++) point(out, 0, START + 2 * SECTOR * k, 100);
        save("23", out);
    }

    static int sectorOf(int y) {
        // Gives the nearest sector, clamped to 0-12: y 1000 gives 0, 1600 gives 1, and 11100 gives
        // 11 (10.5 rounds up).
        return Math.max(0, Math.min(SECTORS - 1, Math.round((y - START) / (float) SECTOR)));
    }

    /** x, y, then z over the snow at y. */
    static void point(DataOutputStream out, int x, int y, int z) throws IOException {
        out.writeShort(x);
        out.writeShort(y);
        out.writeShort(snow(y) + z);
    }

    /** Point3.readTransform: position floats, then an identity quaternion (x, y, z, w). */
    static void transform(DataOutputStream out, float x, float y, float z) throws IOException {
        // Seven floats, 28 bytes.
        for (float f : new float[] {x, y, z, 0, 0, 0, 1}) out.writeFloat(f);
    }

    /**
     * save writes whatever the last open() made, so each save must follow its own open().
     */
    static ByteArrayOutputStream buffer;

    static DataOutputStream open() {
        buffer = new ByteArrayOutputStream();
        return new DataOutputStream(buffer);
    }

    static void save(String name, DataOutputStream out) throws IOException {
        out.flush();
        try (FileOutputStream file = new FileOutputStream("src/main/resources/" + name)) {
            buffer.writeTo(file);
        }
    }
}
