package landavio.util;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;

// Word set backed by page files.
// Words are sorted by hash code and split into pages; all words sharing
// a hash code end up in the same page.  The index file holds the first
// hash of every page, so a lookup only needs to read a single page.
public final class FileBackedWordSet implements Comparator {
    /**
     * Looked up once by create right after the index is read; the results are not used.
     */
    private static final String[] TEST_WORDS = {"xfjfxxxx", "1n58xxxx", "wbybxxxx", "0bjexxxx"};
    static final String DAT_EXT = ".dat";

    /**
     * The builder writes the index under this same name, so both classes must keep using this
     * constant.
     */
    static final String INDEX_FILE_NAME = "fbwsIndex.idx";

    private final RecentWordCache m_wordCache;
    private final FBWSPage[] m_pages;

    private final boolean m_caseSensitive;
    private final boolean m_usingCache;
    private final File m_rootDir;

    /**
     * Runs one contains call per entry of TEST_WORDS before returning the set; with the cache on,
     * those words get their found status stored.
     */
    public static FileBackedWordSet create(File root, boolean caseSensitive, int cacheSz) throws Exception {
        FileBackedWordSet set = new FileBackedWordSet(root, caseSensitive, cacheSz);
        for(int i=0; i<TEST_WORDS.length; i++) {  //run a few lookups right after loading
            set.contains(TEST_WORDS[i]);
        }
        return set;
    }

    private FileBackedWordSet(File rootDir, boolean caseSensitive, int cacheSz) throws Exception {
        m_caseSensitive = caseSensitive;
        // A cacheSz of 1 or less turns the cache off, and every contains call then reads its whole
        // page into a HashSet.
        m_usingCache = cacheSz>1;
        if(m_usingCache) {  //if cacheSz = 1, no point in caching
            m_wordCache = new RecentWordCache(cacheSz);
        } else {
            m_wordCache = null;
        }
        m_rootDir = rootDir;
        //read in the index
        m_pages = FBWSPage.readIndex(new File(rootDir, INDEX_FILE_NAME));
    }

    // found status of a cache entry: 1 = found, 2 = not yet checked against disk, 3 = not found
    public boolean contains(String word) throws Exception {
        if(word==null) {
            return false;
        }
        if(!m_caseSensitive) {
            word = word.toLowerCase();
        }
        if(m_usingCache) {
            final WordFBSLLEntry wordEntry = m_wordCache.get(word);
            // Only status 2 reaches the disk; the result is stored as 1 or 3 so later calls for
            // the same word skip the page read.
            if(wordEntry.getFoundStatus()==2) {
                //FIRST time word was encountered: LOOK IT UP
                final FBWSPage page = getPageForHash(word.hashCode(), 0, m_pages.length-1);
                if(page==null) {
                    return false; //page doesn't exist
                }
                final boolean ret = pageContainsWord(page, word);
                wordEntry.setFoundStatus(ret ? 1 : 3);
                return ret;
            } else {
                return wordEntry.getFoundStatus()==1; //if not found, return false
            }
        } else {
            final FBWSPage page = getPageForHash(word.hashCode(), 0, m_pages.length-1);
            if(page==null) {
                return false; //page doesn't exist
            }
            return getSearchSetForPage(page).contains(word);
        }
    }

    static final String[] s_qaWords = new String[] {
        "3058xxxx", "3058xxxxY",
        "2hd0xxxx", "2hd0xxxxY",
        "6je5xxxx", "6je5xxxxY",
        "cl4kxxxx"
    };
    static final boolean[] s_expectedResults = new boolean[] {
        true, false,
        true, false,
        true, false,
        false
    };
    public static void main(String[] args) throws Exception {
        long then = System.currentTimeMillis();
        final FileBackedWordSet db = FileBackedWordSet.create(new File("out"), false, 3000);
        System.out.println("Creating DB took "+(System.currentTimeMillis()-then)+" millis");
        then = System.currentTimeMillis();
        for(int i=0; i<s_qaWords.length; i++) {
            boolean outcome = db.contains(s_qaWords[i]);
            // !outcome binds before ==, so this prints only when the result differs from the
            // expected one.
            if(!outcome==s_expectedResults[i]) {
                System.out.println(s_qaWords[i]+" should have returned "+s_expectedResults[i]);
            }
        }
        System.out.println("First-pass Search took "+(System.currentTimeMillis()-then)+" millis");
        then = System.currentTimeMillis();
        // With cacheSz 3000 these words already have a stored status, so this pass reads no pages.
        for(int i=0; i<s_qaWords.length; i++) {
            boolean outcome = db.contains(s_qaWords[i]);
            if(!outcome==s_expectedResults[i]) {
                System.out.println(s_qaWords[i]+" should have returned "+s_expectedResults[i]);
            }
        }
        System.out.println("Second-pass Search took "+(System.currentTimeMillis()-then)+" millis");
    }

    private boolean pageContainsWord(FBWSPage page, final String word) throws Exception {
        String[] allWords = FBWSPage.readPageData(new File(m_rootDir, page.rawFileName));
        //binary search by hash, then scan neighbours sharing the same hash
        final int index = Arrays.binarySearch(allWords, word, this);
        if(index<0) {
            return false;
        } else {
            if(allWords[index].equals(word)) {
                return true;
            } else {
                if(index>0) {
                    // Words with equal hashes sit next to each other, so each scan stops at the
                    // first neighbour with a different hash.
                    for(int i=index-1; i>=0 && allWords[i].hashCode()==word.hashCode(); i--) {
                        if(allWords[i].equals(word)) {
                            return true;
                        }
                    }
                }
                final int pageLen = allWords.length;
                if(index < pageLen-1) {
                    for(int i=index+1; i<pageLen && allWords[i].hashCode()==word.hashCode(); i++) {
                        if(allWords[i].equals(word)) {
                            return true;
                        }
                    }
                }
                return false; //couldn't find between "hashmates"
            }
        }
    }

    /**
     * Orders by hashCode only, so different words with the same hash compare equal. Using < and >
     * avoids the overflow that subtracting hashes of opposite sign could cause.
     */
    public int compare(Object o1, Object o2) {
        return o1.hashCode()<o2.hashCode() ? -1 : (o1.hashCode()>o2.hashCode() ? 1 : 0);
    }

    private HashSet getSearchSetForPage(FBWSPage page) throws Exception {
        return new HashSet(Arrays.asList(FBWSPage.readPageData(new File(m_rootDir, page.rawFileName))));
    }


    //binary search over the pages' start hashes; both bounds are inclusive
    private FBWSPage getPageForHash(final int hash, int lowerBound, int upperBound) {
        // Each recursive call keeps a lower bound whose start hash is <= hash, so this returns
        // null only when the hash is below the first page.
        if(m_pages[lowerBound].startHash > hash) {
            return null;
        }
        if(lowerBound==upperBound) {
            return m_pages[upperBound];
        }
        if(lowerBound+1==upperBound) {
            // With two pages left, the upper page is chosen once the hash reaches its start hash.
            return m_pages[hash<m_pages[upperBound].startHash ? lowerBound : upperBound];
        }
        // Going through double keeps upperBound+lowerBound from overflowing int; e.g. bounds 3 and
        // 8 give 5.
        int middle = (int)( ((double)upperBound+(double)lowerBound) / 2.0d );
        if(m_pages[middle].startHash <= hash) {
            return getPageForHash(hash, middle, upperBound);
        }
        // The middle page starts above the hash, so the page must be at or before middle-1.
        return getPageForHash(hash, lowerBound, middle-1);
    }
} //class
