/*
 * Stand-in for the commercial Alloy look-and-feel (com.incors.plaf.alloy), which no registry
 * serves. It is built on Swing's Metal look-and-feel, with themes that really set the given
 * colours and fonts. Only the members the client calls are here.
 */
package com.incors.plaf.alloy;

import java.awt.Color;
import java.util.Properties;

import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * The Metal look-and-feel with an Alloy theme. It supports window decorations.
 */
public class AlloyLookAndFeel extends MetalLookAndFeel
{
    /**
     * Properties set through setProperty (such as "alloy.licenseCode"). The stand-in only keeps
     * them; it has no licence scheme of its own.
     */
    private static Properties s_properties = new Properties();

    private AlloyTheme m_theme;

    /**
     * The default theme: grey-blue, with the Metal fonts.
     */
    public AlloyLookAndFeel()
    {
        this(new AlloyTheme("Default", new Color(122, 150, 186), new Color(214, 217, 223),
                            new Color(122, 150, 186), new Color(184, 207, 229),
                            new Color(184, 207, 229), Color.white, null));
    }

    public AlloyLookAndFeel(AlloyTheme theme)
    {
        m_theme = theme;
    }

    public static void setProperty(String key, String value)
    {
        s_properties.setProperty(key, value);
    }

    public String getName()
    {
        return "Alloy";
    }

    public String getID()
    {
        return "Alloy";
    }

    public String getDescription()
    {
        return "Alloy look and feel (stand-in on Metal), theme " + m_theme.getName();
    }

    /**
     * Metal reads its current theme when it builds its defaults, so the theme is made current
     * each time this look-and-feel is installed.
     */
    protected void createDefaultTheme()
    {
        setCurrentTheme(m_theme);
    }
}
