/*
 * Defines named IString constants that each pair a key of the form IAIKSMIME_EC_n, for n from 0 to
 * 14, with the one shared SCOPE string, so every key here is looked up under that scope.
 */
package landavio.security;

import landavio.IString;

public class IAIKSMIMEIStrs {

  /**
   * Every constant below passes this scope; changing it moves all fifteen keys together.
   */
  public static final String SCOPE = "landavio.security.IAIKSMIME";

  /**
   * The constants are declared out of numeric order; each key string matches its field name minus
   * the IS_ prefix.
   */
  public static final IString IS_IAIKSMIME_EC_9 =
    new IString("IAIKSMIME_EC_9", SCOPE);

  public static final IString IS_IAIKSMIME_EC_8 =
    new IString("IAIKSMIME_EC_8", SCOPE);

  public static final IString IS_IAIKSMIME_EC_7 =
    new IString("IAIKSMIME_EC_7", SCOPE);

  public static final IString IS_IAIKSMIME_EC_6 =
    new IString("IAIKSMIME_EC_6", SCOPE);

  public static final IString IS_IAIKSMIME_EC_14 =
    new IString("IAIKSMIME_EC_14", SCOPE);

  public static final IString IS_IAIKSMIME_EC_5 =
    new IString("IAIKSMIME_EC_5", SCOPE);

  public static final IString IS_IAIKSMIME_EC_13 =
    new IString("IAIKSMIME_EC_13", SCOPE);

  public static final IString IS_IAIKSMIME_EC_4 =
    new IString("IAIKSMIME_EC_4", SCOPE);

  public static final IString IS_IAIKSMIME_EC_3 =
    new IString("IAIKSMIME_EC_3", SCOPE);

  public static final IString IS_IAIKSMIME_EC_12 =
    new IString("IAIKSMIME_EC_12", SCOPE);

  public static final IString IS_IAIKSMIME_EC_2 =
    new IString("IAIKSMIME_EC_2", SCOPE);

  public static final IString IS_IAIKSMIME_EC_11 =
    new IString("IAIKSMIME_EC_11", SCOPE);

  public static final IString IS_IAIKSMIME_EC_1 =
    new IString("IAIKSMIME_EC_1", SCOPE);

  public static final IString IS_IAIKSMIME_EC_10 =
    new IString("IAIKSMIME_EC_10", SCOPE);

  public static final IString IS_IAIKSMIME_EC_0 =
    new IString("IAIKSMIME_EC_0", SCOPE);

}
