/**
 * A team of up to 30 players. Filled slots stay packed from index 0, so the loops below stop at the
 * first -1.
 */
public final class GameHost {

    public short[] players; // player ids in this team, -1 marks an empty slot
    public int[] form = new int[2];
    public String name;

    public byte group;
    /**
     * Recorded by LeagueSeason.setPair for each player added through addSlot. resetStats records 0
     * instead.
     */
    public byte slot;
    public short goalsFor;
    /**
     * Goals in the current match. GameTest's cupTie writes each leg's goals here before
     * playMatches.
     */
    public byte score;
    public short points;

    public short goalsAgainst;
    public byte played;
    public byte losses;
    public byte draws;
    public byte wins;

    public int[] attack = new int[4];
    public int[] defense = new int[4];

    public byte bonus;
    public short sortKey;
    /**
     * Count of filled slots, which the loops below use as their bound.
     */
    public byte size;

    /**
     * size must be at most 30. Example: size 3 and firstSlot 10 give players 10, 11 and
     * 12, then -1 in the other 27.
     */
    public final void setup(String name, int size, int firstSlot, int sortKey) {
        this.name = name;
        this.sortKey = (short) sortKey;
        this.size = (byte) size;

        // All 30 slots are overwritten, so any old line-up is gone. Unlike addSlot, this makes no
        // setPair call recording the players as this team's.
        for (int i = 0; i < 30; i++) {
            if (i < size) {
                players[i] = (short) (i + firstSlot);
            } else {
                players[i] = -1;
            }
        }

    }

    public final boolean isUserTeam() {

        // While spectating, no team counts as the user's, so the user-only rules in the stats
        // below do not apply.
        if (Game.instance.spectating) {
            return false;
        }

        // Compares by identity with the running game's season.userTeam, not by name. A team held
        // by any other LeagueSeason object is still compared against that same team.
        if (this == Game.instance.season.userTeam) {
            return true;
        }

        return false;

    }

    /**
     * Slots start at 0, not -1, and size starts at 0, so until setup or addSlot runs, the loops
     * bounded by size see no players.
     */
    public GameHost() {
        name = null;
        sortKey = 0;
        players = new short[30];
    }

    /**
     * Orders by points first, then by goalsFor minus goalsAgainst, then by raw goalsFor. Returns
     * 1, -1 or 0.
     */
    public final int compareStanding(GameHost other) {
        int rank;
        int goalDifference = this.goalsFor - this.goalsAgainst;
        int otherGoalDifference = other.goalsFor - other.goalsAgainst;
        byte result;
        // Example from GameTest: c (3 points, 5-2) and b (3 points, 4-1) both have a difference of
        // 3, so goalsFor of 5 against 4 ranks c above b. a, at 2-1, has a difference of 1 and
        // ranks below both.
        if (this.points == other.points) {
            if (goalDifference == otherGoalDifference) {
                if (goalsFor > other.goalsFor) {
                    result = 1;
                } else if (goalsFor < other.goalsFor) {
                    result = -1;
                } else {
                    result = 0;
                }

                rank = result;
            } else if (goalDifference > otherGoalDifference) {
                result = 1;
            } else if (goalDifference < otherGoalDifference) {
                result = -1;
            } else {
                result = 0;
            }

            rank = result;
        } else if (points > other.points) {
            rank = 1;
        } else {
           
            rank = -1;
        }

        return rank;
    }

    /**
     * Average player rating, never below 1.
     */
    public final int rating() {

        int total = 0;

        int count;
        // Stops at size or at the first empty slot, whichever comes first.
        for (count = 0; count < size && players[count] != -1; ++count) {
            total += LeagueSeason.getPlayerTotal(players[count]);
        }

        // An empty team divides by 1 instead of 0.
        if (count == 0) {
            count = 1;
        }

        // Example: 4 players totalling 200 with playerStats[0] = 20 give 200 - 10 + 20 = 210, so a
        // rating of 52.
        if (isUserTeam()) {
            total += -10 + Game.instance.playerStats[0] * count / 4;
        }

        int rating;
        // Integer division truncates, and only an exact 0 is raised to 1.
        if ((rating = total / count) == 0) {
            rating = 1;
        }

        return rating;
    }

    public final int attackRating() {

        int total = 0;
        int count;
        // The user's team always scans up to 11 players, not size. Position 0 players add nothing
        // to attack but still count in the average.
        for (count = 0; count < (isUserTeam() ? 11 : size) && players[count] != -1; ++count) {
            // Positions 1 and 2 add stats 2 and 1, position 3 adds stats 2 and 0, and any other
            // position adds nothing.
            switch (LeagueSeason.getPlayerPosition(players[count])) {
                case 1:
                    total += LeagueSeason.getPlayerStat(players[count], 2) + LeagueSeason.getPlayerStat(players[count], 1);
                    break;
                case 2:
                    total += LeagueSeason.getPlayerStat(players[count], 2) + LeagueSeason.getPlayerStat(players[count], 1);
                    break;
                case 3:
                    total += LeagueSeason.getPlayerStat(players[count], 2) + LeagueSeason.getPlayerStat(players[count], 0);
            }
        }

        if (count == 0) {
            count = 1;
        }

        // Example: a total of 30 over 4 players gives 2 * 30 / 4 = 15.
        int attack = 2 * total / count;
        // Halved for the user's team when the player in slot 0 is not position 0. Example: 15
        // becomes 7. The floor of 1 is applied after halving, so 1 halves to 0 and is raised back
        // to 1.
        if (isUserTeam() && LeagueSeason.getPlayerPosition(players[0]) != 0) {
            attack /= 2;
        }

        if (attack == 0) {
            attack = 1;
        }

        return attack;
    }

    public final int defenseRating() {
        int total = 0;

        int count;
        for (count = 0; count < (isUserTeam() ? 11 : size) && players[count] != -1; ++count) {
            // Position 0 counts stat 3 twice plus stat 2. Example: stats 2 and 3 of 4 and 5 give 4
            // + 10 = 14, and a player alone in the team gives 2 * 14 / 1 = 28. Unlike
            // attackRating, there is no halving.
            switch (LeagueSeason.getPlayerPosition(players[count])) {
                case 0:
                    total += LeagueSeason.getPlayerStat(players[count], 2) + 2 * LeagueSeason.getPlayerStat(players[count], 3);
                    break;
                case 1:
                    total += LeagueSeason.getPlayerStat(players[count], 2) + LeagueSeason.getPlayerStat(players[count], 3);
                    break;
                case 2:
                    total += LeagueSeason.getPlayerStat(players[count], 3);
                    break;
                case 3:
                    total += LeagueSeason.getPlayerStat(players[count], 3);
            }
        }

        if (count == 0) {
            count = 1;
        }

        int defense;
        if ((defense = 2 * total / count) == 0) {
            defense = 1;
        }

        return defense;
    }

    /**
     * After this call, every team compares equal in compareStanding, with all tallies at 0.
     */
    public final void resetStats() {
        points = 0;
        score = 0;
        goalsFor = 0;
        goalsAgainst = 0;
        played = 0;
        losses = 0;
        draws = 0;
        wins = 0;
        bonus = 0;

        // Only ownership and the match counters are cleared. Slots, size, name, form, attack
        // and defense stay as they are.
        for (int i = 0; i < size; i++) {
            LeagueSeason.setPair(players[i], (byte) 0);
        }

    }

    /**
     * Appends at size. If the team is full, or the user's team is offered a player who is
     * not recruitable, nothing changes.
     */
    public final void addSlot(int index) {
        if (size < 30) {
            if (isUserTeam()) {
                // Only the user's team asks LeagueSeason.addPlayer first. Other teams always take
                // the player.
                if (LeagueSeason.addPlayer(index)) {
                    players[size] = (short) index;
                    LeagueSeason.setPair((short) index, slot);
                    size++;
                }
            } else {
                players[size] = (short) index;
                LeagueSeason.setPair((short) index, slot);
                size++;
            }
        }
    }

    /**
     * Removes only the first match and shifts later entries left to keep players packed. With no
     * match, size is unchanged.
     */
    public final void removeSlot(int index) {
        // Scans all 30 slots rather than stopping at size. Example: {4, 7, 9, -1, ...} with index
        // 7 becomes {4, 9, -1, ...}, and size drops from 3 to 2.
        for (int i = 0; i < players.length; i++) {
            if (players[i] == index) {
                for (int j = i; j < 29; ++j) {
                    players[j] = players[j + 1];
                }

                // The last slot is cleared after the shift because its old value now also sits in
                // slot 28.
                players[29] = -1;
                --size;
                // Called for any team, whereas addSlot calls addPlayer only for the user's team.
                LeagueSeason.removePlayer(index);
                return;
            }
        }

    }
}
