package com.ibm.micro.utils;

/**
 * Byte array and text table helpers for the broker's debug output.
 * A text table is built from {@link #tableTop}, one {@link #tableRow} per row
 * and {@link #tableEnd}, all with the same column widths.
 */
public class StringUtils {

	/**
	 * Columns wider than this (such as a 32000-byte message column) are shown
	 * this wide, and longer values are cut.
	 */
	public static final int MAX_WIDTH = 50;

	/**
	 * @return a followed by b
	 */
	public static byte[] concat(byte[] a, byte[] b) {
		byte[] out = new byte[a.length + b.length];
		System.arraycopy(a, 0, out, 0, a.length);
		System.arraycopy(b, 0, out, a.length, b.length);
		return out;
	}

	/**
	 * @return the title line and the column headings, each framed by rules
	 */
	public static byte[] tableTop(String title, String[] cols, int[] widths) {
		StringBuffer sb = new StringBuffer(rule(widths));
		int inner = rule(widths).length() - 4;
		sb.append("| ").append(cell(title, inner)).append(" |\n");
		sb.append(rule(widths));
		sb.append(line(cols, widths));
		sb.append(rule(widths));
		return sb.toString().getBytes();
	}

	/**
	 * @return one row of the table; a null value shows as empty
	 */
	public static byte[] tableRow(String[] cols, int[] widths) {
		return line(cols, widths).getBytes();
	}

	/**
	 * @return the closing rule of the table
	 */
	public static byte[] tableEnd(int[] widths) {
		return rule(widths).getBytes();
	}

	private static int width(int w) {
		return Math.max(1, Math.min(w, MAX_WIDTH));
	}

	private static String rule(int[] widths) {
		StringBuffer sb = new StringBuffer("+");
		for (int c = 0; c < widths.length; c++) {
			for (int i = 0; i < width(widths[c]) + 2; i++) {
				sb.append('-');
			}
			sb.append('+');
		}
		return sb.append('\n').toString();
	}

	private static String line(String[] cols, int[] widths) {
		StringBuffer sb = new StringBuffer("|");
		for (int c = 0; c < widths.length; c++) {
			sb.append(' ').append(cell(c < cols.length ? cols[c] : null, width(widths[c]))).append(" |");
		}
		return sb.append('\n').toString();
	}

	/** Pads with blanks or cuts the value to the width. */
	private static String cell(String value, int width) {
		StringBuffer sb = new StringBuffer(value == null ? "" : value);
		if (sb.length() > width) {
			sb.setLength(width);
		}
		while (sb.length() < width) {
			sb.append(' ');
		}
		return sb.toString();
	}
}
