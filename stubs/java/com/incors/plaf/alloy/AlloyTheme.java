/*
 * Stand-in for the commercial Alloy look-and-feel (com.incors.plaf.alloy), which no registry
 * serves. It is built on Swing's Metal look-and-feel, with themes that really set the given
 * colours and fonts. Only the members the client calls are here.
 */
package com.incors.plaf.alloy;

import java.awt.Color;

import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.metal.DefaultMetalTheme;

/**
 * A Metal theme made from six colours and a font theme:
 * - primary: the three primary shades (title bars, focus, scroll thumbs) are made from it;
 * - secondary: the three secondary shades (control and panel backgrounds, borders) are made from it;
 * - desktop: the desktop colour;
 * - selection: the background of selected text, list, table and tree items;
 * - rollover: the background of the menu item under the mouse;
 * - highlight: the highlight edge of controls.
 * With no font theme the Metal fonts are kept.
 */
public class AlloyTheme extends DefaultMetalTheme
{
    private String m_name;
    private ColorUIResource m_primary1, m_primary2, m_primary3;
    private ColorUIResource m_secondary1, m_secondary2, m_secondary3;
    private ColorUIResource m_desktop, m_selection, m_rollover, m_highlight;
    private AlloyFontTheme m_fonts;

    public AlloyTheme(String name, Color primary, Color secondary, Color desktop, Color selection,
                      Color rollover, Color highlight, AlloyFontTheme fonts)
    {
        m_name = name;
        m_primary1 = mix(primary, Color.black, 0.33f);
        m_primary2 = new ColorUIResource(primary);
        m_primary3 = mix(primary, Color.white, 0.5f);
        m_secondary1 = mix(secondary, Color.black, 0.5f);
        m_secondary2 = mix(secondary, Color.black, 0.2f);
        m_secondary3 = new ColorUIResource(secondary);
        m_desktop = new ColorUIResource(desktop);
        m_selection = new ColorUIResource(selection);
        m_rollover = new ColorUIResource(rollover);
        m_highlight = new ColorUIResource(highlight);
        m_fonts = fonts;
    }

    /**
     * c moved towards "to" by the fraction f (0 keeps c, 1 gives "to").
     */
    static ColorUIResource mix(Color c, Color to, float f)
    {
        return new ColorUIResource(Math.round(c.getRed() + (to.getRed() - c.getRed()) * f),
                                   Math.round(c.getGreen() + (to.getGreen() - c.getGreen()) * f),
                                   Math.round(c.getBlue() + (to.getBlue() - c.getBlue()) * f));
    }

    public String getName()
    {
        return m_name;
    }

    protected ColorUIResource getPrimary1() { return m_primary1; }
    protected ColorUIResource getPrimary2() { return m_primary2; }
    protected ColorUIResource getPrimary3() { return m_primary3; }
    protected ColorUIResource getSecondary1() { return m_secondary1; }
    protected ColorUIResource getSecondary2() { return m_secondary2; }
    protected ColorUIResource getSecondary3() { return m_secondary3; }

    public ColorUIResource getDesktopColor() { return m_desktop; }
    public ColorUIResource getTextHighlightColor() { return m_selection; }
    public ColorUIResource getMenuSelectedBackground() { return m_rollover; }
    public ColorUIResource getControlHighlight() { return m_highlight; }

    public FontUIResource getControlTextFont()
    {
        return m_fonts == null ? super.getControlTextFont() : m_fonts.getControlTextFont();
    }

    public FontUIResource getSystemTextFont()
    {
        return m_fonts == null ? super.getSystemTextFont() : m_fonts.getSystemTextFont();
    }

    public FontUIResource getMenuTextFont()
    {
        return m_fonts == null ? super.getMenuTextFont() : m_fonts.getMenuTextFont();
    }

    public FontUIResource getUserTextFont()
    {
        return m_fonts == null ? super.getUserTextFont() : m_fonts.getUserTextFont();
    }

    public FontUIResource getWindowTitleFont()
    {
        return m_fonts == null ? super.getWindowTitleFont() : m_fonts.getWindowTitleFont();
    }

    public FontUIResource getSubTextFont()
    {
        return m_fonts == null ? super.getSubTextFont() : m_fonts.getSubTextFont();
    }
}
