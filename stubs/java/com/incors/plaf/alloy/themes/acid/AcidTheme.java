/*
 * Stand-in for the commercial Alloy look-and-feel (com.incors.plaf.alloy), which no registry
 * serves. It is built on Swing's Metal look-and-feel, with themes that really set the given
 * colours and fonts. Only the members the client calls are here.
 */
package com.incors.plaf.alloy.themes.acid;

import java.awt.Color;

import com.incors.plaf.alloy.AlloyFontTheme;
import com.incors.plaf.alloy.AlloyTheme;

/**
 * Acid: lime-green accents on light grey.
 */
public class AcidTheme extends AlloyTheme
{
    public AcidTheme(AlloyFontTheme fonts)
    {
        super("Acid", new Color(140, 190, 30), new Color(224, 226, 220), new Color(110, 150, 40),
              new Color(200, 230, 130), new Color(180, 215, 100), Color.white, fonts);
    }
}
