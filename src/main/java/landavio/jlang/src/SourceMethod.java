/*
 * Collects a method's parts through setters and adders, then writeTo renders them as Java source.
 * writeTo first builds javadoc tags from the argument names, the return type's comment and the
 * exception comments. It then writes the javadoc block, the modifier, return type, name and
 * parenthesized argument list, and an optional throws clause. It ends with a semicolon when
 * abstract, or otherwise a braced body one indent deeper. Arguments and exceptions are written in
 * the order they were added.
 */
package landavio.jlang.src;

import java.util.ArrayList;

import landavio.jlang.JavaKeywords;
import landavio.jlang.JavaSymbols;
import landavio.jlang.MutableClass;

/**
 * encapsulates the data and behavour for generating source code of a method.
 */
public class SourceMethod implements SourceRegion, JavaSymbols, JavaKeywords
{
  /**
   * When null, no modifier text is written before the signature.
   */
  private ModifierToken m_modifier;
  private DeclaredWithType m_returnType;
  private ArrayList m_arguments = new ArrayList(); 
  private ArrayList m_exceptions = new ArrayList();
  private SourceComment m_comment;
  /**
   * When null, writeTo emits empty braces.
   */
  private SourceBlock m_body;  
  private SourceToken m_methodName;
  /**
   * When true, writeTo ends the signature with ";" and ignores the body.
   */
  private boolean m_isAbstract;
   

  //################################################################
  // CONSTRUCTORS
  //################################################################

  // The default constructor does nothing.
  public SourceMethod() {
    // The cast picks the SourceToken overload, since a bare null would match both the String and
    // SourceToken constructors.
    this((SourceToken)null);
  }
  
  public SourceMethod(String methodName) {
    this(new MutableToken(methodName));
  }
  
  public SourceMethod(SourceToken methodName) {
    setMethodName(methodName);
  }
  
  //################################################################
  // PUBLIC METHODS
  //################################################################
  public void setMethodName(String name) {
    setMethodName(new MutableToken(name));
  }
  public void setMethodName(SourceToken methodName) {
    m_methodName = methodName;
  }
  public SourceToken getMethodName() {
    return m_methodName;
  }
  
  /** set the visibility of the method.*/
  public void setModifier(final int modifiers) {
    // The int is handed unchanged to ModifierToken, whose toString is what writeTo prints.
    setModifier(new ModifierToken(modifiers));
  }
  
  public void setModifier(final ModifierToken modifier) {
    m_modifier = modifier;
  }
  public ModifierToken getModifier() { return m_modifier; }


  public void setReturnType(final MutableClass mc) {
    setReturnType(new DeclaredWithType(mc));
  }    
 
  public void setReturnType(final DeclaredWithType returnType) {
    m_returnType = returnType;
  }    
  
  public DeclaredWithType getReturnType() {
    return m_returnType;
  }
 
  public void setComment(final SourceComment comment) {
    m_comment = comment;
  }
  public SourceComment getComment() {
    return m_comment;
  }

  /**
   * Entries must be non-null, because writeTo dereferences each one for its name, type and
   * comment.
   */
  public void addArgument(final DeclaredAsPassed argument) {
    m_arguments.add(argument);
  }
  public void addException(final DeclaredWithType exception) {
    m_exceptions.add(exception);
  }
  
  private DeclaredAsPassed[] getArguments() {
    // Copies into a typed array so writeTo reads a fixed snapshot of the list.
    return (DeclaredAsPassed[])m_arguments.toArray(new DeclaredAsPassed[m_arguments.size()]);
  }
  private DeclaredWithType[] getExceptions() {
    return (DeclaredWithType[])m_exceptions.toArray(new DeclaredWithType[m_exceptions.size()]);
  }
  
  public void setBody(SourceBlock body) {
    m_body = body;
  }
  public SourceBlock getBody() {return m_body;}
  
  public void setIsAbstract(boolean isAbstract) {
    m_isAbstract = isAbstract;
  }
  public boolean isAbstract() {
    return m_isAbstract;
  }


  //################################################################
  // SourceRegion INTERFACE METHODS
  //################################################################
  /**
   * writes this method, with its javadoc, to the given output.
   * Indentation is not written for this class.
   * @param i the output to write to.
   */
  public void writeTo(SourceWriter i) {
    //most complicated piece here, generate the jdoc
    final DeclaredAsPassed[] args = getArguments();
    final DeclaredWithType[] exceptions = getExceptions();
    // Gathers @param, @return and @exception tags. It stays empty when there is nothing to tag,
    // which suppresses the separator line later.
    SourceComment extraJDoc = new SourceComment();
    if (args != null && args.length > 0) {
      for (int idx = 0; idx < args.length; ++idx) {
        // Every tag after the first starts on a new comment line.
        if (idx != 0) extraJDoc.newLine();
        extraJDoc.append("@param ");
        extraJDoc.append(args[idx].getVariableName());
        if (args[idx].getComment() != null &&
            !args[idx].getComment().isEmpty())
        {
          // Only the first entry of the argument's comment is used as the tag text.
          extraJDoc.append(" ").append(args[idx].getComment().getFirst());
        }
      }
    }

    //return type comments.
    if (getReturnType() != null &&
        getReturnType().getComment() != null &&
        !getReturnType().getComment().isEmpty()
    ) {
      // A line break is inserted only when @param tags already precede this one.
      if (!extraJDoc.isEmpty()) extraJDoc.newLine();
      extraJDoc.append("@return ");
      extraJDoc.append(getReturnType().getComment().getFirst());
    }
    
    //exception comments
    if (exceptions != null && exceptions.length > 0) {
      if (!extraJDoc.isEmpty()) extraJDoc.newLine();
      for (int idx = 0; idx < exceptions.length; ++idx) {
        if (idx != 0) extraJDoc.newLine();
        extraJDoc.append("@exception ");
        // The tag uses the type's atomic name, while the throws clause uses getNameForDeclaration.
        extraJDoc.append(exceptions[idx].getType().getAtomicName());
        if (exceptions[idx].getComment() != null &&
            !exceptions[idx].getComment().isEmpty())
        {
          extraJDoc.append(" ").append(exceptions[idx].getComment().getFirst());
        }        
      }
    }
    
    //start printing the method signature.
    SourceComment.openJDoc(i);
    if (getComment() != null && !getComment().isEmpty()) {
      // The method's own description comes before any tags inside the same javadoc block.
      getComment().writeAsJDocPart(i);
    }
    
    //optionally print the jdoc tags.
    if (!extraJDoc.isEmpty())
    {
      // A single empty comment line separates the description from the tag section.
      SourceComment blankCommentLine = new SourceComment();
      blankCommentLine.newLine();
      blankCommentLine.writeAsJDocPart(i);
      extraJDoc.writeAsJDocPart(i);
    }
    SourceComment.closeJDoc(i);
    if (getModifier() != null) {
      i.print(getModifier().toString());
      i.print(" ");
    }
    if (getReturnType() != null) {
      i.print(getReturnType().getType().getNameForDeclaration());
      i.print(" ");
    }
    if (getMethodName() != null && !"".equals(getMethodName())) {
      i.print(getMethodName().toString());
    }
    i.print("(");
    
    //generate the argument list.
    if (args != null && args.length > 0) {
      // Each argument after the first goes on a new line with one indent. Two arguments "int a"
      // and "String b" give "(int a," then an indented "String b)".
      for (int idx = 0; idx < args.length; ++idx) {
        if (idx != 0) {
          i.println();
          i.printIndent();
        }
        i.print(args[idx].getType().getNameForDeclaration());
        i.print(" ");
        i.print(args[idx].getVariableName().toString());
        if (idx == args.length - 1) {
          i.print(")");
        } else {
          i.print(",");
        }
      }
    } else {
      // No arguments yields "()".
      i.print(")");
    }
    
    //generate the exception list.
    if (exceptions != null && exceptions.length > 0) {
      // The throws clause starts on its own line at one indent, and each further exception sits at
      // two indents.
      i.println();
      i.printIndent();
      i.print("throws");
      i.print(" ");
      for (int idx = 0; idx < exceptions.length; ++idx) {
        if (idx != 0) {
          i.println();
          i.printIndent();
          i.printIndent();
        }
        i.print(exceptions[idx].getType().getNameForDeclaration());
        // A comma follows every exception except the last.
        if (idx < exceptions.length - 1) {
          i.print(",");
        }
      }
    }
    
    if (isAbstract()) {
      i.println(";");
    } else {
      // The opening brace stays on the signature line, and the body is pushed one indent deeper,
      // then popped before the closing brace.
      i.print(" ");
      i.println("{");
      i.pushIndent();
      if (getBody() != null) {
        getBody().writeTo(i);
      }
      i.popIndent();
      i.println("}");
    }
  }
}
