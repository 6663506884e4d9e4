/*
 * Clamps floats and converts an android.graphics.Matrix to and from a text form of nine
 * space-separated numbers. One shared nine-float buffer serves both conversions and is guarded by
 * synchronizing on it.
 */
package com.brilaria.nav.ges.util;

import android.graphics.Matrix;
import android.util.Log;

import java.util.Locale;
import java.util.Scanner;

public class MathUtils {
    /**
     * Nine numbers separated by single spaces, each with an optional minus, digits and an optional
     * fraction; exponents, a leading plus, a leading dot or extra whitespace fail.
     */
    private static final String MAT_REGEX = "-?\\d+(\\.\\d*)? -?\\d+(\\.\\d*)? -?\\d+(\\.\\d*)? -?\\d+(\\.\\d*)? -?\\d+(\\.\\d*)?"
            + " -?\\d+(\\.\\d*)? -?\\d+(\\.\\d*)? -?\\d+(\\.\\d*)? -?\\d+(\\.\\d*)?";
    private static final float[] matValues = new float[9];

    public static float clamp(float in, float min, float max) {
        if(min > max) {
            throw new IllegalArgumentException("min > max");
        }

        // Example: clamp(5, 0, 3) gives 3, clamp(-1, 0, 3) gives 0, and equal bounds return that
        // bound.
        return Math.max(min, Math.min(in, max));
    }

    public static String matrixToString(Matrix m) {
        StringBuilder sb = new StringBuilder();

        // The buffer is static and shared with stringToMatrix, so each use holds its lock while
        // filling and reading it.
        synchronized (matValues) {
            m.getValues(matValues);

            for (int i = 0; i < 9; i++) {
                // fixed locale so the decimal point matches MAT_REGEX
                sb.append(String.format(Locale.US, "%.4f", matValues[i]));
                sb.append(" ");
            }
        }

        // Trimming drops the trailing space, so the output passes MAT_REGEX and round-trips
        // through stringToMatrix at four-decimal precision.
        return sb.toString().trim();
    }

    public static Matrix stringToMatrix(String s) {
        if(!s.matches(MAT_REGEX)) {
            Log.w("Matrix", s);
            throw new IllegalArgumentException("string does not look like a matrix");
        }

        Scanner scan = new Scanner(s);
        // The US locale makes Scanner expect a dot as the decimal separator, matching the regex
        // check.
        scan.useLocale(Locale.US);
        Matrix m = new Matrix();

        synchronized (matValues) {
            for (int i = 0; i < 9; i++) {
                matValues[i] = scan.nextFloat();
            }

            m.setValues(matValues);
        }

        return m;
    }
}
