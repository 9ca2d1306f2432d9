/*
 * Sends a search key as an SMS text on its own thread and resets the search screen. sendKey stores
 * the text and sendMIDlet stores the owning MIDlet; both are called before start, because run uses
 * them. run empties the MIDlet's keywords, sets column to -1 and shows the first menu under a
 * "Sending SMS..." alert. It then opens an sms connection to the configured number, sends the text
 * and closes the connection.
 */
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class SMSSender implements Runnable{

    private CKWSearch mMIDlet;

    String smsPort = "0";
    String number;
    String key;
    String destinationAddress = "sms://" + number;

    public SMSSender(String number){
       this.number = number;
    }
    
    public void sendKey(String keyWords) {
        key = keyWords;
        System.out.println(key);
    }

    public void run(){     
        // The address is built when run starts, from number as set by the constructor, with
        // smsPort added after a colon.
        String address = "sms://" + number  + ":" + smsPort;
        System.out.println(">>>>" + key);
        mMIDlet.form = null;
        mMIDlet.keyWords.removeAllElements();
        mMIDlet.tracker.removeAllElements();
        mMIDlet.column = -1;
        mMIDlet.switchDisplayable(null, mMIDlet.getForm());
        mMIDlet.alertMessage("Sending SMS...", mMIDlet.form);

        MessageConnection smsconn = null;
        try {
            smsconn = (MessageConnection)Connector.open(address);
            TextMessage txtmessage = (TextMessage)smsconn.newMessage(
                MessageConnection.TEXT_MESSAGE); 
            txtmessage.setAddress(address);
            txtmessage.setPayloadText(key);

            //send the message
            smsconn.send(txtmessage); 
        } catch (final Throwable t) {
            System.out.println("Send caught: ");
            t.printStackTrace();
            // The alert is queued behind the switch to the first menu above, so that the menu
            // does not replace it.
            mMIDlet.getDisplay().callSerially(new Runnable() {
                public void run() {
                    mMIDlet.alertD("SMS not sent: " + t.toString(), mMIDlet.form);
                }
            });
        }
        
        // The connection is closed only when open succeeded; errors on close are printed, not
        // shown.
        if (smsconn != null) {
            try { 
                smsconn.close();
            } catch (IOException ioe) {
                System.out.println("Closing connection caught: ");
                ioe.printStackTrace();
            } 
        }
       
        
    }
    void sendMIDlet(CKWSearch midlet) {
        mMIDlet = midlet;
    }

    void start() {
        new Thread(this).start();
    }
}
