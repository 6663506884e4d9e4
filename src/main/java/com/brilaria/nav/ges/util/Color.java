/*
 * Replaces single 8-bit channels of a packed ARGB int and formats colors as hex strings.
 */
package com.brilaria.nav.ges.util;

public class Color extends android.graphics.Color {
	public static int changeRed(int color, int newRed) {
		// Clears bits 16 to 23, then ORs in newRed masked to 8 bits. Example:
		// changeRed(0xFF102030, 0x1FF) gives 0xFFFF2030, because the bits above 0xFF are masked
		// away.
		return (
			color & (~0xff0000) |
			((newRed << 16) & (0xff0000))
		);
	}
	
	public static int changeGreen(int color, int newGreen) {
		return (
			color & (~0xff00) |
			((newGreen << 8) & (0xff00))
		);
	}
	
	public static int changeBlue(int color, int newBlue) {
		return (
			color & (~0xff) |
			(newBlue & 0xff)
		);
	}
	
	public static String intToString(int color) {
		String hex = Integer.toHexString(color);
		
		// Integer.toHexString yields lower-case digits
		if(hex.startsWith("ff")) {
			return "#" + hex.substring(2);
		}
		else {
			return "#" + hex;
		}
	}
}
