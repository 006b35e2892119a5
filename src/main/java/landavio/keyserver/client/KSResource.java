package landavio.keyserver.client;

import java.util.Map;

/**
    Methods for interaction with KeyServer entries.
 */
public interface KSResource
{
  /**
   * Name of the optional "expires" attribute (value type: GMT in form yyyymmdd).
   */
  public static final String EXPIRES_ATTR           = "expires";

  /**
   * Name of the optional "available-after" attribute (value type: GMT in form yyyymmdd).
   */
  public static final String AVAILABLE_ATTR         = "available-after";

  /**
   * Name of the optional "maximum-releases" attribute (value type: number as string).
   */
  public static final String MAX_RELEASES_ATTR      = "maximum-releases";

  /**
   * Name of the optional "description" attribute.
   */
  public static final String DESCRIPTION_ATTR       = "description";

  /**
   * Name of the optional "owner" attribute.
   */
  public static final String OWNER_ATTR             = "owner";

  /** 
   * Name of the optional "key-bits-size" attribute. Used for DES keys (value
   * type: number as string).
   */
  public static final String KEY_BIT_SIZE_ATTR      = "key-bits-size";

  /** 
   * Name of the optional "block-size" attribute. Used for block cipher
   * algorithms (value type: number as string).
   */
  public static final String BLOCK_CIPHER_SIZE_ATTR = "block-size";


  //#######################################################################
  //  ACCESSORS/MUTATORS
  //#######################################################################

  /**
   *  Return the type of this resource.
   *
   *  @return  The type of this resource (e.g. "keyinfo"/"keydata"/...).
   */
  public String getType();

  /**
   *  Return the KeyServer-assigned ID of this resource.
   *
   *  @return  The KeyServer-assigned ID of this resource.
   */
  public String getId();

  /**
   *  Assign a resource ID as seen by a key server if connected. For memory
   *  storage, just a reference.
   *
   *  @param  resourceId  The new resource ID to assign as known by ks or wrapper.
   */
  public void setContainerId(String resourceId);

  /**
   *  Get the resource ID as seen by a connected key server or other type of
   *  store.
   *
   *  @return   The resource ID as seen by a connected key server or other type of store.
   */
  public String getContainerId();

  /**
   *  Assign a new KeyServer-assigned ID to this resource.
   *
   *  @param  id  The KeyServer-assigned ID of this resource.
   */
  public void setId(String id);

  /**
   *  Assign the initial key.
   *
   *  @param  key  Initial key bits.
   */
  public void setKey(byte [] key);

  /**
   *  Return the key data.
   *
   *  @return  The key data.
   */
  public byte [] getKey();

  /**
   *  Get an attribute.
   *
   *  @param  attribute  The attribute to get.
   *
   *  @return  The value of the given attribute..
   */
  public String getAttribute(String attribute);

  /**
   *  Assign the value for a given attribute.  The attribute can be set only if
   *  the attribute-name is not found.  An exception is thrown if it was found.
   *
   *  @param  attribute  The attribute to set.
   *  @param  value      The value to assign to the attribute.
   */
  public void setAttribute(String attribute, String value);

  /**
   *  Assign the value for a given attribute.  If the domain URI is not null,
   *  then Map attribute is added.  Searching is done by all name/domain pairs.
   *
   *  @param  attribute  The attribute to set.
   *  @param  value      The value to assign to the attribute.
   *  @param  domain     An optional domain (e.g. sig:algorithm-parameters).
   */
  public void setAttribute(String attribute, String value, String domain);

  /**
   *  Get a map of a domain's (namespace's) attributes.  Keys are the
   *  attributes, values are values.  Namespace capable.
   *
   *  @param  domain  An attribute domain (e.g. sig:algorithm-parameters).
   *
   *  @return  A map of a domain's (namespace's) attributes.
   *
   */
  public Map getAttributes(String domain);

  /**
   *  Get a list of allowed users.
   *
   *  @return  A list of allowed users.
   */
  public String [] getAllowedPrincipals();

  /**
   *  Get a list of disallowed users.
   *
   *  @return  A list of denied users.
   */
  public String [] getDisallowedPrincipals();

  /**
   *  Set the timestamp.
   *
   *  @param  timestamp  The new timestamp.
   */
  public void setTimestamp(String timestamp);

  /**
   *  Set the seal hash bits.
   *
   *  @param  hash  The seal hash bits.
   */
  public void setSealHash(byte[] hash);

  /**
   *  Get the seal hash bits.
   *
   *  @return   The seal hash bits.
   */
  public byte [] getSealHash();

  /**
   *  Set the need for a return receipt.
   *
   *  @param  wantReturnReceipt  true if a return receipt is needed.
   */
  public void setReturnReceipt(boolean wantReturnReceipt);

  /**
   *  Return true if a return receipt is wanted.
   *
   *  @return   true if return receipt is wanted.
   */
  public boolean getReturnReceipt();

  /**
   *  Set the return receipt timeout.
   *
   *  @param  timeout  the timeout value.
   */
  public void setReturnReceiptTimeout(long timeout);

  /**
   *  Get the return receipt timeout.
   *
   *  @return   the timeout value.
   */
  public long getReturnReceiptTimeout();

  /**
   *  Get if this key can be cached.
   *
   *  @return   the cacheablility.
   */
  public boolean getKeyCacheable();

  /**
   *  Set is this key can be cached.
   *
   *  @param   cacheable  the cacheability
   */
  public void setKeyCacheable(boolean cacheable);

  /**
   *  Set key's creator.
   *
   *  @param name  of the creator of the key
   */
  public void setCreator(String name);

  /**
   *  Get key's creator.
   *
   *  @return   the name of the creator of the key
   */
  public String getCreator();

  /**
   *  return XML repr. string
   *
   *  @return   the XML repr. string
   */
  public String toString();

  /**
   *  Add a status tag of the operation on this resource to this resource.
   *
   *  @param status  the key server status tag
   */
  public void addStatus(KSStatus status);
}
