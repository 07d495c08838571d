/*
 * Drives the game screen. The constructor loads the string table from the /text resource, puts the
 * animation near the bottom-right corner, sets up a LeagueSeason with the first team of group 0 as
 * the user's, and starts a thread that advances the animation every 100 ms. Each fire press does
 * one of three things: it scrolls the current page, turns to the next one, or plays a whole
 * matchday. The public show, draw and assign methods fill pages and the scorer list, which
 * keyPressed and paint then read. The animator is the one object both threads use, and advance and
 * draw run under its lock.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's Canvas. It starts the season, plays a matchday on each press of the fire key and
 * shows what the season reports as pages, under the matchday's date.
 */
public final class Game extends Canvas implements Runnable {

    /**
     * Set first thing in the constructor. GameHost reads spectating, season.userTeam and
     * playerStats through it, and GameTest.start checks it for null so the emulator is started
     * only once.
     */
    public static Game instance;

    /**
     * Training weight of each of the 7 rows of LeagueSeason.ratingTable, by position.
     */
    public static int[][] matchWeights = {
            { 3, 1, 1, 2, 1, 1, 1 },
            { 1, 3, 2, 1, 1, 1, 1 },
            { 1, 1, 3, 1, 2, 1, 1 },
            { 1, 1, 1, 1, 1, 2, 3 },
    };

    /**
     * Indexed by drawIndex and used as the first line of each table page. The squad page, slot 4
     * of tables, takes the team's name instead.
     */
    private static final String[] TABLE_TITLES = { "Table", "Scorers", "Results", "Cup" };

    public int screenWidth;
    public int screenHeight;

    public LeagueSeason season;
    public String[][] textTable;

    public int difficulty;
    public int[] skills = new int[4];
    public int[] boosts;
    public int[] lockFlags = new int[4];
    public boolean quickMode;
    public boolean spectating;
    public int[] playerStats = new int[1];
    public boolean[] achievements = new boolean[4];
    public boolean[] options = { true, true };

    public String[] lastReport;
    // The scorers of the user's match, each with the score after its goal
    public String[] playerNames = new String[10];
    /**
     * Each entry is a new {side 0, side 1} pair, so earlier scores keep their values. Only 10
     * scorers fit.
     */
    public int[][] playerScores = new int[10][];
    public int playerCount;
    public int drawIndex;

    // The pages of the last matchday; tables holds the latest of each table and the squad
    public Vector pages = new Vector();
    public Vector news = new Vector();
    public String[][] tables = new String[5][];
    public int page;
    public int firstRow;

    /**
     * Shared with the run thread. Advance and draw happen only while its lock is held.
     */
    public SpriteAnimator animator;
    private Random random = new Random();

    /**
     * instance is set before anything else because GameHost.isUserTeam reads Game.instance. The
     * animator sits 34 pixels in from the right and 18 up from the bottom, and that position also
     * bounds rowsOnScreen. The season then runs the same playRound and advanceRound pair that
     * keyPressed uses once all rounds are played. The thread starts last, after animator exists.
     */
    public Game() throws Exception {
        instance = this;
        screenWidth = getWidth();
        screenHeight = getHeight();
        textTable = readStrings("/text");

        animator = new SpriteAnimator(new SpriteSheet(0, 0));
        animator.x = screenWidth - 34;
        animator.y = screenHeight - 18;

        season = new LeagueSeason(this, textTable);
        season.reset();
        season.currentGroup = 0;
        season.userTeam = season.groups[0][0];
        season.loadTeamStats(season.userTeam);
        season.playRound();
        season.advanceRound();

        new Thread(this).start();
    }

    /**
     * Only FIRE acts, and each press does exactly one thing, tested in this order: show the next
     * screenful of the page, go to the next page, repeat the constructor's round pair once
     * roundIndex has reached rounds.length, or else play a matchday. Example with 10 rows on
     * screen and a page of 25 wrapped rows: firstRow goes 0, 10, 20, and since 20 + 10 is not
     * below 25, the next press turns the page.
     */
    protected void keyPressed(int keyCode) {
        if (getGameAction(keyCode) != FIRE) {
            return;
        }
        // The page < pages.size() check comes first, so with no pages the press falls through to
        // the later cases. The page is wrapped again on every press.
        if (page < pages.size() && firstRow + rowsOnScreen() < wrap((String[]) pages.elementAt(page)).size()) {
            firstRow += rowsOnScreen();
        } else if (page < pages.size() - 1) {
            page++;
            firstRow = 0;
        } else if (season.roundIndex == season.rounds.length) {
            clearPages();
            season.playRound();
            season.advanceRound();
        } else {
            // The matchday runs in a fixed order. Old pages are dropped and the snapshot is taken
            // before any match. The scorer count is zeroed, so any assignPlayer call fills from
            // index 0. The user's match is simulated before restoreSuspensions and the other
            // matches, and the report page follows whatever those calls added.
            clearPages();
            season.prepareSnapshot();
            playerCount = 0;
            season.simulateMatch(season.userMatch[0], season.userMatch[1]);
            season.restoreSuspensions();
            season.playMatches();
            showMessage(lastReport);
            season.finishRound();
        }
        repaint();
    }

    /**
     * Leaves tables as it is. The old table arrays are no longer in pages, so the next setTable
     * for each one appends a new page.
     */
    private void clearPages() {
        pages.removeAllElements();
        news.removeAllElements();
        page = 0;
        firstRow = 0;
    }

    /**
     * The rows of a page that fit between the date and the animation.
     */
    private int rowsOnScreen() {
        // The date takes the first row, hence the minus one. Example: a screen 208 pixels high
        // with a 16-pixel font puts animator.y at 190, and 190 / 16 - 1 gives 10 rows.
        return animator.y / Font.getDefaultFont().getHeight() - 1;
    }

    protected void paint(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.setFont(Font.getDefaultFont());
        int height = g.getFont().getHeight();

        // As GameTest reads it, date[0] is the year, date[1] the month name and date[2] the day.
        // The line below therefore shows date[3], then the day, month and year.
        String[] date = season.formatDate(season.roundIndex, 5);
        g.drawString(date[3] + " " + date[2] + " " + date[1] + " " + date[0], 0, 0, Graphics.TOP | Graphics.LEFT);
        if (page < pages.size()) {
            Vector rows = wrap((String[]) pages.elementAt(page));
            for (int i = firstRow; i < rows.size() && i < firstRow + rowsOnScreen(); i++) {
                g.drawString((String) rows.elementAt(i), 0, (i - firstRow + 1) * height, Graphics.TOP | Graphics.LEFT);
            }
        }

        synchronized (animator) {
            animator.draw(g);
        }
    }

    /**
     * Breaks each line at spaces into rows that fit the screen's width.
     */
    private Vector wrap(String[] lines) {
        Font font = Font.getDefaultFont();
        Vector rows = new Vector();
        for (int i = 0; i < lines.length; i++) {
            String row = "";
            String[] words = split(lines[i], ' ');
            for (int j = 0; j < words.length; j++) {
                // A row is flushed only when the next word would make it wider than the screen.
                // The first word of a line is always placed, so a word wider than the screen gets
                // a row to itself and runs past the edge. An empty line gives one empty row.
                if (j > 0 && font.stringWidth(row + " " + words[j]) > screenWidth) {
                    rows.addElement(row);
                    row = words[j];
                } else {
                    row = j > 0 ? row + " " + words[j] : words[j];
                }
            }
            rows.addElement(row);
        }
        return rows;
    }

    /**
     * Loops until the thread is interrupted, which ends it.
     */
    public void run() {
        while (true) {
            synchronized (animator) {
                animator.advance();
            }
            repaint();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * serviceRepaints blocks until the pending paint has finished, so the screen is up to date
     * when this returns.
     */
    public void refreshView() {
        repaint();
        serviceRepaints();
    }

    /**
     * The same array goes into both vectors. Vector.removeElement compares with equals, which for
     * arrays is identity, so clearNews removes exactly these pages even if another page has equal
     * lines.
     */
    public void showNews(int title, String headline, String body) {
        String[] lines = { lookupStrings(title)[0], headline, body };
        news.addElement(lines);
        pages.addElement(lines);
    }

    public void clearNews() {
        for (int i = 0; i < news.size(); i++) {
            pages.removeElement(news.elementAt(i));
        }
        news.removeAllElements();
    }

    public void showMessage(String[] lines) {
        pages.addElement(lines);
    }

    /**
     * Drops the pages, tables and report of the old league.
     */
    public void clearAll() {
        clearPages();
        tables = new String[5][];
        lastReport = null;
        playerCount = 0;
    }

    /**
     * side picks which half of the pair is incremented. Example: side 1 and then side 0 give {0,
     * 1} and then {1, 1}, the score after each goal.
     */
    public void assignPlayer(int id, int side) {
        int[] before = playerCount > 0 ? playerScores[playerCount - 1] : new int[2];
        playerScores[playerCount] = new int[] { before[0], before[1] };
        playerScores[playerCount][side]++;
        playerNames[playerCount] = LeagueSeason.getPlayerName(id);
        playerCount++;
        season.bumpRecent(id);
    }

    /**
     * The user's squad: each player's four stats, and "out" when injured or suspended.
     */
    public void drawStats() {
        GameHost team = season.userTeam;
        String[] lines = new String[team.size + 1];
        lines[0] = team.name;
        for (int i = 0; i < team.size; i++) {
            int id = team.players[i];
            lines[i + 1] = LeagueSeason.getPlayerName(id);
            for (int stat = 0; stat < 4; stat++) {
                lines[i + 1] += " " + LeagueSeason.getPlayerStat(id, stat);
            }
            if (!season.isAvailable(id)) {
                lines[i + 1] += " out";
            }
        }
        setTable(4, lines);
    }

    /**
     * Table drawIndex: 0 the user's group, 1 the top scorers, 2 the last round, 3 the last cup
     * round. A table with nothing in it yet is skipped.
     */
    public void drawTable() {
        Vector lines = new Vector();
        // The title is always the first line, so a final size above 1 means at least one row was
        // found.
        lines.addElement(TABLE_TITLES[drawIndex]);
        if (drawIndex == 0) {
            GameHost[] group = season.groups[season.currentGroup];
            for (int i = 0; i < group.length; i++) {
                lines.addElement((i + 1) + ". " + group[i].name + " " + group[i].played + " " + group[i].points);
            }
        } else if (drawIndex == 1) {
            for (int i = 0; i < season.recentOrder.length && season.recentOrder[i] != -1; i++) {
                lines.addElement(LeagueSeason.getPlayerName(season.recentOrder[i]) + " " + LeagueSeason.getFlag(season.recentOrder[i]));
            }
        } else {
            // Tables 2 and 3 are read the same way: team 2i meets team 2i + 1, and their scores
            // sit at the same indexes. A null round gives no rows.
            GameHost[] round = drawIndex == 2 ? season.snapshotRound : season.trackedRound;
            byte[] scores = drawIndex == 2 ? season.snapshotScores : season.trackedScores;
            for (int i = 0; round != null && i < round.length / 2; i++) {
                lines.addElement(round[i * 2].name + " " + scores[i * 2] + " - " + scores[i * 2 + 1] + " " + round[i * 2 + 1].name);
            }
        }
        if (lines.size() > 1) {
            String[] table = new String[lines.size()];
            lines.copyInto(table);
            setTable(drawIndex, table);
        }
    }

    /**
     * A table drawn again in the same matchday replaces its page.
     */
    private void setTable(int index, String[] lines) {
        // Vector.indexOf uses equals, which for arrays is identity, so only the exact array stored
        // earlier matches. After clearPages that array is gone from pages, and the new table is
        // appended.
        int at = tables[index] == null ? -1 : pages.indexOf(tables[index]);
        if (at >= 0) {
            pages.setElementAt(lines, at);
        } else {
            pages.addElement(lines);
        }
        tables[index] = lines;
    }

    public String[] lookupStrings(int id) {
        return textTable[id];
    }

    /**
     * Each line of the resource is an id, then its strings, all separated by '|'.
     */
    private String[][] readStrings(String name) {
        String[] lines = split(new String(readResource(name)), '\n');
        String[][] table = new String[0][];
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].length() == 0) {
                continue;
            }
            String[] fields = split(lines[i], '|');
            // Example: the line "3|a|b" stores {"a", "b"} as row 3. A non-numeric id throws
            // NumberFormatException, and a repeated id replaces the earlier row.
            int id = Integer.parseInt(fields[0]);
            if (id >= table.length) {
                String[][] grown = new String[id + 1][];
                System.arraycopy(table, 0, grown, 0, table.length);
                table = grown;
            }
            table[id] = new String[fields.length - 1];
            System.arraycopy(fields, 1, table[id], 0, fields.length - 1);
        }
        return table;
    }

    /**
     * Always returns at least one element. Example: "a||b" split on '|' gives {"a", "", "b"}, and
     * an empty string gives {""}.
     */
    private static String[] split(String s, char separator) {
        Vector parts = new Vector();
        int start = 0;
        for (int end; (end = s.indexOf(separator, start)) >= 0; start = end + 1) {
            parts.addElement(s.substring(start, end));
        }
        parts.addElement(s.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    public String replace(String s, String from, String to) {
        // The search resumes after the inserted text, so a replacement that contains from is not
        // replaced again. Example: replace("ab", "a", "aa") gives "aab".
        for (int at = s.indexOf(from); at >= 0; at = s.indexOf(from, at + to.length())) {
            s = s.substring(0, at) + to + s.substring(at + from.length());
        }
        return s;
    }

    public int randomInt(int n) {
        return random.nextInt(n);
    }

    /**
     * Reads the whole resource into memory in 1 KB chunks. An IOException comes back as a
     * RuntimeException that carries only its text.
     */
    public byte[] readResource(String name) {
        try {
            InputStream in = getClass().getResourceAsStream(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) != -1;) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    public Image loadImage(String name) throws IOException {
        return Image.createImage(name + ".png");
    }

    /**
     * Recolours a PNG by SpriteSheet.recolorImage's rule, matching against the given palette.
     */
    public Image createRecoloredImage(byte[] png, byte[][] palette, int[] map) {
        // A SpriteSheet made with no arguments serves only to hold the palette for recolorImage.
        SpriteSheet recolorer = new SpriteSheet();
        recolorer.paletteRgb = palette;
        return recolorer.recolorImage(png, map);
    }
}
