/*
 * Draws one modal dialog at a time on a MIDP Graphics context, in one of three modes: a scrollable
 * item list, a text dialog under a header bar, or a bordered text box. A show call (showList,
 * showDialog or showBox) resets all shared static state and sets the geometry; setItem or setText
 * then fills the content, and paint dispatches on the mode each frame. Text is split into lines
 * and pages by wrapPages, scroll moves between pages and picks up the selected list item, and the
 * SettingsStore flags repaintAll and repaintDialog decide what gets redrawn. initialize must run
 * before anything else, because it loads the fonts, line height, palette and arrow image the other
 * methods use.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MessageDialog {
    /**
     * Current mode: -1 before any show call, 0 after reset, then 1 list, 2 dialog, 3 box; paint
     * draws nothing for -1 or 0.
     */
    private static int mode = -1;
    /**
     * Dereferenced without a null check when imageTitle is set or menuState is 2, so those paths
     * need a header image.
     */
    public static Image headerImage = null;
    /**
     * Title wrapped to the header width; stays null after reset when setHeader gets id -1, and
     * then paintHeader draws no title.
     */
    private static String[] titleLines = null;
    /**
     * Palette passed to initialize; painting reads indices 0 to 8 (title text, header bar, body
     * text, box fill, type-2 items, selection, selected text, border).
     */
    private static int[] colors = null;
    /**
     * Height of the small bold font plus 4; reserved as a bottom margin when dialog and list
     * heights are clamped to the screen.
     */
    private static int lineHeight = 0;
    // arguments of the last showBox/setText call, kept while SettingsStore.level == 1
    public static boolean hasSavedArgs = false;
    public static int savedX;
    public static int savedY;
    public static int savedWidth;
    public static int savedHeight;
    public static int savedFill;
    public static int savedAlign;
    public static int[] savedColors;
    public static String savedText;
    private static int align = 0;//0 = left, 1 = centered
    /**
     * True when setText produced more than one page; it enables paging in scroll and the paging
     * arrows in paintText.
     */
    private static boolean paged = false;
    private static int pageIndex = 0;

    /**
     * Line count of the longest page, recomputed by each setText call.
     */
    private static int maxLineLength = -1;

    /**
     * Strip of 12-pixel frames that is drawn through a 12x12 clip, with an offset that picks the
     * frame.
     */
    private static Image arrowImage = null;

    /**
     * Set for single-page text or when scroll reaches the final page; paintText uses it to pick
     * the down-arrow frame.
     */
    private static boolean lastPage = false;

    /**
     * Number of list entries to paint; grows only through setItem and goes back to 0 in reset.
     */
    private static int itemCount = 0;
    private static int selectedIndex = 0;
    /**
     * Zero means the multi-line title animation has not started; paintHeader stamps the time on
     * its first frame, and showList clears it (reset does not).
     */
    private static long scrollStartTime;

    /**
     * Per-item arrays sized by showList and indexed by the same item index as itemLines and
     * itemTypes.
     */
    private static Image[] itemImages = null;
    private static String[][] itemLines = null;
    private static int[] itemTypes = null;
    private static int maxImageHeight = 0;
    private static int maxImageWidth = 0;


    /**
     * Pages of wrapped lines from setText, indexed by pageIndex; paintText and the menuState 2
     * header need this set.
     */
    private static String[][] pageLines = null;
    /**
     * Box width minus 16 pixels of padding (8 on each side); stays -1 until setBounds runs, so
     * setText needs showDialog or showBox first.
     */
    private static int wrapWidth = -1;
    private static int originX = -1;
    private static int originY = -1;
    private static int boxWidth = -1;
    private static int boxHeight = -1;
    /**
     * Zero makes paintBox skip both the background fill and the border.
     */
    private static int fillBackground = -1;
    /**
     * Overrides for text, fill and border colours in that order; -1 means use the palette entry.
     */
    private static int[] customColors = new int[3];
    private static Font titleFont = null;
    private static Font bodyFont = null;

    /**
     * True for id -2: the header image replaces the 30-pixel title bar and also pushes the content
     * down to its own height.
     */
    private static boolean imageTitle = false;

    /**
     * Needs to be called once before any show, setItem or setText call, since those use bodyFont,
     * titleFont and lineHeight.
     */
    public static void initialize(int[] colorPalette) {
        titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        bodyFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        lineHeight = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL).getHeight() + 4;
        colors = colorPalette;
        // Loaded once here; both arrow helpers draw from this image.
        arrowImage = ResourceLoader.loadImage(1, "r");
        SettingsStore.repaintAll = true;
    }

    /**
     * Dispatches on mode; reset leaves mode at 0, which matches no case, so nothing is drawn
     * between reset and the next show call.
     */
    public static void paint(Graphics g) {
        switch (mode) {
            case 1: //item dialog
                paintItems(g);
            break;
            case 2: //dialog
                paintDialog(g);
            break;
            case 3: //box
                paintBox(g);
            break;
        }
         // Cleared after every dispatch, so the body of a dialog is drawn again only when someone
         // sets the flag for the next frame.
         SettingsStore.repaintDialog = false;
    }

    public static void showList(int itemsCount, Image titleImage, int id,
                                int alignment, int newX, int newY,
                                int width, int height) {
        // reset also zeroes itemCount; the item arrays it clears are rebuilt just below.
        itemCount = 0;
        reset();
        itemImages = new Image[itemsCount];
        itemLines = new String[itemsCount][];
        itemTypes = new int[itemsCount];
        originX = newX;
        originY = newY;
        boxWidth = width;
        // A width of -1 means full screen; the result is then clamped so the box ends at the right
        // screen edge, e.g. screen 176 and x 10 give 166.
        if (boxWidth == -1) boxWidth = GameMIDlet.screenWidth;
        boxWidth = Math.min(boxWidth, GameMIDlet.screenWidth - originX);
        boxHeight = height;
        if (boxHeight == -1) boxHeight = GameMIDlet.screenHeight;
        mode = 1;
        align = alignment;
        // Title setup comes after the bounds; scrollStartTime is cleared afterwards, so a
        // multi-line title animates from its first line.
        setHeader(titleImage, id);
        scrollStartTime = 0;
        SettingsStore.repaintAll = true;
    }

    /**
     * The text stays empty until setText is called, which wraps to the width set here.
     */
    public static void showDialog(Image titleImage, int id,
                                  int alignment, int newX, int newY,
                                  int width, int height) {
        reset();
        mode = 2;
        setHeader(titleImage, id);
        
        // Keeps the text below the 30-pixel title bar, or below a taller image title.
        int minPlayableY = 30;
        if (imageTitle) minPlayableY = Math.max(minPlayableY, headerImage.getHeight());

        newY = Math.max(minPlayableY, newY);
        
        if (height == -1) height = GameMIDlet.screenHeight;
        if (width == -1) width = GameMIDlet.screenWidth;
        // Leaves lineHeight free at the bottom, e.g. screen 208, y 40, lineHeight 16 cap the
        // height at 152.
        height = Math.min(GameMIDlet.screenHeight - newY - lineHeight, height);

        // Fill is passed as 0xFF here, but paintDialog never reads fillBackground.
        setBounds(newX, newY, width, height, 0xFF, alignment);
        SettingsStore.repaintAll = true;
    }

    /**
     * Box without a header; fill 0 gives bare text over whatever is already on screen.
     */
    public static void showBox(int x, int y, int width, int height,
                               int fill, int alignment, int[] textColors) {
        reset();
        mode = 3;
        setBounds(x, y, width, height, fill, alignment);
        // Copies three entries, so a non-null textColors needs at least three; -1 entries fall
        // back to the palette.
        if (textColors != null) System.arraycopy(textColors, 0, customColors, 0, customColors.length);
        SettingsStore.repaintAll = true;
        // At level 1 the arguments are kept, so the same box can be built again later; savedColors
        // keeps the caller's array, not a copy.
        if (SettingsStore.level == 1) {
            savedX = x;
            savedY = y;
            savedWidth = width;
            savedHeight = height;
            savedFill = fill;
            savedAlign = alignment;
            savedColors = textColors;
            hasSavedArgs = true;
        }
    }

    /**
     * Leaves mode at 0, so paint shows nothing until the next show call.
     */
    public static void refresh() {
        reset();
        SettingsStore.repaintAll = true;
    }

    /**
     * Ignored outside list mode; index has to be below the itemsCount given to showList or the
     * array store throws.
     */
    public static void setItem(int index, Image itemImage, String text, int type) {
        if (mode == 1) {
            if (itemImage != null) {
                maxImageHeight = Math.max(maxImageHeight, itemImage.getHeight());
                maxImageWidth = Math.max(maxImageWidth, itemImage.getWidth());
            }
            // Count grows by one per call that passes the current end, so items should be set in
            // ascending order from 0: indices 0, 1, 2 give 3, but index 2 alone gives 1.
            if (index + 1 > itemCount) itemCount++;
            itemImages[index] = itemImage;
            // Wraps with the widest image seen so far, so an item set before a wider image was
            // wrapped to a larger width.
            itemLines[index] = wrapLines(text, boxWidth - 16 - maxImageWidth, bodyFont);
            itemTypes[index] = type;
        }
    }

    /**
     * The local lineHeight is the body font height, not the field.
     */
    public static void setText(String text) {
        int lineHeight = bodyFont.getHeight();
        // Lines per page are the box height minus 40 pixels of margins, divided by the line
        // height: height 152 and font 14 give 112 / 14 = 8 lines.
        pageLines = wrapPages(text, (boxHeight - 24 - 16) / lineHeight, wrapWidth, bodyFont);
        int maxLength = 0;
        for(int i = 0; i < pageLines.length; i++) {
            if (pageLines[i].length > maxLength) maxLength = pageLines[i].length;
        }
        maxLineLength = maxLength;
        int newHeight = maxLineLength * lineHeight + 24 + 16;
        // More than one page enables paging from page 0; a single page counts as the last page
        // right away.
        if (pageLines.length > 1) {
            paged = true;
            pageIndex = 0;
        } else {
            lastPage = true;
        }

        SettingsStore.repaintAll = true;
        if (SettingsStore.level == 1) savedText = text;
    }

    /**
     * direction is added to the page index and the result is clamped, e.g. with 3 pages index 2
     * plus 1 stays at 2.
     */
    public static void scroll(int direction) {
        if (paged) {
            pageIndex += direction;
            pageIndex = Math.max(0, pageIndex);
            pageIndex = Math.min(pageLines.length - 1, pageIndex);
            lastPage = (pageIndex == pageLines.length - 1);
        }
        SettingsStore.repaintAll = true;
        // Besides paging, scroll copies the list item in SettingsStore.selectedItem, which
        // paintItems highlights.
        selectedIndex = SettingsStore.selectedItem;
    }

    /**
     * Also true before any text is set only if setText produced one page; reset clears it.
     */
    public static boolean isLastPage() {
        return lastPage;
    }

    /**
     * id -2 gives an image title with one empty text line, -1 leaves the title lines alone, and
     * any other value is a ResourceLoader string id.
     */
    private static void setHeader(final Image headerImage0, final int id) {
        headerImage = headerImage0;
        imageTitle = false;
        if (id == -2) {
            titleLines = new String[]{ "" };
            imageTitle = true;
        } else if (id != -1) {
            // Title width is screen width minus 1, minus 25 when an icon sits left of the text,
            // else minus 8.
            int textWidth = GameMIDlet.screenWidth - 1;
            //title
            if (headerImage != null) {
                textWidth -= 25;
            } else {
                textWidth -= 8;
            }
            titleLines = wrapLines(ResourceLoader.getString(id), textWidth, titleFont);
        }
        SettingsStore.repaintAll = true;
    }

    /**
     * Stores the geometry and clamps the width to the right screen edge before wrapWidth is
     * derived from it.
     */
    private static void setBounds(int newX, int newY, int width, int height, int fill, int alignment) {
        originX = newX;
        originY = newY;
        boxWidth = width;
        boxHeight = height;
        fillBackground = fill;
        align = alignment;
        boxWidth = Math.min(boxWidth, GameMIDlet.screenWidth - originX);
        wrapWidth = boxWidth - 16 - 0;
    }

    /**
     * Leaves fonts, palette, arrow image and scrollStartTime untouched; everything about the
     * current dialog goes back to its empty state.
     */
    static void reset() {
        mode = 0;
        headerImage = null;
        titleLines = null;
        lastPage = false;
        pageIndex = 0;
        itemCount = 0;
        selectedIndex = 0;
        itemImages = null;
        itemLines = null;
        itemTypes = null;
        maxImageHeight = 0;
        maxImageWidth = 0;
        pageLines = null;
        wrapWidth = -1;
        originX = -1;
        originY = -1;
        boxWidth = -1;
        boxHeight = -1;
        fillBackground = -1;
        for (int i = 0; i < customColors.length; i++) {
            customColors[i] = -1;
        }
        paged = false;
        // Saved showBox arguments survive a reset outside level 1.
        if (SettingsStore.level == 1) hasSavedArgs = false;
    }

    /**
     * Lays out the list vertically, scrolls it so the selection sits near the middle, then draws
     * highlight, image and lines of each visible item.
     */
    private static void paintItems(Graphics g) {
        paintHeader(g);
        if (!SettingsStore.repaintDialog) return;
        // Row height fits either one text line or the tallest image with 1 pixel above and below;
        // extra wrapped lines add a font height each.
        int itemHeight = Math.max(bodyFont.getHeight(), maxImageHeight + 2);
        g.setFont(bodyFont);
        // Text begins right of the widest image (8 padding, image, 8 gap); centred lists anchor
        // text at the box centre instead.
        int textStartX = originX + 16 + maxImageWidth;
        int imageStartX = originX + 8;
        if (align == 1) {
            textStartX = originX + (boxWidth >> 1);
        }

        int minPlayableY = 30;
        if (imageTitle) minPlayableY = Math.max(minPlayableY, headerImage.getHeight());

        // Moves originY itself below the header, so the arrows at the end use the adjusted top.
        originY = Math.max(originY, minPlayableY);

        int newY = originY + 12 + 8;
        // Clamps and stores boxHeight so the list ends lineHeight above the bottom of the screen.
        boxHeight = Math.min(GameMIDlet.screenHeight - (originY + lineHeight), boxHeight);
        int currentY = newY;
        // Items are shown only inside this window, 20 pixels below the top and 20 above the bottom
        // of the box.
        int visibleHeight = boxHeight - 20 * 2;
        int visibleItemCount = visibleHeight / (itemHeight + 0);
        int itemsInRadius = (visibleItemCount - 1) >> 1;
        // Offsets that centre the image and the first text line inside a row.
        int imageDY = itemHeight - maxImageHeight >> 1;
        int textDY = itemHeight - bodyFont.getHeight() >> 1;
        int selectionY = itemHeight;
        int fullItemHeight = 0;
        int renderedItem = 0;
        int count = 0;
        int offset = 0;
        boolean upArrowNeeded = false;
        boolean downArrowNeeded = false;
        // First pass: pixel top of the selected item inside the whole list (selectionY) and the
        // total list height (fullItemHeight).
        for (int i = 0; i < itemCount; i++) {
            int itemLinesCount = itemLines[i].length;
            if (i == selectedIndex)
                selectionY = fullItemHeight;
            if (i < selectedIndex)
                offset += itemLinesCount;
            fullItemHeight += itemHeight + bodyFont.getHeight() * (itemLinesCount - 1);
        }

        // scroll so that the selected item stays near the middle of the visible area
        int minPreselections = selectionY - itemsInRadius * itemHeight;

        // Clamped to [0, overflow]: row 20, window 100 (5 rows, radius 2), item 6 of 10 at 120
        // gives 120 - 40 = 80, within 0..100, so item 6 lands in the middle row.
        minPreselections = Math.max(0, Math.min(minPreselections, 
                                    fullItemHeight - visibleItemCount * itemHeight));
        // Shifting the start up by the scroll offset moves earlier items above the window, where
        // the visibility test drops them.
        currentY -= minPreselections;

        int x = originX + 8;
        for (int i = 0; i < itemCount; i++) {
            int itemLinesCount = itemLines[i].length;
            if (i == selectedIndex) {
                int y = currentY;
                g.setColor(colors[6]);
                // menuState 1 uses a fixed filled highlight; other states draw only an outline in
                // palette colour 6.
                if (GameMIDlet.getInstance().menuState == 1) {
                    g.setColor(0x90C0D6);
                    g.fillRect(x, y, boxWidth - 16, itemHeight + bodyFont.getHeight() * (itemLinesCount - 1));
                } else {
                    g.drawRect(x, y, boxWidth - 16, itemHeight + bodyFont.getHeight() * (itemLinesCount - 1));
                }
            }
            // Type 2 items keep colour 5 even when selected; other items switch to the selected
            // colour.
            if (itemTypes[i] == 2) {
                g.setColor(colors[5]);
            } else {
                g.setColor(colors[2]);
                if (GameMIDlet.getInstance().menuState == 1) g.setColor(0x000000);
                if (i == selectedIndex) {
                    g.setColor(colors[7]);
                    if (GameMIDlet.getInstance().menuState == 1) g.setColor(0xFFFFFF);
                }
            }
            int anchor = Graphics.TOP | Graphics.HCENTER;
            if (align == 0) anchor = Graphics.LEFT | Graphics.TOP;
            // Each wrapped line is tested on its own, so a tall item can be partly shown.
            for (int j = 0; j < itemLines[i].length; j++) {
                int itemY = currentY;
                // A line is drawn only if a full row height fits inside the window.
                if (itemY >= newY 
                    && itemY + itemHeight <= newY + visibleHeight) {
                    // count advances with i, so this reads the image of the current item, drawn
                    // once beside its first line.
                    if (itemImages[count] != null && j == 0) {
                        int leftAlignmentShift = 0;
                        if (align == 1) {
                            int maxLineWidth = 0;
                            for(int k = 0; k < itemLines[i].length; k++) {
                                maxLineWidth = Math.max(maxLineWidth,
                                                        bodyFont.stringWidth(itemLines[i][k]));
                            }
                            // For centred text the image is moved by an amount taken from the
                            // widest line of the item, to sit left of the centred text.
                            leftAlignmentShift = (textStartX - (maxImageWidth + 8 + (maxLineWidth >> 1)));
                        }

                        g.drawImage(itemImages[count], imageStartX + leftAlignmentShift, itemY + imageDY,
                                Graphics.LEFT | Graphics.TOP);
                    }
                    g.drawString(itemLines[i][j], textStartX, itemY + textDY, anchor);
                } else {
                    // A hidden line before the selection means content above, otherwise content
                    // below, which turns on the matching arrow.
                    if (i < selectedIndex) {
                        upArrowNeeded = true;
                    } else {
                        downArrowNeeded = true;
                    }
                }
                if (j < itemLines[i].length - 1) currentY += bodyFont.getHeight();
            }
            currentY += itemHeight;
            count++;
        }
        // Arrows sit 8 pixels inside the top and 20 above the bottom of the box, centred on its
        // width.
        if (upArrowNeeded) {
            drawUpArrow(g, originX + boxWidth / 2 - 6, originY + 8, true);
        }
        if (downArrowNeeded) {
            drawDownArrow(g, originX + boxWidth / 2 - 6, originY + boxHeight - 12 - 8, false);
        }
    }

    /**
     * Header first, then the current page, but only on frames where repaintDialog is set.
     */
    private static void paintDialog(Graphics g) {
        paintHeader(g);
        if (!SettingsStore.repaintDialog) return;
        paintText(g, false);
    }

    /**
     * Fill and border use customColors when set, else palette entries 4 and 8; text is drawn on
     * top by paintText.
     */
    private static void paintBox(Graphics g) {
        if (!SettingsStore.repaintDialog) return;
        int r = originX + boxWidth;
        int b = originY + boxHeight;
        // Clip starts at the box origin, with the right and bottom edges passed as its size.
        g.setClip(originX, originY, r, b);
        if (fillBackground != 0) {
            if (customColors[1] == -1) {
                g.setColor(colors[4]);
            } else {
                g.setColor(customColors[1]);
            }
            g.fillRect(originX, originY, boxWidth, boxHeight);
            if (customColors[2] == -1) {
                g.setColor(colors[8]);
            } else {
                g.setColor(customColors[2]);
            }
            // Four lines frame the box on its right and bottom edge coordinates.
            g.drawLine(originX, originY, r, originY);
            g.drawLine(r, originY, r, b);
            g.drawLine(originX, b, r, b);
            g.drawLine(originX, originY, originX, b);
        }
        paintText(g, true);
    }

    /**
     * Clears the clip, then draws the header; in menuState 1 and 2 it paints a white screen
     * instead and returns.
     */
    private static void paintHeader(Graphics g) {
        //title, bg
        g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        // These states skip the title bar; the white screen is drawn only on frames with
        // repaintDialog set.
        if (GameMIDlet.getInstance().menuState == 2 || GameMIDlet.getInstance().menuState == 1) {
            if (SettingsStore.repaintDialog) {
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
                if (GameMIDlet.getInstance().menuState == 2) {
                    // Vertically centres a block whose height is the body font height times the
                    // page count, within the screen minus lineHeight.
                    int startY = (GameMIDlet.screenHeight - lineHeight >> 1) -
                            (bodyFont.getHeight() * pageLines.length >> 1);
                    g.drawImage(headerImage, GameMIDlet.screenWidth >> 1, startY, Graphics.HCENTER | Graphics.VCENTER);
                    // Text top is moved to 12 pixels above the bottom of the centred image, and
                    // paintText starts 20 pixels below that.
                    originY = startY + (headerImage.getHeight() >> 1) - 12;
                }
            }
            return;
        }
        // Title x is 9 without an icon; a 1-pixel-offset icon pushes it to 26.
        int textOffsetX = 9;
        g.setColor(colors[1]);
        if (imageTitle) {
            if (SettingsStore.repaintDialog) {
                g.drawImage(headerImage, GameMIDlet.screenWidth / 2 - headerImage.getWidth() / 2, 1,
                            Graphics.LEFT | Graphics.TOP);
            }
        } else {
            // Solid 30-pixel bar in palette colour 1 behind the title.
            g.fillRect(0, 0, GameMIDlet.screenWidth, 30);
            if (headerImage != null) {
                g.drawImage(headerImage, 1, 1, Graphics.LEFT | Graphics.TOP);
                textOffsetX = 8 + 18;
            }
        }
        if (titleLines != null) {
            // Vertical offset that centres one title line in the 30-pixel bar.
            int offsetY = 30 - titleFont.getHeight() >> 1;
            g.setColor(colors[0]);
            g.setFont(titleFont);
            if (titleLines.length > 1) {
                // multi-line titles scroll upwards one line at a time
                if (scrollStartTime == 0) scrollStartTime = System.currentTimeMillis();
                // Each line owns 1500 ms: 1000 ms still, then a 500 ms slide.
                int timeout = 1500;
                int timeoutStart = 1000;

                // Cycle length is 1500 per line plus 500: with 3 lines it is 5000 ms, and the last
                // 500 ms slide the first line back in.
                int timeFrame = (int)(System.currentTimeMillis() - scrollStartTime)
                        % (timeout * titleLines.length + timeout - timeoutStart);

                int lineIndex = timeFrame / timeout;
                int slideTime = timeFrame % timeout;

                if (lineIndex < titleLines.length) {
                    slideTime -= timeoutStart;
                } else {
                    lineIndex = -1;
                }

                int clipWidth = GameMIDlet.screenWidth - textOffsetX;
                int clipHeight = 30;
                int oldClipX = g.getClipX();
                int oldClipY = g.getClipY();
                int oldClipWidth = g.getClipWidth();
                int oldClipHeight = g.getClipHeight();
                // Clip confines the sliding text to the bar right of the icon; the previous clip
                // is put back afterwards.
                g.setClip(textOffsetX, 0, clipWidth, clipHeight);

                String pieceOfTitleLine1 = null;
                String pieceOfTitleLine2 = null;

                if (lineIndex >= 0) {
                    pieceOfTitleLine1 = titleLines[lineIndex];
                }

                // Still phase: only the current line is drawn, unmoved.
                if (slideTime < 0) {
                    if (pieceOfTitleLine1 != null) {
                        g.drawString(pieceOfTitleLine1, textOffsetX, offsetY,
                                     Graphics.LEFT | Graphics.TOP);
                    }
                } else {
                    if (lineIndex + 1 < titleLines.length) {
                        pieceOfTitleLine2 = titleLines[lineIndex + 1];
                    }
                    int titleLineHeight = clipHeight;
                    int animationLength = 500;
                    // Moves the text by up to 30 pixels over 500 ms: slideTime 200 gives 30 * 200
                    // / 500 = 12 pixels up for both lines.
                    int k = titleLineHeight * slideTime / animationLength;
                    if (pieceOfTitleLine1 != null) {
                        g.drawString(pieceOfTitleLine1, textOffsetX, offsetY - k,
                                     Graphics.LEFT | Graphics.TOP);
                    }
                    if (pieceOfTitleLine2 != null) {
                        g.drawString(pieceOfTitleLine2, textOffsetX,
                                      offsetY + titleLineHeight - k,
                                      Graphics.LEFT | Graphics.TOP);
                    }
                    // Asks for another frame so the slide keeps moving; still phases make no
                    // request of their own.
                    SettingsStore.repaintAll = true;
                    SettingsStore.repaintDialog = true;
                }
                // Puts back the clip saved before the title was drawn.
                g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
            } else {
                g.drawString(titleLines[0], textOffsetX, offsetY, Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    /**
     * Draws the current page into the box; isBoxMode lets the last page show its own down-arrow
     * frame.
     */
    private static void paintText(Graphics g, boolean isBoxMode) {
        int l = originX;
        int r = originX + boxWidth;
        int hCenter = originX + boxWidth / 2;
        int t = originY;
        int b = originY + boxHeight;
        int y = t + 8;
        int lineHeight = bodyFont.getHeight();
        int lx = l + 8;
        int my = b - lineHeight;
        // Text colour comes from the override if set, else palette 2; menuState 2 forces black.
        if (customColors[0] == -1) {
            g.setColor(colors[2]);
        } else {
            g.setColor(customColors[0]);
        }
        // Forced black matches the white screen paintHeader draws in menuState 2.
        if (GameMIDlet.getInstance().menuState == 2) g.setColor(0x000000);
        g.setFont(bodyFont);
        // An up arrow 2 pixels below the top shows that earlier pages exist.
        if (paged) {
            if (pageIndex > 0) {
                drawUpArrow(g, hCenter - 6, t + 2, false);
            }
        }
        int padding = 1;
        // First line sits 20 pixels below the box top, the same top margin setText subtracts when
        // it sizes pages.
        y += 12;
        my -= 16;
        // Reset after the up arrow, whose 12x12 clip is still active.
        g.setClip(l, t, r, b);
        for(int i = 0; i < pageLines[pageIndex].length; i++) {
            if (align == 1) {
                g.drawString(pageLines[pageIndex][i], hCenter, y, Graphics.TOP | Graphics.HCENTER);
            } else {
                g.drawString(pageLines[pageIndex][i], lx, y, Graphics.TOP | Graphics.LEFT);
            }
            y += lineHeight;
        }
        // Last page: only box mode shows a frame; earlier pages of paged text show the other frame
        // 13 pixels above the bottom.
        if (lastPage) {
            if (isBoxMode) drawDownArrow(g, hCenter - 6, b - 12 - padding, true);
        } else {
            if (paged) drawDownArrow(g, hCenter - 6, b - 12 - padding, false);
        }
        g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
    }

    /**
     * The 12x12 clip shows only the top frame of the strip.
     */
    public static void drawUpArrow(Graphics g, int x, int y, boolean isBoxMode) {
        g.setClip(x, y, 12, 12);
        g.drawImage(arrowImage, x, y, Graphics.LEFT | Graphics.TOP);
        // When the flag is false the arrow clip stays in effect, so the caller has to set its own
        // clip next, as paintText does.
        if (isBoxMode) g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
    }

    /**
     * lastPageFrame selects the frame 24 pixels into the image, otherwise the one 12 pixels in;
     * the clip shows only that frame.
     */
    public static void drawDownArrow(Graphics g, int x, int my, boolean lastPageFrame) {
        if (lastPageFrame) {
            int y = my - 24;
            g.setClip(x, my, 12, 12);
            g.drawImage(arrowImage, x, y, Graphics.LEFT | Graphics.TOP);
        } else {
            g.setClip(x, my, 12, 12);
            int y = my - 12;
            g.drawImage(arrowImage, x, y, Graphics.LEFT | Graphics.TOP);
        }
        // The full-screen clip is put back on every call, unlike drawUpArrow.
        g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
    }

    /**
     * Wraps to a single page with no line limit and returns that page.
     */
    public static String[] wrapLines(String text, int width, final Font font) {
        return wrapPages(text, -1, width, font)[0];
    }

    // "\n" in the text ends a line, "\p" ends a line and the page
    public static String[][] wrapPages(String text, final int linesPerPage, int width, final Font font) {
        // Text of length 0 still runs the loop once and gives one page with one empty line.
        int textLength = text.length();

        Vector pages = new Vector();
        Vector lines = null;

        int strStart = 0;
        int lineCount = 0;
        int textWidth = 0;
        String lastLine = null;

        int strBreakPos = 0;
        int strEnd = 0;
        int endTag = 0;
        int breakPos = 0;

        // Each pass adds at most one line, then moves strStart past that line and any marker or
        // space that ended it.
        do {
            boolean nlAfterWrap = false;
            strEnd = textLength;
            endTag = 0;
            boolean endLine = false;
            if (lines == null) {
                if (linesPerPage != -1) {
                    lines = new Vector(linesPerPage);
                } else {
                    lines = new Vector();
                }
                lineCount = 0;
            }
            // Next marker positions are cached and searched again only after strStart has passed
            // them; textLength stands for none.
            if (breakPos <= strStart) {
                breakPos = text.indexOf("\\n", strStart);
                if (breakPos == -1) breakPos = textLength;
            }
            if (strBreakPos <= strStart) {
                strBreakPos = text.indexOf("\\p", strStart);
                if (strBreakPos == -1) strBreakPos = textLength;
            }
            int linePos;
            int nextStart;
            // The nearer marker ends the line; backslash-p also closes the page, and if both are
            // absent the line may run to the end of the text.
            if (strBreakPos < breakPos) {
                linePos = strBreakPos;
                nextStart = strBreakPos + "\\p".length();
                endTag = 1;
                nlAfterWrap = true;
            } else if (breakPos < strBreakPos) {
                linePos = breakPos;
                nextStart = breakPos + "\\n".length();
                nlAfterWrap = true;
            } else {
                linePos = textLength;
                nextStart = textLength;
            }
            // Measures the first word, stopping early at the marker.
            int endPos = text.indexOf(' ', strStart);
            if (endPos == -1) endPos = textLength;
            endPos = Math.min(endPos, linePos);
            int substrWidth = textWidth + font.substringWidth(text, strStart, endPos - strStart);
            int measuredPos = -1;
            // Greedy: adds words while the width stays strictly below width, e.g. width 100 with
            // 65 for two words and 100 for three keeps two.
            while (substrWidth < width && endPos != -1) {
                measuredPos = endPos;
                if (measuredPos == linePos) {
                    break;
                }
                endPos = text.indexOf(' ', endPos + 1);
                if (endPos > linePos || endPos == -1) {
                    endPos = linePos;
                }
                substrWidth = textWidth + font.substringWidth(text, strStart, endPos - strStart);
            }
            boolean doNotWrap = false;
            // Not even the first word fits, so it is cut below; if fitting stops before the marker
            // the line breaks at that space and the page does not close.
            if (measuredPos == -1) {
                doNotWrap = true;
            } else if (measuredPos < linePos) {
                linePos = measuredPos;
                nextStart = measuredPos + 1;
                nlAfterWrap = true;
                endTag = 0;
            }

            // textWidth carries the width of text kept in lastLine when no break has happened yet;
            // it is reset once the line is stored.
            textWidth += font.substringWidth(text, strStart, linePos - strStart);
            lastLine = text.substring(strStart, linePos);

            // Adds characters while the piece stays narrower than width, and drops the last one
            // once it is too wide.
            if (doNotWrap) {
                // no space fits: cut the word at the last character that fits
                nextStart = strStart;
                while (true) {
                    nextStart++;
                    String str = text.substring(strStart, nextStart);
                    if (font.stringWidth(str) < width) {
                        lastLine = str;
                        if (nextStart < textLength) {
                            continue;
                        }
                    } else {
                        nextStart--;
                    }
                    nlAfterWrap = true;
                    break;
                }
            }
            // Stores the finished line; with a line limit, a full page also closes.
            if (nlAfterWrap) {
                lines.addElement(lastLine);
                lastLine = null;
                textWidth = 0;
                lineCount++;
                // Closing here ends the page even if more text follows on the same line.
                if (linesPerPage != -1 && lineCount >= linesPerPage) endTag = 1;
            }
            // A closed page is stored and the next pass starts a new line list.
            if (endTag == 1) {
                pages.addElement(lines);
                lines = null;
            }
            if (endLine) nextStart++;
            strStart = nextStart;
        } while (strStart < textLength);
        // Text that ends without a break leaves its last line pending, and it is added to the open
        // page here.
        if (lines != null) {
            if (lastLine != null) {
                lines.addElement(lastLine);
                lastLine = null;
            }
            pages.addElement(lines);
        }
        // Copies the page Vectors into arrays, keeping page and line order.
        String[][] result = new String[pages.size()][];
        for (int j = 0; j < pages.size(); j++) {
            Vector page = (Vector) pages.elementAt(j);
            int size = page.size();
            String[] pageArray = new String[size];
            for(int i = 0; i < size; i++) {
                pageArray[i] = (String) page.elementAt(i);
            }
            result[j] = pageArray;
        }
        return result;
    }
}
