/*
 * Checks how JavaDOM.getMutableClass maps reflected classes to MutableClass objects. Primitives
 * and void become shared constants, and arrays keep their depth and element type. Supertypes and
 * interfaces are reachable through isA, and an interface's method types point back at the one
 * cached MutableClass. Node exists only as a self-referring input for the last test.
 */
package landavio.jlang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.Properties;

import landavio.net.HostPort;

import org.junit.Test;

public class JavaDOMTest {
  /** Refers to itself. */
  public interface Node {
    public Node next(Node from) throws IOException;

    public void clear();
  }

  @Test
  public void primitivesAreTheSharedConstantsAndArraysAreWrapped() {
    MutableClass i = JavaDOM.getMutableClass(int.class);
    assertSame(MutableClass.INT, i);
    assertTrue(i.isPrimitive());
    assertEquals(MutableClass.INT_VAL, i.getPrimitiveVal());
    // void is checked only with equals, not with identity as int is.
    assertTrue(JavaDOM.getMutableClass(void.class).equals(MutableClass.VOID));
    assertTrue(JavaDOM.getMutableClass(void.class).getVoid());

    MutableClass a = JavaDOM.getMutableClass(int[][].class);
    assertTrue(a.isArray());
    // Depth counts the dimensions, 2 for int[][], and stripping them returns the INT constant
    // itself.
    assertEquals(2, MutableClass.arrayDepth(a));
    assertSame(MutableClass.INT, MutableClass.getArraylessClass(a));
    // Declaration names use [] suffixes, unlike Class.getName, which gives "[[I" for int[][].
    assertEquals("int[][]", a.getNameForDeclaration());
    assertEquals("java.lang.String[]", JavaDOM.getMutableClass(String[].class).getNameForDeclaration());
  }

  @Test
  public void superclassesAndInterfacesAreFollowed() {
    MutableClass props = JavaDOM.getMutableClass(Properties.class);
    assertTrue(props.isA(new MutableClass("java.util.Hashtable")));
    // The true argument marks Map as an interface; Properties reaches Map through Hashtable.
    assertTrue(props.isA(new MutableClass("java.util.Map", true)));
    assertTrue(JavaDOM.getMutableClass(HostPort.class).isA(new MutableClass("landavio.sigobj.SigSerObject", true)));
    assertFalse(props.isA(new MutableClass("landavio.sigobj.SigSerObject", true)));
    // Runnable extends no interface, so the result is an empty array rather than null.
    assertEquals(0, JavaDOM.getMutableClass(Runnable.class).getDeclaredInterfaces().length);
  }

  @Test
  public void interfaceMethodsReferToTheCachedClass() {
    MutableClass node = JavaDOM.getMutableClass(Node.class);
    assertSame(node, JavaDOM.getMutableClass(Node.class));
    assertTrue(node.isInterface());
    MutableMethod[] methods = node.getDeclaredMethods();
    assertEquals(2, methods.length);
    for (int i = 0; i < methods.length; i++) {
      if (methods[i].getName().equals("next")) {
        // assertSame rather than equals shows the method's types reuse the cached Node instance.
        assertSame(node, methods[i].getReturnType());
        assertSame(node, methods[i].getParameterTypes()[0]);
        assertEquals("java.io.IOException", methods[i].getExceptionTypes()[0].getName());
      } else {
        assertSame(MutableClass.VOID, methods[i].getReturnType());
        assertEquals(0, methods[i].getParameterTypes().length);
        assertEquals(0, methods[i].getExceptionTypes().length);
      }
    }
  }
}
