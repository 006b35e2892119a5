/*
 * Tests symbolic paths written as ${Root}/rest. The first test registers roots with tags and
 * aliases, maps paths both ways, and checks that root names match without case and that repeated
 * names or tags and unknown roots throw. The second populates a SymbolicFileSet from a real
 * directory tree, writes it to XML text, parses that back and restores a copy. It then queries and
 * edits only the copy, so each later assertion checks what survived the XML round trip.
 */
package landavio.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Arrays;

import landavio.xml.XMLElement;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The symbolic file system: named roots with aliases mapped to real directories, and file sets
 * below those roots read from disk, walked by a visitor and kept in XML form.
**/
public class SymbolicFileSystemTest
{
    /**
     * A fresh temporary folder for each test, so both tests can create "home".
     */
    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    @Test
    public void rootsMapSymbolicFilesToFiles() throws Exception
    {
        File home = m_tmp.newFolder("home");
        File work = m_tmp.newFolder("work");
        SymbolicFileSystem sfs = new SymbolicFileSystemWrapper(new SymbolicFileSystem());
        SymbolicFileRoot homeRoot = sfs.registerSymbolicFileRoot("Home", "tag-home", new String[] {"House"}, home);
        sfs.registerSymbolicFileRoot("Work", "tag-work", null, work);

        // The root appears in its registered case and with forward slashes, whatever
        // File.separator is.
        SymbolicFile sym = sfs.toSymbolicFile(new File(home, "docs" + File.separator + "a.txt"));
        assertEquals("${Home}/docs/a.txt", sym.toPathString());
        // The alias "House" written in lower case still resolves to the Home root.
        assertEquals(new File(home, "docs" + File.separator + "a.txt"), sfs.toFile("${house}/docs/a.txt"));
        assertEquals(work, sfs.toFile(new SymbolicFile("WORK")));
        assertSame(homeRoot, sfs.getRootByTag("tag-home"));
        assertTrue(sfs.rootExistsWithVariations("HOUSE"));
        // The temporary root contains both registered directories but lies below neither, so it
        // has no symbolic form.
        assertNull(sfs.toSymbolicFile(m_tmp.getRoot()));

        try
        {
            // "HOME" clashes with "Home", so registration also ignores case.
            sfs.registerSymbolicFileRoot("HOME", "tag-other", null, work);
            fail("duplicate name");
        }
        catch (DuplicateSymFileNameException expected)
        {
        }
        try
        {
            // The tag is already held by Work, so this fails despite the new name.
            sfs.registerSymbolicFileRoot("Other", "tag-work", null, work);
            fail("duplicate tag");
        }
        catch (DuplicateSymFileTagException expected)
        {
        }
        try
        {
            sfs.toFile("${nowhere}/x");
            fail("unknown root");
        }
        catch (NoSuchSymFileRootNameException expected)
        {
        }
    }

    @Test
    public void fileSetFromDiskThroughXml() throws Exception
    {
        File home = m_tmp.newFolder("home");
        // mkdirs also creates docs, giving two directories and three files below home.
        new File(home, "docs/old").mkdirs();
        new File(home, "docs/a.txt").createNewFile();
        new File(home, "docs/b.txt").createNewFile();
        new File(home, "notes.txt").createNewFile();
        SymbolicFile root = new SymbolicFile("Home");
        SymbolicFile docs = new SymbolicFile(root, "docs");

        SymbolicFileSet set = new SymbolicFileSet();
        // the root, plus docs, old, a.txt, b.txt and notes.txt
        assertEquals(6, set.populateFrom(root, home));
        // The root holds both a directory (docs) and a file (notes.txt).
        assertEquals(SymbolicFileSet.MIXED_VAL, set.classifySet());

        XMLElement xml = new XMLElement(null, "Set");
        set.writeTo(xml);
        // Parsing the UTF-8 text makes the copy depend only on the serialized form.
        XMLElement parsed = XMLElement.fromInputStream(new ByteArrayInputStream(xml.toXMLString().getBytes("UTF-8")));
        SymbolicFileSet copy = (SymbolicFileSet)new SymbolicFileSet().restore(parsed, null);

        assertArrayEquals(new String[] {"Home"}, copy.listRoots());
        assertEquals(Arrays.asList(new String[] {"a.txt", "b.txt"}), sorted(copy.listFiles(docs)));
        assertArrayEquals(new String[] {"old"}, copy.listSubDirs(docs));
        assertTrue(copy.fileExists(new SymbolicFile(root, "notes.txt")));
        // old had no entries on disk, and the copy must still record it as empty.
        assertTrue(copy.isEmpty(new SymbolicFile(docs, "old")));

        // mixed directories and their files, files-only directories, empty leaf directories
        String[] found = new String[copy.getInterestingFiles().length];
        for (int i = 0; i < found.length; i++)
            found[i] = copy.getInterestingFiles()[i].toPathString();
        assertEquals(Arrays.asList(new String[] {"${Home}", "${Home}/docs", "${Home}/docs/a.txt",
                                                 "${Home}/docs/b.txt", "${Home}/docs/old", "${Home}/notes.txt"}),
                     sorted(found));

        // Removing docs must leave its sibling notes.txt in place.
        copy.removeDirectory(docs);
        assertTrue(!copy.dirExists(docs) && copy.fileExists(new SymbolicFile(root, "notes.txt")));
    }

    /**
     * Sorts a clone so the caller's array keeps its order, and returns a List so assertEquals
     * compares contents.
     */
    private static java.util.List sorted(String[] a)
    {
        String[] b = (String[])a.clone();
        Arrays.sort(b);
        return Arrays.asList(b);
    }
}
