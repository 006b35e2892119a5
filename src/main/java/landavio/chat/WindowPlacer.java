package landavio.chat;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;

/**
 * Places a new window offset from its parent, reversing the offset
 * when the window would leave the screen
 *
 * @see java.awt.Window
 * @see java.awt.Component
 * @see java.awt.Toolkit
 */
public class WindowPlacer {

        private int m_offsetX;
        private int m_offsetY;
        /**
         * Read once at construction, so a later change of screen size is not seen by this placer.
         */
        Dimension m_screenDim;

        public WindowPlacer () {
            this(25, 25);
        }

        public WindowPlacer (int offsetX, int offsetY) {
            m_offsetX = offsetX;
            m_offsetY = offsetY;
            m_screenDim = Toolkit.getDefaultToolkit().getScreenSize();
        }

        /**
         * Any reversed offset is kept in the field, so later calls on the same placer start from
         * the flipped direction.
         */
        public void place (Window window, Component parent) {

            Dimension dimWindow = window.getSize();
            Point location = parent.getLocation();

            location.translate(m_offsetX, m_offsetY);

            // if the window extends below the bottom of the screen
            if ((location.getY() + dimWindow.getHeight()) > m_screenDim.getHeight()) {

                // reverse the Y offset
                m_offsetY *= -1;

                // Only the Y offset is reversed, measured from the parent. With offsets
                // 25,25, parent at (100,700), window height 100 and screen height 768: (125,725)
                // overflows, so it moves to (125,675).
                location.translate(0, 2 * m_offsetY);
            }

            // if the window is above the top of the screen
            if (location.getY() < 0) {

                // reverse the Y offset
                m_offsetY *= -1;

                location.translate(0, 2 * m_offsetY);
            }

            // if the window extends beyond the right side of the screen
            if ((location.getX() + dimWindow.getWidth()) > m_screenDim.getWidth()) {

                // reverse the X offset
                m_offsetX *= -1;

                location.translate(2 * m_offsetX, 0);
            }

            // if the window is beyond the left side of the screen
            if (location.getX() < 0) {

                // reverse the X offset
                m_offsetX *= -1;

                location.translate(2 * m_offsetX, 0);
            }

            window.setLocation(location);
       }
}
