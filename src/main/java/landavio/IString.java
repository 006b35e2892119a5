package landavio;

/**
 * A simple version of IString (Internationalized String) that is used for
 * Resources that have both a scope, like "faq" as well as a
 * key, like "BrowserMissingJavascript".  These two values, the scope and the key,
 * are then only _resolved_ at the point when the value is actually
 * needed.  This keeps the scope separated from the key, which
 * the application has to know anyways.
 */
public class IString {

  /**
   * IString utilizing both scope and key entries.
   * neither are unique, but the pairing of both is
   * @param key, must not be null
   * @param scope, must not be null
   */
  public IString(String key, String scope) {
    // Both parts are required because equals and toString use them directly.
    Assert.isnot((key==null), "IString key can not be null");
    Assert.isnot((scope==null), "IString scope can not be null");
    _key = key;
    _scope = scope;
  }

  private String _key = null;
  private String _scope = null;

  public final String getKey() { return _key; }
  public final String getScope() { return _scope; }

  /**
   * Override of Object.toString().  Just gives the scope and the
   * key.
   *
   */
  public String toString() {
    // For example, scope "faq" and key "BrowserMissingJavascript" give
    // "faq:BrowserMissingJavascript".
    return (_scope+":"+_key);
  }

  /**
   * Superficial check to see if things are the same.  First
   * checks that both are of type IString.  It follows this
   * up with checks of the same values between the right scopes
   * and keys.
   */
  public boolean equals(Object obj) {
    // A non-IString or null argument throws inside the try and the method returns false. Both key
    // and scope must match.
    try {
      IString compare = (IString)obj;
      return ((compare.getKey().equals(_key)) &
              (compare.getScope().equals(_scope)));
    } catch (Exception castingIgnore) {
    }
    return false;
  }

}
