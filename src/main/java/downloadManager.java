import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.TextField;

/**
 * Background thread that loads the keyword file from the memory card or downloads it, then hands
 * the text to the MIDlet and shows its form.
 */
public class downloadManager extends Thread{

    public CKWSearch mMIDlet;
    private HttpConnection mHttpConnection;
    private boolean mTrucking;
    private boolean mCancel;

    public static String folderPath = "file:///Memory card/FIF";
    public static String fifName = "keywordFIF";

    //FOR THE EXTERNAL (TO USE THE INTERNET WHICH REQUIRES GPRS SETTINGS)
    public static String externalDownloadUrl = "http://downloads.example/mobile/FIF/fif.xml";

    public static String internalDownloadUrl = "http://192.168.1.253/keywords/fif/fif.xml";

    public downloadManager(CKWSearch midlet) {
        mMIDlet = midlet;
        mTrucking = true;
    }

    class SurveyField {
        public String title;
        public String type;
        public String code;
        public TextField formField;
    }

    /**
     * wait() releases the lock until go() or stopThread() notifies. Each wakeup handles one request,
     * and a download request takes precedence over the initial file read. A request made before
     * this thread first waits is handled without waiting, as its notify came too early to wake it.
     */
    public synchronized void run() {
        while (mTrucking) {
            try {
                if (!mMIDlet.readXMLfile && !mMIDlet.downloadKeywordsandSave) {
                    wait();
                }
            } catch (InterruptedException ie) {
                // don't care
            }
            if (mTrucking) {
                if (mMIDlet.downloadKeywordsandSave) {
                    mMIDlet.downloadKeywordsandSave = false;
                    mMIDlet.form = null;
                    mMIDlet.keyWords.removeAllElements();
                    mMIDlet.tracker.removeAllElements();
                    mMIDlet.column = -1;
                    mMIDlet.switchDisplayable(null, mMIDlet.waitWhileDownloading());
                    Connect();

                } else if (mMIDlet.readXMLfile) { //the firsttime the application starts

                    mMIDlet.readXMLfile = false;
                    // Any failure to read the saved file, including its absence, leads to a
                    // download.
                    if (readFIF()) {
                        mMIDlet.switchDisplayable(null, mMIDlet.getForm());
                    } else { //no saved keywords file yet, so download it
                        mMIDlet.switchDisplayable(null, mMIDlet.firstTimeSetup());
                        Connect();
                    }
                }
            }
        }
    }

    public synchronized void go() {
        notify();
    }

    public void cancel() {
        try {
            mCancel = true;
            if (mHttpConnection != null) {
                mHttpConnection.close();
            }
            mMIDlet.switchDisplayable(null, mMIDlet.getForm());
        } catch (IOException ignored) {
            mMIDlet.switchDisplayable(null, mMIDlet.getForm());
        }
    }

    public synchronized void stopThread() {
        // Signal thread termination
        mTrucking = false;
        notify();
    }

    public void Connect() {//download the keyword definitions
        // The URL comes from the Download-URL application property. The static URL fields are not
        // read here.
        String url = mMIDlet.getAppProperty("Download-URL");

        InputStream is = null;
        int ch;
        StringBuffer sb = new StringBuffer();
        
        try {
            mHttpConnection = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
            mHttpConnection.setRequestMethod(HttpConnection.GET);

            is = mHttpConnection.openInputStream();
            // Each byte becomes one char, so the text is read byte for byte with no multi-byte
            // decoding, and saveFIF writes each char back as the same byte.
            while( (ch = is.read()) !=-1) {
                sb.append((char) ch);
            }
            is.close();
            mHttpConnection.close();
        } catch (ConnectionNotFoundException ex) {
            try {
                if (is != null) {
                    is.close();
                }
                if (mHttpConnection != null) {
                    mHttpConnection.close();
                }
            } catch (Exception p) {
            }

        } catch (IOException x) {
            try {
                if (is != null) {
                    is.close();
                }
                if (mHttpConnection != null) {
                    mHttpConnection.close();
                }
            } catch (IOException ex) {
            }
        } catch (Exception s) {
        }
        String downloaded = sb.toString();
        // Only text starting with "<" is saved and adopted as the current keywords. An empty
        // result from a failed connection leaves the previous keywords in use.
        if (downloaded.startsWith("<")) {
            saveFIF(downloaded);
            mMIDlet.KeyWordSearchXML = downloaded;
            mMIDlet.newKeyWordsAvailable = true;
        }
        // The form is shown on success and failure alike. With no keywords at all, it displays the
        // connection-failed message.
        mMIDlet.switchDisplayable(null, mMIDlet.getForm());
    }

    public void saveFIF(String xmlFIF) {
             
        createFIFfolder();

        byte[] byteFIF = new byte[xmlFIF.length()];
        for (int i = 0; i < byteFIF.length; i++) {
            byteFIF[i] = (byte) xmlFIF.charAt(i);
        }

        String filePath = folderPath + "/" + fifName;
        FileConnection filecon = null;
        OutputStream os = null;

        try{
            filecon = (FileConnection) Connector.open(filePath, Connector.READ_WRITE);

            if (!filecon.exists()) {
                filecon.create();
           }
            else{
                // Deleting and recreating the file truncates it, so a shorter download leaves no
                // bytes of the older one behind.
                filecon.delete();
                filecon.create();
            }
            os = filecon.openOutputStream();
            os.write(byteFIF);
            os.flush();
            os.close();
            filecon.close();
        } catch(Exception ex){
            try {
                if (os != null) {
                    os.close();
                }
                if (filecon != null) {
                    filecon.close();
                }
            } catch (IOException e) {
            }
            // The alert goes over the screen shown now. getForm here would build the menu early,
            // and Connect's own getForm would then add the keywords to it a second time.
            mMIDlet.alertD(ex.toString(), mMIDlet.getDisplay().getCurrent());
        }
    }

    public void createFIFfolder() {
        FileConnection fconn = null;
        try {
            fconn = (FileConnection) Connector.open(folderPath, Connector.READ_WRITE);
            if (!fconn.exists()) {
                fconn.mkdir();// make a directory
            }
            fconn.close();
        } catch (IOException ioe) {
            try {
                if (fconn != null) {
                    fconn.close();
                }
            } catch (IOException e) {
            }
        } catch(Exception ex){
            mMIDlet.alertD(ex.toString(), mMIDlet.getDisplay().getCurrent());
        }
    }

    public boolean readFIF(){
        StringBuffer chbuff = new StringBuffer();
        int intCh;
        String strFromFile = null;
        boolean fifExists = false;
        FileConnection filecon = null;
        try{

            filecon = (FileConnection)Connector.open(
                    folderPath + "/" + fifName, Connector.READ_WRITE);

            // On a missing file this call throws, so fifExists stays false, the catch closes the
            // connection and the method reports that there is no file.
            InputStream is = filecon.openInputStream();

            if(filecon.exists()){
                fifExists = true;
                while ((intCh = is.read()) != -1){
                    chbuff.append((char) intCh);
                }
                strFromFile = chbuff.toString();
                }
            is.close();
            filecon.close();
        } catch (Exception ex) {
            try {
                if (filecon != null) {
                    filecon.close();
                }
            } catch (IOException e) {
            }
        }
        mMIDlet.readXMLfile = false;
        if(fifExists){
            mMIDlet.KeyWordSearchXML = strFromFile;
        }
        return fifExists;
    }



}
