/*
 * Predicate used with removeIf to prune a map from string keys to millisecond timestamps, measured
 * against the time given at construction.
 */
package app.helpers;

import java.util.Map;
import java.util.function.Predicate;

// Matches map entries whose timestamp is more than six hours before the given time.
public final class ExpiredEntryFilter implements Predicate<Map.Entry<String, Long>> {
        public final long now;

        public ExpiredEntryFilter(long now) {
                this.now = now;
        }

        @Override
        public final boolean test(Map.Entry<String, Long> e) {
                // The comparison is strict: an entry seen exactly 21600000 ms before now is
                // kept, and one seen 21600001 ms before is removed. Values must be non-null, or the
                // unboxing throws.
                return now - e.getValue() > 21600000L;
        }
}
