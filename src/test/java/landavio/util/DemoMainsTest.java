/*
 * Runs library mains in this JVM through run, which swaps System.out for a buffer and turns line
 * ends into "\n", then checks the text by prefix, suffix or substring. XMLMessage ends the
 * process, and the dialog preview's exit path does too, so both run in child JVMs through
 * ChildJVM. Three small tests call AgingMap and XMLSerialization directly. The dialog test finds
 * components by walking the container tree with components, clicks OK on the Swing thread and
 * reads the stored preference. main is what the child JVM runs to give the other answer.
 */
package landavio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

import landavio.talk.DialogSysTrayMessage;
import landavio.talk.SSIM_Prefs;
import landavio.test.ChildJVM;
import landavio.xml.XMLElement;
import landavio.xml.XMLSerialization;

import org.junit.Test;

/**
 * The small demonstration mains of landavio.util, landavio.io, landavio.xml and landavio.talk
 * run and print what they compute; the close-operation dialog preview (Swing) shows.
**/
public class DemoMainsTest
{
    @Test
    public void demosPrintWhatTheyCompute() throws Exception
    {
        String out = run("landavio.util.SigTreeNode");
        // startsWith pins the BFS lines; the DFS section is only looked for somewhere later, so
        // text between the sections is unchecked.
        assertTrue(out, out.startsWith("Visit BFS\nEncountered: root\nEncountered: a\nEncountered: b\n"));
        assertTrue(out, out.indexOf("Visit DFS\nEncountered: k\nEncountered: h\nEncountered: d\n") >= 0);

        out = run("landavio.util.AgingMap");
        // at most 4 entries, then 10 after the 2 s sleep; aging drops the 3 older than 1.5 s
        assertTrue(out, out.indexOf("Add an Object: 7\nSize is: 4\nSleep 2 seconds\n") >= 0);
        assertTrue(out, out.endsWith("Add an Object: 104\nSize is: 10\nAge members\nSize is: 7\n"));

        // Only the opening of ExecutableUtil's output is compared.
        out = run("landavio.util.ExecutableUtil");
        assertTrue(out, out.startsWith("Test with groupings of 9\nExecute outer 0\n0\n"));

        out = run("landavio.util.StackUtils");
        assertTrue(out, out.startsWith("About to print stack\n"));
        // Frames are matched up to "(", so file names and line numbers inside the parentheses may
        // change freely.
        assertTrue(out, out.indexOf("at landavio.util.StackUtils.startStackDump(") >= 0);
        assertTrue(out, out.indexOf("at landavio.util.StackUtils.main(") >= 0);
        assertTrue(out, out.endsWith("Done with stack\n"));

        // The whole output is compared, so ASCIIString must print exactly these two lines.
        assertEquals("false\nfalse\n", run("landavio.util.ASCIIString"));

        out = run("landavio.util.ParseUtil");
        // soft-wrapped at 2: each word on its own line
        assertTrue(out, out.startsWith("WTF\nThe\nquick\nbrown\nfox\njumed\nover\nsomething\n---"));
        // hard-wrapped at 2: the long word is cut into 2-character lines
        assertTrue(out, out.indexOf("-----------------------\na\nb\nsd\nfs\ndf\n") >= 0);

        out = run("landavio.io.IOUtils");
        String[] lines = out.split("\n");
        // Exactly 10 lines; for each one, saying "should return: true" must coincide with not
        // ending in "returned: -1", so lines expected true return something other than -1 and
        // lines expected false return -1.
        assertEquals(out, 10, lines.length);
        for (int i = 0; i < lines.length; i++)
            assertEquals(lines[i], lines[i].indexOf("should return: true") >= 0, !lines[i].endsWith("returned: -1"));

        out = run("landavio.io.ASCIIHelper");
        lines = out.split("\n");
        // The first 16 lines each pair a single letter with the matching boolean word.
        for (int i = 0; i < 16; i++)
            assertTrue(lines[i], lines[i].equals("t true") || lines[i].equals("f false"));
        // toLower changes only A to Z; lower case, space, ']' and '1' come back unchanged.
        assertTrue(out, out.endsWith("A toLower: a\nZ toLower: z\na toLower: a\nz toLower: z\n  toLower:  \n] toLower: ]\n1 toLower: 1\n"));

        out = run("landavio.io.BufferUtil");
        // The three values are found by substring, so their order is not checked.
        assertTrue(out, out.indexOf("Hello\n") >= 0 && out.indexOf("100000000000\n") >= 0 && out.indexOf("World\n") >= 0);

        // Buffer's main prints nothing at all.
        assertEquals("", run("landavio.io.Buffer"));

        // XMLMessage.main ends with System.exit(0)
        ChildJVM xml = ChildJVM.run(new File("."), 20000, new String[] {"landavio.xml.XMLMessage"});
        // ChildJVM.run gives -1 when it had to kill the child after 20 s, so 0 also shows the main
        // ended in time.
        assertEquals(0, xml.getExitCode());
        out = xml.getOutput();
        assertTrue(out, out.indexOf("test8 = \n<node-set>\n  <Request ") >= 0);
        assertTrue(out, out.indexOf("AAMW1vdsQqDIxU3Oqt4BLS03MOaj+zwXgymMBxeJRwfPMeb6fQnmuJEE") >= 0);

        out = run("landavio.xml.XMLSerialization");
        // The values printed before and after the round trip must match, including those around
        // 255/256 and the negatives.
        String shorts = "253\n254\n255\n256\n300\n-257\n-256\n-200\n800\n";
        assertTrue(out, out.startsWith("Shorts were:\n" + shorts));
        assertTrue(out, out.indexOf("<foo>\n    253 254 255 256 300 -257 -256 -200 800\n  </foo>") >= 0);
        assertTrue(out, out.endsWith("Shorts now are:\n" + shorts));

        // An exact match on the version line, so any change to the version constants breaks this
        // assertion.
        assertEquals(".mdSecureIM      v1.4(Label: SSIM_1_4_DEVELOPMENT, buildID: 4 on February 16 2005)\n",
                     run("landavio.talk.Version"));
    }

    @Test
    public void agingMapPutOfAPresentKey()
    {
        AgingMap map = new AgingMap(4, 2);
        map.put("a", "1");
        map.put("b", "2");
        // replacing a key of a full map evicts nothing and gives back the replaced value
        assertEquals("2", map.put("b", "3"));
        // Replacing keeps the size at 2: the key is not counted twice.
        assertEquals(2, map.size());
    }

    @Test
    public void agingMapWithNoLimitTakesAPut()
    {
        AgingMap map = new AgingMap();
        // a maximum size of zero means no limit, as in the constructor
        map.setMaxSize(0);
        map.put("a", "1");
        // get still finds the value, so a limit of zero did not evict the entry just put.
        assertEquals("1", map.get("a"));
    }

    @Test
    public void xmlSerializationReadsBackPartOfAnArray() throws Exception
    {
        XMLElement parent = new XMLElement(null, "parent");
        // Indices 1 to 3 of a 3-element array: reading back gives two elements, "b" and "c", so
        // the end index is exclusive.
        XMLSerialization.writeStringArray(parent, "names", new String[] {"a", "b", "c"}, 1, 3);
        String[] read = XMLSerialization.readStringArray(parent, "names", null);
        assertEquals(2, read.length);
        assertEquals("b", read[0]);
        assertEquals("c", read[1]);
    }

    @Test
    public void closeOperationDialogPreview() throws Exception
    {
        // main shows the dialog and returns; the last visible DialogSysTrayMessage among all
        // windows is taken as the one it showed.
        DialogSysTrayMessage.main(new String[0]);
        Window[] windows = Window.getWindows();
        DialogSysTrayMessage dialog = null;
        for (int i = 0; i < windows.length; i++)
            if (windows[i] instanceof DialogSysTrayMessage && windows[i].isVisible())
                dialog = (DialogSysTrayMessage)windows[i];
        assertTrue(dialog != null);
        ArrayList all = new ArrayList();
        components(dialog.getContentPane(), all);
        JButton ok = null;
        boolean taskbarImage = false;
        for (int i = 0; i < all.size(); i++)
        {
            if (all.get(i) instanceof JLabel && ((JLabel)all.get(i)).getIcon() != null)
                taskbarImage = true;
            // The "Minimize" choice must already be selected before anything is clicked.
            if (all.get(i) instanceof JRadioButton && ((JRadioButton)all.get(i)).getText().startsWith("Minimize"))
                assertTrue(((JRadioButton)all.get(i)).isSelected());
            if (all.get(i) instanceof JButton && ((JButton)all.get(i)).getText().equals("OK"))
                ok = (JButton)all.get(i);
        }
        assertTrue(taskbarImage);
        final JButton button = ok;
        // doClick runs on the Swing thread, and invokeAndWait returns only after the OK listener
        // has run, so the checks below see its effects.
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                button.doClick();
            }
        });
        // "minimize to the tray" is stored as the close operation, and the dialog goes
        assertEquals("SYSTRAY", SSIM_Prefs.getProperty("user.close_operation", null));
        // Not displayable once the dialog has been disposed.
        assertFalse(dialog.isDisplayable());
        // "Completely exit" and OK (main below, in a child JVM): the preview has no client and ends
        assertEquals(0, ChildJVM.run(new File("."), 20000, new String[] {DemoMainsTest.class.getName()}).getExitCode());
    }

    /** the close-operation preview answered with "Completely exit the program" and OK */
    public static void main(String[] args) throws Exception
    {
        // Shows the dialog, then on the Swing thread clicks the matching buttons in component
        // order.
        DialogSysTrayMessage.main(args);
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                ArrayList all = new ArrayList();
                Window[] windows = Window.getWindows();
                for (int i = 0; i < windows.length; i++)
                    components(windows[i], all);
                // the radio button comes before OK
                for (int i = 0; i < all.size(); i++)
                    if (all.get(i) instanceof AbstractButton && ((AbstractButton)all.get(i)).getText().matches("Completely exit.*|OK"))
                        ((AbstractButton)all.get(i)).doClick();
            }
        });
    }

    /**
     * Collects all descendants depth first, each parent before its children; Swing components are
     * Containers, so every one is descended into.
     */
    private static void components(Container c, ArrayList into)
    {
        Component[] children = c.getComponents();
        for (int i = 0; i < children.length; i++)
        {
            into.add(children[i]);
            if (children[i] instanceof Container)
                components((Container)children[i], into);
        }
    }

    /**
     * Runs the class's main with no arguments and returns what it printed, with "\n" line ends.
    **/
    private static String run(String className) throws Exception
    {
        // getMethod finds only a public main(String[]); invoke gets a null receiver because main
        // is static.
        Method main = Class.forName(className).getMethod("main", new Class[] {String[].class});
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // Autoflush, and the finally restores the real stream even when main throws.
        System.setOut(new PrintStream(bytes, true));
        try
        {
            main.invoke(null, new Object[] {new String[0]});
        }
        finally
        {
            System.setOut(out);
        }
        // Windows line separators are normalized so the "\n" literals above compare on any
        // platform.
        return bytes.toString().replaceAll("\r\n", "\n");
    }
}
