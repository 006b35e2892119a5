/*
 * Builds Java source files from XML definition files whose names end in "sigjo", or deletes the
 * files it built earlier; it can run from the command line through main or be called through
 * generateAsTask. Both entry points check the path and then call one of four routines: the two
 * recursive ones walk a directory tree and hand each matching file to cleanFile or
 * generateFromFile. Those two routines read the required classname attribute and use it to name
 * the output file, <classname>.java, in the same directory as the definition. Success maps to 0
 * and any failure to 100.
 */
package landavio.sigobj;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import landavio.jlang.src.SourceClass;
import landavio.jlang.src.SourceComment;
import landavio.jlang.src.SourceDocument;
import landavio.util.CommandLineUtils;
import landavio.xml.XMLElement;

public final class Generator
  implements CodeGenConstants
{
  /**
   * Does the same checks and dispatch as main, but returns the status code instead of exiting, so
   * a caller's process keeps running. Recursion needs an existing directory; single-file mode
   * needs an existing path that is not a directory.
   */
  public static int generateAsTask(File inputFile,
                                   boolean isRecurse,
                                   boolean isClean,
                                   boolean isVerbose)
  {
    if (isRecurse)
    {
      if (inputFile.exists() && inputFile.isDirectory())
      {
        if (isClean)
        {
          if (cleanRecurse(inputFile, isVerbose))
          {
            return 0;
          }
          else
          {
            return 100;
          }
        }
        else
        {
          if (generateRecurse(inputFile, isVerbose))
          {
            return 0;
          }
          else
          {
            return 100;
          }
        }
      }
      else
      {
        System.err.println("-r option requires a VALID directory name " + inputFile.getAbsolutePath() + " is invalid");
        return 100;
      }
    }
    else
    {
      // Single-file mode accepts only an existing path that is not a directory.
      if (inputFile.exists() && !inputFile.isDirectory())
      {
        if (isClean)
        {
          if (cleanFile(inputFile, isVerbose))
          {
            return 0;
          }
          else
          {
            return 100;
          }
        }
        else
        {
          if (generateFromFile(inputFile, isVerbose))
          {
            return 0;
          }
          else
          {
            return 100;
          }
        }
      }
      else
      {
        System.err.println("-f option requires a VALID file name");
        return 100;
      }
    }
  }

  /**
   * Each path ends in System.exit, so nothing runs after the chosen action. -h prints usage and
   * exits with 0; -r takes precedence over -f; -c switches either mode from generating to
   * cleaning.
   */
  public static void main(String[] args)
  {
    File f;

    if (CommandLineUtils.hasOpt("h", args))
    {
      usage();
      System.exit(0);
    }
    boolean verbose = CommandLineUtils.hasOpt("v", args);

    String fileName = null;
    if (CommandLineUtils.hasOpt("r", args))
    {
      fileName = CommandLineUtils.getOpt("r", args, null);
      // A bare -r with no value walks the working directory, or "." if that property is unset.
      if (fileName == null)
      {
        // If file/dir name wasn't specified, assume we mean "user.dir"
        fileName = System.getProperty("user.dir", ".");
      }
      f = new File(fileName);
      if (!f.exists() || !f.isDirectory())
      {
        System.err.println("-r option requires a VALID directory name " + f.getAbsolutePath() + " is invalid");
        usage();
        System.exit(100);
      }

      if (CommandLineUtils.hasOpt("c", args))
      {
        boolean ret = cleanRecurse(f, verbose);
        System.exit(ret ? 0 : 100);
      }
      else
      {
        System.exit(generateRecurse(f, verbose) ? 0 : 100);
      }
    }
    else
    {
      // Without -r, a file name after -f is required; a missing value exits with 100 before any
      // file is touched.
      fileName = CommandLineUtils.getOpt("f", args, null);
      if (fileName == null)
      {
        System.err.println("-f option requires a file name");
        usage();
        System.exit(100);
      }
      f = new File(fileName);
      if (!f.exists() || f.isDirectory())
      {
        System.err.println("-f option requires a VALID file name");
        usage();
        System.exit(100);
      }

      if (CommandLineUtils.hasOpt("c", args))
      {
        boolean ret = cleanFile(f, verbose);
        System.exit(ret ? 0 : 100);
      }
      else
      {
        System.exit(generateFromFile(f, verbose) ? 0 : 100);
      }
    }
  }

  /**
   * Keeps going after a failure so that every matching file in the tree still gets a chance to be
   * cleaned, and reports false if any of them failed. A directory that cannot be listed counts as
   * a failure.
   */
  private static boolean cleanRecurse(File file, boolean verbose)
  {
    boolean ret = true;
    if (!file.isDirectory())
    {
      System.err.println("File " + file.getAbsolutePath() + " is not a directory (can't clean it)");
      return false;
    }

    File [] children = file.listFiles();
    if (children == null)
    {
      System.err.println("Unable to list directory " + file.getAbsolutePath() + " (can't clean it)");
      return false;
    }
    for (int i = 0; i < children.length; ++i)
    {
      if (children[i].isDirectory())
      {
        if (!cleanRecurse(children[i], verbose))
        {
          ret = false;
        }
      }

      // The name test is a plain suffix match with no dot, so any name ending in "sigjo" is
      // handled.
      if (children[i].getName().endsWith("sigjo"))
      {
        if (!cleanFile(children[i], verbose))
        {
          ret = false;
        }
      }
    }
    return ret;
  }

  /**
   * Unlike cleanRecurse, this returns false at the first failing file or subdirectory and skips
   * the remaining children of every directory on the way up.
   */
  private static boolean generateRecurse(File file, boolean verbose)
  {
    if (!file.isDirectory())
    {
      return false;
    }

    File [] children = file.listFiles();
    if (children == null)
    {
      System.err.println("Unable to list directory " + file.getAbsolutePath());
      return false;
    }
    for (int i = 0; i < children.length; ++i)
    {
      if (children[i].isDirectory())
      {
        if (!generateRecurse(children[i], verbose))
        {
          return false;
        }
      }

      if (children[i].getName().endsWith("sigjo"))
      {
        if (!generateFromFile(children[i], verbose))
        {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Deletes the generated <classname>.java that sits next to the definition. An output file that
   * is absent, or one that CodeGenHelper reports as changed by hand, counts as success with
   * nothing deleted. Only a failed delete or an exception returns false.
   */
  private static boolean cleanFile(File file, boolean verbose)
  {
    String reason = "";
    try
    {
      // reason is updated before each step that can throw, so the catch block prints the message
      // for the step that failed; any exception after the classname step reports the classname
      // message.
      reason = "Unable to parse contents of " + file.getAbsolutePath() + " to determine true file for deletion";
      XMLElement element = XMLElement.fromFile(file);
      reason = "Missing \"classname attribute in " + file.getAbsolutePath() + ".  Not sure what to delete";

      String className = CodeGenHelper.readRequiredAttribute(element, "classname");

      String atomicFileName = className + ".java";
      File out = new File(file.getParentFile(), atomicFileName);
   
      if (!out.exists())
      {
        return true;
      }
      else if (out.exists() && !CodeGenHelper.canModifyGeneratedFile(out))
      {
        if (verbose)
        {
          System.out.println("File " + out.getAbsolutePath() + " has been manually changed." + 
                             " Skip cleaning");
        }
        return true;
      }

      if (verbose)
      {
        System.out.println("Deleting " + out.getAbsolutePath());
      }
      if (out.delete())
      {
        return true;
      }
      else
      {
        System.err.println("Unable to delete file " + out.getAbsolutePath());
        return false;
      }
    }
    catch(Exception ex)
    {
      System.err.println(reason);
      ex.printStackTrace();
      return false;
    }
  }

  /**
   * Turns one definition file into <classname>.java beside it. A current output, an output changed
   * by hand, or a definition marked manualCreation all count as success with nothing written. An
   * unknown root element or any exception returns false.
   */
  private static boolean generateFromFile(File file, boolean verbose)
  {
    String reason = "";
    try
    {
      reason = "Unable to parse contents of " + file.getAbsolutePath();
      XMLElement element = XMLElement.fromFile(file);
      reason = "Missing \"classname attribute in " + file.getAbsolutePath();

      String className = CodeGenHelper.readRequiredAttribute(element, "classname");

      String atomicFileName = className + ".java";
      File out = new File(file.getParentFile(), atomicFileName);
   
      // Staleness is decided by timestamps. If the definition was modified at 200 and the output
      // at 100, the output is regenerated; if they are equal, it is left alone. This check runs
      // before the hand-edit check, so a current file is never inspected for hand edits.
      if (out.exists() && 
          (out.lastModified() >= file.lastModified()))
      {
        if (verbose)
        {
          System.out.println("File " + out.getAbsolutePath() + " is up to date");
        }
        return true;
      }
      else if (out.exists() && !CodeGenHelper.canModifyGeneratedFile(out))
      {
        if (verbose)
        {
          System.out.println("File " + out.getAbsolutePath() + " has been manually updated." + 
                             " Skip generation");
        }
        return true;
      }
      else if (CodeGenHelper.readBooleanAttribute(element, "manualCreation", false))
      {
        // This file was manually created, so don't code gen it.
        System.out.println("Skipping generation of " + file.getAbsolutePath() + " because XML specifies manual creation");
        return true;
      }

      if (verbose)
      {
        System.out.println("Generating " + out.getAbsolutePath() + "...");
      }

      String copyright = "Copyright (c) " + 
        new SimpleDateFormat("yyyy").format(new Date()) +
        ", Example Corp.  All Rights Reserved";
      SourceComment comment = CodeGenHelper.createFileComment(atomicFileName);

      SourceDocument doc = new SourceDocument(copyright, comment, null);

      SourceClass c = null;
      // The root element name, compared ignoring case, selects the builder; any other root element
      // fails before any output file is opened.
      if (element.getElementName().equalsIgnoreCase("EnumDef"))
      {
        reason = "Error parsing file into enum";
        c = EnumGen.createEnum(element, file.getName());
      }
      else if (element.getElementName().equalsIgnoreCase("SigSerObjectDef"))
      {
        reason = "Error parsing file into SigSerObject";
        c = SigSerObjectGen.createSigSerObject(element, file.getName());
      }
      else
      {
        System.err.println("Unknown type of definition \"" + element.getElementName() + "\".  Cannot generate");
        return false;
      }

      doc.setPrimaryClass(c);

      reason = "Unable to write file: " + out.getAbsolutePath();
      // If opening the stream throws, nothing has been created yet, so the outer catch only
      // reports the error.
      FileOutputStream fOut = new FileOutputStream(out);
      boolean written = false;
      // written becomes true only after the header, the source and the flush all succeed. If any
      // of them throws, the finally block closes the stream, deletes the partial file, and lets
      // the exception reach the outer catch.
      try
      {
        CodeGenHelper.writeGeneratedMagic(fOut);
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
        }
      }
      return true;
    }
    catch(Exception ex)
    {
      System.err.println(reason);
      ex.printStackTrace();
      return false;
    }
  }

  private static void usage()
  {
    System.out.println("Usage: <tool> -r [arg] | -f (arg) -v");
    System.out.println("-r recurse looks for all files with sigjo");
    System.out.println("   extension in (arg) directory.  If arg ");
    System.out.println("   is blank, the PWD is assumed");
    System.out.println("-f generate on the given file (arg)");
    System.out.println("-c Clean.  Used to modify the r or f flag.  Deletes generated file");
    System.out.println("-v Verbose");
  }
}
