package landavio.roep.roepc;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import landavio.jlang.JavaDOM;
import landavio.jlang.MutableClass;
import landavio.roep.ROEPNaming;
import landavio.util.CommandLineUtils;
import landavio.xml.XMLElement;
import landavio.xml.XMLMessage;
import landavio.xml.XMLSerialization;

/**
 * <p>Title: Roepc</p>
 * <p>Description: This is the main class for the ROEPC (ROEP Compiler)</p>
 */

public class Roepc implements ROEPNaming, JavaTokens {

  ////////////////////////////////////////////////////////////////////
  // Constants                                                      //
  ////////////////////////////////////////////////////////////////////

  private static final String NUKE_PROOF_BANNER_START =
    "//120769_94110_18901";
  private static final byte[]NUKE_PROOF_BANNER_START_BYTES =
  NUKE_PROOF_BANNER_START.getBytes();

  private static final String META_CONTAINER_NAME = "ROEPCData";
  private static final String META_DM = "SourceMetadata";
  private static final String OPEN_WARNING =
    "Do not edit between these BEGIN and END blocks, as this information is used by the ROEP compiler.  If you wish to make this .java file unchangable by the ROEP compiler, remove the sequence of numbers at the top of this file";
  private static final byte[]OPEN_WARNING_BYTES = OPEN_WARNING.getBytes();
  private static final String OPEN_META_BLOCK = "<<BEGIN GEN DATA";
  private static final String END_META_BLOCK = "<<ENDOF GEN DATA";
  private static final byte[]OPEN_META_BLOCK_BYTES = OPEN_META_BLOCK.getBytes();
  private static final byte[]END_META_BLOCK_BYTES = END_META_BLOCK.getBytes();

  ////////////////////////////////////////////////////////////////////
  // Member Variables                                               //
  ////////////////////////////////////////////////////////////////////

  private String m_newLine = System.getProperty("line.separator", "\r\n");
  private byte[]m_newLineBytes = m_newLine.getBytes();

  public static final String WARNING = "Warning";
  public static final String ERROR = "Error";

  ////////////////////////////////////////////////////////////////////
  //                                                                //
  ////////////////////////////////////////////////////////////////////

  private boolean m_noClobber = false;
  private boolean m_verbose = false;
  private File m_sourceDir;
  private File m_classDir;

  private Verifier m_ver;
  private Generator m_gen;
  private CommonMCs m_commonMCs;

  private int m_errorCount = 0;
  private int m_warningCount = 0;

  private ArrayList m_sourcesGenerated;

  private boolean m_exitOnError = true;

  ////////////////////////////////////////////////////////////////////
  //                                                                //
  ////////////////////////////////////////////////////////////////////

  public Roepc(File sourceDir, File classDir, boolean noClobber,
               boolean verbose) {
    m_ver = new Verifier();
    m_gen = new Generator();
    m_sourcesGenerated = new ArrayList();
    m_commonMCs = CommonMCs.getInstance();
    m_noClobber = noClobber;
    m_verbose = verbose;
    m_sourceDir = sourceDir;
    m_classDir = classDir;
  }

  ////////////////////////////////////////////////////////////////////
  // Modes                                                          //
  ////////////////////////////////////////////////////////////////////

  void clean(String targetClass) {
    // to-do

  }

  ////////////////////////////////////////////////////////////////////
  // Error Handling                                                 //
  ////////////////////////////////////////////////////////////////////

  void warning(File target, long line, String msg, String detail) {
    m_warningCount++;
    System.err.println(WARNING);
    System.err.println(target.getAbsolutePath() + ":" + line + " " + msg);
    System.err.println(detail);
    System.err.println("");
  }

  void error(File target, long line, String msg, String detail) {
    m_errorCount++;
    System.err.println(ERROR);
    System.err.println(target.getAbsolutePath() + ":" + line + " " + msg);
    System.err.println(detail);
    System.err.println("");
    if (isExitOnError()) {
      System.exit(100);
    }
  }

  void info(String msg) {
    if (m_verbose) {
      System.out.println(msg);
    }
  }

  public void printSummary() {
    if (m_errorCount > 0 || m_warningCount > 0) {
      System.out.println(m_errorCount + " Errors, " + m_warningCount +
                         " Warnings");
    }
    else {
      System.out.println("No errors or warnings");
    }
    if (m_sourcesGenerated.size() > 0) {
      System.out.println("Generated the following .java files:");
      for (int i = 0; i < m_sourcesGenerated.size(); i++) {
        System.out.println( ( (File) m_sourcesGenerated.get(i)).
                           getAbsolutePath());
      }
    }
  }

  public boolean hadErrors() {
    return m_errorCount > 0;
  }

  public void setExitOnError(boolean exitOnError) {
    m_exitOnError = exitOnError;
  }

  public boolean isExitOnError() {
    return m_exitOnError;
  }

  ////////////////////////////////////////////////////////////////////
  // Clean All                                                      //
  ////////////////////////////////////////////////////////////////////

  public void cleanAll() throws Exception {
    cleanAllImpl(m_sourceDir);
  }

  void cleanAllImpl(File dir) throws Exception {
    String[] children = dir.list();
    for (int i = 0; i < children.length; i++) {
      File childFile = new File(dir, children[i]);
      if (childFile.isDirectory()) {
        cleanAllImpl(childFile);
      }
      else {
        if (children[i].endsWith("_stub.java")) {
          if (canModify(childFile)) {
            if (!childFile.delete()) {
              error(childFile, 1,
                    "Failure encountered trying to delete stub", "");
            }
            else {
              info("Deleted: " + childFile.getAbsolutePath());
            }
          }
          else {
            error(childFile, 1,
                  "Unable to delete stub, file can not be modified", "");
          }
        }
        if (children[i].endsWith("_skel.java")) {
          if (canModify(childFile)) {
            if (!childFile.delete()) {
              error(childFile, 1,
                    "Failure encountered trying to delete skel", "");
            }
            else {
              info("Deleted: " + childFile.getAbsolutePath());
            }
          }
          else {
            error(childFile, 1,
                  "Unable to delete skel, file can not be modified", "");
          }
        }
      }
    }
  }

  private boolean cleanImpl(GenTarget target) throws Exception {
    if (target.stubSourceFile.exists()) {
      if (!canModify(target.stubSourceFile)) {
        error(target.stubSourceFile, 1,
              "Unable to delete stub, file can not be modified", "");
        return false;
      }
      if (!target.stubSourceFile.delete()) {
        error(target.stubSourceFile, 1,
              "Failure encountered trying to delete stub", "");
        return false;
      }
      info("Deleted: " + target.stubSourceFile.getAbsolutePath());
    }
    if (target.skelSourceFile.exists()) {
      if (!canModify(target.skelSourceFile)) {
        error(target.skelSourceFile, 1,
              "Unable to delete skel, file can not be modified", "");
        return false;
      }
      if (!target.skelSourceFile.delete()) {
        error(target.skelSourceFile, 1,
              "Failure encountered trying to delete skel", "");
        return false;
      }
      info("Deleted: " + target.skelSourceFile.getAbsolutePath());
    }
    return true;
  }

  ////////////////////////////////////////////////////////////////////
  // Generate All                                                   //
  ////////////////////////////////////////////////////////////////////

  public void generateAll() throws Exception {
    ArrayList allPossibleTargets = new ArrayList();
    recurseForClasses(m_classDir, allPossibleTargets, null);
    generate(allPossibleTargets);
  }

  private void generate(ArrayList targets) throws Exception {
    boolean encounteredError = false;
    Exception failure = null;

    /**
     * TempGenFile-based list of skel/stub files
     * that ROEPC has generated as temporary files
     * and can commit to perm (TempGenFile.makePerm())
     * or will clean up (TempGenFile.deleteTempFiles())
     */
    ArrayList tempFiles = new ArrayList();

    try {
      if (targets.size() == 0) {
        info("All targets up to date");
      }
      for (int i = 0; i < targets.size() && !encounteredError; i++) {
        GenTarget thisTarget = (GenTarget) targets.get(i);
        int buildability = testRebuildability(thisTarget);
        switch (buildability) {
          case NEEDS_REBUILD:
            TempGenFile tempGen = generateTempStubsSkels(thisTarget);
            if (tempGen == null) {
              encounteredError = true;
            }
            else {
              tempFiles.add(tempGen);
            }
            break;
          case DOES_NOT_NEED_REBUILD:
            break;
          case NEEDS_REBUILD_BUT_CAN_NOT_MODIFY:
            encounteredError = true;
            error(thisTarget.stubSourceFile, 1,
                  "Can not modify stub source", ""
                  );
            break;
          case NEEDS_REBUILD_BUT_CAN_NOT_MODIFY_SKEL:
            encounteredError = true;
            error(thisTarget.skelSourceFile, 1,
                  "Can not modify skel source", ""
                  );
            break;
          case UNABLE_TO_DETERMINE_AND_CAN_NOT_MODIFY:
            encounteredError = true;
            error(thisTarget.stubSourceFile, 1,
                  "Can not determine if stub needs to be rebuilt, and can not modify stub source", ""
                  );
            break;
          case UNABLE_TO_DETERMINE_AND_CAN_NOT_MODIFY_SKEL:
            encounteredError = true;
            error(thisTarget.skelSourceFile, 1,
                  "Can not determine if skel needs to be rebuilt, and can not modify skel source", ""
                  );
            break;
          default:
            throw new Exception("Unknown buildbility: " + buildability);
        }
      }
    }
    catch (Exception ex) {
      encounteredError = true;
      failure = ex;
    }

    /**
     * If there wasn't an error, run through
     * and COMMIT all skels/stubs that were built
     * ok to perm.  If there was an error, run through
     * the list and delete the temp files...leave
     * everything how it was before we started
     */
    for (int i = 0; i < tempFiles.size(); i++) {
      TempGenFile tgf = (TempGenFile) tempFiles.get(i);
      if (encounteredError) {
        tgf.deleteTempFiles();
      }
      else {
        tgf.makePerm();
        m_sourcesGenerated.add(tgf.skelRenameTo);
        m_sourcesGenerated.add(tgf.stubRenameTo);
      }
    }
    if (failure != null) {
      throw failure;
    }
  }

  private TempGenFile generateTempStubsSkels(GenTarget target) throws
      Exception {
    if (!m_ver.verify(target, this)) {
      return null;
    }
    TempGenFile ret = new TempGenFile(
        File.createTempFile("roepc", "java_tempSkel"),
        target.skelSourceFile,
        File.createTempFile("roepc", "java_tempStub"),
        target.stubSourceFile
        );
    FileOutputStream stubOut = null;
    FileOutputStream skelOut = null;
    try {
      stubOut = new FileOutputStream(ret.tempStubFile);
      skelOut = new FileOutputStream(ret.tempSkelFile);
      info("Generating stubs/skels for " + target.mc.getName());
      writeGenInfo(target, stubOut);
      writeGenInfo(target, skelOut);
      m_gen.generate(target.mc, stubOut, skelOut);
      stubOut.flush();
      skelOut.flush();
      stubOut.close();
      skelOut.close();
    }
    catch (Exception ex) {
      if (stubOut != null) {
        stubOut.close();
      }
      if (skelOut != null) {
        skelOut.close();
      }
      ret.deleteTempFiles();
      throw ex;
    }
    return ret;
  }

  private void recurseForClasses(File classDir, ArrayList list,
                                 String classPathSoFar) throws Exception {
    String[] children = classDir.list();
    for (int i = 0; i < children.length; i++) {
      File childFile = new File(classDir, children[i]);
      if (childFile.isDirectory()) {
        recurseForClasses(childFile, list,
                          classPathSoFar == null ?
                          children[i] :
                          classPathSoFar + "." + children[i]);
      }
      else if (children[i].endsWith(".class")) {
        String atomicClassName = children[i].substring(0,
            children[i].length() - ".class".length());
        String className = (classPathSoFar == null? "" : classPathSoFar + ".") +
            atomicClassName;
        MutableClass mc = JavaDOM.getMutableClass(Class.forName(className,
            false, ClassLoader.getSystemClassLoader()));
        if (couldBeRemoted(mc)) {
          String[] parsedClass = MutableClass.parseClassName(className);
          File sourceDir = m_sourceDir;
          for (int j = 0; j < parsedClass.length - 1; j++) {
            sourceDir = new File(sourceDir, parsedClass[j]);
            if (!sourceDir.exists()) {
              sourceDir.mkdirs();
            }
          }
          list.add(new GenTarget(new File(sourceDir,
                                          atomicClassName +
                                          "_stub" + ".java"),
                                 new File(sourceDir,
                                          atomicClassName +
                                          "_skel" + ".java"), mc,
                                 new File(classDir, children[i]),
                                 new File(sourceDir,
                                          atomicClassName + ".java"),
                                 new File(classDir,
                                          atomicClassName +
                                          "_stub" + ".class"),
                                 new File(classDir,
                                          atomicClassName +
                                          "_skel" + ".class"))
                     );
        }
      }
    }
  }

  private boolean couldBeRemoted(MutableClass mc) {
    return (mc.isInterface() &&
            !mc.isA(m_commonMCs.SIG_R_STUB) &&
            !mc.isA(m_commonMCs.SIG_R_SKEL) &&
            mc.isA(m_commonMCs.SIG_REMOTE)
        );

  }

  ////////////////////////////////////////////////////////////////////
  // Utilities                                                      //
  ////////////////////////////////////////////////////////////////////

  private boolean canModify(File generatedFile) throws Exception {
    if (!generatedFile.exists()) {
      return true;
    }
    if (!generatedFile.canWrite()) {
      return false;
    }
    FileInputStream fIn = new FileInputStream(generatedFile);
    if (hasMagic(fIn)) {
      fIn.close();
      return true;
    }
    fIn.close();
    return false;
  }

  private static final int SKEL_OFFSET = 10;
  private static final int NEEDS_REBUILD = 0;
  private static final int DOES_NOT_NEED_REBUILD = 1;
  private static final int NEEDS_REBUILD_BUT_CAN_NOT_MODIFY = 2;
  private static final int NEEDS_REBUILD_BUT_CAN_NOT_MODIFY_STUB = 2;
  private static final int NEEDS_REBUILD_BUT_CAN_NOT_MODIFY_SKEL =
      NEEDS_REBUILD_BUT_CAN_NOT_MODIFY_STUB + SKEL_OFFSET;
  private static final int UNABLE_TO_DETERMINE_AND_CAN_NOT_MODIFY = 3;
  private static final int UNABLE_TO_DETERMINE_AND_CAN_NOT_MODIFY_STUB = 3;
  private static final int UNABLE_TO_DETERMINE_AND_CAN_NOT_MODIFY_SKEL =
      UNABLE_TO_DETERMINE_AND_CAN_NOT_MODIFY_STUB + SKEL_OFFSET;

  private int testRebuildability(GenTarget target) throws Exception {
    if (!target.stubSourceFile.exists() && !target.skelSourceFile.exists()) {
      return NEEDS_REBUILD;
    }
    int stubRebuildability = testRebuildabilityOfSingleFile(target,
        target.stubSourceFile);
    if (stubRebuildability != DOES_NOT_NEED_REBUILD) {
      return stubRebuildability;
    }
    int skelRebuildability = testRebuildabilityOfSingleFile(target,
        target.skelSourceFile);
    if (skelRebuildability != NEEDS_REBUILD &&
        skelRebuildability != DOES_NOT_NEED_REBUILD) {
      return skelRebuildability + SKEL_OFFSET;
    }
    return skelRebuildability;
  }

  private int testRebuildabilityOfSingleFile(GenTarget target, File file) throws
      Exception {
    // first -- determine if the file exists
    if (file.exists()) {
      // if it does exist, read its metadata
      try {
        RoepcMetaData meta = readGenInfo(file);
        if (meta.m_timestamp >= target.interfaceClassFile.lastModified()) {
          return DOES_NOT_NEED_REBUILD;
        }
        if (meta.m_mcSig.equals(new MutableClassSignature(target.mc))) {
          return DOES_NOT_NEED_REBUILD;
        }
        if (!canModify(file)) {
          return NEEDS_REBUILD_BUT_CAN_NOT_MODIFY;
        }
        return NEEDS_REBUILD;
      }
      catch (Exception ex) { // if an exception is thown,
        // see if we can write it and return that we need to
        // rebuild
        if (canModify(file)) {
          return NEEDS_REBUILD;
        }
        // else, the file can not be written to
        else {
          return UNABLE_TO_DETERMINE_AND_CAN_NOT_MODIFY;
        }
      }
    }
    return NEEDS_REBUILD;
  }

  ////////////////////////////////////////////////////////////////////
  //                                                                //
  ////////////////////////////////////////////////////////////////////

  private void writeGenInfo(GenTarget target, FileOutputStream out) throws
      Exception {
    // 1. write the introductory nuke-proofing
    out.write(NUKE_PROOF_BANNER_START_BYTES);

    // 2. do a newline
    out.write(m_newLineBytes);

    // 3. do a DOC comment start
    out.write("/**".getBytes());

    // 4. do a newline
    out.write(m_newLineBytes);
    out.write(m_newLineBytes);

    // 5. write the warn-users-not-to-edit
    out.write(OPEN_WARNING_BYTES);
    out.write(m_newLineBytes);
    out.write(m_newLineBytes);

    // 6. write an open block comment
    out.write(OPEN_META_BLOCK_BYTES);
    out.write(m_newLineBytes);

    // 7. write an XML container with the metadata
    XMLElement container = new XMLElement(null, META_CONTAINER_NAME);
    RoepcMetaData meta = new RoepcMetaData(target.mc,
                                           target.interfaceClassFile.
                                           lastModified());
    XMLSerialization.writeObject(container, META_DM, meta
                                 );
    out.write(container.toXMLString().getBytes());
    out.write(m_newLineBytes);

    // 8. write an closed block comment
    out.write(END_META_BLOCK_BYTES);
    out.write(m_newLineBytes);

    // 9. write DOC comment end
    out.write(" */ ".getBytes());
    out.write(m_newLineBytes);
  }

  private static final boolean hasMagic(InputStream in) throws Exception {
    BufferedReader inReader = new BufferedReader(new InputStreamReader(in));
    String line = null;
    do {
      line = inReader.readLine();
      if (line == null) {
        // EOF without magic
        return false;
      }
      if ("".equals(line.trim())) {
        continue;
      }
      if (line.trim().equals(NUKE_PROOF_BANNER_START)) {
        return true;
      }
      else {
        return false;
      }
    }
    while (true);
  }

  private static final RoepcMetaData readGenInfo(File file) throws Exception {
    FileInputStream fIn = new FileInputStream(file);
    try {
      return readGenInfo(fIn);
    }
    finally {
      fIn.close();
    }
  }

  private static final RoepcMetaData readGenInfo(InputStream in) throws
      Exception {
    StringBuffer data = new StringBuffer();
    BufferedReader inReader = new BufferedReader(new InputStreamReader(in));
    String line = null;
    do {
      line = inReader.readLine();
      if (line == null) {
        return null;
      }
      if (line.trim().equals(OPEN_META_BLOCK)) {
        break;
      }
    }
    while (true);
    while (true) {

      line = inReader.readLine();
      if (line == null) {
        return null;
      }
      if (line.trim().equals(END_META_BLOCK)) {
        break;
      }
      data.append(line);
    }
    XMLElement container = XMLMessage.parse(data.toString()).getDocumentRoot();
    return (RoepcMetaData) XMLSerialization.readObject(container, META_DM,
        RoepcMetaData.getReader(), null);
  }

  ////////////////////////////////////////////////////////////////////
  // PACKAGE CONSTRUCTOR                                            //
  ////////////////////////////////////////////////////////////////////

  Roepc() {
    new Verifier();
    new Generator();
  }

  ////////////////////////////////////////////////////////////////////
  // Usage etc.                                                     //
  ////////////////////////////////////////////////////////////////////

  static void usage() {
    System.out.println("Roepc -j (arg) -s (arg) -n -c -v");
    System.out.println(
        "\t -j Path to search for .class files.  Can NOT be a compound path");
    System.out.println(
        "\t -s Path to search for .java files.  Can NOT be a compound path");
    System.out.println(
        "\t -n No Clobber to not overwite any files (DOES NOT WORK RIGHT NOW)");
    System.out.println(
        "\t -c Clean the .java search path of any stub/skeleton .java files");
    System.out.println("\t -v Provide verbose output");
  }

  ////////////////////////////////////////////////////////////////////
  // Main                                                           //
  ////////////////////////////////////////////////////////////////////

  public static void main(String[] args) {
    if (CommandLineUtils.hasOpt("h", args)) {
      usage();
      System.exit(0);
    }

    try {
      File sourceDir = new File(CommandLineUtils.getOpt("s", args, "."));
      File classDir = new File(CommandLineUtils.getOpt("j", args, "."));
      Roepc compiler = new Roepc(sourceDir, classDir,
                                 CommandLineUtils.hasOpt("n", args),
                                 CommandLineUtils.hasOpt("v", args));
      boolean readFromStdIn = CommandLineUtils.hasOpt("i", args);
      boolean processAll = CommandLineUtils.hasOpt("a", args);
      String toProcessFileName = CommandLineUtils.getOpt("f", args, null);
      if ( (readFromStdIn && processAll) ||
          (readFromStdIn && toProcessFileName != null) ||
          (processAll && toProcessFileName != null)) {
        System.err.println(
            "Options a, i, and f are exclusive.  Please choose one");
        System.exit(100);
      }
      if (!processAll) {
        System.err.println("At this time, only the \"a\" option works");
        System.exit(100);
      }
      if (CommandLineUtils.hasOpt("c", args)) {
        compiler.cleanAll();
      }
      else {
        compiler.generateAll();
      }
      System.exit(0);
    }
    catch (Exception ex) {
      ex.printStackTrace();
      System.exit(100);
    }

  }

}
