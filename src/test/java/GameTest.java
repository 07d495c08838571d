/*
 * Tests the whole game through one shared Game started in MicroEmulator. The tests cover playing
 * the league and cup to the end with the fire key, the weekly spacing of matchday dates, the
 * standings order, and how a level two-legged cup tie is decided. The season test changes the
 * shared game's state, so the date test restores yearOffset and the cup tests build their own
 * LeagueSeason.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameTest {

    static Game game;

    /**
     * Starts the MIDlet in MicroEmulator, in this JVM, as the phone would.
     */
    static Game start() throws Exception {
        // Game's constructor sets instance, so SpriteSheetTest's call reuses the game started
        // here.
        if (Game.instance == null) {
            org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "GameMIDlet" });
        }
        return Game.instance;
    }

    @BeforeClass
    public static void startGame() throws Exception {
        game = start();
    }

    private static boolean pagesContain(String text) {
        for (int i = 0; i < game.pages.size(); i++) {
            String[] lines = (String[]) game.pages.elementAt(i);
            for (int j = 0; j < lines.length; j++) {
                if (lines[j].indexOf(text) >= 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Presses fire through every page until a new matchday has been played.
     */
    private static void playMatchday() {
        // Fire is pressed until roundCount changes, turning pages as needed along the way.
        int step = game.season.roundCount;
        while (game.season.roundCount == step) {
            game.keyPressed(game.getKeyCode(Canvas.FIRE));
        }
    }

    @Test
    public void fireKeyPlaysTwoSeasonsOfLeagueAndCup() {
        LeagueSeason season = game.season;
        while (season.roundIndex < season.rounds.length) {
            playMatchday();
            // the scorers credited add up to the result in the news (cleared when the league ends)
            GameHost[] match = season.userMatch;
            // The last scorer's running score is the match result, and it is 0-0 when nobody
            // scored.
            int[] score = game.playerCount > 0 ? game.playerScores[game.playerCount - 1] : new int[2];
            assertTrue(season.roundIndex == season.rounds.length
                    || pagesContain(match[0].name + " " + score[0] + " - " + match[1].name + " " + score[1]));
            assertTrue(pagesContain(game.lookupStrings(75)[2] + ": "));
        }
        assertTrue(pagesContain(season.groups[0][0].name + game.lookupStrings(123)[0]));
        assertTrue(season.finished);
        assertEquals(1, season.survivors.length);

        // Example for the points check below: 12 matches with 2 drawn give 24 played and 4 draws,
        // so 36 - 2 = 34 points.
        int points = 0;
        int played = 0;
        int draws = 0;
        for (int i = 0; i < season.groups[0].length; i++) {
            GameHost team = season.groups[0][i];
            assertEquals(season.rounds.length, team.played);
            assertEquals(team.played, team.wins + team.draws + team.losses);
            points += team.points;
            played += team.played;
            draws += team.draws;
        }
        // three points a decided match, two a drawn one
        assertEquals(3 * (played / 2) - draws / 2, points);

        // Presses on while yearOffset is still 1. Once it changes, the user's team has played
        // nothing until the next matchday.
        while (LeagueSeason.yearOffset == 1) {
            game.keyPressed(game.getKeyCode(Canvas.FIRE));
        }
        assertEquals(0, season.userTeam.played);
        playMatchday();
        assertEquals(1, season.userTeam.played);
    }

    private static Calendar date(String[] date) {
        // UTC has no daylight saving, so dates a week apart are exactly 7 * 24 hours apart in
        // milliseconds.
        Calendar day = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        day.clear();
        // The month is the position of date[1] among the strings of id 25, used directly as a
        // Calendar month, which counts from 0.
        int month = Arrays.asList(game.lookupStrings(25)).indexOf(date[1]);
        day.set(Integer.parseInt(date[0]), month, Integer.parseInt(date[2]));
        return day;
    }

    @Test
    public void matchdaysAreSaturdaysAWeekApart() {
        int found = LeagueSeason.yearOffset;
        // this season, then 30 weeks of season 2 (2007-08), across 29 February 2008
        int[][] seasons = { { found, game.season.rounds.length }, { 2, 30 } };
        try {
            for (int s = 0; s < seasons.length; s++) {
                LeagueSeason.yearOffset = seasons[s][0];
                Calendar first = date(game.season.formatDate(0, 5));
                assertEquals(Calendar.SEPTEMBER, first.get(Calendar.MONTH));
                for (int week = 1; week <= seasons[s][1]; week++) {
                    Calendar day = date(game.season.formatDate(week, 5));
                    assertEquals(Calendar.SATURDAY, day.get(Calendar.DAY_OF_WEEK));
                    assertEquals(week * 7 * 24 * 3600 * 1000L, day.getTimeInMillis() - first.getTimeInMillis());
                }
            }
        } finally {
            // Restored so the shared game keeps its own season year for the other tests.
            LeagueSeason.yearOffset = found;
        }
    }

    /**
     * Only the name and tallies are set. size stays 0, so the rating averages count no players.
     */
    private static GameHost team(String name, int points, int goalsFor, int goalsAgainst) {
        GameHost team = new GameHost();
        team.name = name;
        team.points = (short) points;
        team.goalsFor = (short) goalsFor;
        team.goalsAgainst = (short) goalsAgainst;
        return team;
    }

    @Test
    public void standingsGoByPointsThenGoalDifferenceThenGoals() {
        GameHost[] teams = { team("a", 3, 2, 1), team("b", 3, 4, 1), team("c", 3, 5, 2), team("d", 4, 0, 5) };
        // The assertion expects the best standing first after sortTeams(teams, true).
        game.season.sortTeams(teams, true);
        assertEquals("d c b a", teams[0].name + " " + teams[1].name + " " + teams[2].name + " " + teams[3].name);
    }

    /**
     * Plays the user's two-legged tie against other: legs is {home, away} of the first leg, then
     * of the second, where the sides have swapped. Returns the team that goes through.
     */
    private static GameHost cupTie(GameHost user, GameHost other, int[] legs) {
        // A new LeagueSeason that shares only the game and its strings, so the running season is
        // untouched.
        LeagueSeason season = new LeagueSeason(game, game.textTable);
        season.userTeam = user;
        season.rounds = new GameHost[1][];
        season.phase = 1;
        // Four teams, with the tie's two first. groups holds the same array.
        season.survivors = new GameHost[] { user, other, team("c", 0, 0, 0), team("d", 0, 0, 0) };
        season.groups = new GameHost[][] { season.survivors };
        for (int leg = 0; leg < 2; leg++) {
            season.currentRound = season.survivors;
            season.trackedScores = new byte[4];
            season.needsRedraw = false;
            // userMatch is rebuilt from survivors on each leg, so the order the first leg leaves
            // there sets the sides of the second leg.
            season.userMatch = new GameHost[] { season.survivors[0], season.survivors[1] };
            season.userMatch[0].score = (byte) legs[leg * 2];
            season.userMatch[1].score = (byte) legs[leg * 2 + 1];
            season.playMatches();
        }
        return season.survivors[0];
    }

    @Test
    public void levelCupTieGoesOnAwayGoalsThenRating() {
        GameHost a = team("a", 0, 0, 0);
        GameHost b = team("b", 0, 0, 0);
        // A 1 - 2 B, then B 0 - 1 A: 2-2, and B scored two away goals to A's one
        assertSame(b, cupTie(a, b, new int[] { 1, 2, 0, 1 }));

        // 1-1 twice stays level on away goals, so the higher rating goes through
        int strong = 0;
        int weak = 0;
        // Finds the ids with the highest and lowest getPlayerTotal among all ids below
        // flags.length.
        for (int id = 0; id < LeagueSeason.flags.length; id++) {
            if (LeagueSeason.getPlayerTotal(id) > LeagueSeason.getPlayerTotal(strong)) {
                strong = id;
            }
            if (LeagueSeason.getPlayerTotal(id) < LeagueSeason.getPlayerTotal(weak)) {
                weak = id;
            }
        }
        // One-player teams that differ only in rating. isUserTeam compares with the running game's
        // userTeam, not this tie's, so the user-only rating change does not apply to a. Swapping
        // strong and weak shows that the rating, not the side, decides.
        a.setup("a", 1, weak, 0);
        b.setup("b", 1, strong, 0);
        assertSame(b, cupTie(a, b, new int[] { 1, 1, 1, 1 }));
        a.setup("a", 1, strong, 0);
        b.setup("b", 1, weak, 0);
        assertSame(a, cupTie(a, b, new int[] { 1, 1, 1, 1 }));
    }
}
