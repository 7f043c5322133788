/*
 * Plain holder filled by ApiClient.getPointHistory; numbers it can't find stay 0, strings empty,
 * and histories stays null when the answer has no history array.
 */
package app.model;

import java.util.List;

/**
 * One answer of the point history: the balance (or, with a filter, the received or used total),
 * the points about to expire and the history rows.
 */
public class PointHistoryResult {
    public boolean success;
    public int point;
    public int expirePoint;
    public List<History> histories;

    public static class History {
        public String title;
        /** "G" for received points, "U" for used points. */
        public String type;
        public int point;
        /** Unix time in seconds. */
        public long created;
    }
}
