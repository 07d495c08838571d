/**
 * A team of up to 30 units. Filled slots stay packed from index 0, so the loops below stop at the
 * first -1.
 */
public final class BattleUnit {

    public short[] slots; // unit ids in this team, -1 marks an empty slot
    public int[] rewards = new int[2];
    public String name;

    public byte rank;
    public byte ownerId;
    public short score;
    public byte actions;
    public short tier;

    public short penalty;
    public byte matchBattles;
    public byte matchDeaths;
    public byte matchKnockouts;
    public byte matchWins;

    public int[] counters = new int[4];
    public int[] limits = new int[4];

    public byte dirty;
    public short cost;
    public byte slotCount;

    /**
     * slotCount must be at most 30. Example: slotCount 3 and firstSlot 10 give slots 10, 11 and
     * 12, then -1 in the other 27.
     */
    public final void initialize(String name, int slotCount, int firstSlot, int cost) {
        this.name = name;
        this.cost = (short) cost;
        this.slotCount = (byte) slotCount;

        for (int i = 0; i < 30; i++) {
            if (i < slotCount) {
                slots[i] = (short) (i + firstSlot);
            } else {
                slots[i] = -1;
            }
        }

    }

    public final boolean isOwnedByPlayer() {

        // While spectating, no team counts as the player's, so the player-only rules in the stats
        // below do not apply.
        if (Game.instance.spectating) {
            return false;
        }

        if (this == Game.instance.player.team) {
            return true;
        }

        return false;

    }

    public BattleUnit() {
        name = null;
        cost = 0;
        slots = new short[30];
    }

    /**
     * Orders by tier first, then by score minus penalty, then by raw score. Returns 1, -1 or 0.
     */
    public final int compareRank(BattleUnit other) {
        int rank;
        int siraRaw = this.score - this.penalty;
        short siraLastik = other.score;
        short siraPolouLastiki = other.penalty;
        int siraLastiki = siraLastik - siraPolouLastiki;
        byte result;
        if (this.tier == other.tier) {
            if (siraRaw == siraLastiki) {
                if (score > siraLastik) {
                    result = 1;
                } else if (score < siraLastik) {
                    result = -1;
                } else {
                    result = 0;
                }

                rank = result;
            } else if (siraRaw > siraLastiki) {
                result = 1;
            } else if (siraRaw < siraLastiki) {
                result = -1;
            } else {
                result = 0;
            }

            rank = result;
        } else if (tier > other.tier) {
            rank = 1;
        } else {
           
            rank = -1;
        }

        return rank;
    }

    /**
     * Average unit rating, never below 1.
     */
    public final int computeRating() {

        int total = 0;

        int count;
        for (count = 0; count < slotCount && slots[count] != -1; ++count) {
            total += Units.getRating(slots[count]);
        }

        // An empty team divides by 1 instead of 0.
        if (count == 0) {
            count = 1;
        }

        // Example: 4 units totalling 200 with playerStats[0] = 20 give 200 - 10 + 20 = 210, so a
        // rating of 52.
        if (isOwnedByPlayer()) {
            total += -10 + Game.instance.playerStats[0] * count / 4;
        }

        int rating;
        if ((rating = total / count) == 0) {
            rating = 1;
        }

        return rating;
    }

    public final int computeAttack() {

        int total = 0;
        int count;
        // The player's team always scans up to 11 slots, not slotCount. Type 0 units add nothing
        // to attack but still count in the average.
        for (count = 0; count < (isOwnedByPlayer() ? (byte) 11 : slotCount) && slots[count] != -1; ++count) {
            switch (Units.getType(slots[count])) {
                case 1:
                    total += Units.getStat(slots[count], 2) + Units.getStat(slots[count], 1);
                    break;
                case 2:
                    total += Units.getStat(slots[count], 2) + Units.getStat(slots[count], 1);
                    break;
                case 3:
                    total += Units.getStat(slots[count], 2) + Units.getStat(slots[count], 0);
            }
        }

        if (count == 0) {
            count = 1;
        }

        // Example: a total of 30 over 4 units gives 2 * 30 / 4 = 15.
        int attack = 2 * total / count;
        if (isOwnedByPlayer() && Units.getType(slots[0]) != 0) {
            attack /= 2;
        }

        if (attack == 0) {
            attack = 1;
        }

        return attack;
    }

    public final int computeDefense() {
        int total = 0;

        int count;
        for (count = 0; count < (isOwnedByPlayer() ? (byte) 11 : slotCount) && slots[count] != -1; ++count) {
            switch (Units.getType(slots[count])) {
                case 0:
                    total += Units.getStat(slots[count], 2) + 2 * Units.getStat(slots[count], 3);
                    break;
                case 1:
                    total += Units.getStat(slots[count], 2) + Units.getStat(slots[count], 3);
                    break;
                case 2:
                    total += Units.getStat(slots[count], 3);
                    break;
                case 3:
                    total += Units.getStat(slots[count], 3);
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

    public final void reset() {
        tier = 0;
        actions = 0;
        score = 0;
        penalty = 0;
        matchBattles = 0;
        matchDeaths = 0;
        matchKnockouts = 0;
        matchWins = 0;
        dirty = 0;

        // Only ownership and the match counters are cleared. Slots, slotCount, name, rewards,
        // counters and limits stay as they are.
        for (int i = 0; i < slotCount; i++) {
            Units.setOwner(slots[i], 0);
        }

    }

    /**
     * Appends at slotCount. If the team is full, or the player's team is offered a unit that is
     * not recruitable, nothing changes.
     */
    public final void addSlot(int index) {
        if (slotCount < 30) {
            if (isOwnedByPlayer()) {
                if (Units.isRecruitable(index)) {
                    slots[slotCount] = (short) index;
                    Units.setOwner((short) index, ownerId);
                    slotCount++;
                }
            } else {
                slots[slotCount] = (short) index;
                Units.setOwner((short) index, ownerId);
                slotCount++;
            }
        }
    }

    /**
     * Removes only the first match and shifts later entries left to keep slots packed. With no
     * match, slotCount is unchanged.
     */
    public final void removeSlot(int index) {
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == index) {
                for (int j = i; j < 29; ++j) {
                    slots[j] = slots[j + 1];
                }

                slots[29] = -1;
                --slotCount;
                Units.releaseUnit(index);
                return;
            }
        }

    }
}
