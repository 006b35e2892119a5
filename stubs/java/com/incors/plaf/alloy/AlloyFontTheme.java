/*
 * Stand-in for the commercial Alloy look-and-feel (com.incors.plaf.alloy), which no registry
 * serves. It is built on Swing's Metal look-and-feel, with themes that really set the given
 * colours and fonts. Only the members the client calls are here.
 */
package com.incors.plaf.alloy;

import javax.swing.plaf.FontUIResource;

/**
 * The fonts of a theme. They take the places of the Metal theme fonts of the same names.
 */
public interface AlloyFontTheme
{
    public FontUIResource getControlTextFont();

    public FontUIResource getSystemTextFont();

    public FontUIResource getMenuTextFont();

    public FontUIResource getUserTextFont();

    public FontUIResource getWindowTitleFont();

    public FontUIResource getSubTextFont();
}
