/*
 * Named byte values for ASCII control codes, letters, digits and punctuation, plus a few lookup
 * arrays and bounds. ASCIIHelper and ByteBufferASCIIHelper implement this interface so they can
 * use the names without qualification.
 */
package landavio.io;

/**
* This interface defines ascii characters
*/
public interface ASCII {
	/**
	 * Charset name passed to the String constructors and to getBytes in ASCIIHelper; Java accepts
	 * it as an alias of US-ASCII.
	 */
	public static final String ENCODING = "ASCII";
	
	/**
	 * NUL and DEL bound the range that ASCIIHelper.isChar accepts; NUL to 31 is what isCtl treats
	 * as control bytes.
	 */
	public static final byte NUL		= 0;
	public static final byte SOH		= 0x01;
	public static final byte STX		= 0x02;
	public static final byte ETX		= 0x03;
	public static final byte HT		= 0x09;
	public static final byte LF		= 0x0A;
	public static final byte CR		= 0x0D;
	public static final byte SYN		= 0x16;
	public static final byte SPC		= 0x20;
	/**
	 * Stored as a byte, -1 has the same bit pattern as the data value 0xFF.
	 */
	public static final byte EOS		= -1;
	
	public static final byte DEL		= 0x7F;
	
	/**
	 * DIGITS[n] equals D_n_VAL for n from 0 to 9, so a digit's value maps to its byte with one
	 * lookup.
	 */
	public static final byte[] DIGITS = new byte[] { 0x30, 0x31, 0x32, 0x33, 0x34,
		0x35, 0x36, 0x37, 0x38, 0x39 };
		
	/**
	 * Uppercase letters only, in order: CHARS[0] is A_VAL and CHARS[25] is Z_VAL; no lowercase
	 * array exists.
	 */
	public static final byte[] CHARS = new byte[] {0x41, 0x42, 0x43, 0x44, 0x45,
		0x46, 0x47, 0x48, 0x49, 0x4A, 0x4B, 0x4C, 0x4D, 0x4E, 0x4F, 0x50, 0x51,
		0x52, 0x53, 0x54, 0x55, 0x56, 0x57, 0x58, 0x59, 0x5A };

	public static final byte A_VAL = 0x41;
	public static final byte B_VAL = 0x42;
	public static final byte C_VAL = 0x43;
	public static final byte D_VAL = 0x44;
	public static final byte E_VAL = 0x45;
	public static final byte F_VAL = 0x46;
	public static final byte G_VAL = 0x47;
	public static final byte H_VAL = 0x48;
	public static final byte I_VAL = 0x49;
	public static final byte J_VAL = 0x4A;
	public static final byte K_VAL = 0x4B;
	public static final byte L_VAL = 0x4C;
	public static final byte M_VAL = 0x4D;
	public static final byte N_VAL = 0x4E;
	public static final byte O_VAL = 0x4F;
	public static final byte P_VAL = 0x50;
	public static final byte Q_VAL = 0x51;
	public static final byte R_VAL = 0x52;
	public static final byte S_VAL = 0x53;
	public static final byte T_VAL = 0x54;
	public static final byte U_VAL = 0x55;
	public static final byte V_VAL = 0x56;
	public static final byte W_VAL = 0x57;
	public static final byte X_VAL = 0x58;
	public static final byte Y_VAL = 0x59;
	public static final byte Z_VAL = 0x5A;
	/**
	 * Each lowercase letter sits exactly 32 above its uppercase form (a_VAL 0x61 against A_VAL
	 * 0x41); UPPER_LOWER_DIF holds that gap.
	 */
	public static final byte a_VAL = 0x61;
	public static final byte b_VAL = 0x62;
	public static final byte c_VAL = 0x63;
	public static final byte d_VAL = 0x64;
	public static final byte e_VAL = 0x65;
	public static final byte f_VAL = 0x66;
	public static final byte g_VAL = 0x67;
	public static final byte h_VAL = 0x68;
	public static final byte i_VAL = 0x69;
	public static final byte j_VAL = 0x6A;
	public static final byte k_VAL = 0x6B;
	public static final byte l_VAL = 0x6C;
	public static final byte m_VAL = 0x6D;
	public static final byte n_VAL = 0x6E;
	public static final byte o_VAL = 0x6F;
	public static final byte p_VAL = 0x70;
	public static final byte q_VAL = 0x71;
	public static final byte r_VAL = 0x72;
	public static final byte s_VAL = 0x73;
	public static final byte t_VAL = 0x74;
	public static final byte u_VAL = 0x75;
	public static final byte v_VAL = 0x76;
	public static final byte w_VAL = 0x77;
	public static final byte x_VAL = 0x78;
	public static final byte y_VAL = 0x79;
	public static final byte z_VAL = 0x7A;
	
	/**
	 * isDigit accepts only the inclusive range D_0_VAL to D_9_VAL.
	 */
	public static final byte D_0_VAL = 0x30;
	public static final byte D_1_VAL = 0x31;
	public static final byte D_2_VAL = 0x32;
	public static final byte D_3_VAL = 0x33;
	public static final byte D_4_VAL = 0x34;
	public static final byte D_5_VAL = 0x35;
	public static final byte D_6_VAL = 0x36;
	public static final byte D_7_VAL = 0x37;
	public static final byte D_8_VAL = 0x38;
	public static final byte D_9_VAL = 0x39;

	/**
	 * Holds the values of the _SYM constants from BANG_SYM to UNDER_SYM, but not GT_SYM, LT_SYM,
	 * BKSLASH_SYM, the two square brackets or TILDE_SYM.
	 */
	public static final byte[] SYMBOLS =
		new byte[] { 0x21,0x22,0x23,0x24,0x25,0x26,0x27,0x28,0x29,0x2A,0x2b,0x2c,
		0x2d,0x2e,0x2f,0x3a,0x3b,0x3d,0x3f,0x40,0x5f };

	public static final byte BANG_SYM			= 0x21;
	public static final byte DQUOTE_SYM			= 0x22;
	public static final byte HASH_SYM			= 0x23;
	public static final byte DOLLAR_SYM			= 0x24;
	public static final byte PCT_SYM			= 0x25;
	public static final byte AMPER_SYM			= 0x26;
	public static final byte SQUOTE_SYM			= 0x27;
	public static final byte LPAREN_SYM			= 0x28;
	public static final byte RPAREN_SYM			= 0x29;

	public static final byte STAR_SYM			= 0x2a;
	public static final byte PLUS_SYM			= 0x2b;
	public static final byte COMMA_SYM			= 0x2c;
	public static final byte MINUS_SYM			= 0x2d;
	/**
	 * Same value as MINUS_SYM, so a switch cannot use both names as case labels.
	 */
	public static final byte DASH_SYM			= 0x2d;
	public static final byte DOT_SYM			= 0x2e;
	public static final byte SLASH_SYM			= 0x2f;

	public static final byte COLON_SYM			= 0x3a;
	public static final byte SEMI_SYM			= 0x3b;
	public static final byte EQUALS_SYM			= 0x3d;
	public static final byte QMARK_SYM			= 0x3f;
	public static final byte AT_SYM				= 0x40;
	public static final byte UNDER_SYM			= 0x5f;
	public static final byte GT_SYM				= 0x3E;
	public static final byte LT_SYM				= 0x3C;

	public static final byte BKSLASH_SYM			= 0x5c;
	public static final byte SQR_OPEN_BRACKET_SYM	= 0x5b;
	public static final byte SQR_CLOSE_BRACKET_SYM	= 0x5d;

	public static final byte TILDE_SYM			= 0x7e;

	/**
	 * Equal to A_VAL, Z_VAL, a_VAL and z_VAL; ASCIIHelper.isUpper and isLower test against these
	 * bounds inclusively.
	 */
	public static final byte UPPER_MIN			= 65;
	public static final byte UPPER_MAX			= 90;
	public static final byte LOWER_MIN			= 97;
	public static final byte LOWER_MAX			= 122;
	/**
	 * 97 - 65 = 32; the cast is needed because arithmetic on bytes yields an int.
	 */
	public static final byte UPPER_LOWER_DIF	= (byte)(LOWER_MIN - UPPER_MIN);

	/*helpful combinations*/
	public static final byte[]	CRLF = new byte[] { CR, LF };
	/**
	 * Linear white space as ASCIIHelper.isLWS defines it: space and horizontal tab only.
	 */
	public static final byte[]	LWS = new byte[] { SPC, HT };
}
