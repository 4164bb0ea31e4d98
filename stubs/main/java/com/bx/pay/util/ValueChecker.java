// Stand-in for the BX billing SDK's value checker.
package com.bx.pay.util;

public class ValueChecker {
    public static boolean isEmpty(Object value) {
        return value == null || value.toString().trim().length() == 0;
    }
}
