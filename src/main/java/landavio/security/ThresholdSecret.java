package landavio.security;

import java.util.NoSuchElementException;
import java.util.Random;
import java.util.StringTokenizer;

import landavio.util.Base64;

/**
 * Provides Shamir secret splitting. An alternate interpolate method allows
 * specification of indices into the original set of points:
 *
 * ThresholdSecret.interpolate(String shares[], String answers[],
 *     int sampleIndices[])
 *
 * Using that method, an arbitrarily large number of secret shares can
 * be used to construct an arbitrary number of coordinates.
 */
public class ThresholdSecret {
	/**
	 * Prime number used to maintain field properties.
	 */
	private static final int prime_modulus = 131071;

	/**
	 * The prime modulus as a long.
	 */
	private static final long prime_modulus_l = prime_modulus;

	static {
		// Do a handful of sanity checks before we run any code that depends
		// on the algorithms working properly:
		checkKATs();
	}

	/**
	 * Computes points using a fixed threshold and random generator.
	 *
	 * @param secret
	 *        Secret to divide among the recipients. Must be evenly
	 *        divisible by 2 for now.
	 * @param threshold
	 *        Number of points required for recovery.
	 * @param identifiers
	 *        Strings which uniquely identify recipients.
	 * @param rng
	 *        The seeded random number generator to generate coordinates.
	 * @return Coordinates in format suitable for transmission and
	 * 		re-construction by interpolate.
	 */
	public static String [] computeCoordinates(byte [] secret,
			int threshold, String [] identifiers, Random rng)
			throws IllegalArgumentException {
		int numberOfCoordinates = identifiers.length;
		if(numberOfCoordinates < threshold) {
			throw new IllegalArgumentException(
					"Invalid threshold setting. Perhaps you really want to " +
					"reuse a secret polynomial (see alternate API.)");
		}
		// Create a polynomial with the specified secret and threshold levels:
		String polynomial = createPolynomial(secret, threshold, rng);
		int [][] contents = parsePolynomial(polynomial);

		// Compute the coordinates and return as a String array:
		String [] coords = new String[numberOfCoordinates];
		for(int i=0; i<numberOfCoordinates; i++) {
			coords[i] = computeCoordinate(contents, i, identifiers[i]);
		}
		return coords;
	}

	/**
	 * Standard interpolation for input strings. Input strings should be in
	 * the same format they are generated in when calling computeCoordinate().
	 *
	 * @param shares Points to use for interpolation. Can be any size.
	 * @param answers input points to compute result from (corresponding to
	 * 			computed points).
	 * @return The interpolated secret if possible (based on the number of
	 * 			correct answers)
	 */
	public static byte [] interpolate(
			String [] shares, String [] answers)
			throws IllegalArgumentException {
		return interpolate(shares, answers, null);
	}

	/**
	 * Advanced interpolate function.
	 * The i'th entry in answers is an arbitrary "identifier" for the proposed
	 * coordinate. Input strings should be in the same format they are
	 * generated in when calling computeCoordinate(). If a specific
	 * coordinate's index is known, that index should be placed in the [i]'th
	 * entry in indices.
	 *
	 * @param shares Points to use for interpolation.
	 * @param answers input points to compute result from (corresponding to
	 * 			computed points).
	 * @param indices Array with same cardinality as answers; i'th entry
	 *			is the index of the shares coordinate, or null to use the
	 *			position in answers.
	 * @return The interpolated secret if possible (based on the number of
	 * 			correct answers)
	 */
	public static byte [] interpolate(
			String [] shares, String [] answers, int [] indices)
			throws IllegalArgumentException {
		int numberOfShares = shares.length;
		int [][] encodedCoordinates = new int[numberOfShares][];
		int [][] answeredCoordinates = new int[numberOfShares][];
		int numberOfGoodAnswers = 0;
		for(int i=0; i<numberOfShares; i++) {
			if(answers[i] != null) {
				// Got an answer. Decode it and compute a new result.
				numberOfGoodAnswers++;
				int indexToUse;
				if(indices != null) {
					indexToUse = indices[i];
				} else {
					indexToUse = i;
				}
				encodedCoordinates[i] = decodeCoordinate(shares[i]);
				answeredCoordinates[i] = computeCoordinate(
						indexToUse, answers[i], encodedCoordinates[i].length);
			} else {
				encodedCoordinates[i] = null;
				answeredCoordinates[i] = null;
			}
		}
		if(numberOfGoodAnswers == 0) {
			throw new IllegalArgumentException("No answers provided.");
		}
		// We have at least one answer. Compact the arrays and pass to
		// internal format:
		return interpolate(
				compact(answeredCoordinates, numberOfGoodAnswers),
				compact(encodedCoordinates, numberOfGoodAnswers));
	}

	/**
	 * Create a polynomial with a constant (that is, the secret) plus threshold
	 * powers with random coefficients.
	 *
	 * @param secret Key to generate a polynomial for.
	 * @param threshold The desired threshold to set.
	 * @param rng The seeded crypto pRNG to use when generating the polynomial.
	 * @return String containing the formatted polynomial. The '{' and '}'
	 * 		characters enclose the coefficients, which are comma-separated.
	 * @throws IllegalArgumentException If the polynomial cannot be generated
	 * 		as a result of parameters mismatch.
	 */
	public static String createPolynomial(byte [] secret,
			int threshold, Random rng) throws IllegalArgumentException {
		if(secret.length % 2 != 0) {
			throw new IllegalArgumentException(
					"Secret must not require padding to fit into 16 bit words.");
		}
		if(threshold < 2) {
			throw new IllegalArgumentException("Threshold must be >= 1.");
		}
		// Top and tail the polynomial:
		StringBuffer poly = new StringBuffer();
		poly.append("{");

		// Add the desired secret as the constant:
		String constant = Base64.encode(secret);
		poly.append(constant);

		// Construct the remaining terms:
		byte [] bits = new byte[secret.length];
		for(int i=0; i<threshold-1; i++) {
			rng.nextBytes(bits);
			poly.append(",");
			poly.append(Base64.encode(bits));
		}
		poly.append("}");

		return poly.toString();
	}

	/**
	 * Primary function for generating points. Useful for generating
	 * an essentially arbitrary number of points from a polynomial and random
	 * factor (identifier.)
	 *
	 * @param polynomial  Formatted polynomial (see above.)
	 * @param pointNumber Index of the coordinate to generate.
	 * @param identifier  Random factor used to generate the coordinate.
	 * @return String-encoded coordinate suitable for processing by
	 * 			interpolate.
	 */
	public static String computeCoordinate(String polynomial,
			int pointNumber, String identifier)
			throws IllegalArgumentException {
		return computeCoordinate(
				parsePolynomial(polynomial), pointNumber, identifier);
	}

	/**
	 * Function to turn the given polynomial string into a 16bit int array.
	 */
	private static int[][] parsePolynomial(String polynomial)
			throws IllegalArgumentException {
		StringTokenizer tokenizer = new StringTokenizer(polynomial, "{,}");
		int numTerms = tokenizer.countTokens();
		if(numTerms < 2) {
			throw new IllegalArgumentException(
					"Invalid polynomial: at least two coefficients required.");
		}
		int[][] contents = new int[numTerms][];
		int index = 0;

		// Each token is a base64-encoded coefficient.
		while(tokenizer.hasMoreTokens()) {
			byte[] bits = null;
			try {
				bits = Base64.decode(tokenizer.nextToken());
			} catch(NoSuchElementException ex) {
				// Shouldn't happen here...
			}

			int numBytes = bits.length;
			if(numBytes == 0 || numBytes % 2 != 0) {
				throw new IllegalArgumentException(
						"Invalid coefficient: length = " + numBytes);
			}
			int numWords = numBytes / 2;
			contents[index] = new int[numWords];
			for(int j = 0, idx = 0; j < numWords; j++, idx += 2) {
				contents[index][j] = ((0xFF & bits[idx]) << 8) |
						(0xFF & bits[idx + 1]);
			}
			index++;
		}
		return contents;
	}

	/**
	 * Computes a single coordinate on a polynomial from an indirect
	 * value -- specifically, an int array from a hash.
	 *
	 * @param polynomial [number of coefficients][number of word coefficients]
	 * @param indirectValue Value used to index into the polynomial.
	 */
	private static int [] computeCoordinate(int [][] polynomial,
			int[] indirectValue) {
		int numWords = polynomial[0].length;
		int numPoints = polynomial.length;
		int [] result = new int[numWords];
		for(int i=0; i<numWords; i++) {
			result[i] = polynomial[0][i];
			long pIndIter = 1;
			long workingInd = indirectValue[i] & (0x1ffff);
			for(int j=1; j<numPoints; j++) {
				// Add the relevant component to the result, taking mod
				// the prime number at every step (you can take mod the prime
				// number at any step in computation because it's a finite
				// field):
				pIndIter = (pIndIter * workingInd) % prime_modulus_l;
				result[i]+= (pIndIter * polynomial[j][i]) % prime_modulus_l;
				result[i] = result[i] % prime_modulus;
			}
		}
		return result;
	}

	/**
	 * Called internally to perform base64 encoding. Each int is
	 * serialized as four bytes, the highest of which is always zero,
	 * before base64 encoding.
	 *
	 * @param coords Array of ints to encode.
	 */
	private static String encodeCoordinate(int [] coords) {
		int arraySize = coords.length;
		byte [] bytes = new byte[4 * arraySize];
		int idx = 0;
		int b = 0;
		while(b < arraySize) {
			int icoords = coords[b++];
			bytes[idx++] = 0;
			bytes[idx++] = (byte)(icoords >>> 16);
			bytes[idx++] = (byte)(icoords >>> 8);
			bytes[idx++] = (byte)(icoords);
		}
		return Base64.encode(bytes);
	}

	/**
	 * Called internally to decode base64 coordinate. Reformats as a set of
	 * int values.
	 */
	private static int [] decodeCoordinate(String s) {
		byte [] bytes = Base64.decode(s);

		// We have to assume that the s is actually meant to be decoded
		// by decodeCoordinate (that is, it was encoded with
		// encodeCoordinate). If it wasn't, we should have problems later
		// on anyway, e.g. during interpolate.
		int numBytes = bytes.length;
		int [] result = new int[numBytes / 4];
		int b = 0;
		int idx = 0;
		while(b < numBytes) {
			// The last three bytes are the actual data:
			b++; // Discard high byte.
			result[idx++] = ((bytes[b++] & 0xFF) << 16 |
					(bytes[b++] & 0xFF) << 8 | (bytes[b++] & 0xFF));
		}
		return result;
	}

	/**
	 * Computes SHA1(index || identifier), and splits the result into
	 * a 16-bit int array.
	 */
	private static int [] computeCoordinate(int index,
			String identifier, int numPoints) {
		byte [] id = identifier.getBytes();
		byte [] content = new byte[4 + id.length];
		content[0] = (byte)(index >>> 24);
		content[1] = (byte)(index >>> 16);
		content[2] = (byte)(index >>> 8);
		content[3] = (byte)(index);
		System.arraycopy(id, 0, content, 4, id.length);
		byte [] result = SHA1.hash(content);

		// Split up and return the result, starting over at the first byte of
		// the hash for secrets longer than it:
		int [] outputArray = new int[numPoints];
		int outputArrayIndex = 0;
		for(int i = 0; i<numPoints; i++) {
			outputArray[i] = ((result[outputArrayIndex++ % result.length] & 0xFF) << 8)
					| (result[outputArrayIndex++ % result.length] & 0xFF);
		}
		return outputArray;
	}


	/**
	 * Computes SHA1(index || identifier), and re-formats result.
	 */
	private static String computeCoordinate(int[][] polynomial, int index,
			String identifier) {
		return encodeCoordinate(computeCoordinate(polynomial,
				computeCoordinate(index, identifier, polynomial[0].length)));
	}

	/**
	 * Creates a new array suitable for understanding by the internal version
	 * of interpolate.
	 */
	private static int[][] compact(int[][] original, int size) {
		int[][] retval = new int[size][];
		int index = 0;
		for(int i=0, newi=0; i<original.length; i++) {
			if(original[i] != null) {
				retval[newi++] = original[i];
			}
		}
		return retval;
	}

	/**
	 * Compute B^-1 mod N (e.g. integer modular inverse of B).
	 */
	private static int mod_inverse(int b) {
		// Standard algorithm for finding a modular inverse:
		int r0 = b;
		int r1 = prime_modulus;

		int s0 = 1;
		int s1 = 0;
		int q;

		// Find the GCD of two numbers.
		while (r1 != 0) {
			q = r0 / r1;
			int holdr = r0 - r1 * q;
			int holds = s0 - s1 * q;

			r0 = r1;
			r1 = holdr;
			s0 = s1;
			s1 = holds;
		}
		while (s0 < 0) {
			s0 += prime_modulus;
		}
		return s0;
	}

	/**
	 * Compute A/B mod N.
	 */
	private static int mod_divide(int numerator, int denominator) {
		return (int)(((long)numerator *
				(long)mod_inverse(denominator)) % prime_modulus);
	}

	/**
	 * Perform overall interpolation.
	 */
	private static byte[] interpolate(int [][] points, int [][] coefficients) {
		int levelsOfRecursion = points.length - 1;
		int wordsPerOperand = points[0].length;
		for(int i = 0; i < wordsPerOperand; ++i) {
			for(int l = 1; l <= levelsOfRecursion; ++l) {
				for(int j = levelsOfRecursion; j >= l; j--) {
					long coeffAbc = (coefficients[j][i] + prime_modulus_l -
							coefficients[j-1][i]) % prime_modulus_l;
					long pointAbc = (points[j][i] + prime_modulus_l -
							points[j-l][i]) % prime_modulus_l;
					coefficients[j][i] = mod_divide((int)coeffAbc,
							(int)pointAbc);
				}
			}
		}

		// The coefficients now hold the divided differences; evaluate the
		// Newton form at zero to recover the constant term.
		byte [] solution = new byte[wordsPerOperand * 2];
		int outputIndex = 0;
		for(int i = 0; i < wordsPerOperand; ++i) {
			long x = 1;
			long rval = coefficients[0][i] & 0x00001ffff;
			for(int n = 1; n <= levelsOfRecursion; n++) {
				x = (x * (prime_modulus_l - points[n-1][i]))
						% prime_modulus_l;
				rval = (rval + coefficients[n][i] * x) % prime_modulus_l;
			}
			while(rval < 0) {
				rval += prime_modulus_l;
			}
			solution[outputIndex++] = (byte)(rval >>> 8);
			solution[outputIndex++] = (byte)(rval);
		}
		return solution;
	}

	/**
	 * Can't create me.
	 */
	private ThresholdSecret() {
	}

	/**
	 * Function to verify the algorithms work before we allow anyone to try to
	 * use them.
	 */
	private static void checkKATs() {
		byte[] secret = new byte[]{1, 2, 3, 4, 5, 6, 7, 8};
		int threshold = 3;
		String s0 = Base64.encode(secret);
		String [] coordinates = computeCoordinates(
			secret, threshold,
			new String[] {
                "alpha",
                "beta",
                "gamma",
                "delta",
                "epsilon"
			},
			new AESPRNG()
		);
		String s1 = Base64.encode(
				interpolate(coordinates,
						new String[] {"alpha", "beta", "gamma", null, null}));
		if(!s1.equals(s0)) {
			throw new IllegalStateException("Threshold algorithm failed " +
					"self test.");
		}
		String s2 = Base64.encode(
				interpolate(coordinates,
						new String[] {"alpha", null, "gamma", null, "epsilon"}));
		if(!s2.equals(s0)) {
			throw new IllegalStateException("Threshold algorithm failed " +
					"self test.");
		}
		String s3 = Base64.encode(
				interpolate(coordinates, new String[] {
					"alpha",
					"beta",
					"gamma",
					"delta",
					"epsilon"
				}));
		if(!s3.equals(s0)) {
			throw new IllegalStateException("Threshold algorithm failed " +
					"self test.");
		}
		String s4 = Base64.encode(
				interpolate(coordinates,
						new String[] {null, "beta", null, "delta", null}));
		if(s4.equals(s0)) {
			throw new IllegalStateException("Threshold algorithm failed " +
					"self test.");
		}
		String s5 = Base64.encode(
				interpolate(
					coordinates,
					new String[] {"", "beta", "gamma", "delta", "epsilon"}));
		if(s5.equals(s0)) {
			throw new IllegalStateException("Threshold algorithm failed " +
					"self test.");
		}
	}
}
