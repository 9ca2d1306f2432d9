/*
 * Runs a phone menu that walks the user through keyword rows one column at a time and sends the
 * chosen row as an SMS. The download manager thread is started in the constructor and woken by
 * startMIDlet or the Get Keywords command. It loads the keyword text into KeyWordSearchXML and
 * calls getForm, which parses that text with XMLParser into keyWords and shows the distinct first
 * words. Each Next in commandAction stores the selection in choice and calls getForm again, which
 * narrows keyWords to the rows that match it and shows the next column, until one row is used up
 * or no row has another column. getKey then builds the message, and Send hands it to SMSSender.
 * Restart, a send and a download each reset form, keyWords and column to -1, so the next getForm
 * starts over.
 */
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public class CKWSearch extends MIDlet implements CommandListener {
    private boolean getKeyWordsAdded;
    boolean compare = false;

    public Form form;
    /**
     * Raw keyword text loaded from the saved file or a download; null means none was obtained, and
     * getForm then shows only the connection-failed message.
     */
    String KeyWordSearchXML = null;
    /**
     * Text of the last item picked with Next; getForm keeps only the rows whose option in the
     * previous column equals it.
     */
    String choice;
    /**
     * SMS text built by getKey once the search ends, and sent when Send is pressed.
     */
    String message;
    private ChoiceGroup Menu;
    String[][] keyWordMatrix;
    private Command nextCommand;
    private Command exitCommand;
    /**
     * Form position of the choice group, so later columns replace it in place with form.set while
     * the appended "> choice" lines stay below it.
     */
    int indexOfMenu = -1;
    int indexOfNext = -1;
    /**
     * Index of the column shown in the menu: -1 before the first menu is built, 0 for the first
     * word of each row.
     */
    int column = -1;
    int opt;
    /**
     * choiceTracker has ten slots indexed by column, so a walk deeper than ten columns is not
     * recorded past the tenth.
     */
    String[] choiceTracker = new String[10];
    private Command sendCommand;
    SMSSender sender;
    /**
     * Read from the application attribute SMS-Number while fields are initialised, which happens
     * before the constructor body, so the sender created there already gets it.
     */
    String number = getAppProperty("SMS-Number");
    public downloadManager downManager;
    public boolean readXMLfile;
    /**
     * Set by the download thread after it stores new text, so the next getForm builds a fresh form
     * instead of advancing a column.
     */
    public boolean newKeyWordsAvailable;

    /**
     * The download thread starts here but waits until startMIDlet or Get Keywords sets a flag and
     * notifies it.
     */
    public CKWSearch() {
        downManager = new downloadManager(this);
        downManager.start();
        sender = new SMSSender(number);
    }

    /**
     * Shows an alert titled Error that stays until the user dismisses it, then returns to the
     * given screen.
     */
    public void alertD(String msg, Displayable display) {
        Alert alert = new Alert("Error", msg, null, null);
        alert.setTimeout(Alert.FOREVER);
        alert.setType(AlertType.INFO);
        switchDisplayable(alert, display);
    }

    public Form firstTimeSetup() {
        Form firstTimeSetup = new Form("Please Wait");
        firstTimeSetup.append("Welcome. CKWSearch is running for the first time. Please wait while the form definitions are downloaded");
        return firstTimeSetup;
    }

    public Form waitWhileDownloading() {
        Form waitDownloading = new Form("Please Wait");
        waitDownloading.append("Wait. CKWSearch is downloading new Keywords");
        return waitDownloading;
    }

    /**
     * Clears the screen, runs destroyApp and then tells the platform the MIDlet has ended;
     * notifyDestroyed comes last because the MIDlet is no longer active after it.
     */
    public void exitMIDlet() {
        switchDisplayable(null, null);
        destroyApp(true);
        notifyDestroyed();
    }

    private void initialize() {

    }

    public void startMIDlet() {
        // The flag is set before go() because the woken thread chooses its work from it; a notify
        // with both flags false would send the thread back to wait.
        readXMLfile = true;
        downManager.go();
    }

    /**
     * One keyword row: its space-separated words in order, so index n holds the option for column
     * n.
     */
    class keyWord{
        public Vector options = new Vector();
    }
    Vector keyWords = new Vector();

    class trace{
        public int index;
    }
    Vector tracker = new Vector();
    Vector temp = new Vector();


    /**
     * Returns the same form object from column to column and edits it in place, so the Next
     * handler needs no screen switch; only a null form, new keywords or missing text make a fresh
     * one.
     */
    public Displayable getForm () {
        int i=0, c=0;
        boolean duplicate = false;

        // A new form is built on first use, after new keywords arrive or when no keyword data exists;
        // otherwise the form advances to the next column of options
        if(form == null || newKeyWordsAvailable || KeyWordSearchXML == null){
            // Cleared at once, so that the following Next calls take the advancing branch.
            newKeyWordsAvailable = false;
            form = new Form("Select An Option");
            form.addCommand(getExitCommand());
            // A new Get Keywords command is made for each fresh form, and commandAction compares
            // against this field, so the field holds the command on the current form.
            getKeywordsCommand = new Command("Get Keywords", Command.OK, 0);
            getKeyWordsAdded = true;
            form.addCommand(getKeywordsCommand);
            form.setCommandListener(this);
            if(KeyWordSearchXML != null){
                form.addCommand(getNextCommand());
                form.addCommand(getUndoCommand());
                // XMLParser appends rather than replaces, which is why Restart, the send thread and
                // the download thread empty keyWords before getForm is called with form null.
                XMLParser();
                // Restart, the send thread and the download thread set column to -1 before nulling
                // form, so this step yields 0.
                column++;
                Menu = new ChoiceGroup("Option", ChoiceGroup.EXCLUSIVE);
                // Lists each distinct first word once, in first-seen order, by comparing it with
                // every earlier row. With the rows "Crops Maize Price", "Crops Beans Price" and
                // "Animals Cattle", the menu is Crops, Animals.
                for(i=0; i<keyWords.size(); i++){
                    keyWord myKeyWord = (keyWord)keyWords.elementAt(i);
                    duplicate = false;
                    if(i>0){
                        for(c = i-1;c>=0;c--){
                            if (((String)myKeyWord.options.elementAt(0)).compareTo((String)((keyWord)keyWords.elementAt(c)).options.elementAt(0)) == 0){
                                duplicate = true;
                            }
                        }
                        if(!duplicate){
                            Menu.append((String)myKeyWord.options.elementAt(0), null);

                        }
                    }else{
                        Menu.append((String)myKeyWord.options.elementAt(0), null);
                    }
                }
                // commandAction reads the user's selection from this field.
                choiceGroup = Menu;
                indexOfMenu = form.append(Menu);

            }else{
                // With no text, the form has only Exit and Get Keywords, so the user can retry the
                // download.
                form.append("Connection failed, try again and if it persists. Try again later");
            }

        }else{
            // Get Keywords is offered only on the first column; the flag keeps removeCommand from
            // running again on later columns.
            if (getKeyWordsAdded) {
                form.removeCommand(getKeywordsCommand);
                getKeyWordsAdded = false;
            }
            if (keyWords.size()>0){
                // column now points at the column to show, and column - 1 at the one the user just
                // chose from.
                column++;
                System.out.println("Column: "+ Integer.toString(column));
                Menu = new ChoiceGroup("Option "+ (column+1), ChoiceGroup.EXCLUSIVE);
                duplicate = false;

                //Keep only the keywords that match the choice made in the previous column
                Vector newKeyWords = new Vector();
                System.out.println("List size BEFORE: " + (keyWords.size()));
                // Every remaining row has an option at column - 1, because the previous step
                // dropped the rows shorter than that column.
                for (i=0; i<keyWords.size(); i++) {
                    keyWord myKeyWord = (keyWord)keyWords.elementAt(i);
                    System.out.println(myKeyWord.options.elementAt(column - 1).toString());
                    System.out.println("Choice: " + choice);
                    if (myKeyWord.options.elementAt(column - 1).toString().compareTo(choice) == 0) {
                        newKeyWords.addElement(myKeyWord);
                    }
                }
                keyWords = newKeyWords;
                System.out.println("List size AFTER: " + (keyWords.size()));

                //If the keywords list contains only one keyword THEN check if we have exhausted our keywords
                if(keyWords.size() == 1){
                    keyWord myKeyWord = (keyWord)keyWords.elementAt(0);
                    // Example: the row "Crops Maize Price" has options 0 to 2; after Price is
                    // chosen, column is 3, past its last index, so the search ends.
                    if (column > (myKeyWord.options.size() - 1)  ){//All our keywords have been added to the column. End of our search.
                        // getKey reads element 0 of keyWords, which here is the single remaining
                        // row.
                        message = getKey();
                        // Next is removed so the user can no longer advance, and the same form is
                        // returned without a new menu.
                        form.removeCommand(nextCommand);
                        form.addCommand(getSendCommand());
                        form.append("\nYou have reached the end of your search.\nPress Send to access the requested information by SMS");
                        form.setCommandListener(this);
                        System.out.println("We are aborting as we do not have column:" + Integer.toString(column) + " our max columns are:" + Integer.toString(myKeyWord.options.size()) + " where maxindex:" + Integer.toString(myKeyWord.options.size() -1));
                        return form;
                    }
                }

                //Print list contents.
                for(int i1=0; i1<keyWords.size(); i1++) {
                    keyWord myKeyWord = (keyWord)keyWords.elementAt(i1);
                    for(int j1=0; j1 < myKeyWord.options.size(); j1++) {
                        System.out.println("PRINTING list contents AFTER REMOVE:");
                        System.out.println("->" + myKeyWord.options.elementAt(j1).toString());
                    }
                }

                //Build the menu for this column from the keywords that still have an option at it
                newKeyWords = new Vector();
                if(keyWords.size() > 0){
                    for(i=0; i<keyWords.size(); i++){
                        keyWord myKeyWord = (keyWord)keyWords.elementAt(i);

                        //Ignore keywords that have no option at this column
                        System.out.println("column:" + Integer.toString(column) + " keywordsize:" + Integer.toString(myKeyWord.options.size()));
                        // Rows shorter than this column are left out of both the menu and
                        // newKeyWords.
                        if ( column > (myKeyWord.options.size() - 1) ){
                            System.out.println("column:" + Integer.toString(column) + " keywordsize:" + Integer.toString(myKeyWord.options.size()) + " ommitted!" );
                        }else{
                            newKeyWords.addElement(myKeyWord); //add the current keyword to a new list of approved keywords before checking if we need to add it to the Menu
                            duplicate = false;
                            if(i>0){
                                c = i-1;
                                while (c >= 0){
                                    keyWord mainListKeyword = (keyWord)keyWords.elementAt(c);
                                    //Skip earlier keywords that have no option at this column
                                    if (column > (mainListKeyword.options.size() - 1)){
                                       c--;
                                       continue;
                                    }
                                    // A word already offered by an earlier row that reaches this
                                    // column is not appended again, so each menu entry is unique.
                                    if(((String)myKeyWord.options.elementAt(column)).compareTo((String)((keyWord)keyWords.elementAt(c)).options.elementAt(column)) == 0){//compare ith key to cth key
                                        duplicate = true;
                                    }
                                    c--;
                                }
                                if(!duplicate){
                                    Menu.append((String)myKeyWord.options.elementAt(column), null);
                                }
                            }else{
                                Menu.append((String)myKeyWord.options.elementAt(column), null);
                            }
                        }
                    }
                    /*If all keywords reach an end to the column they were considered to fit we need to abort with the first keyword*/
                    if (newKeyWords.size() == 0) {
                        // Example: with two identical rows "A B", after A and then B are chosen,
                        // column is 2 and neither row has index 2, so the first row is kept and
                        // the message becomes "B".
                        int origNum = keyWords.size();
                        keyWord myKeyWord = (keyWord)keyWords.elementAt(0);
                        keyWords = new Vector();
                        keyWords.addElement(myKeyWord);
                        message = getKey();
                        form.removeCommand(nextCommand);
                        form.addCommand(getSendCommand());
                        form.append("\nYou have reached the end of your search.\nPress Send to access the requested information by SMS");
                        form.setCommandListener(this);
                        System.out.println("None of our " + Integer.toString(origNum) + " keywords have column number: " + Integer.toString(column) + ". We are therefore aborting the session");

                        return form;
                    }
                    // Keeping keyWords equal to the rows behind the menu lets the next filter
                    // index column - 1 on every row.
                    if (newKeyWords.size() == keyWords.size()) {
                        //Do nothing. All keywords have column numbers that match the expected index which equals the column number
                    } else {
                        //Truncate the list of keywords so that it matches the menu
                        System.out.println("Mismatch between items in menu (" + Integer.toString(newKeyWords.size()) + " item(s))" + " and the number of items in our keywords list (" + Integer.toString(keyWords.size()) + " item(s)). We'll now truncate our list of keywords to take the more specific keyword.");
                        keyWords = newKeyWords;
                    }
                    // Replaces the previous column's choice group at the same form position.
                    form.set(indexOfMenu, Menu);
                    choiceGroup = Menu;
                }

            }else{
                // Reached only when no keyword rows remain.
                message = getKey();
                form.removeCommand(nextCommand);
                form.addCommand(getSendCommand());
                form.append("\nYou have reached the end of your search.\nPress Send to access the requested information by SMS");
                form.setCommandListener(this);
            }
        } //end of else
        return form;
    }

    public void startApp() {
        // Only the first start reads the keywords; a resume after pauseApp keeps the search as it is.
        if (!midletPaused) {
            initialize();
            startMIDlet();
        }
        midletPaused = false;
    }

    public Display getDisplay() {
        return Display.getDisplay(this);
    }

    /**
     * With an alert, the alert is shown first and nextDisplayable follows when it closes; without
     * one, the screen switches directly.
     */
    public void switchDisplayable (Alert alert, Displayable nextDisplayable) {
        Display display = getDisplay();
        if (alert == null) {
            display.setCurrent(nextDisplayable);
        } else {
            display.setCurrent(alert, nextDisplayable);
        }
    }

    private boolean midletPaused;

    public void pauseApp() {
        midletPaused = true;
    }

    private Command getKeywordsCommand;
    public ChoiceGroup choiceGroup;

    /**
     * Next and Send are each created once and reused, so removeCommand and the identity checks in
     * commandAction match the same objects.
     */
    public Command getNextCommand() {
        if (nextCommand == null) {
            nextCommand = new Command("Next", Command.EXIT, 0);
        }
        return nextCommand;
    }

    public Command getSendCommand(){
        if (sendCommand == null){
            sendCommand = new Command("Send", Command.EXIT, 0);
        }
        return sendCommand;
    }
    private Command undoCommand;

    public Command getUndoCommand() {
        if(undoCommand == null){
            undoCommand = new Command("Restart", Command.OK, 0);
        }
        return undoCommand;
    }

    public Command getExitCommand() {
        if (exitCommand == null) {
            exitCommand = new Command("Exit", Command.OK, 1);
        }
        return exitCommand;
    }

    /**
     * Appends one keyWord per Keyword element and splits its text on single spaces;
     * "<Keyword>Crops Maize Price</Keyword>" gives the options Crops, Maize and Price.
     */
    public void XMLParser(){
        boolean endOfRow=false;
        int i=0,j=0,k=0,l=0,m=0,n=0,EoF=0, EoR=0;
        int start = 0;
        EoF = KeyWordSearchXML.indexOf("</Keywords>", 0); //find end of file
        int newStart = 0;
        // Each search resumes at the previous closing tag, so elements are read in document order
        // until no opening tag remains.
        while ((start = KeyWordSearchXML.indexOf("<Keyword>", newStart)) >= 0){
            endOfRow = false ;
            j= 0;
            k = KeyWordSearchXML.indexOf(">", start);
            l = KeyWordSearchXML.indexOf(" ", start); //find next space
            EoR = KeyWordSearchXML.indexOf("</Keyword>", start); //find end of row
            keyWord thisKey = new keyWord();
            // The first word runs from just after the tag's ">" to the first space.
            thisKey.options.addElement(new String (KeyWordSearchXML.substring(k+1, l)));
            while (!endOfRow){
                // m is the space that ends the last stored word, and n is the space after the next
                // word.
                m = KeyWordSearchXML.indexOf(" ", l);
                n = KeyWordSearchXML.indexOf(" ", m+1);
                // When the next space lies past the closing tag or is absent, the word after m is
                // the row's last one, and it is taken up to the closing tag below.
                if (n > EoR || n < 0){
                    endOfRow = true;
                    break;
                }else{
                    thisKey.options.addElement(new String (KeyWordSearchXML.substring(m+1, n)));
                    l = n;
                }
            }
            thisKey.options.addElement(new String (KeyWordSearchXML.substring(m+1, EoR)));
            keyWords.addElement(thisKey);
            newStart = EoR;
        }
    }

    public void destroyApp(boolean unconditional) {
        switchDisplayable (null, null);
    }

    /**
     * Shows an informational alert for six seconds (6000 ms), then returns to the given screen.
     */
    public void alertMessage(String msg, Displayable display) {
        Alert alert = new Alert("SMS", msg, null, AlertType.INFO);
        alert.setTimeout(6000);
        switchDisplayable(alert, display);
    }

    /**
     * Joins the options of the first row in keyWords from index 1 on with single spaces and leaves
     * out the first-column word, so "Crops Maize Price" yields "Maize Price". keyWords must hold
     * at least one row.
     */
    public String getKey(){
        int i=0;

        String key = "";
        System.out.println("List size DONE: " + (keyWords.size()));
        keyWord myKeyWord = (keyWord)keyWords.elementAt(0);
        for(i=1;i<myKeyWord.options.size();i++){
            System.out.println("key CONTENTS: " + myKeyWord.options.elementAt(i).toString());
            if (key.length() == 0) { //nothing prefixed
                key = key.concat(myKeyWord.options.elementAt(i).toString());
            } else { //prefix key with " "
                key = key.concat(" " + myKeyWord.options.elementAt(i).toString());
            }
        }
        System.out.println("key Contents: " + key);
        return key;
    }

    /**
     * Only commands from the current search form are handled; a command from any other screen has
     * no effect.
     */
    public void commandAction(Command c, Displayable d) {
        if(d == this.form)            {
            if (c == nextCommand){
                // choice is set before getForm, which filters the rows by it.
                choice = choiceGroup.getString(choiceGroup.getSelectedIndex());
                if (keyWords.size()>0){
                    form.append ("> " + choiceGroup.getString(choiceGroup.getSelectedIndex()));
                }
                if (column < choiceTracker.length) {
                    choiceTracker[column] = choice;
                }
                getForm();
            }//end of next button if statement
            else if (c == sendCommand){
                System.out.println(">>>>" + message);
                // The sender gets both the message and this MIDlet before start, because its
                // thread uses them to send and to reset the form.
                sender.sendKey(message);
                sender.sendMIDlet(this);
                sender.start();
            }
            else if (c == getKeywordsCommand) {
                // The flag is set before go(), so the woken download thread takes the download
                // branch, which resets the search and shows the wait screen.
                downloadKeywordsandSave = true;
                downManager.go();
            }
            else if (c == exitCommand){
                exitMIDlet();
            }
            else if (c == undoCommand) { //this restarts from the first keyword
                // Resets the walk the same way the send and download threads do, so getForm parses
                // KeyWordSearchXML again into the emptied keyWords and starts at column 0.
                form = null;
                keyWords.removeAllElements();
                tracker.removeAllElements();
                column=-1;
                switchDisplayable(null, getForm());
            }
        }
    }
    /**
     * Set by Get Keywords and cleared by the download thread when it starts a download.
     */
    public boolean downloadKeywordsandSave = false;
}
