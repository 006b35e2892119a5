package landavio.util;

import java.util.NoSuchElementException;

import landavio.xml.XMLElement;
import landavio.xml.XMLMessage;
import landavio.xml.XMLSyntaxException;

/**
 * A class to store the data contained in a COD.
 */
public class CourierOptionData {
   /** subject of the SML message **/
   private String m_subject;

   /** the 'reply-to' address of the SML message **/
   private String m_replyTo;

   /** the 'from' address of the SML message **/
   private String m_replyFrom;

   /** the template name of the auth doc **/
   private String m_authTemplateName;

   /** the template name of the reply doc **/
   private String m_replyTemplateName;

   /** the template name of the error doc **/
   private String m_errorTemplateName;

   /** the type of content **/
   private String m_contentType;

   /** should offline decryption be enabled? **/
   private boolean m_offlineDecryptionEnabled;

   /** should a reply button be enabled? **/
   private boolean m_replyEnabled;

   /** should a fraudcheck button be enabled? **/
   private boolean m_fraudcheckEnabled;

   /**
    * a static convenience creator to construct from a String version of a
    * Courier Option Data doc. NOTE: Currently, this does -NO- validation of the
    * COD data against any other data.
    *
    * @param cod
    *            the String version of a Courier Option Data doc
    * @return a new CourierOptionData object
    * @throws java.util.NoSuchElementException
    *             when a required element isn't found.
    * @throws landavio.xml.XMLSyntaxException
    *             if a parse error occured.
    */
   public static CourierOptionData parse(String cod) throws NoSuchElementException, XMLSyntaxException {
      // Builds a new object from a Courier Option Data document. Nothing is stored unless the root
      // element has the expected name.
      CourierOptionData cod_data = new CourierOptionData();
      // Extract data from the COD document.
      XMLMessage xm = XMLMessage.parse(cod);
      XMLElement root = xm.getDocumentRoot();
      // The name check is exact and case-sensitive. It runs before any child is read, so a wrong
      // root fails without touching any field.
      if (!root.getElementName().equals("CourierOptionData")) {
         throw new NoSuchElementException("not a CourierOptionData root element");
      }

      // Every string field takes the value from getTrimmedData, not the raw data.
      XMLElement el = root.getChild("subject");
      cod_data.setSubject(el.getTrimmedData());

      el = root.getChild("reply-to");
      cod_data.setReplyTo(el.getTrimmedData());

      el = root.getChild("reply-from");
      cod_data.setReplyFrom(el.getTrimmedData());

      el = root.getChild("auth-template-name");
      cod_data.setAuthTemplateName(el.getTrimmedData());

      el = root.getChild("error-template-name");
      cod_data.setErrorTemplateName(el.getTrimmedData());

      el = root.getChild("reply-template-name");
      cod_data.setReplyTemplateName(el.getTrimmedData());

      el = root.getChild("content-type");
      cod_data.setContentType(el.getTrimmedData());

      el = root.getChild("offline-decrypt-enabled");
      // Only the exact lowercase "true" gives true. "True", "TRUE", "1" or "yes" all give false
      // and never raise an error. This matches what addBooleanChild writes, so flags survive a
      // toString/parse round trip.
      cod_data.setEnableOfflineDecryption(el.getTrimmedData().equals("true"));

      el = root.getChild("reply-enabled");
      cod_data.setEnableReply(el.getTrimmedData().equals("true"));

      el = root.getChild("fraudcheck-enabled");
      cod_data.setEnableFraudCheck(el.getTrimmedData().equals("true"));

      return cod_data;
   }

   /**
    * converts the data object into an XML String, suitable for passing around.
    *
    * @return the object in a string format.
    */
   public String toString() {
      // Must stay the inverse of parse. The element names here have to match the names parse looks
      // up, or a round trip breaks.
      XMLElement root = new XMLElement("", "CourierOptionData");
      // No setter validates its input, so any field may still hold whatever was last set,
      // including null.
      addStringChild(root, "subject", m_subject);
      addStringChild(root, "reply-to", m_replyTo);
      addStringChild(root, "reply-from", m_replyFrom);
      addStringChild(root, "auth-template-name", m_authTemplateName);
      addStringChild(root, "error-template-name", m_errorTemplateName);
      addStringChild(root, "reply-template-name", m_replyTemplateName);
      addStringChild(root, "content-type", m_contentType);
      addBooleanChild(root, "offline-decrypt-enabled", m_offlineDecryptionEnabled);
      addBooleanChild(root, "reply-enabled", m_replyEnabled);
      addBooleanChild(root, "fraudcheck-enabled", m_fraudcheckEnabled);
      return root.toXMLString();
   }

   /**
    * Each call appends a new child, so the output holds children in the order of the calls in
    * toString.
    */
   private void addStringChild(XMLElement parent, String name, String data) {
      XMLElement child = new XMLElement(null, name);
      child.setData(data);
      parent.addChild(child);
   }

   /**
    * Writes lowercase "true"/"false", the only form parse reads back as true or false.
    */
   private void addBooleanChild(XMLElement parent, String name, boolean data) {
      addStringChild(parent, name, data ? "true" : "false");
   }

   /**
    * gets the reply template name.
    *
    * @return the reply template name.
    */
   public String getReplyTemplateName() {
      return m_replyTemplateName;
   }

   /**
    * sets the reply template name.
    *
    * @param replyTemplateName
    *            The new reply template name.
    */
   public void setReplyTemplateName(String replyTemplateName) {
      m_replyTemplateName = replyTemplateName;
   }

   /**
    * gets the error template name.
    *
    * @return the error template name.
    */
   public String getErrorTemplateName() {
      return m_errorTemplateName;
   }

   /**
    * sets the error template name.
    *
    * @param errorTemplateName
    *            The new error template name.
    */
   public void setErrorTemplateName(String errorTemplateName) {
      m_errorTemplateName = errorTemplateName;
   }

   /**
    * gets the auth template name.
    *
    * @return the auth template name.
    */
   public String getAuthTemplateName() {
      return m_authTemplateName;
   }

   /**
    * sets the auth template name.
    *
    * @param authTemplateName
    *            The new auth template name.
    */
   public void setAuthTemplateName(String authTemplateName) {
      m_authTemplateName = authTemplateName;
   }

   /**
    * gets the reply-to.
    *
    * @return the reply-to
    */
   public String getReplyTo() {
      return m_replyTo;
   }

   /**
    * sets the reply-to.
    *
    * @param replyTo
    *            The new reply-to.
    */
   public void setReplyTo(String replyTo) {
      m_replyTo = replyTo;
   }

   /**
    * gets the reply-from.
    *
    * @return the reply-from
    */
   public String getReplyFrom() {
      return m_replyFrom;
   }

   /**
    * sets the reply-from.
    *
    * @param replyFrom
    *            The new reply-from.
    */
   public void setReplyFrom(String replyFrom) {
      m_replyFrom = replyFrom;
   }

   /**
    * gets the subject.
    *
    * @return the subject
    */
   public String getSubject() {
      return m_subject;
   }

   /**
    * sets the subject.
    *
    * @param subject
    *            The new subject.
    */
   public void setSubject(String subject) {
      m_subject = subject;
   }

   /**
    * gets the content type.
    *
    * @return the content type
    */
   public String getContentType() {
      return m_contentType;
   }

   /**
    * sets the content type.
    *
    * @param contentType
    *            The new content type.
    */
   public void setContentType(String contentType) {
      m_contentType = contentType;
   }

   /**
    * whether the reply button should be enabled.
    *
    * @return the reply button state.
    */
   public boolean isEnableReply() {
      return m_replyEnabled;
   }

   /**
    * sets the reply button state.
    *
    * @param enableReply
    *            Whether the reply button is enabled.
    */
   public void setEnableReply(boolean enableReply) {
      m_replyEnabled = enableReply;
   }

   /**
    * whether offline decryption should be enabled.
    *
    * @return the offline decryption state.
    */
   public boolean isEnableOfflineDecryption() {
      return m_offlineDecryptionEnabled;
   }

   /**
    * sets the offline decryption state.
    *
    * @param enableOfflineDecryption
    *            Whether the offline decryption is enabled.
    */
   public void setEnableOfflineDecryption(boolean enableOfflineDecryption) {
      m_offlineDecryptionEnabled = enableOfflineDecryption;
   }

   /**
    * whether the fraudcheck button should be enabled.
    *
    * @return the fraudcheck button state.
    */
   public boolean isEnableFraudCheck() {
      return m_fraudcheckEnabled;
   }

   /**
    * sets the fraudcheck button state.
    *
    * @param enableFraudCheck
    *            Whether the fraudcheck button is enabled.
    */
   public void setEnableFraudCheck(boolean enableFraudCheck) {
      m_fraudcheckEnabled = enableFraudCheck;
   }
}
