/*
 * Checks that an interface can have a remote stub and skeleton generated for it, and reports
 * problems through the Roepc compiler's error and warning methods. verify checks the target itself
 * first, then its interface hierarchy through verifyInheritence, then the return, parameter and
 * exception types of each declared method, using isPassable for return and parameter types. Each
 * check returns false at its first error, so a run reports at most one error. Warnings, for
 * non-remote exceptions and for SigRemote types passed by value, do not stop it.
 */
package landavio.roep.roepc;

import landavio.jlang.MutableClass;
import landavio.jlang.MutableMethod;

public class Verifier
{
	private CommonMCs m_commonMCs = CommonMCs.getInstance();

	Verifier(){}

	public boolean verify(GenTarget target, Roepc compiler)
	{
		// Order matters here: the target must be an interface, must not already be a stub or a
		// skeleton, and must be a SigRemote before any deeper checks run.
		if(!target.mc.isInterface())
		{
			compiler.error(
				target.interfaceSourceFile,
				1,
				"Not an interface",
				"Cannot generate stub/skel for " + 
					target.mc.getName() + " because it is not an interface");

			return false;
		}

		if(target.mc.isA(m_commonMCs.SIG_R_STUB))
		{
			compiler.error(
				target.interfaceSourceFile,
				1,
				"Cannot remote stubs",
				"Cannot generate stub for " + 
					target.mc.getName() +
					" because it is already a stub");
			return false;
		}

		if(target.mc.isA(m_commonMCs.SIG_R_SKEL))
		{
			compiler.error(
				target.interfaceSourceFile,
				1,
				"Cannot remote skels",
				"Cannot generate skel for " +
					target.mc.getName() +
					" because it is already a skel");
			return false;
		}

		if(!target.mc.isA(m_commonMCs.SIG_REMOTE))
		{
			compiler.error(
				target.interfaceSourceFile,
				1,
				"Not a SigRemote",
				"Cannot remote " +
					target.mc.getName() + 
					" because it is not a SigRemote");
			return false;
		}

		if(!verifyInheritence(target, target.mc, compiler))
			return false;

		if(!verifyInheritence(target, target.mc, compiler))
			return false;

		MutableMethod[] mms = target.mc.getDeclaredMethods();

		for(int i = 0; i < mms.length; i++)
		{
			MutableClass ret = mms[i].getReturnType();

			if(!isPassable(target, mms[i], ret, compiler))
				return false;
				
			MutableClass[] args = mms[i].getParameterTypes();
			
			for(int j = 0; j < args.length; j++)
			{		
				if(!isPassable(target, mms[i], args[j], compiler))
					return false;
			}

			// Exceptions that are not remote exceptions produce only a warning, because the stub
			// rethrows them wrapped in a runtime exception.
			MutableClass[] exceptions = mms[i].getExceptionTypes();
			
			for(int j = 0; j < exceptions.length; j++)
			{		
				if(!exceptions[j].isA(m_commonMCs.SIG_R_EXCEPTION))
				{
					compiler.warning(
						target.interfaceSourceFile,
						1,
						"Exception not remotable",
						"Exception " + 
							exceptions[j].getName() +
							" declared by method " +
							mms[i].getName() +
							" is not remotable.  The exception will be " +
							"wrapped and rethrown as a runtime exception " +
							"from the stub");
				}
			}
		}
		
		return true;
	}

	private boolean isPassable(
		GenTarget target, 
		MutableMethod mm,
		MutableClass mc,
		Roepc compiler)
	{
		// Void is accepted so that methods returning nothing pass the return-type check.
		if(mc.equals(MutableClass.VOID))
			return true;

		boolean isArray = mc.isArray();

		// Only single-dimensional arrays are allowed. For example, int[][] has depth 2 and is
		// rejected, while String[] goes on to have its component type String checked.
		if(isArray && MutableClass.arrayDepth(mc) != 1)
		{
			compiler.error(
				target.interfaceSourceFile,
				1,
				"Can not pass multidimensional arrays",
				"Method " + mm.getName() + 
					" uses multidimensional array of " +
					MutableClass.getArraylessClass(mc));
			
			return false;
		}

		// From here on, mc is the element type when the original was an array, and isArray keeps
		// that fact for the XMLElement and Properties checks.
		if(isArray)
			mc = mc.getComponentType();

		if(mc.isPrimitive())
			return true;

		if(mc.equals(m_commonMCs.STRING))
			return true;

		// The three serializable kinds below are accepted even when they are also SigRemote, with
		// a warning that the object is copied rather than referenced. This takes priority over the
		// SigRemote-by-reference case at the end.
		if(mc.isA(m_commonMCs.XML_SERIALIZABLE_WRITER))
		{
			if(mc.isA(m_commonMCs.SIG_REMOTE))
			{
				compiler.warning(
					target.interfaceSourceFile,
					1,
					"Passing SigRemote by value",
					"Method " + mm.getName() + 
						" uses class " + 
						mc.getName() + " which is SigRemote and " +
						"XMLSerializable.  This will be passed by " +
						"value (copy) not reference");
			}

			return true;
		}

		if(mc.isA(m_commonMCs.XML_SERIALIZABLE2))
		{
			if(mc.isA(m_commonMCs.SIG_REMOTE))
			{
				compiler.warning(
					target.interfaceSourceFile,
					1,
					"Passing SigRemote by value",
					"Method " + mm.getName() + 
						" uses class " + 
						mc.getName() + " which is SigRemote and " +
						"XMLSerializable2.  This will be passed by " +
						"value (copy) not reference");
			}

			return true;
		}

		if(mc.isA(m_commonMCs.SIG_SER_OBJECT))
		{
			if(mc.isA(m_commonMCs.SIG_REMOTE))
			{
				compiler.warning(
					target.interfaceSourceFile,
					1,
					"Passing SigRemote by value",
					"Method " + mm.getName() + 
						" uses class " + 
						mc.getName() + " which is SigRemote and " +
						"SigSerObject.  This will be passed by value " +
						"(copy) not reference");
			}

			return true;
		}

		// XMLElement and Properties can be passed singly but not as arrays.
		if(mc.isA(m_commonMCs.XML_ELEMENT))
		{
			if(isArray)
			{
				compiler.error(
					target.interfaceSourceFile,
					1,
					"Can not pass XMLElement arrays",
					"Method " + mm.getName() +
					" uses array of XMLElements");

				return false;
			}
			
			return true;
		}

		if(mc.isA(m_commonMCs.PROPERTIES))
		{
			if(isArray)
			{
				compiler.error(
					target.interfaceSourceFile,
					1,
					"Can not pass java.util.Properties arrays",
					"Method " + mm.getName() + 
					" uses array of Properties");

				return false;
			}
			
			return true;
		}

		// Any other SigRemote type is accepted and passed by reference.
		if(mc.isA(m_commonMCs.SIG_REMOTE))
			return true;
	
		compiler.error(
			target.interfaceSourceFile,
			1,
			"Member not remotable",
			"Method " + mm.getName() + 
				" uses class " + mc.getName() + 
					" which can not be passed by value or reference");

		return false;
	}

	// Recursively checks that no interface in the hierarchy extends more than one SigRemote interface
	private boolean verifyInheritence(
		GenTarget target, 
		MutableClass inspect, 
		Roepc compiler)
	{
		// Only the interfaces declared directly on inspect are compared with each other. Each one
		// is first checked recursively, so a problem deeper in the hierarchy is reported before
		// one at this level. For example, an interface that declares A and then B, both SigRemote,
		// fails when B is reached.
		MutableClass[] interfaces = inspect.getDeclaredInterfaces();
		MutableClass firstSigRemote = null;

		for(int i = 0; i < interfaces.length; i++)
		{
			if(!verifyInheritence(target, interfaces[i], compiler))
				return false;

			if(interfaces[i].isA(m_commonMCs.SIG_REMOTE))
			{
				if(firstSigRemote != null)
				{
					compiler.error(
						target.interfaceSourceFile,
						1,
						"Multiple SigRemote Interfaces Not allowed",
						(inspect.equals(target.mc) ?
							"Interface " :
							"Parent " + inspect.getName() +
								" of interface ") + 
								target.mc.getName() +
								" implements (at least) two SigRemote" +
								" interfaces: " +
								firstSigRemote.getName() + 
								" and " + 
								interfaces[i].getName());
					
					return false;
				}

				firstSigRemote = interfaces[i];
			}
		}

		return true;
	}	
}
