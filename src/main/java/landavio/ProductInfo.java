package landavio;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import landavio.util.CommandLineUtils;
import landavio.xml.XMLElement;
import landavio.xml.XMLSerializableReader;
import landavio.xml.XMLSerializableWriter;
import landavio.xml.XMLSerialization;
import landavio.xml.XMLSerializationException;

/**
 * Encapsulates the build information for this execution of the class(es).
 *
 */
public class ProductInfo implements XMLSerializableWriter {
    /**
     * Element names for XML and property keys for generateFile. The getProperty calls in
     * generateFile spell these same keys as literals, so renaming one means changing both places.
     */
    private static final String MAJOR_VERSION_DM = "MAJOR_VERSION";
    private static final String MINOR_VERSION_DM = "MINOR_VERSION";
    private static final String PRODUCT_NAME_DM = "PRODUCT_NAME";
    private static final String BUILD_DATE_DM = "BUILD_DATE";
    private static final String BUILD_LABEL_DM = "BUILD_LABEL";
    private static final String BUILD_NUMBER_DM = "BUILD_NUMBER";

    /**
     * Every field is fixed at construction. The XML constructor may leave any of them null.
     */
    private final String m_majorVersion;
    private final String m_minorVersion;
    private final String m_productName;
    private final String m_buildDate;
    private final String m_buildLabel;
    private final String m_buildNumber;
    /**
     * One shared reader. It holds no state, so getReader always hands out this same instance.
     */
    private static final ProductInfoReader s_reader = new ProductInfoReader();

    /**
     * Constructor.  Create a ProductInfo object with the given parameters.
     * @param majorVersion  The major version part.
     * @param minorVersion  The minor version part.
     * @param productName   A string description of the product.
     * @param buildDate     A formatted string of the build date.
     * @param buildLabel    The build label.
     * @param buildNumber   The unique build number.
     */
    protected ProductInfo(
        String majorVersion,
        String minorVersion,
        String productName,
        String buildDate,
        String buildLabel,
        String buildNumber)
    {
        m_majorVersion = majorVersion;
        m_minorVersion = minorVersion;
        m_productName = productName;
        m_buildDate = buildDate;
        m_buildLabel = buildLabel;
        m_buildNumber = buildNumber;
    }

    /**
     * Creates an instance from an XML element container.
     */
    protected ProductInfo(XMLElement container)
        throws XMLSerializationException
    {
        // null is passed as the default for each element, so fields absent from the XML stay null.
        // The names must match those written by toXML.
        m_majorVersion = XMLSerialization.readString(container,
            MAJOR_VERSION_DM, null);
        m_minorVersion = XMLSerialization.readString(container,
            MINOR_VERSION_DM, null);
        m_productName = XMLSerialization.readString(container,
            PRODUCT_NAME_DM, null);
        m_buildDate = XMLSerialization.readString(container, BUILD_DATE_DM,
            null);
        m_buildLabel = XMLSerialization.readString(container, BUILD_LABEL_DM,
            null);
        m_buildNumber = XMLSerialization.readString(container, BUILD_NUMBER_DM,
            null);
    }

    /**
     * Get the Major version part of this info object.
     * @return String The Major version part of this build.
     */
    public String getMajorVersion() {
        return m_majorVersion;
    }

    /**
     * Get the Minor version part of this info object.
     * @return String The Minor version part of this build.
     */
    public String getMinorVersion() {
        return m_minorVersion;
    }

    /**
     * Get the Product Name part of this info object.
     * @return String The Product Name part of this build.
     */
    public String getProductName() {
        return m_productName;
    }

    /**
     * Get the build date of this info object.
     * @return String The build date of this build.
     */
    public String getBuildDate() {
        return m_buildDate;
    }

    /**
     * Get the build label for this info object.
     * @return String The build label part of this build.
     */
    public String getBuildLabel() {
        return m_buildLabel;
    }

    /**
     * Get the build number part for this info object.
     * @return String The build number part of this build.
     */
    public String getBuildNumber() {
        return m_buildNumber;
    }

    /**
     * Provide string info about this build.
     * @return String A string representation of the build info, suitable
     *                for logging.
     */
    public String toString() {
        // For name Prod, versions 1 and 2, label L, build 42 and date D this gives "Prod
        // v1.2(Label: L, buildID: 42 on D)". Null fields print as "null".
        return new StringBuffer().append(m_productName).append(" v").
                append(m_majorVersion).append(".").
                append(m_minorVersion).append("(Label: ").
                append(m_buildLabel).append(", buildID: ").append(m_buildNumber).
                append(" on ").append(m_buildDate).append(")").toString();
    }


    /**
     * Generate a file with the contributed info
     * @param outputFile The file to contain the (java) generated information.
     * @param packageName The expected package of the generated class.
     * @param majVer The major version number
     * @param minorVer The minor version number
     * @param prodName the Product Name
     * @param date The build date
     * @param label The build label
     * @param buildNo the unique build number
     */
    public static void generateFile(
            File outputFile,
            String packageName,
            String majVer,
            String minorVer,
            String prodName,
            String date,
            String label,
            String buildNo
    ) throws IOException {
        // Sends the separate values through the same Properties path that main uses.
        // Properties.put throws NullPointerException on a null value, so every argument must be
        // non-null.
        Properties props = new Properties();
        props.put(MAJOR_VERSION_DM, majVer);
        props.put(MINOR_VERSION_DM, minorVer);
        props.put(PRODUCT_NAME_DM, prodName);
        props.put(BUILD_DATE_DM, date);
        props.put(BUILD_LABEL_DM, label);
        props.put(BUILD_NUMBER_DM, buildNo);
        generateFile(outputFile, packageName, props);
    }

    /**
     * Writes the same six names the XML constructor reads; keep the two in step.
     */
    public void toXML(XMLElement container) {
        XMLSerialization.writeString(container, MAJOR_VERSION_DM,
            m_majorVersion);
        XMLSerialization.writeString(container, MINOR_VERSION_DM,
            m_minorVersion);
        XMLSerialization.writeString(container, PRODUCT_NAME_DM, m_productName);
        XMLSerialization.writeString(container, BUILD_DATE_DM, m_buildDate);
        XMLSerialization.writeString(container, BUILD_LABEL_DM, m_buildLabel);
        XMLSerialization.writeString(container, BUILD_NUMBER_DM, m_buildNumber);
    }
    public static final XMLSerializableReader getReader() {
        return s_reader;
    }

    /**
     * Run as a main() to generate the product info class.
     */
    public static void main(String[] args) throws Exception {
        // error exits the JVM, so each failed check ends main at that point.
        if (!CommandLineUtils.hasOpt("o",args))
            error("Please specify output file");

        if (!CommandLineUtils.getOpt("o",args).endsWith(".java"))
            error("Output file must be a .java file");

        File outputFile = new File(CommandLineUtils.getOpt("o",args));
        String className =
            outputFile.getName().substring(0,outputFile.getName().length()-".java".length());
        // getParentFile is null for a bare file name, which means the current directory and needs
        // no creating.
        File outputDir = outputFile.getParentFile();
        if (outputDir!=null && !outputDir.exists())
            outputDir.mkdirs();

        String packageName = CommandLineUtils.getOpt("p",args,null);
        if (packageName==null)
            error("Please specify the output class package");

        // Values from the -f file are loaded first. Any of -a, -b, -n, -d, -l or -i given on the
        // command line then overrides the matching key.
        Properties productProps = new Properties();
        String inputFileName = CommandLineUtils.getOpt("f",args,null);
        if (inputFileName!=null)
            loadPropsFromFile(new File(inputFileName),productProps);

        if (CommandLineUtils.hasOpt("a",args))
           productProps.setProperty(MAJOR_VERSION_DM,CommandLineUtils.getOpt("a",args,""));
        if (CommandLineUtils.hasOpt("b",args))
           productProps.setProperty(MINOR_VERSION_DM,CommandLineUtils.getOpt("b",args,""));
        if (CommandLineUtils.hasOpt("n",args))
           productProps.setProperty(PRODUCT_NAME_DM,CommandLineUtils.getOpt("n",args,""));
        if (CommandLineUtils.hasOpt("d",args))
           productProps.setProperty(BUILD_DATE_DM,CommandLineUtils.getOpt("d",args,""));
        if (CommandLineUtils.hasOpt("l",args))
           productProps.setProperty(BUILD_LABEL_DM,CommandLineUtils.getOpt("l",args,""));
        if (CommandLineUtils.hasOpt("i",args))
           productProps.setProperty(BUILD_NUMBER_DM,CommandLineUtils.getOpt("i",args,""));

        generateFile(outputFile,packageName,productProps);
    }

    /**
     * Existence is checked first so that a missing file fails with its absolute path in the
     * message. Properties.load reads ISO-8859-1 name=value lines into props, replacing keys
     * already present.
     */
    public static void loadPropsFromFile(File inputFile, Properties props)
        throws Exception
    {
        if (inputFile.exists()) {
            FileInputStream fIn = new FileInputStream(inputFile);
            props.load(fIn);
            fIn.close();
        } else {
           throw new Exception("Input file "+inputFile.getAbsolutePath()+" does not exist");
        }
    }

    public static void generateFile(
            File outputFile,
            String packageName,
            Properties productProps)
      throws IOException
    {
        // Assumes the name ends in .java, which main checks: "BuildInfo.java" yields "BuildInfo".
        // A name shorter than five characters makes substring throw.
        String className =
            outputFile.getName().substring(0,outputFile.getName().length()-".java".length());
        // Generation time, used in the header comment and as the default build date. The pattern
        // gives day and month names, an unpadded day of month, 24-hour time and a four-digit year.
        String dateString = new SimpleDateFormat("EEE MMM d HH:mm:ss yyyy").format(new Date());
        // Overwrites any existing file. OutputStreamWriter uses the platform default charset.
        FileOutputStream fos = new FileOutputStream(outputFile);
        // Write the generated Java source
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fos));
        writer.write("/* Copyright (c) 2001, Example Corporation.  All Rights Reserved */");
        writer.newLine();
        writer.newLine();
        writer.newLine();
        writer.write("/**");
        writer.newLine();
        writer.write(" * Name:     "+className+".java");
        writer.newLine();
        writer.write( " * Author:   MACHINE GENERATED");
        writer.newLine();
        writer.write(" * Date:     "+dateString);
        writer.newLine();
        writer.write(" */");
        writer.newLine();
        // trim tolerates surrounding whitespace in -p. packageName must be non-null here.
        writer.write("package "+packageName.trim()+";");
        writer.newLine();
        writer.newLine();
        writer.newLine();
        writer.newLine();
        writer.write("/**");
        writer.newLine();
        // A missing property falls back to its own key name, so the generated class then carries
        // text such as "PRODUCT_NAME" as the value.
        writer.write(" * Generated Product Info class for the current build of "+productProps.getProperty("PRODUCT_NAME","PRODUCT_NAME")+" product.  <b>DO NOT MODIFY</b>");
        writer.newLine();
        writer.write(" */");
        writer.newLine();
        // The superclass is looked up by name once and cached in productInfoClass; getName yields
        // landavio.ProductInfo.
        writer.write("public class "+className.trim()+" extends "+(productInfoClass==null ? productInfoClass = classForName("landavio.ProductInfo") : productInfoClass).getName()+" {");
        writer.newLine();
        writer.newLine();
        writer.write("  /**");
        writer.newLine();
        writer.write("   * Get the ProductInfo specified for the current build of "+productProps.getProperty("PRODUCT_NAME","PRODUCT_NAME")+" product");
        writer.newLine();
        writer.write("   * @return the product info");
        writer.newLine();
        writer.write("   */");
        writer.newLine();
        // The generated class has a private constructor, so getProductInfo is the only way to
        // obtain its info, and each call makes a new instance.
        writer.write("  private "+className.trim()+"() {");
        writer.newLine();
        // Arguments follow the protected constructor's order: major, minor, name, date, label,
        // number. Values are placed inside quotes exactly as given.
        writer.write("    super(");
        writer.newLine();
        writer.write("      \""+productProps.getProperty("MAJOR_VERSION","MAJOR_VERSION")+"\",");
        writer.newLine();
        writer.write("      \""+productProps.getProperty("MINOR_VERSION","MINOR_VERSION")+"\",");
        writer.newLine();
        writer.write("      \""+productProps.getProperty("PRODUCT_NAME","PRODUCT_NAME")+"\",");
        writer.newLine();
        // Only the build date defaults to something other than its key: the generation time above.
        writer.write("      \""+productProps.getProperty("BUILD_DATE",dateString)+"\",");
        writer.newLine();
        writer.write("      \""+productProps.getProperty("BUILD_LABEL","BUILD_LABEL")+"\",");
        writer.newLine();
        writer.write("      \""+productProps.getProperty("BUILD_NUMBER","BUILD_NUMBER")+"\");");
        writer.newLine();
        writer.write("  };");
        writer.newLine();
        writer.newLine();
        writer.newLine();
        writer.write("  public static landavio.ProductInfo getProductInfo() {");
        writer.newLine();
        writer.write("    return new "+className.trim()+"();");
        writer.newLine();
        writer.write("  }");
        writer.newLine();
        writer.newLine();
        writer.newLine();
        writer.write("  public static void main( String[] args ) {");
        writer.newLine();
        writer.write("    System.out.println("+className.trim()+".getProductInfo().toString());");
        writer.newLine();
        writer.write("  }");
        writer.newLine();
        writer.write("}");
        writer.newLine();
        writer.flush();
        writer.close();
    }

    private final static void printHelp() {
        System.out.println("Usage:");
        System.out.println("REQUIRED:");
        System.out.println("-o Name of output file (with .java extension)");
        System.out.println("-p package of output class ");
        System.out.println("OPTIONAL:");
        System.out.println("-f input file with product info in name=value format.  Optional");
    }

    /**
     * Prints to stderr and ends the JVM with status 100; it never returns.
     */
    private final static void error(String msg) {
        System.err.println(msg);
        System.err.println("For more information, use the \"-h\" flag");
        System.exit(100);
    }

    /**
     * Filled lazily by generateFile's superclass lookup.
     */
    static Class productInfoClass;

    /**
     * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError so the
     * lookup can sit inside an expression.
     */
    static Class classForName(String className) {
       try {
           return Class.forName(className);
       } catch(ClassNotFoundException e) {
           throw new NoClassDefFoundError(e.getMessage());
       }
    }
}
