/*
 * Normalises a territory code to an 11-character string and tests it against a set of user codes
 * by prefix.
 */
package com.jalvivia.yards.data;

import java.util.Set;

public class Oktmo {
    private String mValue;

    /**
     * String.valueOf drops any leading zero, which leaves such codes with 7 or 10 characters; the
     * string constructor pads them back.
     */
    Oktmo(long value) {
        this(String.valueOf(value));
    }

    /**
     * Pads by length. Eight characters get three trailing zeros, seven get a leading zero plus
     * three trailing, and ten get a leading zero, so "1234567" becomes "01234567000". Any other
     * length becomes eleven zeros, and a null value throws at length().
     */
    public Oktmo(String value) {
        int length = value.length();
        switch (length) {
            case 8:
                mValue = value + "000";
                break;
            case 7:
                mValue = "0" + value + "000";
                break;
            case 11:
                mValue = value;
                break;
            case 10:
                mValue = "0" + value;
                break;
            default:
                mValue = "00000000000";
        }
    }

    @Override
    public String toString() {
        return mValue;
    }

    @Override
    public int hashCode() {
        return mValue.hashCode();
    }

    // A user code matches when this code shares its prefix up to the last non-zero digit;
    // an all-zero user code matches everything.
    public boolean isInUserSet(Set<Oktmo> userSet) {

        outerLoop: for (Oktmo userOktmo : userSet) {
            int oktmoZeroWindowSize = 0;

            // Scans from the end. For the user code "01234000000" the last non-zero digit is at
            // index 4, so the window is 5 and only the first five characters must match.
            for (int i = 0; i < 11; i++) {
                if (userOktmo.mValue.charAt(10 - i) != '0') {
                    oktmoZeroWindowSize = 11 - i;
                    break;
                }
            }

            if (oktmoZeroWindowSize > 0) {
                for (int i = 0; i < oktmoZeroWindowSize; i++) {
                    if (userOktmo.mValue.charAt(i) == mValue.charAt(i)) {
                        if (i == oktmoZeroWindowSize - 1)
                            return true;
                    } else {
                        continue outerLoop;
                    }
                }
            } else {
                // This also applies to a user code that was built from an input of unexpected
                // length, since it became eleven zeros.
                return true;
            }
        }
        // Also the result for an empty set.
        return false;
    }
}
