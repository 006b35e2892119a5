/*
 * Runs the word-set tools end to end and checks what they produce. The first test writes a text
 * file into a temporary folder and runs the list builder, then the set builder, then the checker,
 * each in a child JVM in that folder. Each step picks up the previous step's files by relative
 * path. The other two tests call the builders in-process. One feeds non-ASCII text to the list
 * builder. The other builds a 300-word set, unzips it and looks every word up, with and without a
 * page cache.
 */
package landavio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import landavio.test.ChildJVM;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The word-set tools as their user runs them: a word list from text (ExclusiveWordSetBuilder),
 * the file-backed set built from input/in.txt (FileBackedWordSetBuilder, out.zip), unzipped to
 * out/ and checked (FileBackedWordSet); then lookups across many pages.
**/
public class WordSetTest
{
    /**
     * JUnit gives each test a fresh folder and deletes it afterwards, so the fixed file names the
     * tools use (input/in.txt, out.zip, out/) never clash between tests.
     */
    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    @Test
    public void buildAndCheckWordSet() throws Exception
    {
        File dir = m_tmp.getRoot();
        write(new File(dir, "text.txt"), "Words 3058xxxx and 2hd0xxxx, then 6JE5xxxx; a re-use_2 and words.\n");
        new File(dir, "input").mkdir();

        ChildJVM list = ChildJVM.run(dir, 20000, new String[] {"landavio.util.ExclusiveWordSetBuilder", "-i", "text.txt", "-o", "input/in.txt"});
        // The child's output is the failure message, so a failed run shows its log.
        assertEquals(list.getOutput(), 0, list.getExitCode());
        // The list comes back lowercased and without the repeated "words". It is sorted by
        // character code, so digit-led words come first. The trailing comma and semicolon are cut
        // off, hyphen and underscore stay inside re-use_2, and the one-letter "a" is not listed.
        assertEquals("2hd0xxxx\n3058xxxx\n6je5xxxx\nand\nre-use_2\nthen\nwords\n", read(new File(dir, "input/in.txt")));

        ChildJVM build = ChildJVM.run(dir, 20000, new String[] {"landavio.util.FileBackedWordSetBuilder"});
        assertEquals(build.getOutput(), 0, build.getExitCode());
        // Only the end of the log is fixed, so the builder may print other lines before these two.
        assertTrue(build.getOutput(), build.getOutput().endsWith("Data files complete\nIndex complete\n"));

        unzip(new File(dir, "out.zip"), new File(dir, "out"));
        ChildJVM check = ChildJVM.run(dir, 20000, new String[] {"landavio.util.FileBackedWordSet"});
        assertEquals(check.getOutput(), 0, check.getExitCode());
        // it reports only the QA words whose lookup differs from what it expects
        assertTrue(check.getOutput(), check.getOutput().indexOf("should have returned") < 0);
        // The checker must reach its timed second-pass search, not just exit with 0.
        assertTrue(check.getOutput(), check.getOutput().indexOf("Second-pass Search took") >= 0);
    }

    @Test
    public void wordListKeepsTheWordsAfterNonAsciiText() throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The bytes of é in UTF-8 are not ASCII. The expected list shows they end the word "caf",
        // and that "au" and "lait" after them are still read.
        ExclusiveWordSetBuilder.buildSet(new ByteArrayInputStream("caf\u00e9 au lait".getBytes("UTF-8")), out, false);
        assertEquals("au\ncaf\nlait\n", out.toString("US-ASCII"));
    }

    @Test
    public void lookupsAcrossManyPages() throws Exception
    {
        StringBuffer words = new StringBuffer();
        // Builds Word0, Word7919, … up to 299 * 7919 = 2367781: all distinct, and mixed-case on
        // input.
        for (int i = 0; i < 300; i++)
            words.append("Word").append(i * 7919).append('\n');
        File zip = new File(m_tmp.getRoot(), "set.zip");
        FileBackedWordSetBuilder.buildDB(10, 100, 300, false, zip,
            new ByteArrayInputStream(words.toString().getBytes("ISO-8859-1")), new SysOutObserver());
        File dir = new File(m_tmp.getRoot(), "set");
        unzip(zip, dir);
        assertTrue(new File(dir, "fbws20.dat").isFile());

        FileBackedWordSet cached = FileBackedWordSet.create(dir, false, 100);
        // with a cache size of 1 there is no cache: each lookup reads its page from disk
        FileBackedWordSet uncached = FileBackedWordSet.create(dir, false, 1);
        for (int i = 0; i < 300; i++)
        {
            // The sets made with false match ignoring case, so upper-case lookups must hit, both
            // from the cache and when each page is read from disk.
            assertTrue("word" + i * 7919, cached.contains("WORD" + i * 7919));
            assertTrue("word" + i * 7919, uncached.contains("WORD" + i * 7919));
        }
        // 1 is no multiple of 7919, and word7919x only starts with a stored word, so both must
        // miss. Null gives false rather than an exception.
        assertFalse(cached.contains("word1"));
        assertFalse(uncached.contains("word1"));
        assertFalse(cached.contains("word7919x"));
        assertFalse(cached.contains(null));

        // case-sensitive lookups see the lowercased words only
        FileBackedWordSet exact = FileBackedWordSet.create(dir, true, 100);
        assertTrue(exact.contains("word7919"));
        assertFalse(exact.contains("Word7919"));
    }

    private static void unzip(File zip, File dir) throws Exception
    {
        // Only dir itself is created, so each entry is written directly under it by its name.
        dir.mkdirs();
        ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
        ZipEntry e;
        byte[] buf = new byte[4096];
        while ((e = in.getNextEntry()) != null)
        {
            OutputStream out = new FileOutputStream(new File(dir, e.getName()));
            int n;
            while ((n = in.read(buf)) != -1)
                out.write(buf, 0, n);
            out.close();
        }
        in.close();
    }

    private static void write(File f, String text) throws Exception
    {
        OutputStream out = new FileOutputStream(f);
        out.write(text.getBytes("ISO-8859-1"));
        out.close();
    }

    private static String read(File f) throws Exception
    {
        InputStream in = new FileInputStream(f);
        byte[] b = new byte[(int)f.length()];
        int n = in.read(b);
        in.close();
        // ISO-8859-1 maps each byte to one char. CRLF becomes LF so the comparison does not depend
        // on the line ends the tool writes.
        return new String(b, 0, n, "ISO-8859-1").replaceAll("\r\n", "\n");
    }
}
