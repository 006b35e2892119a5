package landavio.jlang.src;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import landavio.util.CommandLineUtils;
import landavio.xml.XMLElement;

/** This class defines a code generation tool that has two modes of operation:
  *   recurse and parse.
  *
  * This tool can be used to batch create code, or to clean it
  */
public abstract class GeneratorBase
{

  ////////////
  // FIELDS //
  ////////////

  /** Value to set line delimiters in string buffers
    */
  private static String s_newLineChar = System.getProperty("line.separator", "\r\n");


  /** The magic number for a generated file
    */
  private static final String GENERATED_MAGIC = "//294094002";


  /** Same as GENERATED_MAGIC, but in bytes
    */
  private static final byte[] GENERATED_MAGIC_BYTES = GENERATED_MAGIC.getBytes();


  /** True if the generator should be verbose in its operation
    */
  protected boolean m_isVerbose;


  //////////
  // MAIN //
  //////////

  /** Main method to be called from <code>main</code> method
    */
  public int generateAsTask(File inputFile, 
                            boolean isRecurse, 
                            boolean isClean,
                            boolean isVerbose)
  {
    // Set before any work because the helpers read it through isVerbose().
    m_isVerbose = isVerbose;

    // Returns 0 on success and 100 on any failure. These match the codes
    // generateFromCommandLineArgs passes to System.exit.
    if (isRecurse)
    {
      if (inputFile.exists() && inputFile.isDirectory())
      {
        if (isClean)
        {
          if (cleanRecurse(inputFile))
          {
            return 0;
          }

          return 100;
        } // End if clean was set

        if (generateRecurse(inputFile))
        {
          return 0;
        }

        return 100;
      } // End I've got a valid file

      System.err.println("-r option requires a VALID directory name " + 
                         inputFile.getAbsolutePath() +
                         " is invalid");
      return 100;
    } // End if we are recursing

    // At this point, we are only looking for a single file, first
    //   make sure it is a valid file
    if (!inputFile.exists() || inputFile.isDirectory())
    {
      // In single-file mode, a missing path or a directory is rejected.
      System.err.println("-f option requires a VALID file name");
      return 100;
    }  // End if we don't have a valid file

    // At this point, we know we are looking at a valid file and we
    //   just need to check to see if we should clean
    if (isClean)
    {
      if (cleanFile(inputFile))
      {
        return 0;
      }  // End if clean succeeded

      return 100;
    } // End if we are supposed to clean

    if (generateFromFile(inputFile))
    {
      return 0;
    } //  End if we created cleanly

    return 100;
  }
  

  /** Called from main method to do the real work
    */
  protected void generateFromCommandLineArgs(String[] args)
  {
    // -h prints usage and exits with 0 before any other option is looked at.
    if (CommandLineUtils.hasOpt("h", args))
    {
      usage();
      System.exit(0);
    }  // End if we need to go to usage

    m_isVerbose = CommandLineUtils.hasOpt("v", args);

    if (CommandLineUtils.hasOpt("r", args))
    {
      // A -r given without a value falls back to the working directory.
      String dirName = CommandLineUtils.getOpt("r", args, null);

      if (dirName == null)
      {
        dirName = System.getProperty("user.dir", ".");
      }  // End if we got no dir name on the -r arg

      File f = new File(dirName);

      if (!f.exists() || !(f.isDirectory()))
      {
        System.err.println("-r option requires a VALID directory name " + 
                           f.getAbsolutePath() +
                           " is invalid");
        usage();
        System.exit(100);
      }  // End if we didn't get a valid directory name

      // -c switches either mode to cleaning. Every path in this method ends in System.exit.
      if (CommandLineUtils.hasOpt("c", args))
      {
        boolean ret = cleanRecurse(f);
        System.exit(ret ? 0 : 100);
      }  // End if we were supposed to clean
      else
      {
        System.exit(generateRecurse(f) ? 0 : 100);
      }

    } // End if we were supposed to recurse
    else
    {
      // Without -r, a file name on -f is required.
      String fileName = CommandLineUtils.getOpt("f", args, null);

      if (fileName == null)
      {
        System.err.println("-f option requires a file name");
        usage();
        System.exit(100);
      }  // End if we had no file name

      File f = new File(fileName);

      if (!f.exists() || f.isDirectory())
      {
        System.err.println("-f option requires a VALID file name");
        usage();
        System.exit(100);
      }  // End if the file is invalid

      if (CommandLineUtils.hasOpt("c", args))
      {
        boolean ret = cleanFile(f);
        System.exit(ret ? 0 : 100);
      }  // End if we were supposed to clean
      else
      {
        System.exit(generateFromFile(f) ? 0 : 100);
      }
    }  // End if we were given a file name
  }  // End main method


  /** Returns true if this tool is running in verbose mode
    */
  protected boolean isVerbose()
  {
    return m_isVerbose;
  }


  //////////////////
  // ABSTRACTIONS //
  //////////////////

  /** Overridable to allow subclasses to restrict which
    *   classes actually generate
    */
  protected boolean shouldGenerate(XMLElement xml)
  {
    // By default, every file that passes isTargetXML is generated.
    return true;
  }


  /** Allows subclasses to populate a SourceDocument
    */
  protected abstract void populateDocument(SourceDocument document,
                                           XMLElement xml, 
                                           String sourceFileName)
                                  throws Exception;


  /** Returns the name of the file to be written
    */
  protected abstract String getAtomicClassName(XMLElement xml) throws Exception;


  /** Returns true if the given XML matches the derived type
    */
  protected abstract boolean isTargetXML(XMLElement xml);


  /** Returns true if the given file is of type that this generator is
    *   responsible for parsing
    */
  protected abstract boolean isPotentialFile(File f);


  /** Used to give usage to user
    */
  protected abstract String getMatchPattern();


  ////////////
  // HELPER //
  ////////////

  /** Helper file meant to clean a directory
    */
  private boolean cleanRecurse(File file)
  {
    // Keeps going after a failure, so every child gets a clean attempt. The result is false if any
    // child failed.
    boolean ret = true;

    if (!file.isDirectory())
    {
      System.err.println("File " + file.getAbsolutePath() + " is not a directory (can't clean it)");
      return false;
    }  // End if the file we were called on is not a directory

    File[] children = file.listFiles();

    if (children == null)
    {
      System.err.println("Unable to list directory " + file.getAbsolutePath() + " (can't clean it)");
      return false;
    }  // End if the directory could not be listed

    for (int i = 0; i < children.length; i++)
    {
      if (children[i].isDirectory() && !(cleanRecurse(children[i])))
      {
        ret = false;
      }  // End if the directory was a problem

      if (isPotentialFile(children[i]) && !(cleanFile(children[i])))
      {
        ret = false;
      } //  End if the clean was a problem
    }  // End looking at each child

    return ret;
  }


  /** Helper file meant to generate data
    */
  private boolean generateRecurse(File file)
  {
    // Unlike cleanRecurse, this stops at the first failure and leaves the remaining children
    // unprocessed.
    if (!file.isDirectory())
    {
      return false;
    }  // End if the file we were called on is not a directory

    File[] children = file.listFiles();

    if (children == null)
    {
      System.err.println("Unable to list directory " + file.getAbsolutePath());
      return false;
    }  // End if the directory could not be listed

    for (int i = 0; i < children.length; i++)
    {
      if (children[i].isDirectory() && !(generateRecurse(children[i])))
      {
        return false;
      }  // End if the directory was a problem

      if (isPotentialFile(children[i]) && !(generateFromFile(children[i])))
      {
        return false;
      } // End if the generation was an issue
    }  // End looking at each child

    return true;
  }  // End call to generateRecurse


  /** Helper method used to clean a file.  Note, this method is meant
    *   to delete file called <code>&lt;CLASS&gt;</code>.java NOT delete 
    *   <code>file</code>
    */
  private boolean cleanFile(File file)
  {
    // reason is updated before each step that can throw, so the catch reports the stage that
    // failed.
    String reason = "";

    try
    {
      reason = "Unable to parse contents of " + file.getAbsolutePath() + " to determine true file for deletion";
      XMLElement element = XMLElement.fromFile(file);

      // XML that does not match is only a warning. It returns true, so a recursive clean continues
      // and is not marked as failed.
      if (!isTargetXML(element))
      {
        System.err.println("WARNING: File " + file.getAbsolutePath() +
                           " matches pattern but does not contain correct XML");
        return true;
      }   // End if the XML does not match

      reason = "Unable to parse class name from XML in " + file.getAbsolutePath();

      String className = getAtomicClassName(element);

      // The generated file sits beside the input, named <className>.java.
      String atomicFileName = className + ".java";
      File out = new File(file.getParentFile(), atomicFileName);

      // An output that is already gone counts as success.
      if (!out.exists())
      {
        return true;
      }  // End if the file we want to clean has already been cleaned

      // Only a file that still starts with the magic header is deleted. A file whose header was
      // removed by hand is kept.
      if (out.exists() && !canModifyGeneratedFile(out))
      {
        if (isVerbose())
        {
          System.out.println("File " + out.getAbsolutePath() +
                             " has been manually changed." +
                             " Skip cleaning");
        }  // End if verbose
        return true;
      }  // End if we the file has been edited manually

      if (isVerbose())
      {
        System.out.println("Deleting " + out.getAbsolutePath());
      }  // End if verbose

      if (!(out.delete()))
      {
        System.err.println("Unable to delete file " + out.getAbsolutePath());
        return false;
      }  // End if we didn't delete the file

      return true;
    }
    catch (Exception ex)
    {
      System.err.println(reason);
      ex.printStackTrace();
      return false;
    } 
  } // End call to cleanFile


  /** Generator method for each individual type
    */
  private boolean generateFromFile(File file)
  {
    String reason = "";
    
    try
    {
      reason = "Unable to parse contents of " + file.getAbsolutePath();
      XMLElement element = XMLElement.fromFile(file);

      if (!isTargetXML(element))
      {
        System.err.println("WARNING: File " + file.getAbsolutePath() +
                           " matches pattern but does not contain correct XML");
        return true;
      }   // End if the XML does not match

      // reason is not updated here, so a failure in getAtomicClassName is reported as a parse
      // failure of the input.
      String className = getAtomicClassName(element);

      String atomicFileName = className + ".java";
      File out = new File(file.getParentFile(), atomicFileName);

      // The timestamp check comes before the header check. An output at least as new as its input
      // is left alone; for example, equal times of 1000 ms count as up to date.
      if (out.exists() && (out.lastModified() >= file.lastModified()))
      {
        if (isVerbose())
        {
          System.out.println("File " + file.getAbsolutePath() +
                             " is up to date");
        }  // End if verbose

        return true;
      }  // End if the file we want to write is up to date

      if (out.exists() && !(canModifyGeneratedFile(out)))
      {
        if (isVerbose())
        {
          System.out.println("File " + file.getAbsolutePath() +
                             " has been manually updated." +
                             " Skip generation");
        }  // End if verbose
        return true;
      }  // End if we the file has been edited manually

      // Runs only after both file checks pass. The skip message prints even when not verbose.
      if (!shouldGenerate(element))
      {
        System.out.println("Skipping generation of " + file.getAbsolutePath() + ".");
        return true;
      }  // End if we should not generate

      if (isVerbose())
      {
        System.out.println("Generating " + out.getAbsolutePath() + "...");
      }  // End if we're in verbose mode

      // The year is taken when the file is generated.
      String copyright = "Copyright (c) " +
                         (new SimpleDateFormat("yyyy")).format(new Date()) +
                         ", Northwind Labs.  All Rights Reserved";

      SourceComment comment = createFileComment(atomicFileName);

      SourceDocument doc = new SourceDocument(copyright, comment, null);
      populateDocument(doc, element, file.getName());

      reason = "Unable to write file: " + out.getAbsolutePath();
      // The magic header is written first so that a later run's canModifyGeneratedFile finds it at
      // the start of the file.
      FileOutputStream fOut = new FileOutputStream(out);
      boolean written = false;
      try
      {
        writeGeneratedMagic(fOut);
        doc.toStream(fOut);
        fOut.flush();
        written = true;
      }
      finally
      {
        fOut.close();
        if (!written)
        {
          out.delete();
        }  // End if the output is incomplete
      }
      return true;
    } 
    catch (Exception ex) 
    {
      System.err.println(reason);
      ex.printStackTrace();
      return false;
    }  // End error
  }  // End call to generateFromFile


  /** How to use method
    */
  protected void usage()
  {
    System.out.println("Usage: <tool> -r [arg] | -f (arg) -v");
    System.out.println("-r recurse looks for all files that ");
    System.out.println("   match " + getMatchPattern());
    System.out.println("   extension in (arg) directory.  If arg ");
    System.out.println("   is blank, the PWD is assumed");
    System.out.println("-f generate on the given file (arg)");
    System.out.println("-c Clean.  Used to modify the r or f flag.  Deletes generated file");
    System.out.println("-v Verbose");
  }  // End call to usage


  /** Helper method to write the magic indicator in the header of a generated
    *   file
    */
  protected static void writeGeneratedMagic(OutputStream out) throws IOException
  {
    // The first line must be exactly GENERATED_MAGIC. It is followed by two notice lines and a
    // blank line, all using the platform line separator.
    out.write((GENERATED_MAGIC + s_newLineChar).getBytes());
    out.write(("//To make this file such that code generation will not" + s_newLineChar).getBytes());
    out.write(("//attempt an update, delete the number sequence above" + s_newLineChar).getBytes());
    out.write(("" + s_newLineChar).getBytes());
  }


  /** Returns true if the given file can be modified.  This is useful to
    *   make sure we are not clobbering manual changes that were made
    *   to a generated implementation that has evolved
    */
  protected static boolean canModifyGeneratedFile(File file) throws IOException
  {
    FileInputStream fIn = new FileInputStream(file);
    boolean ret = canModifyGeneratedFile(fIn);
    fIn.close();
    return ret;
  }


  /** Returns true if the given file can be modified.  This is useful to
    *   make sure we are not clobbering manual changes that were made
    *   to a generated implementation that has evolved
    */
  protected static boolean canModifyGeneratedFile(InputStream in) throws IOException
  {
    // Only the first GENERATED_MAGIC_BYTES.length bytes are compared, so anything after them is
    // ignored.
    byte[] bytes = new byte[GENERATED_MAGIC_BYTES.length];
    in.read(bytes);
    return (Arrays.equals(GENERATED_MAGIC_BYTES, bytes));
  }


  /** Helper method to create the comment for a file
    */
  protected static SourceComment createFileComment(String fileName)
  {
    // Always create a comment
    SourceComment ret = new SourceComment();

    // Generate a name
    ret.add(("Name:    " + fileName));
    ret.newLine();

    // Mark the file as machine generated
    ret.add("Author:  MACHINE_GENERATED");
    ret.newLine();

    // Now generate a date from a token
    ret.add("Date:    ");
    // The DateToken reads the clock each time it is rendered.
    ret.append(new DateToken(DateToken.DATE_AND_TIME));
    return ret;
  }

}
