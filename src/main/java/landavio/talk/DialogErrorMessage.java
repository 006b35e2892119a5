/*
 * Reports an error to the user, either as a plain error box or as a question asking whether to
 * open the log file. If the user says yes, this dialog itself becomes a read-only, scrolling
 * viewer of the log. The kill flag decides whether declining or closing ends the whole program or
 * only disposes this window. All of this happens inside the constructor, which picks one of the
 * two builders.
 */
package landavio.talk;

import java.awt.Dimension;
import java.awt.HeadlessException;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

class DialogErrorMessage extends JDialog
{
  /**
   * When true, declining or closing ends the JVM with status 0 instead of disposing this dialog.
   */
  boolean      kill = false;
  SSIMController app;

  public DialogErrorMessage(
      SSIMController application,
      String     title,
      String     error,
      boolean     killOnClose,
      boolean     ynOption)
     throws HeadlessException
  {
    super();
    kill = killOnClose ;
    app = application;
    // Only fires for this dialog's own window, which becomes visible only as the log viewer; it
    // applies the same exit-or-dispose rule as the No answer.
    addWindowListener(new WindowAdapter() { //anonym. classes
          @Override
          public void windowClosing(WindowEvent e)
          {
            if(kill)
            {
              System.exit(0);
            }
            else
            {
              DialogErrorMessage.this.dispose();
            }
          }
      });


    // Both builders block in a modal option pane, so the constructor returns only after the user
    // answers.
    if(ynOption)
    {
      buildYesNoOption(error,title);
    }
    else
    {
      buildOkOption(error,title);
    }

  }


  public void buildYesNoOption(String error, String title)
  {
       // Custom button text
       Object[] options = {"Yes", "No"};
       // With no controller the pane has no owner. The result is the index into options: 0 for
       // Yes, 1 for No, or -1 when the pane is closed without an answer.
       int choice = JOptionPane.showOptionDialog(app == null ? null : app.getView(),
            error
            + " \nWould you like to view the log file?",
            "Error Starting LandavioSecure IM",
            JOptionPane.YES_NO_OPTION,
            JOptionPane.ERROR_MESSAGE,
            null,
            options,
            options[0]);

      if(choice == 0) //yes launch
      {
        //this window replaces login dialog/app window

        //we want a scrollable dialog containing the debug log here, cant use popup
        this.setTitle(title);
        JTextArea ta = new JTextArea();
        JScrollPane scrl = new JScrollPane();

        ta.setEditable(false);
        scrl.getViewport().add(ta);

        this.getContentPane().add(scrl);
        this.setSize(new Dimension(400,400));        
        SSIMUtility.centerWindow(this);

        try
        {
          SSIMUtility.hideSplashScreen();
          // The path is relative to the working directory. Try-with-resources closes the reader
          // even when read throws.
          try (Reader fr = new FileReader("logs\\sig0_0.log"))
          {
            ta.read(fr,"LandavioSecure IM Logging File");
          }
          // Reached only after the log loaded; on an IOException the viewer stays hidden and the
          // login dialog is left open.
          this.setVisible(true);
          if (app != null)
            app.getView().getLoginDialog().dispose();
          this.toFront();
        }
        catch(IOException ex)
        {
          System.out.println("error reading log file: "
              + ex.getMessage());
        }
      }
      else if(choice == 1) //no
      {
        if(kill)
        {
          SSIMUtility.hideSplashScreen();
          System.exit(0);
        }
        else
        {
          this.dispose();
        }
      }
      else //dialog closed
      {
        // Same outcome as No, except that the splash screen is not hidden first.
        if(kill)
          System.exit(0);
        else
          this.dispose();

      }

  }

  public void buildOkOption(String error, String title)
  {
    // Modal, with this dialog as owner; it returns on dismissal and neither disposes nor exits,
    // whatever kill holds.
    JOptionPane.showMessageDialog(this,
     error,
     title,
     JOptionPane.ERROR_MESSAGE);
  }
}
