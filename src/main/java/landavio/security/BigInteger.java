/*
 * Implements signed arbitrary-precision integers as a sign, a bit length and a big-endian array of
 * 32-bit digits, with arithmetic, comparison, hex and byte conversion, and modular exponentiation.
 * Modular work uses Montgomery arithmetic: a BigIntegerGroup per odd modulus holds R^2 mod p (R =
 * 2^(32 × digit count)) and the inverse of the lowest digit. A value enters Montgomery form
 * through _bmult with R^2 and leaves it through _bmult with 1. Exponentiation takes a
 * sliding-window path, a multi-base simultaneous path, or a fixed-base comb over tables that an
 * Optimizer builds. Groups are cached in a static table only after intern, and setUseNative can
 * route modPow to a native routine.
 */
package landavio.security;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Random;

import landavio.tasks.HardTask;
import landavio.util.Hex;

/**
 * A class for handling large numbers.  NOT a full implementation.
 *
 *
 */
public class BigInteger implements Serializable
{
    private static final String m_rcsid="@(#)$Id: //depot/common/security/main/src/java/landavio/security/BigInteger.java#13 $";

    /**
     * Digits are read as unsigned 32-bit values: an int widened to long and ANDed with m_mask
     * gives its unsigned value, so digit -1 becomes 4294967295.
     */
    private static final int m_BITS_PER_DIGIT=32;
    /**
     * _bsquare splits a product at 31 bits with m_mask_partial and this shift, so that doubling
     * the product never needs more than 64 bits.
     */
    private static final int m_BITS_PER_DIGIT_PARTIAL=m_BITS_PER_DIGIT-1;
    private static final long m_mask = 0xFFFFFFFFL;
    private static final long m_mask_partial = 0x7FFFFFFFL;
    /**
     * 2^32. _add and _subtract test bit 32 of a digit sum against this value to detect a carry or
     * a borrow, and the division routines use it as the digit base.
     */
    private static final long m_digit_base = m_mask + 1L;
    /**
     * _rshift puts this bit into the next less significant digit when the digit above it was odd.
     */
    private static final int m_digit_hi_bit = 0x80000000;
    /**
     * When set, both modPow overloads send byte arrays to modPowNative instead of using the Java
     * code.
     */
    private static boolean m_useNative = false;
    private static boolean m_MT = false;

    /**
     * Maps a modulus to its interned group. intern adds entries and getGroup reads them; lookups
     * rely on equals and hashCode of this class.
     */
    private static Hashtable m_groups = new Hashtable();
    
    /**
     * Magnitude in base 2^32 with index 0 most significant. After _trim the first digit is nonzero
     * and zero is the empty array, which compareTo, hashCode and _numOfBits rely on.
     */
    private int[] m_digits;
    private int m_bitlength;
    /**
     * -1, 0 or 1. _trim forces 0 whenever the digit array ends up empty.
     */
    private int m_signum;
    
    /**
     * Example: 0x100000001L counts 33 bits, so it needs two digits, and filling from the last
     * index gives {1, 1}.
     */
    public BigInteger(long i) {
        if (i == 0) {
            m_digits = new int[0];
            m_bitlength = 0;
            m_signum = 0;
            return;
        } else if (i < 0) {
            m_signum = -1;
            // From here on the code works only on the magnitude, because the sign is already
            // recorded.
            i *= -1;
        } else {
            m_signum = 1;
        }
        
        long l = i;
        m_bitlength = 0;
        while (l > 0) {
            l >>= 1;
            m_bitlength++;
        }

        // Rounds up: 33 bits give 33/32 = 1 plus 1 for the remainder, so 2 digits.
        int length = m_bitlength / m_BITS_PER_DIGIT;
        if (m_bitlength % m_BITS_PER_DIGIT > 0) {
            length++;
        }
        
        m_digits = new int[length];

        // If the loop counted no bits, the array is empty and the value is recorded as zero.
        if (m_digits.length == 0) {
            m_signum = 0;
        } else {
            for (int j = m_digits.length - 1; j >= 0; j--) {
                m_digits[j] = (int)(i & m_mask);
                i >>= m_BITS_PER_DIGIT;
            }
        }
    }

    public BigInteger(BigInteger l) {
        _copyByValue(l);
    }

    /**
     * Draws one random int per digit and then clears the bits above the requested size in the top
     * digit. For bits = 40 that gives 2 digits and a top digit masked with 0xFF. _trim drops
     * leading zero digits and turns an all-zero draw into zero.
     */
    public BigInteger(int bits, Random r) {
        int length = bits / m_BITS_PER_DIGIT;
        int left = bits % m_BITS_PER_DIGIT;
        if (left > 0) {
            length++;
        }
        m_digits = new int[length];
        for (int i = 0; i < length; i++) {
            m_digits[i] = r.nextInt();
        }
        if (left > 0) {
            m_digits[0] &= (1 << left) - 1;
        }
        m_signum = 1;
        _trim();
    }

    /**
     * Decodes the hex into bytes and reads them as a non-negative magnitude, adopting the
     * temporary's digit array rather than copying it.
     */
    public BigInteger(String s, int radix) {
        if (radix != 16) {
            throw new IllegalArgumentException("Only radix 16 is supported.");
        }
        _copyByReference(new BigInteger(1, Hex.decode(s)));
    }
    
    /**
     * Reads b as a big-endian unsigned magnitude and takes the sign from s alone, so the leading
     * 0x00 that toByteArray can emit does no harm. A nonzero s with all-zero bytes still becomes
     * zero through _trim.
     */
    public BigInteger(int s, byte[] b) {
        m_signum = s;
        if (s == 0) {
            m_bitlength = 0;
            m_digits = new int[0];
        } else {
            int newlength = (b.length * 8) / m_BITS_PER_DIGIT;
            if ((b.length * 8) % m_BITS_PER_DIGIT > 0) {
                newlength++;
            }
            m_digits = new int[newlength];
            // x is the bit position of the current byte counted from the least significant end, so
            // the first byte starts (b.length - 1) × 8 bits up.
            int x = (b.length - 1) * 8;
            for (int i = 0; i < b.length; i++) {
                // With 5 bytes there are 2 digits. The first byte has x = 32, giving digit 0 at
                // shift 0; the second has x = 24, giving digit 1 at shift 24.
                int j = newlength - (x / m_BITS_PER_DIGIT) - 1;
	        int k = x % m_BITS_PER_DIGIT;
	        m_digits[j] |= (b[i] & 0xFF) << k;
	        x -= 8;
            }
            _trim();
        }
    }

    public BigInteger(byte[] b) {
        this(1, b);
    }

    public int signum() {
        return m_signum;
    }
    
    public int bitLength() {
        return m_bitlength;
    }
    
    public static BigInteger valueOf(long x) {
        return new BigInteger(x);
    }

    /**
     * Returns a hex encoded string.  Only supported radix is 16.
     *
     * @param radix radix-16
     * @return hex encoded string
     */
    public String toString(int radix) {
        if (radix != 16) {
            throw new IllegalArgumentException("Only radix 16 is supported.");
        }
        
        // Hex.encode writes two characters per byte, so the leading zeros of a padding byte or
        // high nibble are stripped below, keeping at least one character.
        String out = Hex.encode(toByteArray());
        while (out.length() > 1 && out.charAt(0) == '0') {
            out = out.substring(1, out.length());
        }
        if (m_signum < 0) {
            out = "-" + out;
        }
        return out;
    }

    /**
     * Returns the magnitude as big-endian bytes. A high bit in the first byte gets a 0x00 byte in
     * front, so the array reads as non-negative two's complement. The sign is not encoded, and
     * zero gives a single zero byte.
     */
    public byte[] toByteArray() {
        if (m_signum == 0) {
            return new byte[1];
        }
        
        int bytes_needed = m_bitlength / 8;
        if (m_bitlength % 8 > 0) {
            bytes_needed++;
        }
        
        // bitshift is the bit offset of the most significant byte. Example: 0x80 has bit length 8,
        // so one byte is needed at offset 0; its high bit is set, so the result is {0x00, 0x80}.
        int bitshift = (bytes_needed - 1) * 8;
        int added_byte = 0;
        byte first = (byte)_getBitRange(bitshift, 8);
        if ((first & 0x80) != 0) {
            bytes_needed++;
            added_byte++;
        }

        byte[] b = new byte[bytes_needed];
        if (added_byte != 0) {
            b[0] = 0x00;
        }
        for (int i = 0; i < bytes_needed - added_byte; i++) {
            b[i + added_byte] = (byte)_getBitRange(bitshift, 8);
            bitshift -= 8;
        }
        return b;
    }

    /**
     * Takes only the least significant digit, negates it if its top bit is set, and then negates
     * it again for a negative number.
     */
    public int intValue() {
        if (m_digits.length == 0) {
            return 0;
        }
        int retval = m_digits[m_digits.length - 1];
        if (retval < 0) { retval *= -1; }
        if (m_signum < 0) { retval *= -1; }
        return retval;
    }

    /**
     * Right-to-left square-and-multiply with plain multiply and mod, so n need not be odd.
     * Example: 3^5 mod 7 with y = 101b gives result 3, x 2, then x 4, then result 12 mod 7 = 5. A
     * zero exponent returns 1.
     */
    public BigInteger modPowGeneral(BigInteger y, BigInteger n) {
	BigInteger x = this.mod(n);
	BigInteger result = BigInteger.valueOf(1L);
	int yBitlength = y.m_bitlength;
	for (int i = 0; i < yBitlength; i++) {
	    if (y._getBit(i) == 1) {
		result = result.multiply(x).mod(n);
	    }
	    x = x.multiply(x).mod(n);
	}
	return result;
    }

    /**
     * Builds 2^(32 × numLengths) as a 1 followed by numLengths zero digits. The group passes twice
     * the modulus digit count, so the result is R^2.
     */
    private static BigInteger _montConstant(int numLengths) {
	BigInteger answer = new BigInteger();
	answer.m_digits = new int[numLengths+1];
	answer.m_digits[0] = 1;
	answer._trim();
	return answer;
    }

    /**
     * Montgomery product a × b × R^-1 mod n with R = 2^(32 × nLen). It works through nLen digits
     * of a, least significant first, adding a_i × b and then a multiple of n that makes the low
     * digit zero before dropping that digit. When a has fewer digits than n, the later rounds only
     * reduce.
     */
    private static BigInteger _bmult(BigInteger a, BigInteger b, BigInteger n, long mp) {

	int nLen = n.m_digits.length;
	long BASE = 1L<< m_BITS_PER_DIGIT;
	
	int aLen = a.m_digits.length;
	int bLen = b.m_digits.length;
	int nLen2 = n.m_digits.length;

	int tsize = Math.max(nLen,
			     Math.max(aLen,
				      bLen));
	// The two extra digits take the carries of a_i × b plus m × n above the modulus length.
	tsize += 2;

	int[] t = new int[tsize];

	for (int i = nLen, i2 = aLen-1; i > 0; i--, i2--) {
	    if (i2 >= 0) {
		long v2 = m_mask & (long)a.m_digits[i2];
		long l = 0L;
		int k = tsize-1;
		for (int j = bLen, j2 = bLen-1; j > 0; j--, j2--, k--) {
		    // The bound (2^32-1)^2 + 2(2^32-1) = 2^64-1 fits in 64 unsigned bits, which is why the
		    // carry is shifted with >>>.
		    l += v2 * (m_mask & (long)b.m_digits[j2]) + (m_mask & (long)t[k]);
		    t[k] = (int)l;
		    l >>>= m_BITS_PER_DIGIT;
		}

		for (; l > 0L; k--) {
		    l += (m_mask & (long)t[k]);
		    t[k] = (int)l;
		    l >>>= m_BITS_PER_DIGIT;
		}
	    }

	    // m = (-t[last] * mp) % BASE, so that t + m*n is divisible by BASE
	    long m = (BASE - (m_mask & (long)t[tsize-1])) * mp & m_mask;
	    
	    // t = (t + m*n)/BASE
            long l = 0L;
	    int k = tsize-1;
	    for (int j = nLen2, j2 = n.m_digits.length - 1; j > 0; j--, j2--, k--) {
		l += m * (m_mask & (long)n.m_digits[j2]) + (m_mask & (long)t[k]);
		t[k] = (int)l;
		l >>>= m_BITS_PER_DIGIT;
	    }

	    for (; l > 0L; k--) {
		l += (m_mask & (long)t[k]);
		t[k] = (int)l;
		l >>>= m_BITS_PER_DIGIT;
	    }

	    // The low digit is zero at this point, so moving every digit one place toward the end
	    // divides t by BASE exactly.
	    System.arraycopy(t, 0, t, 1, tsize - 1);
	    t[0] = 0;

	    int z;
	    // z is the first nonzero digit, so tsize - z is the current significant length, which is
	    // compared with n's length first.
	    for (z = 0; z < tsize && t[z] == 0; z++) {}
	    
	    boolean gte = false;
	    if (tsize - z < nLen) {
		gte = false;
	    } else if (tsize - z > nLen) {
		gte = true;
	    } else {
		int r;
		// Digit-by-digit comparison from the top, used only when the lengths are equal. The first
		// differing digit is compared unsigned, and a full match means t equals n.
		for (r = 0; r < nLen2 && t[z+r] == n.m_digits[r]; r++) { }
		if (r != nLen2) {
		    gte = (m_mask & (long)t[z+r]) > (m_mask & (long)n.m_digits[r]);
		} else {
		    gte = true;
		}
	    }

	    // Subtracts n once, so t stays below n for the next round.
	    if (gte) {
		int len = tsize - z;
		long borrow = 0L;
		int j2 = tsize-1;
		for (int j = len, d = nLen -1; d >= 0; j--, j2--, d--) {
		    borrow += (m_mask&(long)t[j2]) - (m_mask&(long)n.m_digits[d]);
		    t[j2] = (int)borrow;
    		    borrow >>= m_BITS_PER_DIGIT;
		}
	    
		for (; borrow != 0L; j2--) {
    		    borrow += (m_mask&(long)t[j2]);
		    t[j2] = (int)borrow;
		    borrow >>= m_BITS_PER_DIGIT;
		}
	    }
	}

	BigInteger retval = new BigInteger();
	retval.m_digits = t;
	retval.m_signum = 1;
	retval._trim();

	return retval;
    }

    /**
     * Montgomery product on preallocated arrays of tSize longs, each holding one 32-bit digit
     * right-aligned, with two spare digits at the front. The result t must be a different array
     * from a and b, because t is zeroed first. The reduction is fused with the digit shift.
     */
    private static void _bmult(long[] a, long[] b, long[] t, int tSize, long[] n, int nLen, long mp) {

	long BASE = 1L<< m_BITS_PER_DIGIT;
	
	// zero T
	for (int x = tSize-1; x >= 0; x--) {
	    t[x] = 0L;
	}

	int z2;
	// Indices 0 and 1 are the spare carry digits, so the search for b's first significant digit
	// starts at 2. bLen then limits the inner loop to b's real digits.
	for (z2 = 2; z2 < tSize && b[z2] == 0L; z2++) {}

	int bLen = tSize-z2;
	
	for (int i = 0, i2 = tSize-1; i < nLen; i++, i2--) {
	    long v2 = a[i2];
	    if (v2 != 0) {
		long l = 0L;
		int k = tSize-1;
		for (int j = 0; j < bLen; j++, k--) {
		    // Each digit is below 2^32, so v2 × b[k] + t[k] + l is at most 2^64 - 1 and is read
		    // unsigned through >>> and the mask.
		    l += v2 * b[k] + t[k];
		    t[k] = (l) & m_mask;
		    l >>>= m_BITS_PER_DIGIT;
		}

		for (; l != 0L; k--) {
		    l += t[k];
		    t[k] = (l) & m_mask;
		    l >>>= m_BITS_PER_DIGIT;
		}
	    }
	    
	    // m = (-t[last] * mp) % BASE, so that t + m*n is divisible by BASE
	    long m = (BASE - t[tSize-1]) * mp & m_mask;
	    
	    // t = (t + m*n)/BASE
	    long l = m * n[nLen-1] + t[tSize-1];
	    // m was chosen so that the low 32 bits of this sum are zero, so shifting them away
	    // performs the division by BASE. Each later sum is then written one place lower, at j+1.
	    l >>>= m_BITS_PER_DIGIT;

	    int j = tSize-2;
	    for (int k=nLen-2; k >= 0; j--, k--) {
	        l += m * n[k] + t[j];
                t[j+1] = (l) & m_mask;
	        l >>>= m_BITS_PER_DIGIT;
        	}
	    
	    for (; l > 0L; j--) {
	        l += t[j];
		t[j+1] = l & m_mask;
		l >>>= m_BITS_PER_DIGIT;
	    }
	      
	      
	    // Digits above the last one the carry loop touched have not moved yet, so they shift down
	    // one place here; index 0 becomes zero.
	    if (j >= 0) {
	    	System.arraycopy(t, 0, t, 1, j + 1);
	    }
	    t[0] = 0;

            int z;
	    for (z = 0; z < tSize && t[z] == 0; z++) { }
	    
	    boolean gte = false;

	    if (tSize - z < nLen) {
	    	gte = false;
	    } else if (tSize - z > nLen) {
	    	gte = true;
	    } else {
	    	// Walks n from its top digit while t matches, advancing z with it. A mismatch is
	    	// settled by a single compare, which works signed because the longs hold values below
	    	// 2^32.
	    	int j2 = 0;
	    	int r = nLen;
	    	while (r > 0 && t[z] == n[j2]) {
		    r--;
		    z++;
		    j2++;
	    	}

	    	if (r != 0) {
	            gte = t[z] > n[j2];
	        } else {
	            gte = true;
	    	}
	    }

	    // Subtracts n once when t >= n. The borrow is an arithmetic shift of a possibly negative
	    // long, so it is -1 or 0.
	    if (gte) {
		long borrow = 0L;
		j = tSize-1;
		for (int k = nLen -1; k >= 0; j--, k--) {
		    borrow += (t[j]-n[k]);
		    t[j] = borrow & m_mask;
    		    borrow >>= m_BITS_PER_DIGIT;
		}
	    
		for (; borrow != 0L; j--) {
    		    borrow += t[j];
		    t[j] = borrow & m_mask;
		    borrow >>= m_BITS_PER_DIGIT;
		}
	    }
	}
    }

    /**
     * Montgomery square a^2 × R^-1 mod n in the same array layout as the long[] _bmult, with t
     * different from a. Each cross product a_i × a_j for j < i is added once, doubled, in round i
     * at a's digit position j; this gives the same weight as adding it in round j at position i.
     */
    private static void _bsquare(long[] a, long[] t, int tSize, long[] n, int nLen, long mp) {
	
	long BASE = 1L<< m_BITS_PER_DIGIT;

	for (int x = tSize-1; x >= 0; x--) {
	    t[x] = 0L;
	}

	int aLen = 0;

	// aLen counts the digits of a already processed below the current one, which is exactly the
	// set of lower partners for the doubled cross products.
	for (int i = nLen, i2 = tSize-1; i > 0; i--, i2--, aLen++) {
	    long v2 = a[i2];
	    if (v2 > 0) {
		long l = 0L;
		int k = tSize-1;

		// cross products appear twice in a square, so they are added doubled
		for (int j = aLen; j > 0; j--, k--) {
		    // 2 × prod can exceed 64 bits, so its low 32 bits come from the low 31 bits shifted
		    // left and its carry from prod >>> 31. Example: prod = 0x80000001 gives low part 2 and
		    // carry 1, matching 2 × prod = 0x100000002.
		    long prod = v2 * a[k];
		    long sum = t[k] + l;
		    long doubled = ((prod & m_mask_partial) << 1) + sum;
                    t[k] = doubled & m_mask;
                    l = (prod >>> m_BITS_PER_DIGIT_PARTIAL) + (doubled >>> m_BITS_PER_DIGIT);
		}
		// Adds the square term a_i^2 once at a_i's own position and then ripples the carry upward.
		l += v2 * a[i2] + t[i2];
	 	t[i2] = l & m_mask;
		l = l >>> m_BITS_PER_DIGIT;
		for (k = i2 - 1; l > 0L; k--) {
		    l += t[k];
                    t[k] = l & m_mask;
		    l = l >>> m_BITS_PER_DIGIT;
		}
	    }

	    // Same low-digit cancelling multiplier as in the other _bmult.
	    long m = (BASE - t[tSize-1]) * mp & m_mask;
	    
	    // t = (t + m*n)/BASE
            long l = m * n[nLen-1] + t[tSize-1];
	    l = l >>> m_BITS_PER_DIGIT;

	    int j = tSize-2;
	    for (int k = nLen-2; k >= 0; j--, k--) {
		l += m * n[k] + t[j];
                t[j+1] = l & m_mask;
		l = l >>> m_BITS_PER_DIGIT;
	    }

	    for (; l != 0L; j--) {
		l += t[j];
                t[j+1] = l & m_mask;
		l = l >>> m_BITS_PER_DIGIT;
	    }

            if (j >= 0) {
                System.arraycopy(t, 0, t, 1, j + 1);
            }
	    t[0] = 0L;

	    int z;
	    for (z = 0; z < tSize && t[z] == 0L; z++) { }
	    
	    boolean gte = false;
	    if (tSize - z < nLen) {
		gte = false;
	    } else if (tSize - z > nLen) {
		gte = true;
	    } else {
		int j2 = 0;
		int r = nLen;
		while (r > 0 && t[z] == n[j2]) {
		    r--;
		    z++;
		    j2++;
		}

		if (r != 0) {
		    gte = t[z] > n[j2];
		} else {
		    gte = true;
		}
	    }

	    if (gte) {
		long borrow = 0L;
		j = tSize-1;
		for (int k = nLen -1; k >= 0; j--, k--) {
		    borrow += (t[j]-n[k]);
		    t[j] = borrow & m_mask;
    		    borrow >>= m_BITS_PER_DIGIT;
		}
	    
		for (; borrow != 0L; j--) {
    		    borrow += t[j];
		    t[j] = borrow & m_mask;
		    borrow >>= m_BITS_PER_DIGIT;
		}
	    }
	}
    }

    /**
     * Chains two Montgomery products, giving x × y × z × R^-2 mod n.
     */
    private static BigInteger _montMultiply(BigInteger x, BigInteger y, BigInteger z,
                                            BigInteger n, long mp) {
	BigInteger i = _bmult(x, y, n, mp);
	return _bmult(i, z, n, mp);
    }

    /**
     * Hensel lifting of the inverse of an odd x mod 2^32. With x × mult ≡ 1 mod base_r, it checks
     * the next bit and adds base_r if that bit is 1. Example x = 3: mult goes 1 → 3 → 3 → 11,
     * since 33 mod 16 = 1; the loop continues up to 2^32.
     */
    private static long _mod_inverse_base(long x) {
	long base_r = 2L;
	long mult = 1;
	long mdtest = base_r << 1;
	
	for (int i = 2; i <= m_BITS_PER_DIGIT; i++) {
	    long l = (x * mult) % mdtest;
	    if (l >= base_r) {
		mult += base_r;
	    }

	    mdtest <<= 1;
	    base_r <<= 1;
	}
	
	return mult;
    }

    /**
     * Without the native path, this looks up or builds the modulus group through getGroup and uses
     * the Montgomery implementation.
     */
    public BigInteger modPow(BigInteger exponent, BigInteger modulus) {
        if (m_useNative) {
            byte[] b = modPowNative(toByteArray(), exponent.toByteArray(), modulus.toByteArray());
            return new BigInteger(b);
        }
	return modPow(exponent, getGroup(modulus));
    }

    /**
     * Left-to-right sliding-window exponentiation in Montgomery form. A precomputed comb table for
     * this exact base takes priority. The group's modulus must be odd for the Montgomery constants
     * to exist.
     */
    public BigInteger modPow(BigInteger exponent, BigIntegerGroup group) {
        if (m_useNative) {
            byte[] b = modPowNative(toByteArray(), exponent.toByteArray(), group.getPrime().toByteArray());
            return new BigInteger(b);
        }

        BigInteger[][] b;

        if ((b = group.getExponentArray(this)) != null) {
            return _comb(b, exponent, group);
        }

	BigInteger m_r2modn = group.getA();
	long m_mp = group.getMP();
	BigInteger N = group.getPrime();
	
	// this × R^2 × R^-1 = this × R mod N, which puts the base in Montgomery form.
	BigInteger xbar = _bmult(this, m_r2modn, N, m_mp);
    
	int tSize = N.m_digits.length + 2;
	int nLen = N.m_digits.length;

	long[] n = new long[nLen];
	for (int i = nLen -1; i >= 0; i--) {
	    n[i] = m_mask & (long)N.m_digits[i];
	}

	// Two copies of xbar: one serves as the power-1 table entry and the other as the first running
	// result.
	long[] xbar_pow_1 = new long[tSize];
	long[] xbar_pow_2 = new long[tSize];

	int length = xbar.m_digits.length;
	for (int i = 0, j = tSize-length; i < length; i++, j++) {
	    xbar_pow_1[j] = m_mask & (long)xbar.m_digits[i];
	    xbar_pow_2[j] = m_mask & (long)xbar.m_digits[i];
	}

	long[] tempsquare = new long[tSize];
	// tempsquare holds xbar^2, so each following product adds 2 to the exponent, building the odd
	// powers 3 to 15 for the window multiplications.
	_bsquare(xbar_pow_1, tempsquare, tSize, n, nLen, m_mp);

	long[] xbar_pow_3 = new long[tSize]; 
	_bmult(tempsquare, xbar_pow_1, xbar_pow_3, tSize, n, nLen ,m_mp);
		
	long[] xbar_pow_5 = new long[tSize]; 
	_bmult(xbar_pow_3, tempsquare, xbar_pow_5, tSize, n, nLen ,m_mp);

	long[] xbar_pow_7 = new long[tSize]; 
	_bmult(xbar_pow_5, tempsquare, xbar_pow_7, tSize, n, nLen ,m_mp);

	long[] xbar_pow_9 = new long[tSize]; 
	_bmult(xbar_pow_7, tempsquare, xbar_pow_9, tSize, n, nLen ,m_mp);

	long[] xbar_pow_11 = new long[tSize]; 
	_bmult(xbar_pow_9, tempsquare, xbar_pow_11, tSize, n, nLen ,m_mp);

	long[] xbar_pow_13 = new long[tSize]; 
	_bmult(xbar_pow_11, tempsquare, xbar_pow_13, tSize, n, nLen ,m_mp);

	long[] xbar_pow_15 = new long[tSize]; 
	_bmult(xbar_pow_13, tempsquare, xbar_pow_15, tSize, n, nLen ,m_mp);

	// result1 and result2 take turns holding the running result, starting from xbar
	boolean x = false;
	long[] result1 = new long[tSize];
	// Switching between two buffers is needed because _bsquare and _bmult zero their output before
	// reading the inputs, so output and input must differ.
	long[] result2 = xbar_pow_2;

	int mult = 0;
        int expLength = exponent.m_bitlength;
	// The exponent's top bit is consumed by starting from xbar, so the loop begins one bit lower;
	// the exponent is expected to be positive.
	for (int  i = expLength-2; i >= 0; i--) {
            if (x) {
    	    	_bsquare(result1, result2, tSize, n, nLen, m_mp);
            } else {
	        _bsquare(result2, result1, tSize, n, nLen, m_mp);
	    }
	    x = !x;
	    // mult holds the value of the window bits read since the last multiplication. Doubling it
	    // here matches the square just done, so the multiplication can wait until the window's
	    // last set bit. The i < 3 test in the condition keeps the look-ahead bit indices from
	    // going negative.
	    mult *= 2;

	    // window of up to four bits; multiply once no further set bit can join it
   	    if (exponent._getBit(i) == 1
                && (++mult > 7
                    || i < 3
                    || (exponent._getBit(i - 1) == 0
                        && (mult > 3
                            || (exponent._getBit(i - 2) == 0
                                && (mult == 3 || exponent._getBit(i - 3) == 0)))))) {

		    // mult is odd here, because the flush happens on a set bit, and it is at most 15.
		    // Example exponent 110110b: start x; then x^2 with mult 1; x^4 with mult 2; x^8 with
		    // mult 5, flushed to x^13; x^26 × x = x^27; finally x^54.
		    long[] mult_left = null;
		    switch(mult) { 
                    case 1: mult_left = xbar_pow_1; break;
		    case 3: mult_left = xbar_pow_3; break;
		    case 5: mult_left = xbar_pow_5; break;
		    case 7: mult_left = xbar_pow_7; break;
		    case 9: mult_left = xbar_pow_9; break;
		    case 11: mult_left = xbar_pow_11; break;
		    case 13: mult_left = xbar_pow_13; break;
		    case 15: mult_left = xbar_pow_15; break;
		    default: throw new IllegalStateException("modPow()");
		    }

		    if (x) {
		        _bmult(result1, mult_left, result2, tSize, n, nLen, m_mp);
		    } else {
		        _bmult(result2, mult_left, result1, tSize, n, nLen, m_mp);
		    }
		    x = !x;
		    mult = 0;
	    }
	}

	// Copies the winning buffer back into digit form; the buffer is chosen by which one the flag
	// says holds the last result.
	BigInteger M_SHIFT_RESULT = new BigInteger();
	M_SHIFT_RESULT.m_digits = new int[tSize];
	M_SHIFT_RESULT.m_signum = 1;

	if (x) {
	    for (int i = tSize -1; i >= 0; i--) {
		M_SHIFT_RESULT.m_digits[i] = (int)result1[i];
	    }    
	} else {
	    for (int i = tSize -1; i >= 0; i--) {
		M_SHIFT_RESULT.m_digits[i] = (int)result2[i];
	    }    
	}
	M_SHIFT_RESULT._trim();

	// A Montgomery product with 1 removes the factor R, giving the plain result mod N.
	return _bmult(valueOf(1), M_SHIFT_RESULT, N, m_mp);
    }

    /**
     * Fixed-base comb. Row i, column d-1 holds base^(d × 256^i) in Montgomery form, so the result
     * is the product of one entry per nonzero exponent byte. The exponent may have at most as many
     * bytes as the table has rows.
     */
    private static BigInteger _comb(BigInteger[][] b, BigInteger p,
                                   BigIntegerGroup group) {

        int bl = p.bitLength();

        int bytes = bl / 8;
        if (bl % 8 != 0) { bytes++; }

        BigInteger result;
        // _getByte(0) is the least significant byte of the exponent.
        int d = p._getByte(0);
        if (d != 0) {
            result = b[0][d-1];
        } else {
            // A zero low byte starts from 1 × R^2 × R^-1 = R mod p, the Montgomery form of 1.
            result = _bmult(BigInteger.valueOf(1L), group.getA(), group.getPrime(), group.getMP());
        }

        for (int i = 1; i < bytes; i++) {
            d = p._getByte(i);
            if (d != 0) {
                result = _bmult(b[i][d-1], result, group.getPrime(), group.getMP());
            }
        }

        return _bmult(BigInteger.valueOf(1L), result, group.getPrime(), group.getMP());
    }

    /**
     * Calculates the Shamir Trick.
     *
     * @param base1 base1
     * @param p1 power1
     * @param base2 base2
     * @param p2 power2
     * @param modulus
     * @return base1^p1 * base2^p2 mod modulus
     */
    public static BigInteger doubleModPow(BigInteger base1, BigInteger p1,
                                          BigInteger base2, BigInteger p2,
                                          BigInteger modulus) {
        // getGroup builds a new group when the modulus has not been interned.
        return doubleModPow(base1, p1, base2, p2, getGroup(modulus));
    }

    /**
     * Calculates the Shamir Trick, but allows a precalculated
     * modulus.
     *
     * @param base1 base1
     * @param p1 power1
     * @param base2 base2
     * @param p2 power2
     * @param group modulus group
     * @return base1^p1 * base2^p2 mod modulus
     */
    public static BigInteger doubleModPow(BigInteger base1, BigInteger p1,
                                          BigInteger base2, BigInteger p2,
                                          BigIntegerGroup group) {
        BigInteger[][] b1;
        BigInteger[][] b2;

        // Only when both bases have comb tables is each power taken from its table; then the two
        // plain results are multiplied and reduced normally.
        if ((b1 = group.getExponentArray(base1)) != null
            && (b2 = group.getExponentArray(base2)) != null) {
            return _comb(b1, p1, group).multiply(_comb(b2, p2, group)).mod(group.getPrime());
        }

        BigInteger[] b = new BigInteger[2];
        BigInteger[] p = new BigInteger[2];

        b[0] = base1;
        b[1] = base2;

        p[0] = p1;
        p[1] = p2;

        return arrayModPow(b, p, group);
    }

    /**
     * Calculates the Shamir Trick, but allows for a modulus that is not a prime.
     *
     * @param bases bases
     * @param powers powers, one per base
     * @param modulus
     * @return product of bases[i]^powers[i] mod modulus
     */
    public static BigInteger arrayModPowGeneral(BigInteger[] bases, BigInteger[] powers, BigInteger modulus) {
	// Simultaneous exponentiation needs at least two bases and one exponent per base.
	if (bases.length != powers.length || bases.length < 2) {
	    throw new IllegalArgumentException("Invalid parameters for BigInteger.arrayModPowGeneral");
	}

	int nItems = bases.length;
	// xFactor[i] is the product of the bases whose bit j is set in i. For two bases: [1] =
	// bases[0], [2] = bases[1], [3] = bases[0] × bases[1].
	int xLen = 1 << nItems;
	BigInteger[] xFactor = new BigInteger[xLen];
	xFactor[0] = new BigInteger(1L);
	for (int i = 1; i < xLen; i++) {
	    boolean b = false;
	    int tmp = i;
	    for (int j = 0; j < nItems; j++) {
		if ((tmp&1) == 1) {
		    if (b) {
			xFactor[i] = xFactor[i].multiply(bases[j]);
		    } else {
			xFactor[i] = bases[j];
			b = true;
		    }
		}
		tmp >>= 1;
	    }
	    xFactor[i] = xFactor[i].mod(modulus);
	}
	
	// The longest exponent sets the number of rounds; shorter ones read as zero bits above their
	// length through _getBit.
	int y_bitlen = powers[nItems-1].m_bitlength;

	for (int j = nItems - 2; j >= 0; j--) {
	    if (powers[j].m_bitlength > y_bitlen) {
                y_bitlen = powers[j].m_bitlength;
            }
	}

	BigInteger result = null;
	// Runs at most once. It starts the result at the top bit, where the longest exponent's bit is
	// 1, so the index is nonzero.
	for (int i = y_bitlen; --i >= 0;) {
	    // powers[nItems-1] becomes the highest bit of the index and powers[0] the lowest, matching
	    // how xFactor maps bit j to bases[j].
	    int index = powers[nItems-1]._getBit(i);
	    for (int j = nItems - 2; j >= 0; j--) {
		index = (index << 1)|powers[j]._getBit(i);
	    }
	    result = xFactor[index];
	    break;
	}

	// Handles the remaining bits below the top one: square once per bit, then multiply by the
	// combined factor when any exponent has that bit set.
	for (int i = y_bitlen - 1; --i >= 0;) {
	    int index = powers[nItems-1]._getBit(i);
	    for (int j = nItems - 2; j >= 0; j--) {
		index = (index << 1)|powers[j]._getBit(i);
	    }
	    result = result.multiply(result).mod(modulus);
	    if (index != 0) {
		result = result.multiply(xFactor[index]).mod(modulus);
	    }
	}
	return result;
    }

    /**
     * Montgomery version of arrayModPowGeneral for a group with an odd modulus, working on
     * right-aligned long arrays.
     */
    public static BigInteger arrayModPow(BigInteger[] bases, BigInteger[] powers, BigIntegerGroup group) {
	if (bases.length != powers.length || bases.length < 2) {
	    throw new IllegalArgumentException("Invalid parameters for BigInteger.arrayModPow");
	}
	
	BigInteger m_r2modn = group.getA();
	long m_mp = group.getMP();
	BigInteger N = group.getPrime();
	
	int tSize = N.m_digits.length + 2;
	int nLen = N.m_digits.length;
	int nItems = bases.length;

	long[] n = new long[nLen];
	for (int i = nLen -1; i >= 0; i--) {
	    n[i] = m_mask & (long)N.m_digits[i];
	}

	long[] tempsquare = new long[tSize];
	
	long[][] xFactor = new long[nItems][tSize];
	
	for (int i = nItems - 1; i >= 0; i--) {
	    // Moves each base into Montgomery form, base × R mod N, right-aligned in a tSize array.
	    BigInteger xbar =  _bmult(bases[i], m_r2modn, N, m_mp);
	    int length = xbar.m_digits.length;
	    for (int f = 0, q = tSize - length; f < length; f++, q++) {
		xFactor[i][q] = m_mask & (long)xbar.m_digits[f];
	    }
	}

	int xLen = 1 << nItems;
	long[][] xFactor2 = new long[xLen][tSize];

	for (int i = 1; i < xLen; i++) {
	    boolean b = false;
	    int tmp = i;
	    for (int j = 0; j < nItems; j++) {
		if ((tmp&1) == 1) {
		    if (b) {
			// _bmult zeroes its output first, so the partial product is copied out before being
			// multiplied back into xFactor2[i].
			for (int jj = tSize - 1; jj >= 0; jj--) {
			    tempsquare[jj] = xFactor2[i][jj];
			}
		        _bmult(tempsquare, xFactor[j], xFactor2[i], tSize, n, nLen, m_mp);
		    } else {
			for (int f = 0; f < tSize; f++) {
			    xFactor2[i][f] = xFactor[j][f];
			}
			b = true;
		    }
		}
		tmp >>= 1;
	    }
	}

	int y_bitlen = powers[nItems-1].m_bitlength;

	for (int j = nItems - 2; j >= 0; j--) {
	    if (powers[j].m_bitlength > y_bitlen) {
                y_bitlen = powers[j].m_bitlength;
            }
	}

	long[] result = new long[tSize];
	for (int i = y_bitlen; --i >= 0;) {
	    int index = powers[nItems-1]._getBit(i);
	    for (int j = nItems - 2; j >= 0; j--) {
		index = (index << 1)|powers[j]._getBit(i);
	    }
	    
	    if (index != 0) {
		for (int n2 = tSize - 1; n2 >= 0; n2--) {
		    result[n2] = xFactor2[index][n2];
		}
	    } else {
		// Montgomery form of 1, computed as 1 × R^2 × R^-1 = R mod N.
		BigInteger r2modn = _bmult(new BigInteger(1L), m_r2modn, N, m_mp);
		int len = r2modn.m_digits.length;
                for (int f = 0, q = tSize - len; f < len; f++, q++) {
                    result[q] = (m_mask&(long)r2modn.m_digits[f]);
                }
	    }
	    break;
	}

	for (int i = y_bitlen - 1; --i >= 0;) {
	    int index = powers[nItems-1]._getBit(i);
	    for (int j = nItems - 2; j >= 0; j--) {
		index = (index << 1)|powers[j]._getBit(i);
	    }

	    // Squares into tempsquare and then multiplies or copies back, so that result never serves
	    // as both input and output of one call.
	    _bsquare(result, tempsquare, tSize, n, nLen, m_mp);

	    if (index != 0) {
		_bmult(tempsquare, xFactor2[index], result, tSize, n, nLen, m_mp);
	    } else {
		for (int n2 = tSize - 1; n2 >= 0; n2--) {
		    result[n2] = tempsquare[n2];
		}
	    }
	}

	// The final _bmult with 1 takes the result out of Montgomery form.
	BigInteger M_SHIFT_RESULT = new BigInteger();
	M_SHIFT_RESULT.m_digits = new int[tSize];
	M_SHIFT_RESULT.m_signum = 1;

	for (int i = tSize -1; i >= 0; i--) {
	    M_SHIFT_RESULT.m_digits[i] = (int)result[i];
	}    
	M_SHIFT_RESULT._trim();
	return _bmult(valueOf(1), M_SHIFT_RESULT, N, m_mp);
    }


    /**
     * Binary extended GCD that keeps x × b ≡ i and y × b ≡ j mod m. Halving x or y mod m subtracts
     * m from an odd value first, which needs an odd m. When i reaches zero, j is the gcd, so y is
     * the inverse when b and m are coprime.
     */
    public BigInteger modInverse(BigInteger m) {
	BigInteger b = this;
	// Reduces b only when it exceeds m.
	if (b.compareTo(m) > 0) {
	    b = b.mod(m);
	}

	// _rshift changes its object in place, so m and b are copied; otherwise the halving would
	// change the caller's values.
	BigInteger i = new BigInteger(m);
	BigInteger j = new BigInteger(b);
	BigInteger x = BigInteger.valueOf(0L);
	BigInteger y = BigInteger.valueOf(1L);

	while (true) {
	    while (i._getBit(0) == 0) {
		if (x._getBit(0) == 1) {
		    x = x.subtract(m);
		    x._rshift();
		} else {
		    x._rshift();
		}

	        i._rshift();
	    }

	    while (j._getBit(0) == 0) {
		if (y._getBit(0) == 1) {
		    y = y.subtract(m);
		    y._rshift();
		} else {
		    y._rshift();
		}

		j._rshift();
	    }

	    // Subtracts the smaller of i and j from the larger and updates x or y the same way, which
	    // keeps both congruences.
	    if (i.compareTo(j) >= 0) {
	        i = i.subtract(j);
	        x = x.subtract(y);
	    } else {
	        j = j.subtract(i);
	        y = y.subtract(x);
	    }

	    // j cannot reach zero, because it is reduced only when larger than i, so the loop ends on
	    // i. y is then raised into the non-negative range by adding m.
	    if (i.m_signum == 0) {
		while (y.m_signum < 0) {
		    y = y.add(m);
		}
		return y;
	    }
	}
    }
    
    /**
     * Same signs add the magnitudes; opposite signs subtract the smaller magnitude from the larger
     * and take the sign of the larger. A zero operand returns the other object itself, not a copy.
     */
    public BigInteger add(BigInteger p) {
        BigInteger retval = null;
        if (m_signum == 0) {
            retval = p;
        } else if (p.m_signum == 0) {
            retval = this;
        } else if (m_signum == p.m_signum) {
            retval = _add(this, p);
            retval.m_signum = m_signum;
        } else {
            if (this.compareTo(p, true) >= 0) {
                retval = _subtract(this, p);
                retval.m_signum = m_signum;
            } else {
                retval = _subtract(p, this);
                retval.m_signum = p.m_signum;
            }
        }
        return retval;
    }

    public BigInteger subtract(BigInteger p) {
        BigInteger retval = null;
        if (m_signum == 0) {
            // A copy is needed here, because flipping the sign of p itself would change the
            // caller's value.
            retval = new BigInteger(p);
            retval.m_signum *= -1;
        } else if (p.m_signum == 0) {
            retval = this;
        } else if (m_signum != p.m_signum) {
            retval = _add(this, p);
            retval.m_signum = m_signum;
        } else {
            if (this.compareTo(p, true) >= 0) {
                retval = _subtract(this, p);
                // A magnitude difference of zero was already trimmed to signum 0 and must not be
                // given a sign.
                if (retval.m_signum != 0) {
                    retval.m_signum = m_signum;
                }
            } else {
                retval = _subtract(p, this);
                if (retval.m_signum != 0) {
                    retval.m_signum = p.m_signum * -1;
                }
            }
        }
        return retval;
    }

    /**
     * Schoolbook multiplication on magnitudes with the sign set to the product of the signs. A
     * zero p has no digits, so the loop is skipped and _trim turns the all-zero array into zero.
     */
    public BigInteger multiply(BigInteger p) {
        BigInteger retval = new BigInteger();
        retval.m_signum = m_signum * p.m_signum;
        if (m_signum == 0) {
            retval.m_digits = new int[0];
            return retval;
        }
        // The product of an m-digit and a p-digit number fits in m + p digits.
        retval.m_digits = new int[m_digits.length + p.m_digits.length];

        int i, j, k;
        long l;
        for (i = p.m_digits.length - 1; i >= 0; i--) {
            long v2 = p.m_digits[i];
            if (v2 != 0) {
                // we have to make sure that carry overflows don't
                // get funky.
                v2 &= m_mask;
                l = 0L;
                for (j = m_digits.length - 1, k = m_digits.length+i; j >= 0; j--, k--) {
                    // This digit multiply-accumulate cannot exceed 2^64 - 1 and is treated
                    // unsigned through >>>.
                    l += (m_mask&(long)m_digits[j]) * v2 + (m_mask&(long)retval.m_digits[k]);
                    retval.m_digits[k] = (int)(l & m_mask);
                    l = l >>> m_BITS_PER_DIGIT;
                }

                // Iteration i writes positions i+1 to length+i, and later iterations only go
                // lower, so slot i is untouched and can take the final carry directly.
                retval.m_digits[i] = (int)(l & m_mask);
            } else {
                retval.m_digits[i] = 0;
            }
        }

        retval._trim();
        return retval;
    }

    /**
     * Truncating division of magnitudes; the quotient's sign is the product of the signs. A
     * one-digit divisor uses short division.
     */
    public BigInteger divide(BigInteger p) {
        if (p.m_signum == 0) {
            throw new IllegalArgumentException("Divide By Zero?");
        }
        BigInteger quotient = new BigInteger();

        quotient.m_signum = m_signum * p.m_signum;

        // The short-division helper trims the quotient, so a zero result ends with signum 0.
        if (p.m_digits.length == 1) {
            _divide(this, p.m_digits[0], quotient);
        } else {
            if (this.compareTo(p, true) < 0) {
                return valueOf(0L);
            }
            _divide(this, p, quotient, new BigInteger());
        }
        return quotient;
    }

    public BigInteger mod(BigInteger p) {
        if (p.m_signum == 0) {
            throw new IllegalArgumentException("Divide By Zero?");
        }

        BigInteger quotient = new BigInteger();
        BigInteger retval = null;
        if (p.m_digits.length == 1) {
            // The one-digit remainder comes back as an unsigned int and is widened to a
            // non-negative long.
            retval = new BigInteger(m_mask & (long)_divide(this, p.m_digits[0], quotient));
        } else {

            if (this.compareTo(p, true) >= 0) {
                retval = new BigInteger();
                _divide(this, p, quotient, retval);
            } else {
                retval = this;
            }
        }
        // Only the branch that returns this unchanged can be negative here. There |this| < |p|, so
        // one addition of p brings it into range.
        if (retval.m_signum < 0) {
            retval = retval.add(p);
        }
        return retval;
    }

    /**
     * Values of different sign, where one is negative, are ordered by sign alone; for two
     * negatives the magnitude result is inverted. Magnitudes are compared by digit count first,
     * which needs trimmed arrays, then by the first differing digit read unsigned.
     */
    public int compareTo(BigInteger p, boolean doAbsoluteValue) {
        boolean negate = false;

        if (!doAbsoluteValue) {
            if (m_signum != p.m_signum && (m_signum == -1 || p.m_signum == -1)) {
                if (m_signum == -1) { return -1; } else { return 1; }
            }
            if (m_signum == p.m_signum && m_signum == -1) { negate = true; }
        }
        if (m_digits.length > p.m_digits.length) { return (negate ? -1 : 1); }
        else if (m_digits.length < p.m_digits.length) { return (negate ? 1 : -1); }
        int i;
        for (i = 0; i < m_digits.length; i++) {
            if (m_digits[i] == p.m_digits[i]) {
                // continue
            } else {
                break;
            }
        }
        if (i != m_digits.length) {
            // Masked comparison makes the digit 0x80000000 larger than 0x7FFFFFFF even though it
            // is negative as an int.
            int retval = ((m_mask & (long)m_digits[i]) > (m_mask & (long)p.m_digits[i]) ? 1: -1);
            if (negate) {
                retval *= -1;
            }
            return retval;
        }
        
        return 0;
    }

    public int compareTo(BigInteger p) {
        return compareTo(p, false);
    }

    public boolean equals(BigInteger p) {
        return (compareTo(p) == 0);
    }

    /**
     * Non-BigInteger arguments are equal only if they are the same object.
     */
    public boolean equals(Object p) {
        if (p instanceof BigInteger) {
            return compareTo((BigInteger)p) == 0;
        }
        return this == p;
    }

    /**
     * Uses the most significant digit; equal values have equal trimmed digits, so the hash agrees
     * with equals.
     */
    public int hashCode() {
        if (m_digits.length == 0) {
            return 0;
        }
        return m_digits[0];
    }

    /**
     * Drops leading zero digits, recomputes the bit length and forces signum to 0 when nothing is
     * left. Most operations call it last to restore the m_digits invariant.
     */
    private void _trim() {
        int start = 0;
        int end = m_digits.length;
        while (end > 0) {
            if (m_digits[start] == 0) {
                start++;
                end--;
            } else {
                break;
            }
        }
        
        if (start > 0) {
            int[] new_digits;
            // An all-zero array is replaced by an empty one.
            if (start == m_digits.length) {
                end = 0;
            } else {
                end = m_digits.length - start;
            }
            new_digits = new int[end];
            if (end > 0) {
                System.arraycopy(m_digits, start, new_digits, 0, end);
            }
            m_digits = new_digits;
        }
        
        if (end > 0) {
            m_bitlength = _numOfBits();
        } else {
            m_bitlength = 0;
            m_signum = 0;
        }
    }
    
    /**
     * Halves the magnitude in place by carrying each digit's low bit into the top of the next less
     * significant digit.
     */
    private void _rshift() {
        int carry = 0;
        for (int i = 0, l = m_digits.length; i < l; i++) {
            int new_carry = m_digits[i];
            m_digits[i] = (m_digits[i] >>> 1) | carry;
            if ((new_carry & 0x01) == 0x01) {
                carry = m_digit_hi_bit;
            } else {
                carry = 0;
            }
        }
        _trim();
    }

    /**
     * The two objects share one digit array afterwards.
     */
    private void _copyByReference(BigInteger p) {
        m_digits = p.m_digits;
        m_bitlength = p.m_bitlength;
        m_signum = p.m_signum;
    }
    
    /**
     * Gives this object its own copy of the digits.
     */
    private void _copyByValue(BigInteger p) {
        m_digits = new int[p.m_digits.length];
        if (m_digits.length > 0) {
            System.arraycopy(p.m_digits, 0, m_digits, 0, m_digits.length);
        }
        m_bitlength = p.m_bitlength;
        m_signum = p.m_signum;
    }

    /**
     * Counts the full lower digits as 32 bits each, then the significant bits of the top digit.
     * Example: {5, x} gives 32 + 3 = 35.
     */
    private int _numOfBits() {
        if (m_digits.length == 0) {
            return 0;
        }
        int hi_digit = m_digits[0];
        int numbits = (m_digits.length - 1) * m_BITS_PER_DIGIT;
        while (hi_digit != 0) {
            hi_digit >>>= 1;
            numbits++;
        }
        return numbits;
    }

    /**
     * Returns numbits bits starting at bit offset bit from the least significant end. If the range
     * crosses a digit boundary, the missing high bits come from the next more significant digit.
     * The range must lie within the array.
     */
    private int _getBitRange(int bit, int numbits) {
        int round_digits = bit / m_BITS_PER_DIGIT;
        int bits_off = bit % m_BITS_PER_DIGIT;
        
        int working = m_digits[m_digits.length - round_digits - 1];
        if (bits_off > 0) {
            working >>>= bits_off;
        }

        int next_digit = 0;
        
        if (bits_off + numbits > m_BITS_PER_DIGIT) {
            int over = bits_off + numbits - m_BITS_PER_DIGIT;
            numbits = numbits - over;
            next_digit = over;
        }

        // The loop and the final OR build numbits one-bits; for 8 bits that is 0xFF.
        int mask = 1;
        for (int i = 0; i < numbits - 1; i++) {
            mask |= 1;
            mask <<= 1;
        }
        mask |= 1;
        working &= mask;
        
        if (next_digit > 0) {
            round_digits++;
            int more_bits = m_digits[m_digits.length - round_digits - 1];
            mask = 1;
            for (int i = 0; i < next_digit - 1; i++) {
                mask |= 1;
                mask <<= 1;
            }
            mask |= 1;
            more_bits &= mask;
            // The bits from the higher digit sit above the numbits already taken from the lower
            // digit.
            working |= more_bits << numbits;
        }
        
        return working;
    }
    /**
     * Byte 0 is the least significant byte. Byte offsets are multiples of 8, so an 8-bit read
     * never crosses a digit.
     */
    private int _getByte(int byte_number) {
	return _getBitRange(byte_number * 8, 8);

    }
    
    /**
     * Bits above the stored digits read as 0, which lets the exponent loops mix exponents of
     * different lengths.
     */
    private int _getBit(int bit_number) {
        int round_digits = bit_number / m_BITS_PER_DIGIT;
        int bits_off = bit_number % m_BITS_PER_DIGIT;

        int digit_location = m_digits.length - round_digits - 1;
        if (digit_location < 0) { return 0; }
        int working = m_digits[digit_location];
        if (bits_off > 0) {
            working >>= bits_off;
        }
        return working & 0x01;
    }
    
    /**
     * Leaves m_digits null; every caller assigns an array before using the object.
     */
    private BigInteger() {
        m_digits = null;
        m_bitlength = 0;
        m_signum = 0;
    }
    
    /**
     * Adds magnitudes into a positive result with max(len) digits, growing by one digit when a
     * final carry remains. Two empty inputs give zero.
     */
    private static BigInteger _add(BigInteger a, BigInteger b) {
        BigInteger p = new BigInteger();
        int length = (a.m_digits.length > b.m_digits.length ? a.m_digits.length : b.m_digits.length);
        p.m_digits = new int[length];
        if (length == 0) { return p; }
        long carry = 0L;
        p.m_signum = 1;
        int i,a_i,b_i;
        long l;

        for (i = p.m_digits.length - 1, a_i = a.m_digits.length - 1, b_i = b.m_digits.length - 1;
             i >= 0; i--, a_i--, b_i--) {
            l = carry;
            if (a_i >= 0) {
                l = l + (m_mask&(long)a.m_digits[a_i]);
            }
            if (b_i >= 0) {
                l = l + (m_mask&(long)b.m_digits[b_i]);
            }
            // Bit 32 set means the digit sum overflowed; it is cleared and carried into the next
            // digit.
            if ((l & m_digit_base) != 0) {
                l = (l ^ m_digit_base);
                carry = 1L;
            } else {
                carry = 0L;
            }
            p.m_digits[i] = (int)(l & m_mask);
        }
        
        if (carry != 0L) {
            int[] new_array = new int[p.m_digits.length + 1];
            new_array[0] = (int)(carry & m_mask);
            System.arraycopy(p.m_digits, 0, new_array, 1, p.m_digits.length);
            p.m_digits = new_array;
        }
        
        p.m_bitlength = p._numOfBits();
        return p;
    }

    /**
     * Computes |a| - |b| and expects |a| >= |b|. Each digit adds BASE so that the sum stays
     * non-negative. If bit 32 survives, no borrow occurred. Examples: 5 - 3 gives 2^32 + 2, so
     * digit 2 and no borrow; 0 - 1 gives 0xFFFFFFFF and borrow 1.
     */
    private static BigInteger _subtract(BigInteger a, BigInteger b) {
        BigInteger p = new BigInteger();
        int length = (a.m_digits.length > b.m_digits.length ? a.m_digits.length : b.m_digits.length);
        p.m_digits = new int[length];
        if (length == 0) { return p; }
        long carry = 0L;
        p.m_signum = 1;
        int i,a_i,b_i;
        long l;

        for (i = p.m_digits.length - 1, a_i = a.m_digits.length - 1, b_i = b.m_digits.length - 1;
             i >= 0; i--, a_i--, b_i--) {
            l = m_digit_base - carry;
            if (a_i >= 0) {
                l = l + (m_mask&(long)a.m_digits[a_i]);
            }
            if (b_i >= 0) {
                l = l - (m_mask&(long)b.m_digits[b_i]);
            }
            
            if ((l & m_digit_base) != 0) {
                l = (l ^ m_digit_base);
                carry = 0L;
            } else {
                carry = 1L;
            }
            p.m_digits[i] = (int)(l & m_mask);
        }
        
        p._trim();
        return p;
    }

    /**
     * Short division of |a| by the unsigned digit b, most significant digit first, leaving the
     * quotient digits in retval and returning the remainder.
     */
    private static int _divide(BigInteger a, int b, BigInteger retval) {
        retval.m_digits = null;
        retval.m_digits = new int[a.m_digits.length];
        
        long l = 0L;
        long b_long = m_mask&(long)b;
        for (int i = 0, l2 = a.m_digits.length; i < l2; i++) {
            l = l * m_digit_base + (m_mask&(long)a.m_digits[i]);
            // l can exceed the signed range, so the quotient is estimated from l/2 and doubled,
            // then corrected once. Example l = 7, b = 2: 3/2 = 1, so q = 2, r = 3 >= 2, giving q =
            // 3, r = 1.
            long q = ((l >>> 1) / b_long) << 1;
            long r = l - q * b_long;
            if (r >= b_long) {
                q++;
                r -= b_long;
            }
            retval.m_digits[i] = (int)(q & m_mask);
            l = r;
        }
        retval._trim();
        return (int)(l & m_mask);
    }

    /**
     * Long division of magnitudes, one quotient digit per round. Each round estimates the digit
     * from the remainder's top digits against the divisor's top digit. It then subtracts the digit
     * times the divisor shifted to that place, and adds the divisor back while the remainder is
     * negative.
     */
    private static void _divide(BigInteger a, BigInteger b, BigInteger quotient,
                                BigInteger remainder) {
        quotient.m_digits = null;
        remainder.m_digits = null;
        // An a-digit dividend and a b-digit divisor give at most a - b + 1 quotient digits.
        quotient.m_digits = new int[(a.m_digits.length - b.m_digits.length + 1)];

        int b_bitlength = 0;
        int bit = b.m_digits[0];
        while (bit != 0) { bit >>>= 1; b_bitlength++; }


        // shift moves the divisor's top bit up to bit 31; the same shift is applied to the
        // remainder digits used in the estimate.
        int shift = m_BITS_PER_DIGIT - b_bitlength;
        remainder._copyByValue(a);
        remainder.m_signum = 1;

        long b_first = (m_mask&(long)b.m_digits[0]) << shift;
        long b_second = 0;
        if (b.m_digits.length > 1) {
            b_second = (m_mask&(long)b.m_digits[1]) << shift;
        }

        long and_b_h = m_digit_base >>> 1;
        long and_b_f = b_first >>> 1;
        
        BigInteger dq = null;
        for (int i = 0, i2 = quotient.m_digits.length - 1; i < quotient.m_digits.length; i++, i2--) {
            long r1,r2;
            // The remainder shrinks through _trim, so positions are computed from its current
            // length. r1 is the digit one place above the divisor's aligned top digit and r2 the
            // aligned digit. Example: 3-digit a, 2-digit b, round 0 gives r1_loc = -1, so r1 = 0.
            int r1_loc = remainder.m_digits.length - quotient.m_digits.length - b.m_digits.length + i;
            if ((r1_loc < 0) || (r1_loc >= remainder.m_digits.length)) {
                r1 = 0;
            } else {
                r1 = (m_mask&(long)remainder.m_digits[r1_loc]) << shift;
            }
            int r2_loc = r1_loc + 1;
            if ((r2_loc < 0) || (r2_loc >= remainder.m_digits.length)) {
                r2 = 0;
            } else {
                r2 = (m_mask&(long)remainder.m_digits[r2_loc]) << shift;
            }

            long mult;
            // A top digit equal to the divisor's caps the estimate at BASE - 1.
            if (r1 == b_first) {
                mult = m_digit_base - 1;
            } else if (r1 * m_digit_base >= 0) {
                mult = (r1 * m_digit_base + r2) / b_first;
            } else {
                // r1 × BASE overflowed, so the same quotient is approximated with every operand
                // halved.
                mult = (r1 * and_b_h + (r2 >>> 1)) / and_b_f;
            }
            dq = new BigInteger(mult);
            // Shifts the estimate to the current quotient digit's place.
            if (i2 > 0) { dq._addDigits(i2); }
            remainder._copyByReference(remainder.subtract(dq.multiply(b)));
            if (remainder.m_signum == -1) {
                BigInteger db = new BigInteger(b);
                if (i2 > 0) { db._addDigits(i2); }
                do {
                    mult--;
                    remainder._copyByReference(remainder.add(db));
                } while (remainder.m_signum == -1);
            }

            quotient.m_digits[i] = (int)(mult & m_mask);
        }
        quotient._trim();
    }
    
    /**
     * Multiplies by 2^(32 × numdigits) by appending zero digits at the least significant end. Zero
     * and non-positive counts leave the value unchanged.
     */
    private void _addDigits(int numdigits) {
        if (m_signum == 0 || numdigits <= 0) {
            return;
        }
        
        int[] new_digits = new int[m_digits.length + numdigits];

        System.arraycopy(m_digits, 0, new_digits, 0, m_digits.length);
        m_digits = new_digits;
        m_bitlength += (numdigits * m_BITS_PER_DIGIT);
    }

    private native static byte[] modPowNative(byte[] x, byte[] y, byte[] num);

    /**
     * m_useNative is set only after loadLibrary returns, so a failed load leaves the Java path in
     * use.
     */
    public static void setUseNative(boolean b) {
        if (b) { 
            System.loadLibrary("security");
            setMT(true);
        }
        m_useNative = b;
    }

    /**
     * Stored only and read back through getMT.
     */
    public static void setMT(boolean b) {
        m_MT = b;
    }

    public static boolean getMT() { return m_MT; }
    
    /**
     * Interns the group first, so later getGroup calls for p return this instance and see its
     * tables.
     */
    public static void optimize(BigInteger base, BigInteger p) {
	BigIntegerGroup group = getGroup(p);
        group.intern();
	group.optimize(base);
    }

    /**
     * A miss builds a new group, computing R^2 mod p and the digit inverse, but does not store it;
     * only intern stores groups.
     */
    public static BigIntegerGroup getGroup(BigInteger p) {
        BigIntegerGroup group = (BigIntegerGroup)m_groups.get(p);
        if (group == null) { group = new BigIntegerGroup(p); }
        return group;
    }

    /**
     * The first group stored for a modulus stays; later ones are ignored.
     */
    private static void intern(BigIntegerGroup group) {
        BigInteger p = group.getPrime();
        if (m_groups.get(p) == null) {
            m_groups.put(p, group);
        }
    }
    
    /**
     * Per-modulus Montgomery constants plus comb tables keyed by base. The lowest digit of the
     * modulus must be odd for m_mp to be an inverse.
     */
    public static class BigIntegerGroup {
        private BigInteger m_prime;
        private BigInteger m_a;
        private long m_mp;

        private Hashtable m_exponentArrays;

        public BigIntegerGroup(BigInteger p) {
            m_prime = p;
            // _montConstant(2 × digits) is R^2, so m_a = R^2 mod p, the factor that _bmult uses to
            // move values into Montgomery form.
            m_a = BigInteger._montConstant(2 * p.m_digits.length).mod(p);
            // Inverse of the lowest modulus digit mod 2^32, used to pick the low-digit cancelling
            // multiple of n.
            m_mp = BigInteger._mod_inverse_base(m_prime.m_digits[p.m_digits.length - 1] & m_mask);
            m_exponentArrays = new Hashtable();
        }

        public BigInteger getPrime() { return m_prime; }
        public BigInteger getA() { return m_a; }
        public long getMP() { return m_mp; }

        public void intern() {
            BigInteger.intern(this);
        }

	/**
	 * Skips the build when a table already exists; otherwise it builds one sized for 168-bit
	 * exponents.
	 */
	public void optimize(BigInteger base) {
	    if (optimized(base)) {
		return;
	    }

	    optimize(base, 168);
	}

	public void optimize(BigInteger base, int bits) {
	    (new Optimizer(this, base, bits)).start();
	}
        
        /**
         * Builds the comb table for base. Hashtable methods lock the same object as this block, so
         * optimized and getExponentArray calls wait while a build runs. The check inside the lock
         * prevents building one base twice.
         */
        private void _optimize(BigInteger base, int bits) {
            synchronized(m_exponentArrays) {
                if (m_exponentArrays.get(base) != null) { return; }
                int sz = bits / 8;
                if (bits % 8 != 0) { sz++; }

                // One row per exponent byte, with 255 columns for byte values 1 to 255; column j
                // holds value j + 1, matching _comb's b[i][d-1].
                BigInteger[][]  exponentArray = new BigInteger[sz][255];

                exponentArray[0][0] = base.mod(m_prime);
                BigInteger t = BigInteger.valueOf(256L);
                BigInteger p = t;
                // Row i starts with base^(256^i) mod p, computed from the plain reduced base, then
                // moved into Montgomery form with m_a.
                for (int i = 1; i < sz; i++) {
                    exponentArray[i][0] =
                        BigInteger._bmult(exponentArray[0][0].modPow(p, this),
                                          m_a, m_prime, m_mp);
                    p = p.multiply(t);
                }
                // Row 0 is converted last because the loop above needs the plain value of
                // exponentArray[0][0] for modPow.
                exponentArray[0][0] = BigInteger._bmult(exponentArray[0][0], m_a, m_prime, m_mp);
                
                // Each entry is the previous one times the row's first entry; Montgomery products
                // keep the results in Montgomery form.
                for (int i = 0; i < sz; i++) {
                    for (int j = 1; j < 255; j++) {
                        exponentArray[i][j] =
                            BigInteger._bmult(exponentArray[i][j-1], exponentArray[i][0],
                                              m_prime, m_mp);
                    }
                }
                
                // The table becomes visible only once it is complete.
                m_exponentArrays.put(base, exponentArray);
            }
        }
        
	public BigInteger[][] getExponentArray(BigInteger key) {
            return (BigInteger[][])m_exponentArrays.get(key);
        }

	public boolean optimized(BigInteger key) {
            return m_exponentArrays.get(key) != null;
	}
        
        /**
         * Task that builds one comb table; start in optimize runs it through run.
         */
        private static class Optimizer extends HardTask {

            BigInteger base;
            int exponentSize;
	    private final BigIntegerGroup group;

            Optimizer(BigIntegerGroup group, BigInteger o, int e) {
		this.group = group;
		setName("BigInteger Optimization Thread");
                base = o;
                exponentSize = e;
            }
            
            public void run() {
		group._optimize(base, exponentSize);
            }
        }

    }

}
