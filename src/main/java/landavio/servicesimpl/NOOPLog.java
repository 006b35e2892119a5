/*
 * Gives each method here an empty body, so every call returns at once with no output and no state
 * kept; the only value any of them returns is false from isThisThreadTracing.
 */
package landavio.servicesimpl;

import landavio.Log;
import landavio.SigError;

/**
 * A Log that discards every entry; NOOPLandavioServices hands it out.
 */
public class NOOPLog implements Log {
    /**
     * Neither msg nor err is read, so null is accepted for either, as in every other method here.
     */
    public void debug (String msg) {}
    public void debug (String msg, SigError err) {}
    public void info (String msg) {}
    public void info (String msg, SigError err) {}
    public void warning (String msg) {}
    public void warning (SigError err) {}
    public void error (String msg) {}
    public void error (SigError err) {}
    /**
     * Unlike what its name suggests, panic returns normally like the rest, so the caller simply
     * continues after it.
     */
    public void panic (SigError err) {}
    /**
     * The flag is not stored, so the value passed here has no effect on isThisThreadTracing.
     */
    public void setThisThreadTracing (boolean trace) {}
    /**
     * Always false, even right after setThisThreadTracing(true).
     */
    public boolean isThisThreadTracing () {return false;}
    /**
     * The debugAppend overloads take from 2 up to 14 parts and drop them all; Java still evaluates
     * every argument, so any toString or other work in the call expressions runs before the call.
     */
    public void debugAppend (Object part1, Object part2) {}
    public void debugAppend (Object part1, Object part2, Object part3) {}
    public void debugAppend (Object part1, Object part2, Object part3, Object part4) {}
    public void debugAppend (Object part1, Object part2, Object part3, Object part4, Object part5) {}
    public void debugAppend (Object part1, Object part2, Object part3, Object part4, Object part5, Object part6) {}
    public void debugAppend (Object part1, Object part2, Object part3, Object part4, Object part5, Object part6, Object part7) {}
    public void debugAppend (Object part1, Object part2, Object part3, Object part4, Object part5, Object part6, Object part7, Object part8) {}
    public void debugAppend (Object part1, Object part2, Object part3, Object part4, Object part5, Object part6, Object part7, Object part8, Object part9) {}
    public void debugAppend (Object part1, Object part2, Object part3, Object part4, Object part5, Object part6, Object part7, Object part8, Object part9, Object part10) {}
    public void debugAppend (Object part1, Object part2, Object part3, Object part4, Object part5, Object part6, Object part7, Object part8, Object part9, Object part10, Object part11) {}
    public void debugAppend (Object part1, Object part2, Object part3, Object part4, Object part5, Object part6, Object part7, Object part8, Object part9, Object part10, Object part11, Object part12) {}
    public void debugAppend (Object part1, Object part2, Object part3, Object part4, Object part5, Object part6, Object part7, Object part8, Object part9, Object part10, Object part11, Object part12, Object part13) {}
    public void debugAppend (Object part1, Object part2, Object part3, Object part4, Object part5, Object part6, Object part7, Object part8, Object part9, Object part10, Object part11, Object part12, Object part13, Object part14) {}
    /**
     * The infoAppend overloads mirror the debugAppend ones, 2 through 14 parts, and discard their
     * parts the same way.
     */
    public void infoAppend (Object part1, Object part2) {}
    public void infoAppend (Object part1, Object part2, Object part3) {}
    public void infoAppend (Object part1, Object part2, Object part3, Object part4) {}
    public void infoAppend (Object part1, Object part2, Object part3, Object part4, Object part5) {}
    public void infoAppend (Object part1, Object part2, Object part3, Object part4, Object part5, Object part6) {}
    public void infoAppend (Object part1, Object part2, Object part3, Object part4, Object part5, Object part6, Object part7) {}
    public void infoAppend (Object part1, Object part2, Object part3, Object part4, Object part5, Object part6, Object part7, Object part8) {}
    public void infoAppend (Object part1, Object part2, Object part3, Object part4, Object part5, Object part6, Object part7, Object part8, Object part9) {}
    public void infoAppend (Object part1, Object part2, Object part3, Object part4, Object part5, Object part6, Object part7, Object part8, Object part9, Object part10) {}
    public void infoAppend (Object part1, Object part2, Object part3, Object part4, Object part5, Object part6, Object part7, Object part8, Object part9, Object part10, Object part11) {}
    public void infoAppend (Object part1, Object part2, Object part3, Object part4, Object part5, Object part6, Object part7, Object part8, Object part9, Object part10, Object part11, Object part12) {}
    public void infoAppend (Object part1, Object part2, Object part3, Object part4, Object part5, Object part6, Object part7, Object part8, Object part9, Object part10, Object part11, Object part12, Object part13) {}
    public void infoAppend (Object part1, Object part2, Object part3, Object part4, Object part5, Object part6, Object part7, Object part8, Object part9, Object part10, Object part11, Object part12, Object part13, Object part14) {}
 }
