/*
 * Predicate used with removeIf to prune a map from string keys to millisecond timestamps, measured
 * against the cutoff given at construction.
 */
package app.helpers;

import java.util.Map;
import java.util.function.Predicate;

// Matches map entries whose timestamp is more than six hours before the given time.
public final class ExpiredEntryFilter implements Predicate<Map.Entry<String, Long>> {
        public final long cutoff;

        public ExpiredEntryFilter(long cutoff) {
                this.cutoff = cutoff;
        }

        @Override
        public final boolean test(Map.Entry<String, Long> e) {
                // The comparison is strict: an entry seen exactly 21600000 ms before the cutoff is
                // kept, and one seen 21600001 ms before is removed. Values must be non-null, or the
                // unboxing throws.
                return cutoff - e.getValue() > 21600000L;
        }
}
