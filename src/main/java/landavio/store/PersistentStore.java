package landavio.store;

import java.io.IOException;

import landavio.xml.XMLElement;
import landavio.xml.XMLMessage;
import landavio.xml.XMLSyntaxException;

/**
* A facade for <code>IPersistentStore</code> factories.
*/
public class PersistentStore
{
	/**
	* Creates a persistent store of any type.
	* @param configParams - The XML configuration params, specific to the type of store being created.
	* @param storeType - XML whose root element's <code>class</code> attribute names the store class. The class must implement <code>IPersistentStore</code>.
	* @param recordType - The class name of the records that this store will hold.
	* throws InitializationException - If initialization fails due to misconfiguration.
	*/
	public static void createStore(String configParams, String storeType, String recordType) throws InitializationException
	{
		// Both strings are checked before any parsing; recordType is passed on unchecked.
		XMLElement store = null;
		XMLMessage xml = null;
		if (configParams == null)
		{
			throw new BadConfigurationException("Configuration parameters are null");
		}
		if (storeType == null)
		{
			throw new BadConfigurationException("Store type parameters are null");
		}

		// Parse the store type params and create an XMLElement tree
		try
		{
			xml = XMLMessage.parse(storeType);
		}

		catch (XMLSyntaxException e)
		{
			// A parse failure counts as bad configuration, with the syntax exception embedded for
			// the caller.
			BadConfigurationException s = new BadConfigurationException("Store type parameters invalid: " + e.getMessage());
			s.setEmbeddedException(e);
			throw s;
		}

		store = xml.getDocumentRoot();

		// Try and create an instance of the class name passed in
		String storeClass = store.getAttribute("class");
		IPersistentStore persistent;
		try
		{
			// The root element's class attribute is loaded by reflection and needs a public
			// no-argument constructor. A missing class, a wrong type or a failed instantiation all
			// reach the generic catch below.
			persistent = (IPersistentStore)Class.forName(storeClass).newInstance();
			// The whole storeType XML is passed on along with configParams, so the store class can
			// read its own settings from it.
			persistent.createStore(configParams, storeType, recordType);
		}
		catch (StoreAlreadyExistsException e)
		{
			// These store exceptions are rethrown unchanged so callers can tell them apart. Java
			// requires these catches to come before catch (Exception), which wraps every other
			// failure.
			throw e;
		}
		catch (BadConfigurationException e)
		{
			throw e;
		}
		catch (StoreCannotBeCreatedException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			// Any other failure is reported as StoreCannotBeCreatedException, with the cause
			// embedded.
			StoreCannotBeCreatedException s = new StoreCannotBeCreatedException("Cannot create store: " + e.getMessage());
			s.setEmbeddedException(e);
			throw s;
		}
	}

	/**
	* Verifies the internal structure of a persistent store to insure data integrity, optionally
	* repairing problems.
	* @param storeName - The XML configuration params, specific to the type of store being opened.
	* @param andRepair - Whether problems found should be repaired.
	* @return The result reported by the store's verification.
	* @throws InitializationException If the store cannot be opened for configuration reasons.
	* @throws StorageException If the store cannot be opened for I/O reasons.
	*/
	public static int verifyStore(String storeName, boolean andRepair) throws InitializationException, StorageException
	{
		// This fixed id is the session that opens the store for verification.
		String sessionId = "landavio.store.PersistentStore.verifyStore";
		RawStore store = getRawStore(storeName, sessionId);
		int ret;
		try
		{
			ret = store.verifyStore(andRepair);
		}
		finally
		{
			// If the store cannot be closed, reset it; errors from the reset are ignored.
			try
			{
				// If the close fails, the store is reset, and any exception from that reset is
				// swallowed. The verification result is returned either way.
				store.closeStore();
			} catch (IOException e)
			{
				try { resetStore(storeName); } catch (Exception e2) { }

			}
		}

		return ret;
	}

	/**
	* Resets a store.
	* @param storeName - The XML configuration params, specific to the type of store being reset.
	* @throws InitializationException If the store cannot be opened for configuration reasons.
	* @throws StorageException If the store cannot be opened for I/O reasons.
	*/
	public static void resetStore(String storeName) throws InitializationException, StorageException
	{
		// I/O failures from parsing or from RawStore are rethrown as StorageException with the
		// cause embedded.
		try
		{
			if (storeName == null)
				throw new BadConfigurationException("Store name is null");

			XMLElement configXml = null;
			XMLMessage xml = null;
			try
			{
				xml = XMLMessage.parse(storeName);
			}

			catch (XMLSyntaxException e)
			{
				BadConfigurationException s = new BadConfigurationException("Configuration parameters invalid: " + e.getMessage());
				s.setEmbeddedException(e);
				throw s;
			}

			configXml = xml.getDocumentRoot();

			// storeName is parsed as XML, and only its root element reaches RawStore.
			RawStore.resetStore(configXml);
		}
		catch (IOException e)
		{
			StorageException s = new StorageException(e.getMessage());
			s.setEmbeddedException(e);
			throw s;
		}
	}

	/**
	* Checks to see if a store is open.
	* @param storeName - The XML configuration params, specific to the type of store being checked.
	* @return true if the store is open.
	* @throws InitializationException If the store cannot be opened for configuration reasons.
	* @throws StorageException If the store cannot be opened for I/O reasons.
	*/
	public static boolean isStoreOpen(String storeName) throws InitializationException, StorageException
	{
		try
		{
			if (storeName == null)
				throw new BadConfigurationException("Store name is null");

			XMLElement configXml = null;
			XMLMessage xml = null;
			try
			{
				xml = XMLMessage.parse(storeName);
			}

			catch (XMLSyntaxException e)
			{
				BadConfigurationException s = new BadConfigurationException("Configuration parameters invalid: " + e.getMessage());
				s.setEmbeddedException(e);
				throw s;
			}

			configXml = xml.getDocumentRoot();

			return RawStore.isStoreOpen(configXml);
		}
		catch (IOException e)
		{
			StorageException s = new StorageException(e.getMessage());
			s.setEmbeddedException(e);
			throw s;
		}
	}

	/**
	* Returns the session id that opened this store.
	* @param storeName - The XML configuration params, specific to the type of store being queried.
	* @return The session id that opened this store.
	* @throws InitializationException If the store cannot be opened for configuration reasons.
	* @throws StorageException If the store cannot be opened for I/O reasons.
	*/
	public static String getStoreSessionId(String storeName) throws InitializationException, StorageException
	{
		try
		{
			if (storeName == null)
				throw new BadConfigurationException("Store name is null");

			XMLElement configXml = null;
			XMLMessage xml = null;
			try
			{
				xml = XMLMessage.parse(storeName);
			}

			catch (XMLSyntaxException e)
			{
				BadConfigurationException s = new BadConfigurationException("Configuration parameters invalid: " + e.getMessage());
				s.setEmbeddedException(e);
				throw s;
			}

			configXml = xml.getDocumentRoot();

			return RawStore.getSessionId(configXml);
		}
		catch (IOException e)
		{
			StorageException s = new StorageException(e.getMessage());
			s.setEmbeddedException(e);
			throw s;
		}
	}

	/**
	* Opens the raw store described by the given configuration.
	*
	* @param storeName - The XML configuration params, specific to the type of store being opened.
	* @param sessionId - A unique identifier for this open request.
	* @return A valid store object.
	* @throws InitializationException If the store cannot be opened for configuration reasons.
	* @throws StorageException If the store cannot be opened for I/O reasons.
	*/
	private static RawStore getRawStore(String storeName, String sessionId) throws InitializationException, StorageException
	{
		// The caller owns the returned store and must close it, as verifyStore does.
		if (storeName == null)
			throw new BadConfigurationException("Store name is null");

		XMLElement configXml = null;
		XMLMessage xml = null;
		try
		{
			xml = XMLMessage.parse(storeName);
		}

		catch (XMLSyntaxException e)
		{
			BadConfigurationException s = new BadConfigurationException("Configuration parameters invalid: " + e.getMessage());
			s.setEmbeddedException(e);
			throw s;
		}

		configXml = xml.getDocumentRoot();

		return RawStore.openStore(configXml, sessionId);
	}

}
