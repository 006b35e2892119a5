package landavio.talk;

import java.io.IOException;

import landavio.stamr.common.Logger;

/**
 * This is the main application class. It sets up the preferences and the logger,
 *   then builds the model, view and controller.
 */
public class LandavioTalkEIM {
    private static Logger s_logger;
    private static Talk s_talk;
    private static SSIMModel s_model;
    private static SSIMView s_view;
    private static SSIMController s_controller;

    //Construct the application
    public static void main(String[] arg){
        String fileName="";
        boolean imported = false;
        // Must come first, since every preference read below goes through the node it loads.
        SSIM_Prefs.setPreferences();
        String version = SSIM_Prefs.getProperty("common.version", "1.00.19");
        
        String osVersion = System.getProperty("os.name");
        // Preferences are imported only on systems whose name lacks "Windows".
        if(osVersion.indexOf("Windows") == -1){
        
           // Import the preferences only when the stored version differs
           // from the client version.
           if(version == null || !version.equalsIgnoreCase(SSIMClientConstants.VERSION)){
              // The new version is stored before importing, so the import runs only once per
              // client version change.
              SSIM_Prefs.setPrefsProperty("common.version", SSIMClientConstants.VERSION);
              imported = SSIMUtility.importPrefs();
           }
        }

        // Written into the same node that Logger.Parameters reads on the next line.
        SSIM_Prefs.setPrefsProperty("logcount", 2);
        Logger.Parameters params = new Logger.Parameters(SSIM_Prefs.m_prefs);
        
        try{
           
            s_logger = Logger.make(params, "landavio.talk");
        
        } catch (java.io.IOException e){
            System.err.println("Unable to create the logger: " + e);
            
        }
        // The logger is registered first, so that start-up errors in init can be logged.
        SSIMUtility.registerClient(null, s_logger);
        SSIMUtility.init();
        SSIMUtility.showSplashScreen();
        
        LandavioTalkEIM application = new LandavioTalkEIM();

        SSIMUtility.registerClient(application, s_logger);
    }

    //Construct the application
    public LandavioTalkEIM() {
        
        s_talk = new Talk(s_logger);
        s_model = new SSIMModel(s_talk);
        s_view = new SSIMView(s_talk);
        // The view is registered with the model before the controller is built from both.
        s_model.registerView(s_view);
        s_controller = new SSIMController(s_logger, s_talk, s_view, s_model); 
        SSIMNotify notify = new SSIMNotify();    
    }
    
    protected void finalize() throws Throwable{
        super.finalize();
    }
}
