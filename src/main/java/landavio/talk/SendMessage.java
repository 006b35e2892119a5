/*
 * main creates a SendMessage frame but never shows it.
 */
package landavio.talk;

import javax.swing.JFrame;

public class SendMessage extends JFrame{

      public static void main(String[] args) {
            SendMessage thisClass = new SendMessage();
      }
}
