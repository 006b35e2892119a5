/*
 * Turns a newline-separated word list into page files plus an index of each page's first hash
 * code, the layout FileBackedWordSet reads. buildDB writes the page entries and then the index
 * into one zip and reports each stage to an observer. The package-private constructor does the
 * same work with wrapped words and writes plain files into a directory. Both cut pages from the
 * sorted list the same way: one starting word, up to wordsPerFile more, then every following word
 * whose hashCode equals the last one taken, so a run of equal hash codes is never split across two
 * pages.
 */
package landavio.util;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

// Builds the page files and the index used by FileBackedWordSet.
// See FileBackedWordSet for an explanation of the layout.
public class FileBackedWordSetBuilder {
    /**
     * Reads input/in.txt and writes out.zip, lower-casing words and taking 2000 words after each
     * page's first one.
     */
    public static void main(String[] args) throws Exception {
        FileInputStream fIn = new FileInputStream(new File("input/in.txt"));
        buildDB(2000, 100000, 2000000, false, new File("out.zip"), fIn, new SysOutObserver());
    }

    public static void buildDB(
            int wordsPerFile,
            int maxFilesPerDir,
            int approxTotalWords,
            boolean caseSensitive, //respect case?
            File outputFile,
            InputStream in,
            FBWSBuilderObserver observer) throws Exception {

        FileOutputStream fos = new FileOutputStream(outputFile);
        BufferedOutputStream baos = new BufferedOutputStream(fos);
        ZipOutputStream zipOut = new ZipOutputStream(baos);

        InputStreamReader isReader = new InputStreamReader(in);
        BufferedReader reader = new BufferedReader(isReader);
        ArrayList list = new ArrayList(approxTotalWords);
        String aWord = reader.readLine();
        while (aWord != null) {
            // Each line is trimmed and kept even if it is empty or a duplicate, so the same word
            // can be stored twice in a page.
            aWord = aWord.trim();
            if(!caseSensitive) {
                aWord=aWord.toLowerCase();
            }
            list.add(aWord);
            aWord = reader.readLine();
        }
        observer.rawListRead();
        // The page cutting below keeps a hash code within one page only if this ordering puts
        // words with equal hashCode next to each other in ascending hash order.
        Collections.sort(list, new HashComparator());
        observer.rawListSorted();

        //only an estimate of the total # of files to be created
        int numFiles = (int) (list.size() / ((double) wordsPerFile));
        // The estimate truncates, and each page takes at least wordsPerFile + 1 words: 4500 words
        // with wordsPerFile 2000 give 2 here, while three pages of 2001, 2001 and 498 words get
        // written.
        observer.setNumFilesToCreate(numFiles);

        // totalCounter is the index of the last word already placed; -1 means none yet. An empty
        // input writes no pages and an empty index.
        int totalCounter = -1;
        final ArrayList index = new ArrayList(numFiles);
        final int listSz = list.size();
        int fileCounter = 0;
        ArrayList pageList = new ArrayList(wordsPerFile + 5); //extra room for busy pages, reused for every page
        while (totalCounter + 1 < listSz) {
            pageList.clear();
            final int thisFileIndex = fileCounter++;
            final String rawFileName = "fbws" + thisFileIndex + FileBackedWordSet.DAT_EXT;
            totalCounter++;
            String word = (String) list.get(totalCounter);
            final FBWSPage newPage = new FBWSPage(word.hashCode(), rawFileName);
            index.add(newPage);

            pageList.add(word);
            //get the words:
            for (int i = 0; i < wordsPerFile && totalCounter + 1 < listSz; i++) {
                totalCounter++;
                word = (String) list.get(totalCounter);
                pageList.add(word);
            }
            //look ahead: all words with the previous word's hash
            //have to go into this particular file
            while (totalCounter + 1 < listSz) {
                // Steps forward to peek at the next word; on a different hash the else branch
                // steps back so that word starts the next page.
                totalCounter++;
                final String peekWord = (String) list.get(totalCounter);
                if (peekWord.hashCode() == word.hashCode()) {
                    word = peekWord;
                    pageList.add(word);
                } else {
                    totalCounter--;
                    break;
                }
            }
            zipOut.putNextEntry(new ZipEntry(rawFileName));
            // Each page gets its own zip entry, fbwsN.dat with N counting from 0, matching the
            // rawFileName stored in the index.
            FBWSPage.writePageData(pageList, zipOut);
            // fileCounter was already incremented, so the observer receives the number of pages
            // written so far, 1 after the first.
            observer.fileCreated(fileCounter);
        } //while(have not exhausted list...)
        observer.dataFilesComplete();
        zipOut.putNextEntry(new ZipEntry(FileBackedWordSet.INDEX_FILE_NAME));
        FBWSPage.toStream((FBWSPage[]) index.toArray(new FBWSPage[index.size()]), zipOut);
        zipOut.flush();
        // Closing the zip stream finishes the archive and closes the file stream under it; the
        // caller's input stream is left open.
        zipOut.close();
        observer.indexComplete();
    }


    /**
     * Directory variant: words are wrapped in WordWrapper and sorted by its own ordering. Pages
     * and index go to separate files under outputDir, and progress goes to standard output instead
     * of an observer.
     */
    FileBackedWordSetBuilder(
            final int wordsPerFile,
            int maxFilesPerDir,
            final int approxTotalWords,
            boolean caseSensitive, //respect case?
            final File outputDir,
            final InputStream in) throws Exception {

        InputStreamReader isReader = new InputStreamReader(in);
        BufferedReader reader = new BufferedReader(isReader);
        final ArrayList list = new ArrayList(approxTotalWords);

        System.out.println("PRE Reading list");
        String aWord = reader.readLine();
        while (aWord != null) {
            aWord = aWord.trim();
            if(!caseSensitive) {
                aWord=aWord.toLowerCase();
            }
            if(!list.contains(aWord)) {
                list.add(new WordWrapper(aWord));
            }
            aWord = reader.readLine();
        }

        System.out.println("PRE Sorting list");
        Collections.sort(list);
        //only an estimate of the total # of files to be created
        final int numFiles = (int) (((double) list.size()) / wordsPerFile);

        if (!outputDir.exists()) {
            outputDir.mkdirs();
        }

        int totalCounter = -1;
        System.out.println("PRE Building Files");
        final ArrayList index = new ArrayList(numFiles);
        final int listSz = list.size();
        int fileCounter = 0;
        ArrayList pageList = new ArrayList(wordsPerFile + 5); //extra room for busy pages, reused for every page
        while (totalCounter + 1 < listSz) {
            pageList.clear();
            final int thisFileIndex = fileCounter++;
            final String rawFileName = "fbws" + thisFileIndex + ".dat";
            totalCounter++;
            WordWrapper wrapper = (WordWrapper) list.get(totalCounter);
            final FBWSPage newPage = new FBWSPage(wrapper.word.hashCode(), rawFileName);
            index.add(newPage);

            pageList.add(wrapper.word);
            //get the words:
            for (int i = 0; i < wordsPerFile && totalCounter + 1 < listSz; i++) {
                totalCounter++;
                wrapper = (WordWrapper) list.get(totalCounter);
                pageList.add(wrapper.word);
            }
            //look ahead: all words with the previous word's hash
            //have to go into this particular file
            while (totalCounter + 1 < listSz) {
                totalCounter++;
                WordWrapper peekWrapper = (WordWrapper) list.get(totalCounter);
                if (peekWrapper.word.hashCode() == wrapper.word.hashCode()) {
                    wrapper = peekWrapper;
                    pageList.add(wrapper.word);
                } else {
                    totalCounter--;
                    break;
                }
            }
            System.out.println("PRE Create raw file " + rawFileName);
            // Each page here becomes its own file directly in outputDir.
            FBWSPage.writePageData(pageList, new File(outputDir, rawFileName));
            System.out.println("POST Create raw file " + rawFileName);
        } //while(have not exhausted list...)

        //write the index now
        final File indexOut = new File(outputDir, FileBackedWordSet.INDEX_FILE_NAME);
        FBWSPage.toFile((FBWSPage[]) index.toArray(new FBWSPage[index.size()]), indexOut);

        // Prints the index of the last word placed: one less than the number of words read, or -1
        // for empty input.
        System.out.println("Total counter: " + totalCounter);
    }
} //class
