/*
 * Runs a points-table season for groups of teams loaded from packed resources. loadTables builds
 * the groups, the per-id player data and the team ratings. playRound then builds a two-half
 * round-robin fixture list for the current group, and setupRound draws sixteen teams into a
 * knockout field. A round needs prepareSnapshot before playMatches, and finishRound then raises
 * roundCount and calls advanceRound to pick the next group round or knockout step. Stats of the
 * squad loaded by loadTeamStats live in the static teamStats rows, while every other id derives
 * its stats from textInfo, so the same lookup methods answer for both.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

/**
 * Tables, flags, teamStats, teamNames, pairs and the random source are static, so every instance
 * reads and writes the same copies.
 */
public final class LeagueSeason
{
	
	/**
	 * Passed as the first argument of every showNews call in this class.
	 */
	public static final int TEXT_NEWS_TITLE = 0;


	/**
	 * Added once per difficulty level to each stat's sum in updateRatings before the division.
	 */
	private static final int DIFFICULTY_STEP = 10;

	/**
	 * Starting percentage for the first team in buildReport; the second team shows 100 minus the
	 * final value.
	 */
	private static final int BASE_SPREAD = 50;

	/**
	 * Scales the two ratings in simulateMatch into shares whose sum is at most 50 after integer
	 * division; ratings 60 and 54 give 26 and 23.
	 */
	private static final int MATCH_SPLIT = 50;

	/**
	 * Column indices into each teamStats row: SLOT_POSITION holds the player id (-1 for an empty
	 * row), the next four hold stats 0 to 3, and SLOT_INJURY and SLOT_BLOCK are counters that
	 * finishRound lowers toward zero.
	 */
	private static final int SLOT_POSITION = 0;
	private static final int SLOT_ATTACK = 1;
	private static final int SLOT_DEFENSE = 2;
	private static final int SLOT_TEAMWORK = 3;
	private static final int SLOT_SPEED = 4;
	private static final int SLOT_INJURY = 5;
	private static final int SLOT_BLOCK = 6;

	/**
	 * Length of recentOrder and selectedIndexes.
	 */
	private static final int HISTORY_SIZE = 40;

	public Game game;

	/**
	 * Filled by loadTables from /const: six group sizes, one weight per position for pickBestStat,
	 * and a 7 by 5 table whose columns 1 to 4 feed updateRatings.
	 */
	public static int [] teamCounts = null;
	public static int [] weights = null;
	public static int [][] ratingTable = null;


	/**
	 * One row per round, twice the rounds of one half; within a row, entries 2m and 2m+1 meet each
	 * other.
	 */
	public GameHost[][] rounds;

	
	/**
	 * Row 25 supplies month names and row 26 weekday names to formatDate.
	 */
	public String[][] textTable;


	/**
	 * Teams of each group, one row per group; sortCurrentGroup replaces the current group's row
	 * with a copy in standing order, so index 0 is the leader after each sort.
	 */
	public GameHost[][] groups;
	public int currentGroup;
	public GameHost userTeam;

	/**
	 * Picks the place threshold that isQualified applies.
	 */
	public byte stage;

	/**
	 * The user's place in the sorted group, stored by finishRound at each roundIndex.
	 */
	public int[] selectedIndexes = new int[HISTORY_SIZE];
	public boolean showProgress;


	/**
	 * textData holds every id's name bytes back to back, and textOffsets gives each id's start in
	 * it.
	 */
	public static byte[] textData;
	public static short[] textOffsets;
	public static byte[] textInfo;


	/**
	 * One counter per id, raised by bumpRecent and cleared by playRound; it orders recentOrder.
	 */
	public static byte[] flags;



	/**
	 * roundCount counts half steps: advanceRound takes the group phase when it is odd and the
	 * knockout phase when it is even, and roundIndex is roundCount / 2. lastPhase keeps the phase
	 * finishRound saw before advancing.
	 */
	public int roundCount;
	public int lastPhase;

	public int roundIndex;
	public int pendingCount;

	/**
	 * Up to HISTORY_SIZE ids sorted by flags, highest first, with -1 marking empty slots.
	 */
	public short[] recentOrder = new short[HISTORY_SIZE];

	/**
	 * Each row adds up to 100 and gives the percentage of a player's total assigned to stats 0 to 3,
	 * by position.
	 */
	public static final int[][] statShares =
	{
			{ 10, 10, 20, 60 },
			{ 10, 20, 20, 50 },
			{ 20, 45, 25, 10 },
			{ 30, 20, 45, 5 },
	};

	/**
	 * Values of phase, chosen in advanceRound from the parity of roundCount.
	 */
	private static final int PHASE_GROUP = 0;
	private static final int PHASE_KNOCKOUT = 1;

	public int phase;

	/**
	 * currentRound is either a row of rounds or the survivors; trackedRound and trackedScores
	 * record a knockout step, snapshotRound and snapshotScores a group round, and userMatch the
	 * pair that contains userTeam.
	 */
	public GameHost[] currentRound;
	public GameHost[] trackedRound;
	public byte[] trackedScores;
	public GameHost[] snapshotRound;
	public byte[] snapshotScores;
	public GameHost[] userMatch = new GameHost[2];
	/**
	 * While true, playMatches runs the loop that hands each goal of the user's match to
	 * game.assignPlayer; playMatches and restoreSuspensions set it.
	 */
	public boolean needsRedraw = true;

	/**
	 * Created on the first nextRandom call, seeded from the clock.
	 */
	public static Random rng = null;
	/**
	 * Month lengths of a non-leap year; the date code adds February's extra day itself.
	 */
	public static final int[] monthDays = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };

	public int dayOfMonth;
	/**
	 * Raised by playRound and zeroed by reset; formatDate adds it to a base year.
	 */
	public static int yearOffset = 0;

	/**
	 * blockedIds and suspendedIds are drawn in simulateMatch and applied by restoreSuspensions;
	 * blockCount and suspendedCount are their lengths.
	 */
	public int[] blockedIds;
	public int[] suspendedIds;
	public boolean initialized;
	public int blockCount;
	public int suspendedCount;
	/**
	 * Stats of the loaded squad, one row per player, 30 rows of 7 columns; teamNames holds the
	 * name for the same row.
	 */
	public static int[][] teamStats = new int[30][7];
	public static String[] teamNames = new String[30];
	/**
	 * True when the user's team is among its group's qualifiers at setupRound; playoff knockout
	 * steps then stay as currentRound instead of being played inside advanceRound.
	 */
	public boolean eliminationMode;
	/**
	 * Set when the user's team loses a knockout tie in elimination mode; the next advanceRound
	 * clears it together with eliminationMode.
	 */
	public boolean pendingAdvance;
	/**
	 * The knockout field in tie order, pairs at 2m and 2m+1; survivorRound counts knockout steps
	 * played.
	 */
	public GameHost[] survivors;
	public int survivorRound;
	/**
	 * Qualifiers taken from the top of each group; they add up to 16, the size of survivors.
	 */
	public static final int[] groupCapacities =
	{ 3, 1, 3, 3, 3, 3 };
	/**
	 * Goals of the user's match already handed to assignPlayer, per side; advanceRound resets it.
	 */
	public int[] selectionCounts = new int[2];
	/**
	 * Set once one survivor remains; after that survivors no longer changes.
	 */
	public boolean finished;

	/**
	 * Id and value pairs kept by setPair, grown by one row per new id.
	 */
	public static int[][] pairs = new int[0][];

	public LeagueSeason(Game game, String[][] textTable)
	{
		this.game = game;
		this.textTable = textTable;
	}



	public final String[] getStrings(int id)
	{
		return game.lookupStrings(id);
	}



	/**
	 * Loads every table in order: /const sizes and weights, /plyn and /plys player data, /tms
	 * teams into groups, then /tcol ratings for the same teams in load order. The season methods
	 * all read these tables, so this must run first; reset calls it.
	 */
	public final void loadTables()
	{
		
		// References are dropped before the new data is read, so the old and new arrays need not
		// be held at once; System.gc only asks for a collection.
		game.clearAll();

		textData = null;
		textInfo = null;

		groups = null;

		System.gc();

		byte[] constData = game.readResource("/const");
		ByteArrayInputStream stream = new ByteArrayInputStream(constData);
		DataInputStream input = new DataInputStream(stream);

		try
		{
			// readByte is signed, so each value is in -128..127.
			teamCounts = new int[6];
			for ( int i = 0; i < teamCounts.length; i++ )
				teamCounts[i] = input.readByte();
			weights = new int[4];
			for ( int i = 0; i < weights.length; i++ )
				weights[i] = input.readByte();
			ratingTable = new int[7][];
			for ( int i = 0; i < ratingTable.length; i++ )
			{
				ratingTable[i] = new int[5];
				for ( int j = 0; j < 5; j++ )
					ratingTable[i][j] = input.readByte();
			}
		}
		catch ( IOException ex )
		{
		}

		
		textData = game.readResource("/plyn");
		// textInfo holds three bytes per id: name length, position and total.
		textInfo = game.readResource("/plys");


		// Layout: a team count byte, then per team a name length, the name bytes, the team's
		// number of player ids, its group index and its level, all unsigned bytes.
		byte[] teamData = game.readResource("/tms");

		groups = new GameHost[teamCounts.length][];
		int[] groupFill = new int[teamCounts.length];
		for ( int i = 0; i < teamCounts.length; i++ )
		{
			groups[i] = new GameHost[teamCounts[i]];
			groupFill[i] = 0;
		}

		int slot = 0;
		GameHost[] teams = null;
		int teamTotal = 0;
		int textOffset = 0;



		stream = new ByteArrayInputStream(teamData);
		input = new DataInputStream(stream);

		try
		{
			teams = new GameHost[teamTotal = input.readUnsignedByte()];
			for ( int i = 0; i < teamTotal; i++ )
			{
				byte[] nameBytes = new byte[input.readUnsignedByte()];
				input.readFully(nameBytes);
				// The bytes are decoded with the platform default charset.
				String name = new String(nameBytes);
				int textLength = input.readUnsignedByte();
				int groupIndex = input.readUnsignedByte();
				int level = input.readUnsignedByte();
				GameHost team = new GameHost();
				teams[i] = team;
				// textOffset is the sum of the earlier teams' id counts, so with counts 20 and 22
				// the first two teams get 0 and 20.
				team.setup(name, textLength, textOffset, level);
				team.group = (byte)groupIndex;
				// slot is the load order index that findTeamById matches.
				team.slot = (byte)slot;
	
				// groupIndex must be below the number of groups and each group's fill must stay
				// within its teamCounts size, or the store throws.
				groups[groupIndex][groupFill[groupIndex]] = team;
				groupFill[groupIndex]++;
	
				textOffset += textLength;
				slot++;
			}
		}
		catch ( IOException ex )
		{
		}

		// One start per id, each the sum of the earlier name lengths from textInfo: lengths 5 and
		// 7 give starts 0, 5 and 12. The starts are shorts, so the name data has to stay below
		// 32768 bytes.
		textOffsets = new short[textOffset];
		short offset = 0;
		for ( int i = 0; i < textOffsets.length; i++ )
		{
			textOffsets[i] = offset;
			offset += textInfo[i * 3];
		}

		
		flags = new byte[textOffset];

		// Groups start in descending sortKey order.
		for ( int i = 0; i < groups.length; i++ )
			sortTeams(groups[i], false);




		byte [] tcolData = game.readResource("/tcol");

		stream = new ByteArrayInputStream(tcolData);
		input = new DataInputStream(stream);

		try
		{
			// The first byte is skipped; then ten ints per team follow in /tms order.
			input.readByte();
			for ( int i = 0; i < teamTotal; i++ )
			{
				GameHost team = teams[i];
				team.attack[0] = input.readInt();
				team.attack[1] = input.readInt();
				team.attack[2] = input.readInt();
				team.attack[3] = input.readInt();
				team.form[0] = input.readInt();
				team.defense[0] = input.readInt();
				team.defense[1] = input.readInt();
				team.defense[2] = input.readInt();
				team.defense[3] = input.readInt();
				team.form[1] = input.readInt();
			}
		}
		catch ( IOException ex )
		{
		}
	}



	public static final int getFlag(int id)
	{
		return flags[id];
	}



	public static final void setFlag(int id, int value)
	{
		flags[id] = (byte) value;
	}




	/**
	 * Raises id's count, then keeps recentOrder ranked: an id already listed is re-sorted,
	 * otherwise it takes the last slot if that slot is empty or holds a lower count. An id that
	 * only ties the last slot stays out.
	 */
	public final void bumpRecent(int id)
	{
		setFlag(id, getFlag(id) + 1);
		for ( int i = 0; i < HISTORY_SIZE; i++ )
		{
			if ( recentOrder[i] == id )
			{
				sortRecent();
				return;
			}
		}
		if ( recentOrder[HISTORY_SIZE - 1] == -1 )
		{
			recentOrder[HISTORY_SIZE - 1] = (short) id;
			sortRecent();
		}
		else if ( getFlag(recentOrder[HISTORY_SIZE - 1]) < getFlag(id) )
		{
			recentOrder[HISTORY_SIZE - 1] = (short) id;
			sortRecent();
		}
	}



	private void sortRecent()
	{
		// Exchange sort into descending count order; -1 is ranked as -9999, below any byte count,
		// so empty slots always sink to the end.
		for ( int i = 0; i < recentOrder.length; i++ )
		{
			for ( int j = i; j < recentOrder.length; j++ )
			{
				if ( (recentOrder[i] == -1 ? -9999 : getFlag(recentOrder[i])) < (recentOrder[j] == -1 ? -9999 : getFlag(recentOrder[j])) )
				{
					short temp = recentOrder[j];
					recentOrder[j] = recentOrder[i];
					recentOrder[i] = temp;
				}
			}
		}
	}



	/**
	 * Swaps each position with a random one; nextRandom is never negative, so the index stays in
	 * range.
	 */
	private void shuffle(GameHost[] list)
	{
		for ( int i = 0; i < list.length; i++ )
		{
			int idx = nextRandom() % list.length;
			GameHost t = list[idx];
			list[idx] = list[i];
			list[i] = t;
		}
	}



	public final void reset()
	{
		loadTables();
		yearOffset = 0;
		pairs = new int[0][];
	}



	/**
	 * Starts a season for the current group: resets counters, draws the knockout field, resets and
	 * shuffles the teams, then builds the fixtures by the circle method. It needs an even group
	 * size of at least four.
	 */
	public final void playRound()
	{
		roundCount = 0;
		roundIndex = 0;
		finished = false;

		yearOffset++;
		// setupRound runs before the shuffle, so it reads each group's order from the last sort.
		setupRound();

		for ( int i = 0; i < groups[currentGroup].length; i++ )
			groups[currentGroup][i].resetStats();
		shuffle(groups[currentGroup]);

		// A group of n teams plays n - 1 rounds per half.
		int last = groups[currentGroup].length - 1;
		int length = groups[currentGroup].length;


		// top holds the first half of the shuffled group in order and bottom the second half
		// reversed; A, B, C, D give top A, B and bottom D, C.
		GameHost[] top = new GameHost[length / 2];
		for ( int i = 0; i < top.length; i++ )
			top[i] = groups[currentGroup][i];
		GameHost[] bottom = new GameHost[length / 2];
		int j = length / 2;
		int k = bottom.length - 1;
		while ( j < length )
		{
			bottom[k] = groups[currentGroup][j];
			j++;
			k--;
		}

		// Round-robin by rotation; the second half of the season repeats the first with home and away swapped.
		rounds = new GameHost[last * 2][];
		// mid is the last index of either half.
		int mid = groups[currentGroup].length / 2 - 1;
		int flip = 0;

		for ( int round = 0; round < last; round++ )
		{

			// Each round top[0] stays put while the rest turn one place: bottom[0] moves to
			// top[1], bottom shifts left, top's last entry drops into bottom's last slot and top
			// shifts right. From top A, B and bottom D, C the rounds pair A-C and D-B, then A-B
			// and C-D, then A-D and B-C, covering all six pairs.
			GameHost fixed = bottom[0];
			GameHost[] shifted = new GameHost[bottom.length];
			System.arraycopy(bottom, 1, shifted, 0, bottom.length - 1);
			bottom = shifted;

			shifted[mid] = top[mid];
			top[mid] = null;

			GameHost topHead = top[0];
			GameHost[] newTop = new GameHost[top.length];
			System.arraycopy(top, 0, newTop, 1, top.length - 1);
			newTop[0] = topHead;
			top = newTop;

			newTop[1] = fixed;

			rounds[round] = new GameHost[groups[currentGroup].length];
			rounds[round + last] = new GameHost[groups[currentGroup].length];
			for ( int m = 0; m < top.length; m++ )
			{
				// flip alternates which half is listed first each round, and the matching
				// second-half round lists each pair the other way round.
				if ( flip == 0 )
				{
					rounds[round][m * 2] = top[m];
					rounds[round][m * 2 + 1] = bottom[m];

					rounds[round + last][m * 2] = bottom[m];
					rounds[round + last][m * 2 + 1] = top[m];
				}
				else
				{
					rounds[round][m * 2] = bottom[m];
					rounds[round][m * 2 + 1] = top[m];

					rounds[round + last][m * 2] = top[m];
					rounds[round + last][m * 2 + 1] = bottom[m];
				}
			}

			flip = 1 - flip;
		}
		// Outside elimination mode the count starts at 1, an odd value, so advanceRound takes the
		// group phase at roundIndex 0.
		if ( !eliminationMode )
			roundCount++;

		// Counts and the ranked list start empty each season.
		for ( int i = 0; i < recentOrder.length; i++ )
			recentOrder[i] = -1;

		for ( int i = 0; i < flags.length; i++ )
			flags[i] = 0;
	}



	/**
	 * Only loaded ids can be renamed; for others the call does nothing.
	 */
	public static final void setPlayerName(int id, String name)
	{
		int idx;
		if ( (idx = indexOfPlayer(id)) == -1 )
			return;
		teamNames[idx] = name;
	}



	public static final String getPlayerName(int id)
	{
		int idx;
		if ( (idx = indexOfPlayer(id)) == -1 )
		{
			// Ids not loaded into teamStats read their name from the packed bytes in the platform
			// default charset. Loaded ids use teamNames, which setPlayerName may have changed.
			byte length = textInfo[id * 3];
			short start = textOffsets[id];
			return new String(textData, start, length);
		}
		return teamNames[idx];
	}



	/**
	 * Byte 1 of the id's three textInfo bytes.
	 */
	public static final int getPlayerPosition(int id)
	{
		return textInfo[id * 3 + 1];
	}



	/**
	 * Loaded ids return the sum of their four current stats; others return the stored total.
	 */
	public static final int getPlayerTotal(int id)
	{
		if ( indexOfPlayer(id) != -1 )
		{
			int total = 0;
			for ( int stat = 0; stat < 4; stat++ )
				total += getPlayerStat(id, stat);
			return total;
		}

		return textInfo[id * 3 + 2];
	}



	public static final int getPlayerStat(int id, int stat)
	{
		int idx;
		if ( (idx = indexOfPlayer(id)) == -1 )
		{
			byte position = textInfo[id * 3 + 1];
			// An unloaded id derives each stat from its total and its position's statShares row.
			// For example, total 80 at position 0 gives stat 3 = 80 * 60 / 100 = 48. Column stat + 1
			// is used because column 0 holds the id.
			return (textInfo[id * 3 + 2] * statShares[position][stat]) / 100;
		}
		return teamStats[idx][stat + 1];
	}



	/**
	 * Ids without a teamStats row are ignored.
	 */
	public static final void setPlayerStat(int id, int stat, int value)
	{
		int idx;
		if ( (idx = indexOfPlayer(id)) != -1 )
			teamStats[idx][stat + 1] = value;
	}



	/**
	 * Adds delta to a loaded id's stat and clamps it between 1 and three above the value derived
	 * from its total: total 80 at position 2 gives stat 1 a derived 36, so the stat stays within
	 * 1..39.
	 */
	public static final void addPlayerStat(int id, int stat, int delta)
	{
		int idx;
		if ( (idx = indexOfPlayer(id)) != -1 )
		{
			int value;
			if ( (value = teamStats[idx][stat + 1] + delta) < 1 )
				value = 1;
			byte position = textInfo[id * 3 + 1];
			int cap = (textInfo[id * 3 + 2] * statShares[position][stat]) / 100;
			if ( value > cap + 3 )
				value = cap + 3;
			teamStats[idx][stat + 1] = value;
		}
	}



	/**
	 * Moves to the next step from roundCount. A group step with roundIndex past the last round
	 * ends the season with news about the group leader. A knockout step is skipped unless it is a
	 * playoff round in elimination mode: outside elimination mode a playoff round is played at
	 * once through prepareSnapshot, and either way roundCount is raised, ratings updated and the
	 * next group round loaded.
	 */
	public final void advanceRound()
	{
		if ( roundCount % 2 == 1 )
			phase = PHASE_GROUP;
		else
			phase = PHASE_KNOCKOUT;

		roundIndex = roundCount / 2;
		sortCurrentGroup();
		selectionCounts = new int[2];
		if ( phase == PHASE_GROUP )
		{
			if ( roundIndex == rounds.length )
			{
				game.clearNews();
				// The group was just sorted, so index 0 is first by standing; a second item
				// follows if that team is userTeam.
				game.showNews(TEXT_NEWS_TITLE, groups[currentGroup][0].name + getStrings(123)[0], getStrings(124)[0] + groups[currentGroup][0].name
						+ getStrings(124)[1] + groups[currentGroup][0].points + getStrings(124)[2]);
				if ( groups[currentGroup][0] == userTeam )
					game.showNews(TEXT_NEWS_TITLE, getStrings(125)[0], getStrings(125)[1]);
				return;
			}

			currentRound = rounds[roundIndex];
		}
		else
			currentRound = survivors;
		if ( (phase == PHASE_KNOCKOUT) && ((!eliminationMode) || (eliminationMode && !isPlayoffRound(roundCount))) )
		{
			if ( isPlayoffRound(roundCount) )
				prepareSnapshot();
			roundCount++;
			updateRatings();
			phase = PHASE_GROUP;
			roundIndex = roundCount / 2;
			sortCurrentGroup();
			if ( roundIndex == rounds.length )
			{
				game.clearNews();
				game.showNews(TEXT_NEWS_TITLE, groups[currentGroup][0].name + getStrings(123)[0], getStrings(124)[0] + groups[currentGroup][0].name
						+ getStrings(124)[1] + groups[currentGroup][0].points + getStrings(124)[2]);
				if ( groups[currentGroup][0] == userTeam )
					game.showNews(TEXT_NEWS_TITLE, getStrings(125)[0], getStrings(125)[1]);
				return;
			}
			currentRound = rounds[roundIndex];
		}
		// A pending knockout exit takes effect only here, one step after the tie was lost.
		if ( pendingAdvance )
		{
			eliminationMode = false;
			pendingAdvance = false;
		}
	}



	/**
	 * Records the round about to be played. In a group round it copies the fixtures, allocates
	 * snapshotScores and finds the user's pair. In a knockout step it acts only on playoff rounds:
	 * in elimination mode it finds the user's pair, otherwise it plays the step straight away.
	 */
	public final void prepareSnapshot()
	{
		// Nothing is recorded once the fixtures are used up.
		if ( roundIndex >= rounds.length )
			return;
		if ( phase == PHASE_GROUP )
		{
			currentRound = rounds[roundIndex];
			snapshotRound = new GameHost[currentRound.length];
			// playMatches writes into snapshotScores, so prepareSnapshot must run for a round
			// before playMatches does. userMatch receives the user's pair in fixture order, and
			// the scorer loop in playMatches compares against it.
			snapshotScores = new byte[currentRound.length];
			System.arraycopy(currentRound, 0, snapshotRound, 0, currentRound.length);
			for ( int i = 0; i < currentRound.length / 2; i++ )
			{
				GameHost p1 = currentRound[i * 2];
				GameHost p2 = currentRound[i * 2 + 1];
				if ( (p1 == userTeam) || (p2 == userTeam) )
				{
					userMatch[0] = p1;
					userMatch[1] = p2;
				}
			}
		}
		else
		{
			if ( !isPlayoffRound(roundCount) )
				return;
			trackedRound = new GameHost[currentRound.length];
			trackedScores = new byte[currentRound.length];
			System.arraycopy(currentRound, 0, trackedRound, 0, currentRound.length);
			if ( eliminationMode )
			{
				for ( int i = 0; i < currentRound.length / 2; i++ )
				{
					GameHost p1 = currentRound[i * 2];
					GameHost p2 = currentRound[i * 2 + 1];
					if ( (p1 == userTeam) || (p2 == userTeam) )
					{
						userMatch[0] = p1;
						userMatch[1] = p2;
					}
				}
			}
			else
				playMatches();
		}
	}



	/**
	 * True for 4, 8, 12 and so on; 0 fails the second test, and odd or other even counts give
	 * false.
	 */
	public final boolean isPlayoffRound(int round)
	{
		if ( (round % 4 == 0) && round >= 2 )
			return true;
		return false;
	}



	/**
	 * Picks one id among players[1] to players[10]: each scores weights[position] times stat 0,
	 * minus a random amount up to half that product. Weight 3 and stat 20 give a product of 60 and
	 * a score from 30 to 60. With >= a later equal score wins, and players[0] is never considered.
	 */
	public final int pickBestStat(GameHost player)
	{
		int best = 0;
		short bestId = 0;
		for ( int k = 1; k < 11; k++ )
		{
			short id = player.players[k];
			int product;
			int score;
			if ( (score = (product = weights[getPlayerPosition(id)] * getPlayerStat(id, 0)) - nextRandom() % (product / 2 + 1)) >= best )
			{
				best = score;
				bestId = id;
			}
		}
		return bestId;
	}



	/**
	 * Plays the current step. Group rounds simulate every match without userTeam, keep its scores,
	 * credit goals to players and update the table: 3 points for a win, 1 each for a draw.
	 * Knockout steps simulate and record the same way, then either settle ties or set up the
	 * return leg. It ends by building the match report.
	 */
	public final void playMatches()
	{
		if ( roundIndex >= rounds.length )
			return;
		if ( phase == PHASE_GROUP )
		{
			for ( int i = 0; i < currentRound.length / 2; i++ )
			{
				GameHost p1 = currentRound[i * 2];
				GameHost p2 = currentRound[i * 2 + 1];
				boolean userPlays = true;
				// The user's match is not simulated here; its scores are read as already set on
				// the two teams.
				if ( (p1 != userTeam) && (p2 != userTeam) )
				{
					simulateMatch(p1, p2);
					userPlays = false;
				}
				snapshotScores[i * 2] = p1.score;
				snapshotScores[i * 2 + 1] = p2.score;
				if ( userPlays )
				{
					if ( needsRedraw )
					{
						boolean done = false;
						while ( !done )
						{
							int side = nextRandom() % 2;
							GameHost member = currentRound[i * 2 + side];
							int picked = selectionCounts[side];
							if ( picked < member.score )
							{
								game.assignPlayer(pickBestStat(member), side);
								selectionCounts[side]++;
							}
							// The loop ends only when both counters equal userMatch's scores.
							// So userMatch must be this same pair in this order, and
							// selectionCounts must start at 0, which advanceRound ensures. A side
							// whose goals are all credited is just skipped.
							done = (selectionCounts[0] == userMatch[0].score) && (selectionCounts[1] == userMatch[1].score);
						}
					}
				}
				else
				{
					// Each goal of another match is credited to one picked player through
					// bumpRecent, so recentOrder ranks players by goals credited.
					for ( int s = 0; s < 2; s++ )
					{
						GameHost member = currentRound[i * 2 + s];
						for ( int m = 0; m < member.score; m++ )
							bumpRecent(pickBestStat(member));
					}
				}
				if ( (p1 == userTeam) || (p2 == userTeam) )
				{
					GameHost opponent;
					if ( userTeam == p1 )
						opponent = p2;
					else
						opponent = p1;
					// The headline shows the round number counted from 1; getStrings(122) gives
					// the win, loss and draw endings in that order.
					String s = getStrings(247)[0] + " " + (roundIndex + 1);
					String s1;
					if ( userTeam.score > opponent.score )
						s1 = s + getStrings(122)[0];
					else if ( userTeam.score < opponent.score )
						s1 = s + getStrings(122)[1];
					else
						s1 = s + getStrings(122)[2];
					game.showNews(TEXT_NEWS_TITLE, s1, p1.name + " " + p1.score + " - " + p2.name + " " + p2.score);
				}
				p1.played++;
				p2.played++;
				p1.goalsFor += p1.score;
				p2.goalsFor += p2.score;
				p1.goalsAgainst += p2.score;
				p2.goalsAgainst += p1.score;
				if ( p1.score > p2.score )
				{
					p1.points += 3;
					p1.wins++;
					p2.losses++;
				}
				else if ( p1.score < p2.score )
				{
					p2.points += 3;
					p1.losses++;
					p2.wins++;
				}
				else
				{
					p1.points++;
					p1.draws++;
					p2.points++;
					p2.draws++;
				}
			}


		}
		else
		{
			for ( int i = 0; i < currentRound.length / 2; i++ )
			{
				GameHost p1 = currentRound[i * 2];
				GameHost p2 = currentRound[i * 2 + 1];
				if ( (p1 != userTeam) && (p2 != userTeam) )
					simulateMatch(p1, p2);
				trackedScores[i * 2] = p1.score;
				trackedScores[i * 2 + 1] = p2.score;
				if ( (p1 == userTeam) || (p2 == userTeam) )
				{
					GameHost opponent;
					if ( userTeam == p1 )
						opponent = p2;
					else
						opponent = p1;
					String s = getStrings(121)[0];
					String s1;
					if ( userTeam.score > opponent.score )
						s1 = s + getStrings(122)[0];
					else if ( userTeam.score < opponent.score )
						s1 = s + getStrings(122)[1];
					else
						s1 = s + getStrings(122)[2];
					game.showNews(TEXT_NEWS_TITLE, s1, p1.name + " " + p1.score + " - " + p2.name + " " + p2.score);
					if ( needsRedraw )
					{
						boolean done = false;
						while ( !done )
						{
							int side = nextRandom() % 2;
							// Here the side's team is read from userMatch, so the counts match it
							// whatever the fixture order.
							GameHost member = userMatch[side];
							int picked = selectionCounts[side];
							if ( picked < member.score )
							{
								game.assignPlayer(pickBestStat(member), side);
								selectionCounts[side]++;
							}
							done = (selectionCounts[0] == userMatch[0].score) && (selectionCounts[1] == userMatch[1].score);
						}
					}
				}
			}
			// Odd steps are first legs and even steps second legs; a first leg settles nothing
			// unless only two teams remain.
			survivorRound++;
			GameHost[] next;
			// Ties are two-legged; the final (two survivors left) is a single match.
			if ( survivorRound % 2 != 0 ? survivors.length == 2 : true )
			{
				next = new GameHost[survivors.length / 2];
				boolean userAdvances = false;
				for ( int i = 0; i < next.length; i++ )
				{
					GameHost p1 = survivors[i * 2];
					GameHost p2 = survivors[i * 2 + 1];

					int rating1 = p1.rating();
					int rating2 = p2.rating();
					int key1 = p1.score + p1.bonus;
					int key2 = p2.score + p2.bonus;
					if ( key1 == key2 )
					{
						key1 = p1.score + p1.bonus * 2;
						key2 = p2.score * 2 + p2.bonus;
					}
					if ( survivors.length == 2 )
					{
						key1 = p1.score;
						key2 = p2.score;
					}
					if ( key1 > key2 )
						next[i] = p1;
					else if ( key1 < key2 )
						next[i] = p2;
					else
					{
						if ( rating1 > rating2 )
							next[i] = p1;
						else
							next[i] = p2;
					}
					if ( next[i] == userTeam )
						userAdvances = true;
				}
				// A lost tie in elimination mode only marks pendingAdvance; a win is reported
				// unless it was the final.
				if ( (!userAdvances) && eliminationMode )
				{
					pendingAdvance = true;
					game.showNews(TEXT_NEWS_TITLE, getStrings(120)[0], getStrings(120)[2]);
				}
				else if ( (userAdvances) && eliminationMode && survivors.length > 2 )
				{
					game.showNews(TEXT_NEWS_TITLE, getStrings(120)[0], getStrings(120)[3]);
				}
			}
			else
			{
				// First leg: each team keeps its score in bonus, and each pair is listed in
				// reverse for the return leg.
				next = new GameHost[survivors.length];
				for ( int i = 0; i < survivors.length / 2; i++ )
				{
					GameHost p1 = survivors[i * 2];
					GameHost p2 = survivors[i * 2 + 1];
					p1.bonus = p1.score;
					p2.bonus = p2.score;
					next[i * 2] = p2;
					next[i * 2 + 1] = p1;
				}
			}
			if ( !finished )
				survivors = next;
			// With one team left the knockout is over; a user win shows the messages and sets
			// achievement slot 3 once.
			if ( (!finished) && (survivors.length == 1) )
			{
				if ( survivors[0] == userTeam )
				{
					game.showMessage(new String[] { game.lookupStrings(125)[0], game.lookupStrings(125)[1] });
					game.refreshView();
					if ( !game.achievements[3] )
					{
						game.achievements[3] = true;
						game.showMessage(new String[] { game.lookupStrings(252)[0], game.lookupStrings(208)[0] });
						game.refreshView();
					}
					game.showNews(TEXT_NEWS_TITLE, getStrings(120)[0], getStrings(120)[1]);
				}
				eliminationMode = false;
				finished = true;
			}
		}
		// buildReport reads userMatch, so an earlier prepareSnapshot must have stored a pair
		// there.
		game.lastReport = buildReport();
		needsRedraw = true;
	}



	/**
	 * Ends the step: records the user's place, lowers the squad's counters unless this was a
	 * knockout step in elimination mode, then raises roundCount, updates ratings and moves on.
	 * Every userTeam player must have a teamStats row from loadTeamStats.
	 */
	public final void finishRound()
	{
		sortCurrentGroup();
		int index = 0;
		for ( int i = 0; i < groups[currentGroup].length; i++ )
		{
			if ( groups[currentGroup][i] == userTeam )
				index = i;
		}
		selectedIndexes[roundIndex] = index;
		if ( (phase == PHASE_GROUP) || (!eliminationMode) )
		{
			for ( int i = 0; i < userTeam.size; i++ )
			{
				int idx = indexOfPlayer(userTeam.players[i]);
				if ( teamStats[idx][SLOT_INJURY] > 0 )
					teamStats[idx][SLOT_INJURY]--;
				if ( teamStats[idx][SLOT_BLOCK] > 0 )
					teamStats[idx][SLOT_BLOCK]--;
			}
		}
		lastPhase = phase;
		roundCount++;
		updateRatings();
		advanceRound();
	}



	/**
	 * Never negative, so % n gives 0 to n - 1 for positive n.
	 */
	public final int nextRandom()
	{
		if ( rng == null )
			rng = new Random(System.currentTimeMillis());
		int next;
		// Integer.MIN_VALUE stays negative when negated, so the mask turns it into 0.
		if ( (next = rng.nextInt()) < 0 )
			return -next & Integer.MAX_VALUE;
		return next;
	}



	/**
	 * Weekday of a month's first day: the year's start plus the lengths of the earlier months,
	 * plus one after February in a leap year, taken mod 7. Month is 0-based; out-of-range input
	 * gives -1.
	 */
	public static final int firstWeekday(int year, int month)
	{
		if ( year < 1582 )
			return -1;
		if ( (month < 0) || (month > 11) )
			return -1;
		int day = yearStartWeekday(year);
		for ( int k = 0; k < month; k++ )
			day += monthDays[k];
		if ( (month > 1) && isLeapYear(year) )
			day++;
		return day % 7;
	}



	/**
	 * Every fourth year, except century years not divisible by 400.
	 */
	public static final boolean isLeapYear(int year)
	{
		if ( year % 100 == 0 )
		{
			if ( year % 400 == 0 )
				return true;
			return false;
		}
		else if ( year % 4 == 0 )
			return true;
		return false;
	}



	/**
	 * Starts from 5 for the base year and moves one weekday per year, plus one more for each leap
	 * year before the given year.
	 */
	public static final int yearStartWeekday(int year)
	{
		if ( year < 1582 )
			return -1;
		return (5 + (year - 1582) + leapCount(year)) % 7;
	}



	/**
	 * Number of leap years from the base year up to the year before the given one; the terms count
	 * multiples of 4, 100 and 400, and their numerators stay non-negative, so integer division
	 * acts as floor.
	 */
	public static final int leapCount(int year)
	{
		if ( year < 1582 )
			return -1;
		return ((year - 1581) / 4 - (year - 1501) / 100) + (year - 1201) / 400;
	}



	/**
	 * Index of the month holding day 4 + start + 7 * week, counted from month 8 and wrapping after
	 * month 11; leap days are ignored. Week 0, start 0 stays in month 8; week 5, start 0 is day
	 * 39, past month 8's 30 days, so month 9.
	 */
	public final int monthOfDay(int week, int start)
	{
		int day = 8;
		int rest = 4 + start + week * 7;
		while ( rest > monthDays[day] )
		{
			rest -= monthDays[day];
			if ( ++day >= 12 )
				day = 0;
		}
		return day;
	}



	public final String[] formatDate(int weekOffset, int dayOffset)
	{
		int year = 2006 + yearOffset - 1;
		int remaining = weekOffset + 1;
		int month = 8;
		int current = year;
		int first;
		// first becomes the day of month 8 whose weekday value is 1; a first weekday of 3 gives (8
		// - 3) % 7 + 1 = 6, and day 6 has weekday 3 + 5 = 8, which is 1 mod 7.
		if ( (first = firstWeekday(year, month)) != 1 )
			first = (8 - first) % 7 + 1;
		int day = first + dayOffset;
		// Each remaining week adds 7 days, rolling into the next month and year as needed. From
		// day 5 with weekOffset 4, day goes 12, 19, 26, 33, which passes month 8's 30 days and
		// becomes day 3 of month 9.
		while ( remaining > 1 )
		{
			// 29 February counts in a leap year.
			int length = monthDays[month] + (((month == 1) && isLeapYear(current)) ? 1 : 0);
			while ( (remaining > 1) && (day <= length) )
			{
				day += 7;
				remaining--;
			}
			if ( day > length )
			{
				int nextDay = day - length;
				if ( ++month >= 12 )
				{
					current++;
					month = 0;
				}
				day = nextDay;
			}
		}
		String monthName = textTable[25][month];
		String dayName = textTable[26][dayOffset];
		String[] ss = new String[4];
		ss[0] = "" + current;
		ss[1] = "" + monthName;
		ss[2] = "" + day;
		ss[3] = "" + dayName;
		dayOfMonth = day;
		return ss;
	}

	/**
	 * A sorted copy replaces the row, so an array taken from groups earlier keeps its old order.
	 */
	public final void sortCurrentGroup()
	{
		GameHost[] sorted = new GameHost[groups[currentGroup].length];
		System.arraycopy(groups[currentGroup], 0, sorted, 0, groups[currentGroup].length);
		sortTeams(sorted, true);
		groups[currentGroup] = sorted;
	}



	/**
	 * Exchange sort: with byStanding, teams[j] moves ahead of teams[i] when compareStanding
	 * returns 1; otherwise higher sortKey comes first. Equal teams may change order.
	 */
	public final void sortTeams(GameHost[] teams, boolean byStanding)
	{
		for ( int i = 0; i < teams.length; i++ )
		{
			for ( int j = i; j < teams.length; j++ )
			{
				boolean swap;
				if ( byStanding )
				{
					swap = teams[j].compareStanding(teams[i]) == 1;
				}
				else
				{
					swap = teams[i].sortKey < teams[j].sortKey;
				}
				if ( swap )
				{
					GameHost team = teams[j];
					teams[j] = teams[i];
					teams[i] = team;
				}
			}
		}
	}



	/**
	 * Adds coin flips, up of them counting +1 and down counting -1, then clamps to 0..max; up 4,
	 * down 4, max 2 can give -4 to 4 before the clamp and 0 to 2 after it.
	 */
	public final int randomSwing(int up, int down, int max)
	{
		int sum = 0;
		for ( int k = 0; k < up; k++ )
			sum += nextRandom() % 2;
		for ( int k = 0; k < down; k++ )
			sum -= nextRandom() % 2;
		if ( sum > max )
			sum = max;
		if ( sum < 0 )
			sum = 0;
		return sum;
	}



	/**
	 * Gives each drawn suspended id an injury count of 2 and passes each blocked id to trySuspend,
	 * which may refuse. The ids must still have teamStats rows.
	 */
	public final void restoreSuspensions()
	{
		for ( int i = 0; i < suspendedCount; i++ )
		{
			int idx = indexOfPlayer(suspendedIds[i]);
			teamStats[idx][SLOT_INJURY] = 2;
		}
		for ( int i = 0; i < blockCount; i++ )
			trySuspend(blockedIds[i]);
		needsRedraw = true;
	}

	/**
	 * Ids without a row count as suspended here, while isAvailable counts them as available.
	 */
	public final boolean isSuspended(int id)
	{
		int idx;
		if ( (idx = indexOfPlayer(id)) != -1 )
		{
			if ( teamStats[idx][SLOT_INJURY] > 0 )
				return true;
			return false;
		}
		return true;
	}


	/**
	 * Available means both counters are zero.
	 */
	public final boolean isAvailable(int id)
	{
		int idx;
		if ( (idx = indexOfPlayer(id)) != -1 )
		{
			if ( teamStats[idx][SLOT_INJURY] == 0 && teamStats[idx][SLOT_BLOCK] == 0 )
				return true;
			return false;
		}
		return true;
	}

	/**
	 * Sets both teams' scores for one match. The second team plays at nine tenths of its rating:
	 * 60 becomes 54. Each side's base is its rating share plus attack minus the other's share and
	 * defense; random terms are added, and the total divided by 10 gives a score from 0 to 5.
	 */
	public final void simulateMatch(GameHost p1, GameHost p2)
	{
		int rating1 = p1.rating();
		int rawRating2;
		int rating2 = (rawRating2 = p2.rating()) - rawRating2 / 10;
		int attack1 = p1.attackRating();
		int attack2 = p2.attackRating();
		int defense1 = p1.defenseRating();
		int defense2 = p2.defenseRating();
		// While initialized is false, each match involving the user's team redraws the blocked and
		// suspended counts and ids. Ids are taken only from teamStats rows 1 to 10.
		if ( (!initialized) && (p1.isUserTeam() || p2.isUserTeam()) )
		{
			// Both counts end between 0 and 2; a higher difficulty makes more blocked players
			// likely and a larger skills[3] fewer suspensions.
			blockCount = randomSwing(2 + game.difficulty, 4, 2);
			suspendedCount = randomSwing(5, 7 + game.skills[3] / 2, 2);
			blockedIds = new int[blockCount];
			suspendedIds = new int[suspendedCount];
			for ( int i = 0; i < suspendedCount; i++ )
			{
				int id;
				do
				{
					int slot = 1 + nextRandom() % 10;
					id = teamStats[slot][SLOT_POSITION];
				}
				while ( !isAvailable(id) );
				suspendedIds[i] = id;
			}
			for ( int i = 0; i < blockCount; i++ )
			{
				int id;
				do
				{
					int slot = 1 + nextRandom() % 10;
					id = teamStats[slot][SLOT_POSITION];
				}
				while ( !isAvailable(id) );
				blockedIds[i] = id;
			}
		}
		// A side rated more than 10 above the other has its defense halved.
		if ( rating1 > rating2 + 10 )
			defense1 /= 2;
		if ( rating2 > rating1 + 10 )
			defense2 /= 2;
		int total = rating1 + rating2;
		int share1 = rating1 * MATCH_SPLIT / total;
		int share2 = rating2 * MATCH_SPLIT / total;
		// Attack above the other side's defense loses 5/12 of the excess: 70 against 46 loses 10.
		if ( attack1 > defense2 )
			attack1 -= 5 * (attack1 - defense2) / 12;
		if ( attack2 > defense1 )
			attack2 -= 5 * (attack2 - defense1) / 12;
		int base1 = share1 + attack1 - share2 - defense2;
		int base2 = share2 + attack2 - share1 - defense1;
		// The random part adds 0..21, subtracts 0..11 and 0 up to one less than the own share, and
		// adds 0 up to one less than the other's share.
		int goals1 = base1 + (nextRandom() % 22 - nextRandom() % 12 - nextRandom() % share1 + nextRandom() % share2);
		int goals2 = base2 + (nextRandom() % 22 - nextRandom() % 12 - nextRandom() % share2 + nextRandom() % share1);
		if ( goals1 < 0 )
			goals1 = 0;
		if ( goals2 < 0 )
			goals2 = 0;
		p1.score = (byte) (goals1 / 10);
		p2.score = (byte) (goals2 / 10);
		if ( p1.score > 5 )
			p1.score = 5;
		if ( p2.score > 5 )
			p2.score = 5;
	}



	/**
	 * Loads a squad into teamStats rows 0 to team.size - 1, clearing every row's id and counters
	 * first; rows past the squad stay empty. The squad must fit in 30 rows.
	 */
	public final void loadTeamStats(GameHost team)
	{
		for ( int i = 0; i < teamStats.length; i++ )
		{
			teamStats[i][SLOT_POSITION] = -1;
			teamStats[i][SLOT_INJURY] = 0;
			teamStats[i][SLOT_BLOCK] = 0;
		}
		// Stats and names are read while every row's id is still -1, so getPlayerStat and
		// getPlayerName use the packed per-id data. The ids are written only in the next loop,
		// because writing them earlier would make those lookups return this row's values from the
		// previous squad.
		for ( int i = 0; i < team.size; i++ )
		{
			teamStats[i][SLOT_ATTACK] = getPlayerStat(team.players[i], 0);
			teamStats[i][SLOT_DEFENSE] = getPlayerStat(team.players[i], 1);
			teamStats[i][SLOT_TEAMWORK] = getPlayerStat(team.players[i], 2);
			teamStats[i][SLOT_SPEED] = getPlayerStat(team.players[i], 3);
			teamNames[i] = getPlayerName(team.players[i]);
		}
		for ( int i = 0; i < team.size; i++ )
			teamStats[i][SLOT_POSITION] = team.players[i];
	}



	/**
	 * Puts id into the first empty row; returns false when it is already loaded or no row is free.
	 */
	public static final boolean addPlayer(int id)
	{
		for ( int i = 0; i < teamStats.length; i++ )
		{
			if ( teamStats[i][SLOT_POSITION] == id )
				return false;
		}
		for ( int i = 0; i < teamStats.length; i++ )
		{
			if ( teamStats[i][SLOT_POSITION] == -1 )
			{
				// As in loadTeamStats, the derived stats and the name are taken before the id
				// goes into the row, so they come from the packed data and not from this row's old
				// columns.
				teamStats[i][SLOT_ATTACK] = getPlayerStat(id, 0);
				teamStats[i][SLOT_DEFENSE] = getPlayerStat(id, 1);
				teamStats[i][SLOT_TEAMWORK] = getPlayerStat(id, 2);
				teamStats[i][SLOT_SPEED] = getPlayerStat(id, 3);
				teamNames[i] = getPlayerName(id);
				teamStats[i][SLOT_POSITION] = id;
				return true;
			}
		}
		return false;
	}



	/**
	 * Only the id column is cleared. The stat columns stay until the next addPlayer into that row.
	 */
	public static final boolean removePlayer(int id)
	{
		for ( int i = 0; i < teamStats.length; i++ )
		{
			if ( teamStats[i][SLOT_POSITION] == id )
			{
				teamStats[i][SLOT_POSITION] = -1;
				return true;
			}
		}
		return false;
	}



	/**
	 * Linear search of the id column; -1 means the id is not loaded.
	 */
	public static final int indexOfPlayer(int id)
	{
		for ( int i = 0; i < teamStats.length; i++ )
		{
			if ( teamStats[i][SLOT_POSITION] == id )
				return i;
		}
		return -1;
	}



	/**
	 * Redraws optional views, then adjusts each stat of each listed userTeam player by a random
	 * amount built from ratingTable and Game.matchWeights for the player's position. A higher
	 * base, the stat's current value, widens both random terms and raises the divisor.
	 */
	public final void updateRatings()
	{
		if ( game.options[1] )
			game.drawStats();
		if ( game.options[0] )
		{
			game.drawIndex = 0;
			while ( game.drawIndex < 4 )
			{
				game.drawTable();
				game.drawIndex++;
			}
		}
		// Entries of -1 in players are skipped.
		for ( int i = 0; i < userTeam.players.length; i++ )
		{
			if ( userTeam.players[i] != -1 )
			{
				int position = getPlayerPosition(userTeam.players[i]);
				for ( int i1 = 1; i1 < 5; i1++ )
				{
					int sum = 0;
					int base = getPlayerStat(userTeam.players[i], i1 - 1);
					for ( int w = 0; w < 7; w++ )
					{
						int part = ratingTable[w][i1] * Game.matchWeights[position][w] * 2;


						int boost0;
						if ( game.boosts != null )
						{
							// With boosts present the boost is boosts[1] times 6; otherwise
							// skills[1] is used as is.
							boost0 = game.boosts[1] * 6;
						}
						else
							boost0 = game.skills[1];
						sum += part - (nextRandom() % (part + 40 + base)) + (nextRandom() % (base + 40 + boost0));

					}
					// For example, a sum of 300 at difficulty 2 with base 40 gives (300 + 20) /
					// 280 = 1. addPlayerStat clamps the result afterwards.
					int avg = (sum + game.difficulty * DIFFICULTY_STEP) / (200 + base * 2);
					// lockFlags[2] replaces the draw by 0 and 1 on alternate rounds, and a blocked
					// player instead gets 0 or -1.
					if ( game.lockFlags[2] != 0 )
						avg = roundIndex % 2;
					// Row i is read by the player's index in userTeam.players, not through
					// indexOfPlayer, so this relies on loadTeamStats having put players[i] in row
					// i.
					if ( teamStats[i][SLOT_BLOCK] > 0 )
						avg = -(nextRandom() % 2);
					addPlayerStat(userTeam.players[i], i1 - 1, avg);
				}

			}
		}
	}



	/**
	 * Returns 0, the leader's index, when team is not in the current group.
	 */
	public final int indexInGroup(GameHost team)
	{
		for ( int i = 0; i < groups[currentGroup].length; i++ )
		{
			if ( team == groups[currentGroup][i] )
				return i;
		}
		return 0;
	}



	/**
	 * Fills survivors with the first groupCapacities[g] teams of each group in its current order,
	 * 16 in all, then shuffles them. eliminationMode depends on the user's index in the current
	 * group, so the groups must already be in the wanted order.
	 */
	public final void setupRound()
	{
		survivorRound = 0;
		int idx = 0;
		eliminationMode = indexInGroup(userTeam) < groupCapacities[currentGroup];
		survivors = new GameHost[16];
		for ( int g = 0; g < groups.length; g++ )
		{
			for ( int m = 0; m < groupCapacities[g]; m++ )
			{
				survivors[idx] = groups[g][m];
				idx++;
			}
		}
		shuffle(survivors);
	}



	/**
	 * Unlike indexInGroup, returns -1 when the team is absent.
	 */
	public final int positionInGroup(GameHost team)
	{
		int position = -1;
		for ( int i = 0; i < groups[currentGroup].length; i++ )
		{
			if ( groups[currentGroup][i] == team )
				position = i;
		}
		return position;
	}



	/**
	 * Qualification by stage: top 4, top 6, top half, all but the last 8, all but the last 4; any
	 * other stage qualifies. With 20 teams at stage 3, places 0 to 11 qualify.
	 */
	public final boolean isQualified()
	{
		int place = positionInGroup(userTeam);
		boolean qualifies;
		switch ( stage )
		{
			case 0:
				qualifies = place < 4;
				break;
			case 1:
				qualifies = place < 6;
				break;
			case 2:
				qualifies = place < groups[currentGroup].length / 2;
				break;
			case 3:
				qualifies = place < groups[currentGroup].length - 8;
				break;
			case 4:
				qualifies = place < groups[currentGroup].length - 4;
				break;
			default:
				qualifies = true;
				break;
		}
		return qualifies;
	}



	/**
	 * Matches slot, the load order index, and returns null when no team has it.
	 */
	public final GameHost findTeamById(int id)
	{
		for ( int g = 0; g < groups.length; g++ )
		{
			for ( int m = 0; m < groups[g].length; m++ )
			{
				GameHost team;
				if ( (team = groups[g][m]).slot == id )
					return team;
			}
		}
		return null;
	}



	/**
	 * Returns the first team whose first size players include id, or null.
	 */
	public final GameHost findTeamContaining(short id)
	{
		for ( int g = 0; g < groups.length; g++ )
		{
			for ( int m = 0; m < groups[g].length; m++ )
			{
				GameHost team = groups[g][m];
				for ( int k = 0; k < team.size; k++ )
				{
					if ( team.players[k] == id )
						return team;
				}
			}
		}
		return null;
	}



	/**
	 * Returns the team other than exclude whose rating is closest to the target; the first of
	 * equal distances is kept, and a distance of 1000 or more is never chosen, so null can result.
	 */
	public final GameHost findClosestTeam(int rating, GameHost exclude)
	{
		GameHost closest = null;
		int best = 1000;
		for ( int g = 0; g < groups.length; g++ )
		{
			if ( showProgress )
				game.refreshView();
			for ( int m = 0; m < groups[g].length; m++ )
			{
				int r = groups[g][m].rating();
				if ( (groups[g][m] != exclude) && Math.abs(r - rating) < best )
				{
					best = Math.abs(r - rating);
					closest = groups[g][m];
				}
			}

		}
		return closest;
	}



	/**
	 * Updates the value for an existing id, or appends a new row with the array grown by one.
	 */
	public static final void setPair(short id, byte value)
	{
		for ( int i = 0; i < LeagueSeason.pairs.length; i++ )
		{
			if ( LeagueSeason.pairs[i][0] == id )
			{
				LeagueSeason.pairs[i][1] = value;
				return;
			}
		}
		int[][] grown = new int[LeagueSeason.pairs.length + 1][2];
		System.arraycopy(LeagueSeason.pairs, 0, grown, 0, LeagueSeason.pairs.length);
		grown[LeagueSeason.pairs.length] = new int[] { id, value };
		LeagueSeason.pairs = grown;
	}

	/**
	 * Gives a loaded id a block count of 2 plus game.randomInt(4). It refuses when lockFlags[3] is
	 * set or fewer than 15 squad players are available, and returns true only when the count is
	 * set.
	 */
	public final boolean trySuspend(int id)
	{
		if ( game.lockFlags[3] != 0 )
			return false;
		int unavailable = 0;
		for ( int i = 0; i < userTeam.size; i++ )
		{
			if ( !isAvailable(userTeam.players[i]) )
				unavailable++;
		}
		if ( userTeam.size - unavailable < 15 )
			return false;
		int idx;
		if ( (idx = indexOfPlayer(id)) >= 0 )
		{
			teamStats[idx][SLOT_BLOCK] = 2 + game.randomInt(4);
			return true;
		}
		return false;
	}




	/**
	 * Builds fifteen report lines for userMatch: a match line by total goals, a status line by
	 * rating gap, an optional summary and scorer line from the game's players, a note when the
	 * user lost, then a name and three stat lines per team.
	 */
	public final String[] buildReport()
	{
		boolean quick = game.quickMode;
		String[][] texts = game.textTable;
		String summary = "";
		String scorer = "";
		String userNote = "";
		String pattern;
		// No goals picks texts[1][0], 5 or more texts[1][2], anything between texts[1][1].
		if ( userMatch[0].score + userMatch[1].score == 0 )
			pattern = texts[1][0];
		else if ( userMatch[0].score + userMatch[1].score >= 5 )
			pattern = texts[1][2];
		else
			pattern = texts[1][1];
		pattern = game.replace(pattern, "[team0]", userMatch[0].name);
		pattern = game.replace(pattern, "[team1]", userMatch[1].name);
		String matchLine = pattern;
		String statusLine;
		// A gap above 25 in attack plus defense picks texts[2][0].
		if ( Math.abs(userMatch[0].attackRating() + userMatch[0].defenseRating() - (userMatch[1].attackRating() + userMatch[1].defenseRating())) > 25 )
			statusLine = texts[2][0];
		else
			statusLine = texts[2][1];
		if ( game.playerCount > 0 )
		{
			int leader;
			// leader is side 0 when playerScores[0][0] is 1; if that side lost, the line is
			// texts[3][0] and leader switches to the winner so its name is used. A margin of 3 or
			// more replaces the line with texts[3][1].
			if ( game.playerScores[0][0] == 1 )
				leader = 0;
			else
				leader = 1;
			String leadLine;
			if ( userMatch[leader].score > userMatch[1 - leader].score )
				leadLine = texts[3][2];
			else if ( userMatch[leader].score < userMatch[1 - leader].score )
			{
				leadLine = texts[3][0];
				leader = 1 - leader;
			}
			else
				leadLine = texts[3][3];
			if ( Math.abs(userMatch[0].score - userMatch[1].score) >= 3 )
				leadLine = texts[3][1];
			leadLine = game.replace(leadLine, "[team]", userMatch[leader].name);
			summary = leadLine;
			// The scorer line appears when nextRandom() % 256 is above 96, that is 159 times in
			// 256.
			if ( nextRandom() % 256 > 96 )
			{
				int playerIdx = nextRandom() % game.playerCount;
				String scorerLine = game.replace(texts[4][0], "[playerName]", game.playerNames[playerIdx]);
				scorerLine = game.replace(scorerLine, "[result]", game.playerScores[playerIdx][0] + " - " + game.playerScores[playerIdx][1]);
				int phrase = 1 + nextRandom() % 4;
				scorerLine += texts[4][phrase];
				scorer = scorerLine;
			}
		}
		// userSide is set only when userTeam lost; quick mode suppresses the note.
		int userSide = -1;
		if ( (userTeam == userMatch[0]) && userMatch[0].score < userMatch[1].score )
			userSide = 0;
		if ( (userTeam == userMatch[1]) && userMatch[0].score > userMatch[1].score )
			userSide = 1;
		if ( (userSide != -1) && !quick)
		{
			if ( game.difficulty < 2 && nextRandom() % 256 > 96 )
				userNote = texts[5][0];
			else if ( !isQualified() )
				userNote = texts[5][1];
			else
				userNote = texts[5][2];
		}
		String userLine = game.replace(userNote, "[team]", userTeam.name);
		// spread is 50 plus 6 per goal of margin for the first team, plus a random -9..9: a 3-1
		// result gives 53 to 71, and the second team shows 100 minus it.
		int spread = BASE_SPREAD + (userMatch[0].score - userMatch[1].score) * 6 + nextRandom() % 10 - nextRandom() % 10;
		return new String[] { matchLine, statusLine, summary, scorer, userLine, " ", userMatch[0].name, getStrings(75)[0] + ": " + (userMatch[0].score + nextRandom() % 9), getStrings(75)[1] + ": " + (4 + (blockCount + suspendedCount) * 3 + nextRandom() % 5), getStrings(75)[2] + ": " + spread + "%", " ", userMatch[1].name, getStrings(75)[0] + ": " + (userMatch[1].score + nextRandom() % 9), getStrings(75)[1] + ": " + (4 + (blockCount + suspendedCount) * 3 + nextRandom() % 5), getStrings(75)[2] + ": " + (100 - spread) + "%", };
	}
}
