/*
 * Maps an amount of used traffic and a VPN state to a displayed speed, and to ranges for random
 * start and end values. Both lookups pick the first tier in a fixed table whose maxAmount is at
 * least the used amount. speedFor then declines linearly within that tier, and amounts beyond the
 * last tier fall back to fixed values.
 */
package com.dalvolin.husubao.ui.helper;

public class VpnSpeedPolicy {

    /**
     * The ordinal of each state selects a row in a tier's ratios, so the order of these constants
     * must match the row order.
     */
    public enum VpnState {
        VpnClosed, VpnOpened, SuperMode
    }

    /**
     * 取得当前网速
     * @param usedTotal 总共已使用流量（单位可以是字节、千字节、兆等等，但最主要是跟{@link SpeedLevelTable#maxAmount}所使用的单位匹配）
     * @param vpnState VPN的状态
     * @return 网速
     */
    public static int speedFor(int usedTotal, VpnState vpnState) {
        return SpeedLevelTable.speedFor(usedTotal, vpnState);
    }

    public static RandomRange speedRangeFor(int usedTotal) {
        return SpeedLevelTable.rangeFor(usedTotal);
    }

    /**
     * Holds two inclusive pairs of bounds; each next call draws a fresh value, so repeated calls
     * can differ.
     */
    public static class RandomRange {

        public final int minStart;

        public final int maxStart;

        public final int minEnd;

        public final int maxEnd;

        public RandomRange(int minStart, int maxStart, int minEnd, int maxEnd) {
            this.minStart = minStart;
            this.maxStart = maxStart;
            this.minEnd = minEnd;
            this.maxEnd = maxEnd;
        }

        /**
         * Returns min when max is not above it. Rounding makes both ends reachable, e.g. 61 and 70
         * give any value from 61 to 70.
         */
        private static int randomBetween(int min, int max) {
            int d = max - min;
            return (d > 0) ? min + (int)Math.round(d * Math.random()) : min;
        }

        public int nextStart() {
            return randomBetween(minStart, maxStart);
        }

        public int nextEnd() {
            return randomBetween(minEnd, maxEnd);
        }

        /**
         * Used for negative amounts and for amounts beyond the last tier.
         */
        public final static RandomRange DEFAULT = new RandomRange(50, 50, 46, 55);

    }

    /**
     * 描述网速档次的内部类
     */
    private static class SpeedLevelTable {

        private final int maxAmount;
        /**
         * One row per VpnState, each holding a top speed and the most it drops across the tier.
         */
        private final int[][] ratios;
        private final RandomRange range;

        private SpeedLevelTable(int maxAmount, int[][] ratios, RandomRange range) {
            this.maxAmount = maxAmount;
            this.ratios = ratios;
            this.range = range;
        }

        /**
         * Tiers must stay in ascending maxAmount order, since findLevel returns the first match
         * and each tier starts one above the previous maximum.
         */
        private static final SpeedLevelTable[] LEVELS = {
                new SpeedLevelTable(100, new int[][] { {80, 10}, {100, 10}, {100, 5} }, new RandomRange(61, 70, 61, 70)),
                new SpeedLevelTable(250, new int[][] { {80, 10}, {100, 10}, {100, 5}}, new RandomRange(61, 70, 61, 70)),
                new SpeedLevelTable(500, new int[][] { {70, 10}, {90, 10}, {100, 10}}, new RandomRange(61, 70, 61, 70)),
                new SpeedLevelTable(2000, new int[][] { {60, 10}, {80, 10}, {90, 10}}, new RandomRange(51, 60, 51, 60)),
                new SpeedLevelTable(8000, new int[][] { {50, 10}, {70, 10}, {80, 10}}, new RandomRange(50, 50, 46, 55)),
        };

        /**
         * 查找合适的{@link SpeedLevelTable}
         * @param usedTotal 以超过多少为条件
         * @return {@link #LEVELS} 的下标
         */
        private static int findLevel(int usedTotal) {
            // For example, 300 passes 100 and 250 and stops at index 2 (maxAmount 500).
            for (int i = 0, n = LEVELS.length; i < n; ++i) {
                if (usedTotal <= LEVELS[i].maxAmount) {
                    return i;
                }
            }
            return -1;
        }

        public static int speedFor(int usedTotal, VpnState vpnState) {
            // Negative amounts give 0 whatever the state.
            if (usedTotal < 0) {
                return 0;
            }
            int level = findLevel(usedTotal);
            // Amounts above the last tier's maxAmount of 8000 land here.
            if (level < 0) {
                switch (vpnState) {
                    case VpnOpened:
                        return 55;
                    case SuperMode:
                        return 60;
                    default:
                        return 40;
                }
            }
            SpeedLevelTable slt = LEVELS[level];
            int min;
            if (level == 0) {
                min = 0;
            } else {
                // For level 2, min is 251, so that tier spans 251 to 500 and range is 249.
                min = LEVELS[level - 1].maxAmount + 1;
            }
            int range = slt.maxAmount - min;
            int[] ratio = slt.ratios[vpnState.ordinal()];
            int maxSpeed = ratio[0];
            int minusSpeed = ratio[1];
            // Example: usedTotal 50 with VpnClosed picks level 0, range 100 and row {80, 10}. The
            // offset is 10*(50-0)/100 = 5, so the speed is 75.
            int offset = minusSpeed * (usedTotal - min) / range;
            // At a tier's maxAmount the offset equals the full drop; for example, 500 with
            // VpnClosed gives 70 - 10 = 60.
            return maxSpeed - offset;
        }

        public static RandomRange rangeFor(int usedTotal) {
            if (usedTotal < 0) {
                return RandomRange.DEFAULT;
            }
            int level = findLevel(usedTotal);
            if (level < 0) {
                return RandomRange.DEFAULT;
            }
            return LEVELS[level].range;
        }

    }

}
