/*
 * Keeps the app's single user id. A lazily created instance loads it from the "__USERID" setting
 * and decrypts it with Cypher keyed by Configs.KEY. login downloads an XML document whose first
 * "userid" element holds an id encrypted with the key plus the current session. It stores that id
 * back encrypted with the plain key, then syncs editions and favourites. "0" marks a logged-out
 * user: getUserID substitutes it, isLogged rejects it and logout writes it back.
 */
package GarleNo;

import Configs.Configs;

import GUI.WebViewTab;

import android.util.Log;

import garriRel.ContentCenter.ContentCenter;
import garriRel.ContentCenter.ContentRequest;
import garriRel.ContentCenter.Listeners.ContentRequestXMLCallback;
import garriRel.ContentCenter.MIME;
import garriRel.Helper.Develop;
import garriRel.Utils.DesEncryptor;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Questa classe incapsula il paradigma di User.
 *
 */
public class User
{
	
	/**
	 * Created by the first getInstance call. The constructor reads the stored id at that moment.
	 */
	private static User instance=null;
	/**
	 * Decrypted plain id. The values null, "", "0" and "null" all count as logged out.
	 */
	private String userID=null;
	private VNPDatabaseCenter databaseInstance=null;

	private User()
	{
		databaseInstance=VNPDatabaseCenter.getInstance();
		retrieveInformations();
	}
	
	/**
	 * Restituisce l'istanza di User
	 * @return User istanza di User
	 */
	public static User getInstance()
	{
		if(instance==null)
			instance=new User();
		return instance;
	}
	
	/**
	 * Metodo che restituisce userID
	 * @return String userID
	 */
	public String getUserID() 
	{
		// Replaces null or empty with "0" and keeps that value in the field.
		if(userID==null || userID.equals(""))
			userID="0";
		return userID;
	}
	
	/**
	 * Imposta l'userID nel database
	 * @param user userid criptato
	 */
	public void setUserID(String user){
		// Expects the id encrypted with Configs.KEY alone, the same form login and logout store.
		// It keeps the decrypted id in memory and saves the argument unchanged.
		Cypher encrypter=new Cypher(""+Configs.KEY);
		this.userID = encrypter.decrypt(user);
		databaseInstance.setSetting("__USERID", user);
	}
	
	/**
	 * Effettua il login, scaricando il suo userID
	 */
	 
	public void login()
	{
		Develop.log(WebViewTab.class, "LOADED2: " + this.userID);
		// Does nothing when already logged in. No failure listener is set on this request, so a
		// failed download only reaches the parsing-failure callback if the content center calls
		// it.
		if(!isLogged()){ 
			ContentRequest newRequest=new ContentRequest();
			newRequest.url = (String) databaseInstance.getSetting("urlLoginId");
			newRequest.mime = MIME.XML;
			
			newRequest.downloadCallback = new ContentRequestXMLCallback()
			{
				
				//Funzione di callback
				public void onDownloadFinished(Document document)
				{
					String en =null;
					document.getDocumentElement().normalize();
					// Takes the document's first child as the root element and reads the "value"
					// attribute of its first "userid" descendant.
					Node root = document.getChildNodes().item(0);
					//Prelevo l'elemento che contiene l'userID
					NodeList nodes = ((Element)root).getElementsByTagName("userid");
					Node userid = nodes.item(0);
					//Leggo l'userid criptato
					
					en = ((Element) userid).getAttribute("value");
					Develop.log(getClass(), "XML SCARICATO CON SUCCESSO: USERID " + en);
					// The downloaded id is keyed with the key plus the session, unlike the stored
					// form, which uses the key alone.
					Cypher encrypter=new Cypher(Configs.KEY+databaseInstance.getSession());
					userID = encrypter.decrypt(en);
					Develop.log(getClass(), "XML SCARICATO CON SUCCESSO: USERID : " + userID);
					
					Develop.log(WebViewTab.class, "LOADED3: " + new Cypher("" + Configs.KEY).encrypt(userID));
					// Re-encrypted with the plain key so that retrieveInformations can decrypt it
					// on the next start.
					databaseInstance.setSetting("__USERID", new Cypher(""+Configs.KEY).encrypt(userID));
					databaseInstance.syncDownloadedEditions();
					databaseInstance.syncPreferiti();
				}
				
				public void onDownloadFinishedButFailedParsing(String original)
				{
					Log.d("DEBUG","ERROR LOGIN");
				}
			};
			
			ContentCenter.getInstance().newRequest(newRequest);
		}
		
			
	}
	
	public String getEncryptedUserID()
	{
		// Keyed with the key plus the current session. A logged-out user yields the encrypted form
		// of "0".
		DesEncryptor encrypter = new DesEncryptor(Configs.KEY+databaseInstance.getSession());
		return encrypter.encrypt(getUserID());
	}
	public String getEncryptedUserIDWithToken(String token)
	{
		DesEncryptor encrypter = new DesEncryptor(Configs.KEY+token);
		return encrypter.encrypt(getUserID());
	}
	public String getEncryptedToken(String token){
		DesEncryptor encrypter = new DesEncryptor(""+Configs.KEY);
		return encrypter.encrypt(token);
	}
	private void retrieveInformations(){
		Cypher encrypter=new Cypher(""+Configs.KEY);
		// When the setting is absent, the default is the encrypted "0", so a fresh install
		// decrypts to "0".
		userID=(String) databaseInstance.getSetting("__USERID", encrypter.encrypt("0"));
		userID = encrypter.decrypt(userID);
		// A decryption that returns null also falls back to "0".
		if(userID == null) this.userID = "0";
	}	
	
	public void logout() {

		Develop.log(this.getClass(), " LOADED2      : LOGOUT");
		// The session is invalidated before the id is reset, the stored id is overwritten and the
		// user's traces are cleaned.
		databaseInstance.invalidateSession();
		if(isLogged()){
		}
		userID = "0";
		Cypher encrypter=new Cypher(""+Configs.KEY);
		databaseInstance.setSetting("__USERID", encrypter.encrypt(userID));
		//elimina tracce
		databaseInstance.cleanUserTraces();
	} 
	public boolean isLogged(){
		// Also treats the literal text "null" as logged out.
		return userID!=null && !userID.equals("null") && !userID.equals("0") && !userID.equals("");
	}
}
