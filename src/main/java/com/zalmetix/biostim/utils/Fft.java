/*
 * Computes an in-place iterative radix-2 FFT: a bit-reversal permutation, then butterfly passes of
 * size 2, 4 and so on up to the array length, which comes from re rather than from n.
 */
package com.zalmetix.biostim.utils;

/** FFT radix 2 en place. */
public abstract class Fft {
	public static int n = 512;

	public static void resetSize(int size) {
		n = size;
	}

	/** Transforme (re, im), de longueur n puissance de 2, en place. */
	public static void fft(double[] re, double[] im) {
		int len = re.length;
		// permutation par inversion des bits
		for (int i = 1, j = 0; i < len; i++) {
			// Advances j in bit-reversed order: for length 8, i=1 gives j=4 and i=2 gives j=2;
			// swapping only when i<j exchanges each pair once.
			int bit = len >> 1;
			for (; (j & bit) != 0; bit >>= 1) j ^= bit;
			j ^= bit;
			if (i < j) {
				double t = re[i]; re[i] = re[j]; re[j] = t;
				t = im[i]; im[i] = im[j]; im[j] = t;
			}
		}
		for (int size = 2; size <= len; size <<= 1) {
			double angle = -2 * Math.PI / size;
			for (int debut = 0; debut < len; debut += size) {
				for (int k = 0; k < size / 2; k++) {
					double wr = Math.cos(angle * k), wi = Math.sin(angle * k);
					int a = debut + k, b = a + size / 2;
					double xr = re[b] * wr - im[b] * wi, xi = re[b] * wi + im[b] * wr;
					re[b] = re[a] - xr; im[b] = im[a] - xi;
					re[a] += xr; im[a] += xi;
				}
			}
		}
	}
}
