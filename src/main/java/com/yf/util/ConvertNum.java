/*
 * Rounds an amount to whole fen and splits it into yuan, jiao and fen. The yuan go through
 * integer(), which reads the digits left to right, adds a unit for each place, and adds a group
 * mark every four places.
 */
package com.yf.util;

/**
 * Amounts of money in capital Chinese figures, as printed on a receipt.
 */
public class ConvertNum {

	private static final String DIGITS = "零壹贰叁肆伍陆柒捌玖";
	private static final String[] UNITS = { "", "拾", "佰", "仟" };
	private static final String[] GROUPS = { "", "万", "亿", "万亿" };

	/**
	 * The amount in yuan, jiao and fen, rounded to the fen: 1.1 is 壹元壹角, 100.05 is 壹佰元零伍分,
	 * 12 is 壹拾贰元整 and 0 is 零元整.
	 */
	public static String NumToChinese(double amount) {
		// Rounding to fen first: 0.125 becomes 12.5, rounded to 13 fen, so jiao 1 and cent 3,
		// which gives 壹角叁分 with no yuan part.
		long fen = Math.round(amount * 100);
		long yuan = fen / 100;
		int jiao = (int) (fen / 10 % 10);
		int cent = (int) (fen % 10);
		StringBuilder s = new StringBuilder();
		if (yuan > 0) {
			s.append(integer(yuan)).append('元');
		}
		if (jiao == 0 && cent == 0) {
			return s.length() == 0 ? "零元整" : s.append('整').toString();
		}
		if (jiao > 0) {
			s.append(DIGITS.charAt(jiao)).append('角');
		} else if (yuan > 0) {
			s.append('零');
		}
		if (cent > 0) {
			s.append(DIGITS.charAt(cent)).append('分');
		}
		return s.toString();
	}

	/** A whole number: one 零 stands for each run of zeros inside it, none at the end of a group. */
	private static String integer(long n) {
		String digits = Long.toString(n);
		StringBuilder s = new StringBuilder();
		boolean zero = false;
		boolean groupHasDigit = false;
		for (int i = 0; i < digits.length(); i++) {
			int pos = digits.length() - 1 - i;
			int d = digits.charAt(i) - '0';
			if (d == 0) {
				zero = true;
			} else {
				if (zero) {
					s.append('零');
				}
				zero = false;
				s.append(DIGITS.charAt(d)).append(UNITS[pos % 4]);
				groupHasDigit = true;
			}
			// 10001 gives 壹万零壹: the 1 at place 4 adds 万, the three zeros only set the flag, and
			// one 零 goes before the last 壹. 100000000 gives 壹亿, since the empty lower group adds
			// no 万.
			if (pos % 4 == 0 && pos > 0) {
				if (groupHasDigit) {
					s.append(GROUPS[pos / 4]);
				}
				groupHasDigit = false;
			}
		}
		return s.toString();
	}
}
