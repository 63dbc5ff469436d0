/*
 * Builds check outcomes through three factories: flag sets a VL, pass keeps only evidence, and
 * insufficient stores the have/need counts.
 */
package calridor.detect;

/** Result of evaluating one check against the current sliding window. */
public record CheckResult(boolean flagged, double vl, String evidence, int sampleSize, int minRequired) {
    public static CheckResult flag(double vl, String evidence) {
        return new CheckResult(true, vl, evidence, 0, 0);
    }
    public static CheckResult pass(String evidence) {
        return new CheckResult(false, 0, evidence, 0, 0);
    }
    public static CheckResult insufficient(int have, int need) {
        // For example, insufficient(3, 10) gives evidence "insufficient data (3/10)", unflagged.
        return new CheckResult(false, 0, "insufficient data (" + have + "/" + need + ")", have, need);
    }
}
