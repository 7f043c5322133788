package badge;

import android.content.Context;

/**
 * Keeps the unread count that the launcher icon shows.
 */
public class BadgeCounter {
    /**
     * Stores count under "count" in the private "badge" preferences, overwriting the old value.
     * apply writes in the background.
     */
    public static void setCount(Context context, int count) {
        context.getSharedPreferences("badge", Context.MODE_PRIVATE).edit().putInt("count", count).apply();
    }
}
