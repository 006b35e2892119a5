/*
 * Declares the operations a presence client offers the rest of the talk package: reading and
 * writing string properties, inviting users and naming them by id, managing chat groups, reaching
 * the view, and notifying of incoming messages.
 */
package landavio.talk;

import java.util.ArrayList;

import javax.swing.JFrame;

public interface PresenceClient_Interface {

  public String getProperty(String key);
  public void setProperty(String key, String value);
  public void sendInvite(String stamerId);
  public void addChatGroup(String chatname, String invite_text, ArrayList tabbies);
  public boolean chatNameExists(String chatname);
  public String getDisplayNameForPID(String stamerId);
  public boolean isMinimizeIMWindows();
  public SSIMView getView();
  public void showViewUnavailableUsers(boolean show);
  public void notifyIncomingMessage(String sender, String message, JFrame ref_frame, int message_count);

}
