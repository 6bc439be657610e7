/*
 * Validates a VIN and returns a Result holding one of four status codes and a message, stopping at
 * the first failure it finds. Length is checked before characters. Each character's value is
 * weighted by its position, and the weighted sum modulo 11 must equal the ninth character.
 */
package com.calvirix.driverlog.utils;

/**
 * Checks a vehicle identification number: 17 characters, no I, O or Q, and the check digit in
 * position 9.
 */
public class VIN {

    public static final int VALID = 0;
    public static final int WRONG_LENGTH = 1;
    public static final int WRONG_CHARACTER = 2;
    public static final int WRONG_CHECK_DIGIT = 3;

    /**
     * One weight for each position from 0 to 16; the loop multiplies each character's value by the
     * weight at its index.
     */
    private static final int[] WEIGHTS = {8, 7, 6, 5, 4, 3, 2, 10, 0, 9, 8, 7, 6, 5, 4, 3, 2};
    private static final String LETTERS = "ABCDEFGHJKLMNPRSTUVWXYZ";
    /**
     * Parallel to LETTERS: a letter's value is the entry at that letter's index in LETTERS.
     */
    private static final int[] LETTER_VALUES = {1, 2, 3, 4, 5, 6, 7, 8, 1, 2, 3, 4, 5, 7, 9, 2, 3, 4, 5, 6, 7, 8, 9};

    public static class Result {
        public int status;
        public String message;

        Result(int status, String message) {
            this.status = status;
            this.message = message;
        }
    }

    public static Result isValid(String vin) {
        // Null also fails as WRONG_LENGTH, and length is measured after trimming, so surrounding
        // spaces pass.
        if (vin == null || vin.trim().length() != 17) {
            return new Result(WRONG_LENGTH, "VIN must be 17 characters");
        }
        // Upper-casing lets lower-case letters match LETTERS.
        String v = vin.trim().toUpperCase();
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            char c = v.charAt(i);
            int value;
            if (c >= '0' && c <= '9') {
                value = c - '0';
            } else {
                int index = LETTERS.indexOf(c);
                if (index < 0) {
                    return new Result(WRONG_CHARACTER, "VIN has an invalid character: " + c);
                }
                value = LETTER_VALUES[index];
            }
            sum += value * WEIGHTS[i];
        }
        int check = sum % 11;
        // A remainder of 10 is written as X: a sum of 32 gives 32 % 11 = 10 and needs X, while 25
        // gives 3 and needs '3'.
        char expected = check == 10 ? 'X' : (char) ('0' + check);
        if (v.charAt(8) != expected) {
            return new Result(WRONG_CHECK_DIGIT, "VIN check digit does not match");
        }
        return new Result(VALID, "");
    }
}
