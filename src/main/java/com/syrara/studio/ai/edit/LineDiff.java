/*
 * Counts the lines a proposed change adds and removes. The common head and tail are trimmed
 * first, so a small edit to a long file compares only the few lines in between; those are
 * compared with Myers' greedy shortest-edit search, whose cost grows with the number of changed
 * lines rather than with the product of both lengths.
 */
package com.syrara.studio.ai.edit;

import java.util.List;

/** Line-based counts of a change, shown as "+added -removed". */
public final class LineDiff {

    /** Lines only in the new text, and lines only in the old one. */
    public record Stats(int added, int removed) {}

    private LineDiff() {}

    /** How many lines {@code after} adds to and removes from {@code before}. */
    public static Stats stats(String before, String after) {
        List<String> a = lines(before);
        List<String> b = lines(after);
        int head = 0;
        int max = Math.min(a.size(), b.size());
        while (head < max && a.get(head).equals(b.get(head))) {
            head++;
        }
        int tail = 0;
        while (tail < max - head && a.get(a.size() - 1 - tail).equals(b.get(b.size() - 1 - tail))) {
            tail++;
        }
        a = a.subList(head, a.size() - tail);
        b = b.subList(head, b.size() - tail);
        // Every line outside the longest common subsequence is either removed or added, and the
        // edit distance d counts both, so the common part is (n + m - d) / 2.
        int common = (a.size() + b.size() - distance(a, b)) / 2;
        return new Stats(b.size() - common, a.size() - common);
    }

    /** Lines in {@code text}: "" has none, and a final line break does not start another. */
    public static int lineCount(String text) {
        return text == null ? 0 : (int) text.lines().count();
    }

    private static List<String> lines(String text) {
        return text == null ? List.of() : text.lines().toList();
    }

    /** Fewest line insertions plus deletions turning a into b. */
    private static int distance(List<String> a, List<String> b) {
        int n = a.size();
        int m = b.size();
        if (n == 0 || m == 0) {
            return n + m;
        }
        int offset = n + m;
        // v[k + offset] is the furthest x reached on diagonal k = x - y.
        int[] v = new int[2 * offset + 2];
        for (int d = 0; d <= n + m; d++) {
            for (int k = -d; k <= d; k += 2) {
                int x = k == -d || k != d && v[k - 1 + offset] < v[k + 1 + offset]
                        ? v[k + 1 + offset]
                        : v[k - 1 + offset] + 1;
                int y = x - k;
                while (x < n && y < m && a.get(x).equals(b.get(y))) {
                    x++;
                    y++;
                }
                v[k + offset] = x;
                if (x >= n && y >= m) {
                    return d;
                }
            }
        }
        return n + m;
    }
}
