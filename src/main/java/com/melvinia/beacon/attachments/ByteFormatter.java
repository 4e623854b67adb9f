/*
 * Turns a byte count into a short readable string in 1024-based units, through one shared
 * instance.
 */
package com.melvinia.beacon.attachments;

import java.text.DecimalFormat;

public final class ByteFormatter {

  public static final ByteFormatter INSTANCE = new ByteFormatter();
  private static final String[] units = {"B", "kB", "MB", "GB", "TB"};
  private static long base = 1024;

  private ByteFormatter() {}

  public final String format(long bytes) {
    // Zero and negative counts give a plain "0" with no unit.
    if (bytes <= 0) {
      return "0";
    }
    double d = (double) bytes;
    // Unit index is the floor of log base 1024, so 1536 bytes gives index 1 and 1536/1024 formats
    // as "1.5 kB".
    int log10 = (int) (Math.log10(d) / Math.log10((double) base));
    return new DecimalFormat("#,##0.#").format(d / Math.pow((double) base, log10)) + " " + units[log10];
  }
}
