/**
 * Derives a fixed-point rate from progress samples, moves a level up and down
 * across twelve rate thresholds and accumulates bonus points while a level is held.
 */
final class RateController {
    /**
     * Most recent rate, in the 16.16 form stated in update. It is replaced on an update that sees
     * progress and otherwise can only be lowered, by the cap taken from clock and mark.
     */
    int rate;
    /**
     * The delivered value at the last update that saw progress; update measures each new gap from
     * here.
     */
    long mark;
    long clock;
    /**
     * Elapsed time summed while the level is neither climbing nor held. A drop needs it to exceed
     * the decay limit for the current level, and a drop clears it.
     */
    long idleTime;
    /**
     * Counts addSample calls; update derives a rate only once this exceeds one, so the first
     * sample only seeds mark.
     */
    int sampleCount;
    /**
     * Current level, from 0 to 12: it rises only while below 12 and falls only while above 0.
     */
    int level;
    /**
     * Progress updates seen at the current level; cleared whenever the level changes.
     */
    int streak;
    /**
     * Group of the previous update, computed as (level - 1) >> 2: levels 1 to 4 give 0, 5 to 8
     * give 1, 9 to 12 give 2, and level 0 gives -1.
     */
    int phase;
    long delivered;
    int lastGroup;
    int accumulated;
    int scale;
    int threshold;
    int midThreshold;
    int ceiling;
    int limit;
    long holdTime;
    /**
     * Rate needed to climb from level k to k + 1, read as thresholds[level]. Update raises entries
     * in place on each drop, and only reset with a known preset loads them again.
     */
    int[] thresholds = new int[12];
    /**
     * streakLimits[level - 1] is how many progress updates must be seen at a level before a
     * qualifying rate may climb from it; level 0 climbs at once.
     */
    int[] streakLimits = new int[12];
    /**
     * While the rate still meets the current level's own threshold, the streak may grow only up to
     * holdLimits[level - 1]; once it reaches that, the update falls into the idle and drop branch.
     */
    int[] holdLimits = new int[12];
    /**
     * Added to thresholds[k] for the new level and every level above it on each drop, so each lost
     * level makes the climb back harder.
     */
    int[] thresholdSteps = new int[12];
    /**
     * decayLimits[level - 1] is the idle time that must be exceeded before the level drops by one.
     */
    int[] decayLimits = new int[12];
    /**
     * Base points per progress update, indexed by level - 1 and reduced by scale for each level
     * the rate sits away from the current one.
     */
    int[] gainTable = new int[12];
    /**
     * Elapsed time a group's counter must reach to pay that group's bonus; one entry per group of
     * four levels.
     */
    long[] groupThresholds = new long[3];
    int[] bonuses = new int[4];
    /**
     * Elapsed time spent in each group since its last bonus; all three are cleared whenever the
     * group changes.
     */
    long[] groupCounters = new long[3];

    /**
     * Keeps only the latest value, overwriting the previous one, so callers pass a running total
     * rather than an increment; each call also counts one sample.
     */
    final void addSample(long value) {
        delivered = value;
        ++sampleCount;
    }

    /**
     * Clears the sampling and level state, then loads every table and scalar for presets 1 to 3.
     * Any other preset value leaves the tables as they were, including thresholds already raised
     * by drops. The streak is not cleared here.
     */
    final void reset(byte preset) {
        level = 0;
        mark = 0L;
        delivered = 0L;
        sampleCount = 0;
        idleTime = 0L;
        rate = 0;
        switch (preset) {
            case 1:
                thresholds[0] = 131072;
                thresholds[1] = 137625;
                thresholds[2] = 163840;
                thresholds[3] = 196608;
                thresholds[4] = 262144;
                thresholds[5] = 294912;
                thresholds[6] = 327680;
                thresholds[7] = 360448;
                thresholds[8] = 393216;
                thresholds[9] = 412876;
                thresholds[10] = 393216;
                thresholds[11] = 425984;
                streakLimits[0] = 4;
                streakLimits[1] = 4;
                streakLimits[2] = 4;
                streakLimits[3] = 5;
                streakLimits[4] = 5;
                streakLimits[5] = 6;
                streakLimits[6] = 6;
                streakLimits[7] = 6;
                streakLimits[8] = 7;
                streakLimits[9] = 7;
                streakLimits[10] = 7;
                streakLimits[11] = 8;
                holdLimits[0] = 5;
                holdLimits[1] = 5;
                holdLimits[2] = 6;
                holdLimits[3] = 6;
                holdLimits[4] = 7;
                holdLimits[5] = 7;
                holdLimits[6] = 8;
                holdLimits[7] = 9;
                holdLimits[8] = 14;
                holdLimits[9] = 16;
                holdLimits[10] = 14;
                holdLimits[11] = 12;
                thresholdSteps[0] = 19660;
                thresholdSteps[1] = 19660;
                thresholdSteps[2] = 19660;
                thresholdSteps[3] = 13107;
                thresholdSteps[4] = 13107;
                thresholdSteps[5] = 13107;
                thresholdSteps[6] = 11796;
                thresholdSteps[7] = 9830;
                thresholdSteps[8] = 7208;
                thresholdSteps[9] = 8519;
                thresholdSteps[10] = 9830;
                thresholdSteps[11] = 9830;
                decayLimits[0] = 39976;
                decayLimits[1] = 39976;
                decayLimits[2] = 36044;
                decayLimits[3] = 29491;
                decayLimits[4] = 22937;
                decayLimits[5] = 21626;
                decayLimits[6] = 18350;
                decayLimits[7] = 13762;
                decayLimits[8] = 12451;
                decayLimits[9] = 11468;
                decayLimits[10] = 9830;
                decayLimits[11] = 9830;
                groupThresholds[0] = 983040L;
                groupThresholds[1] = 1310720L;
                groupThresholds[2] = 1638400L;
                bonuses[0] = 100;
                bonuses[1] = 200;
                bonuses[2] = 300;
                bonuses[3] = 0;
                gainTable[0] = 1;
                gainTable[1] = 1;
                gainTable[2] = 2;
                gainTable[3] = 3;
                gainTable[4] = 5;
                gainTable[5] = 6;
                gainTable[6] = 7;
                gainTable[7] = 8;
                gainTable[8] = 11;
                gainTable[9] = 13;
                gainTable[10] = 17;
                gainTable[11] = 23;
                scale = 1;
                threshold = 1000;
                midThreshold = 2000;
                ceiling = 3000;
                limit = 4000;
                break;
            case 2:
                thresholds[0] = 131072;
                thresholds[1] = 137625;
                thresholds[2] = 163840;
                thresholds[3] = 196608;
                thresholds[4] = 262144;
                thresholds[5] = 294912;
                thresholds[6] = 327680;
                thresholds[7] = 360448;
                thresholds[8] = 393216;
                thresholds[9] = 412876;
                thresholds[10] = 393216;
                thresholds[11] = 425984;
                streakLimits[0] = 4;
                streakLimits[1] = 4;
                streakLimits[2] = 5;
                streakLimits[3] = 5;
                streakLimits[4] = 6;
                streakLimits[5] = 6;
                streakLimits[6] = 6;
                streakLimits[7] = 7;
                streakLimits[8] = 7;
                streakLimits[9] = 8;
                streakLimits[10] = 8;
                streakLimits[11] = 9;
                holdLimits[0] = 5;
                holdLimits[1] = 5;
                holdLimits[2] = 6;
                holdLimits[3] = 6;
                holdLimits[4] = 7;
                holdLimits[5] = 7;
                holdLimits[6] = 8;
                holdLimits[7] = 9;
                holdLimits[8] = 14;
                holdLimits[9] = 16;
                holdLimits[10] = 14;
                holdLimits[11] = 12;
                thresholdSteps[0] = 3276;
                thresholdSteps[1] = 3276;
                thresholdSteps[2] = 3276;
                thresholdSteps[3] = 3276;
                thresholdSteps[4] = 6553;
                thresholdSteps[5] = 13107;
                thresholdSteps[6] = 19660;
                thresholdSteps[7] = 19660;
                thresholdSteps[8] = 26214;
                thresholdSteps[9] = 32768;
                thresholdSteps[10] = 32768;
                thresholdSteps[11] = 32768;
                decayLimits[0] = 39976;
                decayLimits[1] = 39976;
                decayLimits[2] = 36044;
                decayLimits[3] = 29491;
                decayLimits[4] = 22937;
                decayLimits[5] = 21626;
                decayLimits[6] = 18350;
                decayLimits[7] = 13762;
                decayLimits[8] = 12451;
                decayLimits[9] = 11468;
                decayLimits[10] = 9830;
                decayLimits[11] = 9830;
                groupThresholds[0] = 655360L;
                groupThresholds[1] = 1310720L;
                groupThresholds[2] = 1966080L;
                bonuses[0] = 100;
                bonuses[1] = 200;
                bonuses[2] = 500;
                bonuses[3] = 0;
                gainTable[0] = 13;
                gainTable[1] = 15;
                gainTable[2] = 18;
                gainTable[3] = 22;
                gainTable[4] = 26;
                gainTable[5] = 32;
                gainTable[6] = 38;
                gainTable[7] = 48;
                gainTable[8] = 60;
                gainTable[9] = 85;
                gainTable[10] = 115;
                gainTable[11] = 135;
                scale = 5;
                threshold = 1000;
                midThreshold = 1700;
                ceiling = 2500;
                limit = 3000;
                break;
            case 3:
                thresholds[0] = 131072;
                thresholds[1] = 137625;
                thresholds[2] = 163840;
                thresholds[3] = 196608;
                thresholds[4] = 262144;
                thresholds[5] = 294912;
                thresholds[6] = 327680;
                thresholds[7] = 360448;
                thresholds[8] = 393216;
                thresholds[9] = 412876;
                thresholds[10] = 393216;
                thresholds[11] = 425984;
                streakLimits[0] = 1;
                streakLimits[1] = 1;
                streakLimits[2] = 2;
                streakLimits[3] = 2;
                streakLimits[4] = 3;
                streakLimits[5] = 3;
                streakLimits[6] = 3;
                streakLimits[7] = 4;
                streakLimits[8] = 4;
                streakLimits[9] = 5;
                streakLimits[10] = 5;
                streakLimits[11] = 6;
                holdLimits[0] = 2;
                holdLimits[1] = 2;
                holdLimits[2] = 3;
                holdLimits[3] = 3;
                holdLimits[4] = 4;
                holdLimits[5] = 4;
                holdLimits[6] = 5;
                holdLimits[7] = 6;
                holdLimits[8] = 11;
                holdLimits[9] = 14;
                holdLimits[10] = 11;
                holdLimits[11] = 9;
                thresholdSteps[0] = 3276;
                thresholdSteps[1] = 3276;
                thresholdSteps[2] = 3276;
                thresholdSteps[3] = 3276;
                thresholdSteps[4] = 6553;
                thresholdSteps[5] = 6553;
                thresholdSteps[6] = 6553;
                thresholdSteps[7] = 6553;
                thresholdSteps[8] = 6553;
                thresholdSteps[9] = 6553;
                thresholdSteps[10] = 6553;
                thresholdSteps[11] = 6553;
                decayLimits[0] = 39976;
                decayLimits[1] = 39976;
                decayLimits[2] = 36044;
                decayLimits[3] = 29491;
                decayLimits[4] = 22937;
                decayLimits[5] = 21626;
                decayLimits[6] = 18350;
                decayLimits[7] = 13762;
                decayLimits[8] = 12451;
                decayLimits[9] = 11468;
                decayLimits[10] = 9830;
                decayLimits[11] = 8519;
                groupThresholds[0] = 655360L;
                groupThresholds[1] = 1310720L;
                groupThresholds[2] = 1966080L;
                bonuses[0] = 100;
                bonuses[1] = 200;
                bonuses[2] = 500;
                bonuses[3] = 0;
                gainTable[0] = 1;
                gainTable[1] = 1;
                gainTable[2] = 2;
                gainTable[3] = 3;
                gainTable[4] = 5;
                gainTable[5] = 6;
                gainTable[6] = 7;
                gainTable[7] = 8;
                gainTable[8] = 11;
                gainTable[9] = 13;
                gainTable[10] = 17;
                gainTable[11] = 23;
                scale = 5;
                threshold = 1000;
                midThreshold = 1900;
                ceiling = 2700;
                limit = 3300;
        }
        // Group state is cleared after the switch, whatever preset was given; phase 0 matches
        // levels 1 to 4.
        phase = 0;
        groupCounters[0] = 0L;
        groupCounters[1] = 0L;
        groupCounters[2] = 0L;
        holdTime = 0L;
        lastGroup = 0;
        accumulated = 0;
    }

    /**
     * Runs one step: derives the rate from the latest sample, moves the level by at most one, then
     * pays group bonuses and per-progress gains and counts the hold timer down. Call it after
     * addSample; the same elapsed value feeds idleTime, the group counter and holdTime.
     */
    final void update(int elapsed) {
        boolean advanced = false;
        if (sampleCount > 1) {
            // rate is a 16.16 fixed-point value derived from the distance between samples
            if (delivered > mark) {
                rate = FixedMath.div(65536, (int) (delivered - mark));
                // Mark moves forward only here, so the next gap is measured from this sample.
                mark = delivered;
                // advanced marks an update that saw new progress; streaks and gains advance only on
                // such updates.
                advanced = true;
            } else {
                long sinceMark = clock - mark;
                // Without progress, the rate is capped by the value derived from the time between
                // mark and clock, and the min keeps it from rising.
                rate = Math.min(rate, FixedMath.div(65536, (int) sinceMark));
            }
            // Indexes the per-level tables for the current level. It is -1 at level 0, and each
            // branch below checks for that before using it.
            int i = level - 1;
            // Climb branch: the rate meets the next level's threshold. Example: at level 3 with a
            // rate of at least thresholds[3], the level becomes 4 once streak has reached
            // streakLimits[2]; until then each progress update adds one to streak.
            if (level < 12 && rate >= thresholds[level]) {
                if ((i >= 0 && streak >= streakLimits[i]) || i < 0) {
                    if (level < 12) {
                        level++;
                        streak = 0;
                    }
                } else if (advanced) {
                    streak++;
                }
            } else if (i >= 0 && rate >= thresholds[i] && streak < holdLimits[i]) {
                if (advanced) {
                    streak++;
                }
            } else if (level > 0) {
                // Drop branch, reached when neither climbing nor holding. Elapsed time piles into
                // idleTime until it exceeds decayLimits[i]. Then the level falls by one and the
                // thresholds from the new level up each rise by their step. Example: a drop from 3
                // to 2 raises thresholds[2] through thresholds[11].
                if (idleTime > decayLimits[i]) {
                    level--;
                    streak = 0;
                    int k = level;
                    while (k < 12) {
                        thresholds[k] += thresholdSteps[k];
                        k += 1;
                    }
                    idleTime = 0L;
                } else {
                    idleTime += elapsed;
                }
            }
        } else if (delivered > mark) {
            // Before a second sample there is no gap to measure, so mark only follows the
            // delivered value forward.
            mark = delivered;
        }
        int i1;
        // Entering a different group clears all three counters, so at most the current group's
        // counter is non-zero. A bonus therefore needs time spent continuously within one group.
        // Example: going from level 4 to 5 changes the group from 0 to 1.
        if ((i1 = (level - 1) >> 2) != phase) {
            groupCounters[0] = 0L;
            groupCounters[1] = 0L;
            groupCounters[2] = 0L;
        }
        phase = i1;
        // Level 0 has group -1 and is skipped, so that index is never used.
        if (level > 0) {
            groupCounters[i1] = groupCounters[i1] + elapsed;
            int l;
            for (l = 0; l < 3; l = l + 1) {
                // When a counter reaches its threshold and the bonus is non-zero, the bonus is
                // added, the counter restarts from 0, holdTime is set to 65536 and lastGroup
                // records the group. Example: under preset 1, group 0 pays 100 once its counter
                // reaches 983040.
                if (groupCounters[l] >= groupThresholds[l] && bonuses[l] > 0) {
                    accumulated = accumulated + bonuses[l];
                    groupCounters[l] = 0L;
                    holdTime = 65536L;
                    lastGroup = l;
                }
            }
            // Per-progress gain: i1 becomes the count of leading thresholds the rate meets,
            // stopping at the first one it misses. Example, preset 2 at level 4: gainTable[3] is
            // 22. If the rate meets thresholds 0 to 5, i1 is 6 and the distance is 2, so 22 - 5 *
            // 2 = 12 points are added. The floor at 0 means a large distance never subtracts
            // points.
            if (advanced) {
                i1 = 0;
                for (l = 0; l < 12 && rate >= thresholds[l]; l++) {
                    i1 = l + 1;
                }
                l = Math.abs(level - i1);
                accumulated += Math.max(gainTable[level - 1] - (scale * l), 0);
            }
        }
        // Counts down by elapsed after a bonus. It can go below 0 for one update and is set back
        // to 0 on the next.
        if (holdTime > 0L) {
            holdTime = holdTime - elapsed;
        } else {
            holdTime = 0L;
        }
    }
}
