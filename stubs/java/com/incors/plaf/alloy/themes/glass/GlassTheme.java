/*
 * Stand-in for the commercial Alloy look-and-feel (com.incors.plaf.alloy), which no registry
 * serves. It is built on Swing's Metal look-and-feel, with themes that really set the given
 * colours and fonts. Only the members the client calls are here.
 */
package com.incors.plaf.alloy.themes.glass;

import java.awt.Color;

import com.incors.plaf.alloy.AlloyFontTheme;
import com.incors.plaf.alloy.AlloyTheme;

/**
 * Glass: clear blue on pale blue-grey.
 */
public class GlassTheme extends AlloyTheme
{
    public GlassTheme(AlloyFontTheme fonts)
    {
        super("Glass", new Color(96, 170, 231), new Color(222, 232, 242), new Color(96, 170, 231),
              new Color(166, 206, 240), new Color(190, 220, 245), Color.white, fonts);
    }
}
