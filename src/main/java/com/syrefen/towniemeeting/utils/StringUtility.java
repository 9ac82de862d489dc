package com.syrefen.towniemeeting.utils;

/**
 * String helpers.
 */
public class StringUtility {

    /**
     * Counts the non-overlapping occurrences of sub in str, e.g. "aaa" holds "aa" once. A null or
     * empty string or sub gives 0.
     */
    public static int countMatches(String str, String sub) {
        if (str == null || str.isEmpty() || sub == null || sub.isEmpty()) {
            return 0;
        }

        int count = 0;
        int index = str.indexOf(sub);
        while (index != -1) {
            count++;
            index = str.indexOf(sub, index + sub.length());
        }
        return count;
    }
}
