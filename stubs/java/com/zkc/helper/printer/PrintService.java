package com.zkc.helper.printer;

/**
 * Stand-in for the receipt printer SDK's print service: only the printer-full flag, which the
 * plugin sets on the printer's XOFF and clears on its XON.
 */
public class PrintService {
    public static boolean isFUll = false;
}
