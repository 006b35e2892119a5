/*
 * Stand-in for the commercial Alloy look-and-feel (com.incors.plaf.alloy), which no registry
 * serves. It is built on Swing's Metal look-and-feel, with themes that really set the given
 * colours and fonts. Only the members the client calls are here.
 */
package com.incors.plaf.alloy.themes.custom;

import java.awt.Color;

import com.incors.plaf.alloy.AlloyTheme;

/**
 * Makes a theme from the user's own colours (see AlloyTheme for what each one colours).
 * Custom themes keep the Metal fonts.
 */
public class CustomThemeFactory
{
    public static AlloyTheme createTheme(Color primary, Color secondary, Color desktop,
                                         Color selection, Color rollover, Color highlight)
    {
        return new AlloyTheme("Custom", primary, secondary, desktop, selection, rollover,
                              highlight, null);
    }
}
