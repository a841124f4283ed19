/*
 * Runs a sixth-order IIR filter, using the numerator and denominator coefficient arrays, over the
 * first length samples of x and returns the RMS of the filtered output. The filter keeps its delay
 * state in z, one column per sample.
 */
package com.zenrelix.voicerecorder.util;

public class AWeighting {

    public static final double numerator[] = {
            0.2557411252042577,
            -0.5114822504085157,
            -0.2557411252042583,
            1.02296450081703,
            -0.2557411252042583,
            -0.5114822504085157,
            0.2557411252042577
    };

    public static final double denominator[] = {
            1.0,
            -4.019576181115831,
            6.189406442920689,
            -4.453198903544114,
            1.420842949621872,
            -0.14182547383030505,
            0.004351177233494978
    };

    /**
     * Needs length >= 1 and x.length >= length; with length 0 the result is 0.0/0, which is NaN.
     * denominator[0] must stay 1.0, since no step divides by it.
     */
    public static double filterRms(double[] x, int length) {
        // Instantiate variables
        double sumSquare = 0;
        int n = 0;
        int dataLength = Math.max(denominator.length, numerator.length);
        int filterOrder = dataLength-1;
        double[] y = new double[length];
        double[][] z = new double[dataLength-1][length];

        // Filter's algorithm of y[n] in control form
        for (n=0; n < length; n++) {
            // For n == 0 every state term is taken as 0, so y[0] = numerator[0] * x[0].
            y[n] = numerator[0] * x[n] + (n==0 ? 0.0 : z[0][n-1]);
             z[0][n]  = numerator[1] * x[n] + (n==0 ? 0.0 : z[1][n-1]) -
                     denominator[1] * x[n];

             for (int k=0; k < dataLength-2; k++) {
                 z[k][n] = numerator[k + 1] * x[n] +  (n==0 ? 0.0 : z[k+1][n-1]) -
                         denominator[k + 1] * y[n];
             }
             z[dataLength-2][n] =  numerator[filterOrder] * x[n] - denominator[filterOrder] * y[n];

             sumSquare += y[n]*y[n];
        }
        return Math.sqrt(sumSquare/length);
     }
}
