/*
 * Stand-in for the commercial Alloy look-and-feel (com.incors.plaf.alloy), which no registry
 * serves. It is built on Swing's Metal look-and-feel, with themes that really set the given
 * colours and fonts. Only the members the client calls are here.
 */
package com.incors.plaf.alloy.themes.bedouin;

import java.awt.Color;

import com.incors.plaf.alloy.AlloyFontTheme;
import com.incors.plaf.alloy.AlloyTheme;

/**
 * Bedouin: sand and brown tones, flat.
 */
public class BedouinTheme extends AlloyTheme
{
    public BedouinTheme(AlloyFontTheme fonts)
    {
        super("Bedouin", new Color(176, 140, 90), new Color(236, 228, 212), new Color(150, 120, 80),
              new Color(222, 200, 160), new Color(210, 185, 140), new Color(250, 246, 238), fonts);
    }
}
