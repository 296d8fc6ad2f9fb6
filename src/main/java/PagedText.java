/*
 * Holds text split into fixed-width lines and draws it page by page, either whole (drawPage,
 * drawPageAt) or with a typewriter effect (drawTyping) that shows one more character on each call.
 * setText fills pages through GameCanvas.splitText. loadTagged instead splits the text on the
 * brace pair into pages and on the bracket pair into tags, then resets typing. advanceTyping,
 * driven by onKey, first turns typing on, then completes the current page, then moves to the next
 * chunk or page, and turns typing off after the last one. The meaning of page differs: drawPage
 * and nextPage treat it as a group of linesPerPage entries of pages, while drawTyping and
 * advanceTyping treat it as one element of pages.
 */
import javax.microedition.lcdui.Canvas;

public final class PagedText {
    public boolean typing;
    public boolean locked;
    public int charIndex;
    public int charsShown;
    public int linesShown;
    public PagedText() {
        text = null;
        leftDelim = '[';
        rightDelim = ']';
        leftBrace = '{';
        rightBrace = '}';
        // The defaults are 3 lines of 8 characters in white until setText or loadTagged overrides
        // them.
        linesPerPage = 3;
        charsPerLine = 8;
        color = 0xffffff;
    }

    public final void setText(String text, int xpos, int ypos, int lines, int cols,
            int color, boolean fixedWidth) {
        this.linesPerPage = lines;
        this.charsPerLine = cols;
        this.x = xpos;
        this.y = ypos;
        this.color = color;
        this.pages = GameCanvas.splitText(text, this.charsPerLine, fixedWidth);
    }

    public final void drawPage(int anchor) {
        if (pages == null) return;
        for (int i = 0; i < linesPerPage; i++) {
            GameCanvas.logLine(" i " + i);
            // Rows past the end of pages are skipped, so the last page may be short: with 7 lines
            // and 3 per page, page 2 draws only pages[6].
            if (i + page * linesPerPage < pages.length) {
                GameCanvas.drawColoredText(pages[i + page * linesPerPage],
                        x,
                        y + i * GameCanvas.lineHeight, anchor, color);
            }
        }
    }

    /**
     * Same loop as drawPage, but drawn at the given origin instead of x and y.
     */
    public final void drawPageAt(int x2, int y2, int anchor) {
        if (pages == null) return;
        for (int i = 0; i < linesPerPage; i++) {
             GameCanvas.logLine(" i " + i);
            if (i + page * linesPerPage < pages.length) {
                GameCanvas.drawColoredText(pages[i + page * linesPerPage],
                        x2,
                        y2 + i * GameCanvas.lineHeight, anchor, color);
            }
        }
    }

    public final void loadTagged(String text, int xpos, int ypos, int lines, int cols,
            int color, int textStyle) {

        this.tags = GameCanvas.splitByChars(text, leftDelim, rightDelim);
        this.pages = GameCanvas.splitByChars(text, leftBrace, rightBrace);
        this.linesPerPage = (byte) lines;
        this.charsPerLine = (byte) cols;
        this.x = xpos;
        this.y = ypos;
        this.color = color;
        // A nonzero textStyle means cols is a pixel width, turned into a character count by
        // dividing by the width of 'A' (style 2) or by chineseCharWidth. For example, 160 pixels
        // at 16 pixels per character gives 10.
        if (textStyle != 0) {
            this.charsPerLine = (byte) (cols /
                    ( (textStyle == 2) ?
                     GameCanvas.font.charWidth('A') :
                     GameCanvas.chineseCharWidth));
        }
        resetTyping();
         GameCanvas.logLine("colV " + cols);

    }

    public final void nextPage() {
        ++page;
        // The last page index is (length - 1) / linesPerPage: 7 lines at 3 per page gives 2, and
        // stepping past it wraps to 0. An empty array gives -1 / 3, which is 0 in Java.
        if (page > (pages.length - 1) / linesPerPage) {
            page = 0;
        }
    }

    public final void prevPage() {
       --page;
       if (page < 0) {
           page = (pages.length - 1) / linesPerPage;
       }
    }

    /**
     * Returns the index of the last page, which is one less than the number of pages.
     */
    public final int pageTotal() {
        return (pages.length - 1) / linesPerPage;
    }

    /**
     * Draws only while typing; tags share the page index with pages, so tags needs at least as
     * many entries.
     */
    public final void drawTag(int x, int y, int color) {
        if (!typing) {
            return;
        }
        if (tags != null) {
            GameCanvas.drawColoredText(tags[page], x, y, 0, color);
        }
    }

    /**
     * Width estimate: each tag character counts as chineseCharWidth plus 4 pixels; 0 when there is
     * no tag.
     */
    public final int tagWidth() {
        if (tags != null && tags[page] != null) {
            return tags[page].length() *
                    (GameCanvas.chineseCharWidth + 4);
        }
        return 0;
    }

    public final void drawTyping() {
        if (!typing) {
            return;
        }
        String pageText = pages[page];
        // pageCount is the index of the last chunk of linesPerPage * charsPerLine characters. For
        // example, 50 characters at 3 × 8 gives 49 / 24 = 2, so charIndex runs from 0 to 2.
        this.pageCount = (pageText.length() - 1) / (linesPerPage * charsPerLine);
        int charsPerPage = linesPerPage * charsPerLine;
        for (int i = 0; i < linesPerPage; i++) {
            int start = charIndex * charsPerPage + i * charsPerLine;
            int end = charIndex * charsPerPage + (i + 1) * charsPerLine;
            // Lines before linesShown are drawn whole. The line at linesShown is drawn partly and
            // ends the call, so later lines stay hidden. Once linesShown reaches linesPerPage no
            // line matches and all lines are drawn whole.
            if (start <= pageText.length()) {
                if (end > pageText.length()) {
                    end = pageText.length();
                }
                if (linesShown == i) {
                    GameCanvas.drawColoredText(
                            pageText.substring(start,
                                                         start + charsShown), x,
                            y + GameCanvas.lineHeight * i, 0, color);
                    // The partial line is drawn before charsShown grows, so the first call draws
                    // nothing. Reaching the end of the text reveals all lines at once.
                    if (start + charsShown < pageText.length()) {
                        charsShown++;
                    } else {
                        linesShown = linesPerPage;
                    }
                    if (charsShown >= charsPerLine) {
                        linesShown++;
                        charsShown = 0;
                        if (linesShown == linesPerPage) {
                            linesShown = linesPerPage;
                            return;
                        }
                    }
                    return;
                }
                GameCanvas.drawColoredText(pageText.substring(start, end), this.x,
                                       this.y + GameCanvas.lineHeight * i, 0, this.color);
            }
        }
    }
    private void resetTyping() {
        linesShown = 0;
        charsShown = 0;
    }
    public final void onKey(int keyCode) {
        switch (keyCode) {
            // Key 5 on the keypad, plus the raw codes 5, 2 and 6, all advance the text.
            case Canvas.KEY_NUM5:
            case 5:
            case 2:
            case 6:
                this.advanceTyping();
                break;
        }
    }

    public final void clear() {
        this.pageCount = 0;
        this.page = 0;
        this.pages = null;
        this.tags = null;
        this.locked = false;
        this.typing = false;
    }

    /**
     * While locked, key presses do nothing.
     */
    public final void advanceTyping() {
        if (this.locked) {
            return;
        }
        // The first press only switches typing on, so the first page starts revealing on the next
        // draw.
        if (!this.typing) {
            this.typing = !this.typing;
            return;
        }
        // A press while a page is still revealing shows the rest of it instead of moving on.
        if (this.linesShown != this.linesPerPage) {
            this.linesShown = this.linesPerPage;
            return;
        }
        // After the last chunk of a page the next page starts at chunk 0; otherwise the next chunk
        // of the same page starts.
        if (this.charIndex >= this.pageCount) {
            this.page++;
            this.charIndex = 0;
            resetTyping();
        } else {
            this.charIndex++;
            resetTyping();
        }
        // Moving past the final page goes back to page 0 and stops typing, which also hides the
        // tag.
        if (this.page >= this.pages.length) {
            this.page = 0;
            this.typing = false;
            resetTyping();
        }
    }

    public String text;
    private char leftDelim;
    private char rightDelim;
    private int linesPerPage;
    public int page;
    private int pageCount;
    private int charsPerLine;
    private int color;
    public int x;
    public int y;
    public String[] pages;
    private String[] tags;
    private char leftBrace;
    private char rightBrace;
}
