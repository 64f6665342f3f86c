/*
 * Checks MessageDialog's static wrapping (wrapLines, wrapPages) against a real small proportional
 * font, and its paging state (showBox, setText, scroll, isLastPage). startGame starts the game and
 * then pauses it, so the main loop stops drawing the shared static dialog while the tests set it
 * up. Text marks breaks with a backslash followed by n (line) or p (page), two characters each.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;
import org.junit.BeforeClass;
import org.junit.Test;

/** Wrapping text into lines and pages ("\n" and "\p" as two characters each) and paging through it. */
public class MessageDialogTest {
    static Font font;
    static int width; // "aaa bbb" just fits

    @BeforeClass
    public static void startGame() throws Exception {
        Game.menu(0, -7, null);
        Game.start().pauseApp(); // the main loop stops drawing the shared dialog
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // One pixel wider than "aaa bbb", so that pair fits while adding " ccc" does not; cut
        // pieces must measure strictly below this width.
        width = font.stringWidth("aaa bbb") + 1;
    }

    static String[][] pages(String text, int lines) {
        return MessageDialog.wrapPages(text, lines, width, font);
    }

    @Test
    public void linesBreakAtSpacesTagsAndInsideTooLongWords() {
        assertArrayEquals(new String[] {"aaa bbb", "ccc"}, MessageDialog.wrapLines("aaa bbb ccc", width, font));
        assertArrayEquals(new String[] {"aaa bbb ccc"}, MessageDialog.wrapLines("aaa bbb ccc", 1000, font));
        // Two line tags in a row leave an empty line between the words.
        assertArrayEquals(new String[] {"aaa", "", "bbb"}, MessageDialog.wrapLines("aaa\\n\\nbbb", 1000, font));
        String word = "aaaaaaaaaaaaaaaaaaaa";
        // A word wider than the box is split mid-word; every piece fits, and the pieces join back
        // to the word with no character lost or added.
        String[] cut = MessageDialog.wrapLines(word, width, font);
        assertTrue(cut.length > 1);
        for (String line : cut) assertTrue(line, font.stringWidth(line) < width);
        assertEquals(word, String.join("", cut));
    }

    @Test
    public void pagesEndAtPTagsAndAtThePageSize() {
        // With two lines a page, "eee" wraps off the second line and starts page two, and the p
        // tag puts "fff" on a third page.
        assertArrayEquals(new String[][] {{"aaa bbb", "ccc ddd"}, {"eee"}, {"fff"}}, pages("aaa bbb\\nccc ddd eee\\pfff", 2));
        // A trailing page tag adds no empty page, and empty text still gives one page holding one
        // empty line.
        assertArrayEquals(new String[][] {{"aaa"}}, pages("aaa\\p", 2));
        assertArrayEquals(new String[][] {{"a", "b"}, {"c"}}, pages("a\\nb\\nc", 2));
        assertArrayEquals(new String[][] {{""}}, pages("", 2));
    }

    @Test
    public void boxColoursStayWithTheCallerAfterTheNextReset() throws Exception {
        int[] colors = {0, 0xFEFEFE, 0x010101}; // as the ride's dialogs pass them
        MessageDialog.showBox(8, 32, 160, 170, 255, 0, colors);
        MessageDialog.refresh();
        // refresh must leave the caller's array unchanged, and the next showBox keeps these
        // colours as customColors.
        assertArrayEquals(new int[] {0, 0xFEFEFE, 0x010101}, colors);
        MessageDialog.showBox(8, 32, 160, 170, 255, 0, colors);
        assertArrayEquals(colors, (int[]) Game.field(MessageDialog.class, "customColors"));
    }

    @Test
    public void textScrollsPageByPageWithinItsEnds() throws Exception {
        MessageDialog.showBox(8, 32, 160, 170, 255, 0, null);
        MessageDialog.setText("one");
        assertTrue("a single page is the last", MessageDialog.isLastPage());
        MessageDialog.showBox(8, 32, 160, 170, 255, 0, null);
        MessageDialog.setText("a\\pb\\pc");
        assertFalse(MessageDialog.isLastPage());
        MessageDialog.scroll(1);
        assertFalse(MessageDialog.isLastPage());
        // Scrolling is clamped at both ends: three forward steps over three pages stop at index 2,
        // and three back steps stop at 0.
        MessageDialog.scroll(1);
        MessageDialog.scroll(1);
        assertTrue(MessageDialog.isLastPage());
        assertEquals(2, (int) (Integer) Game.field(MessageDialog.class, "pageIndex"));
        MessageDialog.scroll(-1);
        MessageDialog.scroll(-1);
        MessageDialog.scroll(-1);
        assertFalse(MessageDialog.isLastPage());
        assertEquals(0, (int) (Integer) Game.field(MessageDialog.class, "pageIndex"));
    }
}
