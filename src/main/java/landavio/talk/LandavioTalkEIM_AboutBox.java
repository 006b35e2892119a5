package landavio.talk;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

public class LandavioTalkEIM_AboutBox extends JDialog implements ActionListener {
    private JPanel panel2 = new JPanel();
    private JPanel insetsPanel1 = new JPanel();
    private JButton button1 = new JButton();
    private JLabel imageLabel;
    private SSIMController app;

    /**
     * Constructing the dialog also displays it, because jbInit ends with show(). Any exception
     * from jbInit is only printed, so the dialog may be left partly built. The parent controller
     * is stored, but nothing else in the class reads it.
     */
    public LandavioTalkEIM_AboutBox(SSIMController parent) {
        app = parent;
        try {
            jbInit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private void jbInit() throws Exception {

        // SSIM_Prefs.setPreferences must have run first, since getProperty reads the shared
        // preference node. Arial is used when no font is stored.
        String fontname = SSIM_Prefs.getProperty("common.font", "Arial");
        getContentPane().setBackground(Color.white);
        imageLabel = new JLabel(SSIMUtility.getImage("about"));
        setTitle("About SSIM");
        setBackground(Color.white);
        
        panel2.setBackground(Color.white);
        panel2.setOpaque(true);
        JTextArea panel3 = new JTextArea(0, 1);
        String product = "Acme Instant Messaging";
        String version = SSIMClientConstants.VERSION;
        String copyright = "Copyright (c) 2003, Example Corp, Inc.";
        String copyright2 = "d/b/a Acme. All Rights Reserved.";
        String url = "http://www.acme.example";
        String lnf_1 = "The Alloy Look&Feel was created by INCORS GMBH ";
        String lnf_2 = "Copyright (c) 2002 by INCORS GmbH,";
        String lnf_3 = "Simon-Dach-Str. 21, 10245 Berlin, Germany";

        Insets insets = new Insets(4, 4, 4, 4);

        TitledBorder titledBorder = new TitledBorder(
            new LineBorder(Color.darkGray, 0), product);
        titledBorder.setTitleJustification(TitledBorder.CENTER);
        
        titledBorder.setTitleFont(new Font(fontname, Font.BOLD, 14));

        String[] items = {version, copyright, copyright2, url, "  ", lnf_1, lnf_2, lnf_3};
        JList list = new JList<Object>(items);
        list.setBorder(new EmptyBorder(4,4,4,4));
        list.setFont(new Font(fontname, Font.PLAIN, 12));

        list.setLayoutOrientation(JList.HORIZONTAL_WRAP);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        
        JScrollPane scrollingList = new JScrollPane(list);  //give the JList a scroll pane

        scrollingList.setBorder(titledBorder);
        
        button1.setText("OK");
        button1.addActionListener(this);
        insetsPanel1.setBackground(Color.white);
        insetsPanel1.setOpaque(true);

        insetsPanel1.add(button1);
        Container contentPane = getContentPane();
        contentPane.add(imageLabel, BorderLayout.NORTH);
        contentPane.add(scrollingList, BorderLayout.CENTER);
        contentPane.add(insetsPanel1, BorderLayout.SOUTH);
        // pack() must come before centring so that getWidth and getHeight return the real dialog
        // size rather than zero.
        pack();
        
        // Centres the dialog on the screen. For example, a 1280x1024 screen and a 400x300 dialog
        // give a location of (640-200, 512-150) = (440, 362).
        Dimension dim = getToolkit().getScreenSize();
        setLocation(dim.width/2 - getWidth()/2, dim.height/2 - getHeight()/2);
        
        setResizable(false);
        show();
    }

    public void cancel() {
        dispose();
    }

    /**
     * Only the OK button registers this listener, so the source check just confirms that button
     * before disposing.
     */
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == button1)
            cancel();
    }
}
