/*
 * Runs the CKWSearch MIDlet end to end in MicroEmulator's headless device and checks it through
 * screen text and soft-key presses. Once per class, phone() moves user.home under target so the
 * emulator's memory card lives there, copies standard output into OUT, picks a free loopback port
 * and points the JAD's Download-URL at it. Before each test the JAD is rewritten and the saved
 * keyword file removed. Tests start the keyword server only when they need it, start the phone,
 * then alternate waitFor and press, which poll and drive whatever the current MIDlet displays. The
 * server is stopped after each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;
import org.microemu.device.ui.CommandUI;

import com.sun.net.httpserver.HttpServer;

/**
 * Runs CKWSearch in MicroEmulator's headless device, as the phone runs the suite with its JAD, and
 * presses its soft keys. The keyword file is served on a loopback port.
 */
public class CKWSearchTest {

    /**
     * Read once at class load; it is both the default body the server sends and the content the
     * saved file must match after a download.
     */
    static final String KEYWORDS = read(new File("stubs/keywords/fif.xml"));
    /**
     * A second keyword set whose first words give a top menu of "Traffic, News", so a test can
     * tell a fresh download from the earlier menu.
     */
    static final String OTHER_KEYWORDS =
            "<Keywords>\n<Keyword>Traffic Thika Road</Keyword>\n<Keyword>Traffic Mombasa Road</Keyword>\n"
            + "<Keyword>News Sport</Keyword>\n</Keywords>\n";
    static final File HOME = new File("target/phone");
    /**
     * Where the MIDlet's saved keywords are expected on the emulated memory card; its grandparent
     * is the card's root folder.
     */
    static final File SAVED = new File(HOME, ".microemulator/filesystem/Memory card/FIF/keywordFIF");
    static final File JAD = new File("target/test.jad");
    /**
     * Collects all output printed during the run and is never cleared, so checks on it use
     * contains rather than equality.
     */
    static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();

    static int port;
    static String jad;
    HttpServer server;
    /**
     * Read by the handler on every request, so a test can change it between downloads without
     * restarting the server.
     */
    String served = KEYWORDS;
    /**
     * Each request waits on this latch before answering; a count of zero answers at once, while a
     * count of one holds the download until the test counts it down.
     */
    CountDownLatch release = new CountDownLatch(0);

    @BeforeClass
    public static void phone() throws Exception {
        System.setProperty("user.home", HOME.getAbsolutePath());
        final PrintStream out = System.out;
        // Every byte goes to the real console and also into OUT, where the SMS stub's "SMS to"
        // lines can be checked.
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                out.write(b);
                OUT.write(b);
            }
        }, true));
        // Binding port 0 makes the system pick a free port; the socket is closed again so
        // HttpServer can bind that port in each test.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        // Since ".*" stops at the end of the line, only the Download-URL value changes and the
        // rest of the JAD stays as built.
        jad = read(new File("target/CKWSearch.jad"))
                .replaceAll("Download-URL: .*", "Download-URL: http://127.0.0.1:" + port + "/fif.xml");
    }

    @Before
    public void writeJadAndEmptyMemoryCard() throws Exception {
        // Rewritten every test because one test blanks the SMS number in this file.
        Files.write(JAD.toPath(), jad.getBytes(StandardCharsets.ISO_8859_1));
        File card = SAVED.getParentFile().getParentFile();
        // File.delete removes only empty directories, so the order runs innermost first: the
        // "card" folder a test may create inside SAVED, then SAVED, then the FIF folder.
        new File(SAVED, "card").delete();
        SAVED.delete();
        SAVED.getParentFile().delete();
        card.mkdirs();
    }

    @After
    public void stopServer() {
        // Only some tests start a server, and the field is cleared so a later test starts with
        // none.
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/fif.xml", exchange -> {
            try {
                // Blocks the server thread until the test releases it; with the default latch this
                // returns at once.
                release.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            byte[] body = served.getBytes(StandardCharsets.ISO_8859_1);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    static void startPhone() {
        // Starts CKWSearch with the file-system implementation enabled and its properties taken
        // from the rewritten JAD.
        Headless.main(new String[] {"--impl", "org.microemu.cldc.file.FileSystem", "--appclassloader", "system",
            "CKWSearch", "--propertiesjad", JAD.getPath()});
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
    }

    /** The screen as text: its title, each item (a menu as "label: a, b"), then its soft keys. */
    static String screen() {
        DisplayAccess display = display();
        // Before a MIDlet is shown the display can be null; alerts, a missing screen and the
        // launcher come back as String.valueOf text, so waiting for menu text keeps polling.
        Displayable shown = display == null ? null : display.getCurrent();
        if (!(shown instanceof Form)) {
            return String.valueOf(shown);
        }
        Form form = (Form) shown;
        StringBuilder text = new StringBuilder(form.getTitle());
        for (int i = 0; i < form.size(); i++) {
            Item item = form.get(i);
            text.append('\n');
            if (item instanceof ChoiceGroup) {
                ChoiceGroup menu = (ChoiceGroup) item;
                text.append(menu.getLabel()).append(':');
                for (int j = 0; j < menu.size(); j++) {
                    // Example: a group labelled "Option" holding Weather and Market gives "Option:
                    // Weather, Market".
                    text.append(j == 0 ? " " : ", ").append(menu.getString(j));
                }
            } else {
                // Other items are taken to be StringItems; trimming keeps trailing spaces out of
                // the exact comparisons.
                text.append(((StringItem) item).getText().trim());
            }
        }
        text.append("\nkeys:");
        for (Object key : display.getCurrentUI().getCommandsUI()) {
            text.append(' ').append(((CommandUI) key).getCommand().getLabel());
        }
        return text.toString();
    }

    /** Polls for up to ten seconds until the condition holds. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        // At most 100 checks 100 ms apart; on timeout it returns quietly and the caller's
        // assertion reports the failure.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
    }

    static String waitFor(String expected) throws InterruptedException {
        until(() -> screen().contains(expected));
        // Read again after polling so the failure message shows the screen as it ended.
        String text = screen();
        assertTrue("screen:\n" + text + "\nlacks: " + expected, text.contains(expected));
        return text;
    }

    /** Selects the option with this text in the menu shown, then presses the soft key. */
    static void press(String option, String key) {
        Displayable form = display().getCurrent();
        // A null option skips selection and only the key is pressed; a matching entry is selected
        // in every menu on the form.
        for (int i = 0; option != null && i < ((Form) form).size(); i++) {
            Item item = ((Form) form).get(i);
            for (int j = 0; item instanceof ChoiceGroup && j < ((ChoiceGroup) item).size(); j++) {
                if (((ChoiceGroup) item).getString(j).equals(option)) {
                    ((ChoiceGroup) item).setSelectedIndex(j, true);
                }
            }
        }
        for (Object shown : display().getCurrentUI().getCommandsUI()) {
            Command command = ((CommandUI) shown).getCommand();
            if (command.getLabel().equals(key)) {
                // The command goes to the form captured before selection, as if the user pressed
                // that soft key.
                display().commandAction(command, form);
                return;
            }
        }
        throw new AssertionError("no soft key " + key + " on\n" + screen());
    }

    static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The top menu that every start, Restart and Send should return to with the stubbed keywords.
     */
    static final String FIRST_MENU = "Select An Option\nOption: Weather, Market\nkeys: Get Keywords Next Restart Exit";

    @Test
    public void firstStartDownloadsSavesAndShowsFirstMenu() throws Exception {
        release = new CountDownLatch(1);
        startServer();
        startPhone();
        assertTrue(waitFor("Please Wait").contains("running for the first time"));
        // Releases the held response only after the Please Wait screen was checked.
        release.countDown();
        assertEquals(FIRST_MENU, waitFor("Option:"));
        assertEquals(KEYWORDS, read(SAVED));
    }

    /** A later start with the server stopped: the saved file is read and the first menu shows. */
    static void startWithTheSavedKeywords() throws Exception {
        // Recreates the FIF folder that the per-test cleanup removed before writing the saved
        // file.
        SAVED.getParentFile().mkdirs();
        Files.write(SAVED.toPath(), KEYWORDS.getBytes(StandardCharsets.ISO_8859_1));
        startPhone();
        assertEquals(FIRST_MENU, waitFor("Option:"));
    }

    @Test
    public void laterStartReadsTheSavedFileWithTheServerStopped() throws Exception {
        startWithTheSavedKeywords();
    }

    @Test
    public void nextWalksTheColumnsToTheEndOfTheSearch() throws Exception {
        startWithTheSavedKeywords();
        press("Market", "Next");
        assertEquals("Select An Option\nOption 2: Maize, Beans\n> Market\nkeys: Next Restart Exit", waitFor("Option 2"));
        // The phone pausing and resuming the MIDlet leaves the search where it was.
        MIDletAccess midlet = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
        midlet.pauseApp();
        midlet.startApp();
        // The screen text does not change on resume, so a fixed pause stands in for a wait before
        // pressing.
        Thread.sleep(500);
        press("Maize", "Next");
        // "Market Maize" ends at column 2, so only the longer keyword's option is left.
        assertTrue(waitFor("Option 3").startsWith("Select An Option\nOption 3: Price\n> Market\n> Maize"));
        press("Price", "Next");
        waitFor("Option 4: Nairobi");
        press("Nairobi", "Next");
        assertEquals("Select An Option\nOption 4: Nairobi\n> Market\n> Maize\n> Price\n> Nairobi\n"
                + "You have reached the end of your search.\nPress Send to access the requested information by SMS\n"
                + "keys: Restart Send Exit", waitFor("end of your search"));
    }

    @Test
    public void sendDeliversTheKeyAndShowsTheFirstMenuAgain() throws Exception {
        startWithTheSavedKeywords();
        press("Weather", "Next");
        press("Mombasa", "Next");
        waitFor("end of your search");
        press(null, "Send");
        // Waits for the SMS stub's line on standard output before asserting its exact address and
        // text.
        until(() -> OUT.toString().contains("SMS to "));
        assertTrue(OUT.toString().contains("SMS to sms://5550100:0: Mombasa\n"));
        assertEquals(FIRST_MENU, waitFor("Option:"));
    }

    @Test
    public void aFailedSendIsShown() throws Exception {
        // With the number blank the address has no digits, so the stub's pattern rejects it and
        // send throws, which should surface as an Error alert.
        Files.write(JAD.toPath(), jad.replace("SMS-Number: 5550100", "SMS-Number: ").getBytes(StandardCharsets.ISO_8859_1));
        startWithTheSavedKeywords();
        press("Weather", "Next");
        press("Mombasa", "Next");
        waitFor("end of your search");
        press(null, "Send");
        until(() -> display().getCurrent() instanceof Alert && ((Alert) display().getCurrent()).getTitle().equals("Error"));
        assertEquals("SMS not sent: java.io.IOException: No phone number in sms://:0",
                ((Alert) display().getCurrent()).getString());
    }

    @Test
    public void restartFromALaterColumnShowsTheFirstMenu() throws Exception {
        startWithTheSavedKeywords();
        press("Weather", "Next");
        press("Nairobi", "Next");
        waitFor("Option 3: Today, Week");
        press(null, "Restart");
        assertEquals(FIRST_MENU, waitFor("Option:"));
        press("Market", "Next");
        assertTrue(waitFor("Option 2").startsWith("Select An Option\nOption 2: Maize, Beans\n> Market\n"));
    }

    @Test
    public void firstStartWithNoServerFailsThenGetKeywordsDownloads() throws Exception {
        // No server is started here, so the first-run download cannot connect.
        startPhone();
        assertEquals("Select An Option\nConnection failed, try again and if it persists. Try again later\n"
                + "keys: Get Keywords Exit", waitFor("Connection failed"));
        // Started after the failure so that Get Keywords retries against a live server.
        startServer();
        assertEquals(FIRST_MENU, getKeywords());
        assertEquals(KEYWORDS, read(SAVED));
    }

    @Test
    public void exitEndsTheMIDletAndShowsTheLauncher() throws Exception {
        startWithTheSavedKeywords();
        press(null, "Exit");
        // Exiting hands the display back to the emulator's launcher, so the current MIDlet becomes
        // the Launcher.
        until(() -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
    }

    /** Presses Get Keywords and waits for the form that the download thread builds after it. */
    static String getKeywords() throws InterruptedException {
        // The rebuilt form can show the same text as the old one, so the wait first needs a
        // different Displayable instance.
        Displayable before = display().getCurrent();
        press(null, "Get Keywords");
        until(() -> display().getCurrent() != before);
        return waitFor("Option:");
    }

    @Test
    public void getKeywordsRebuildsAMenuThatCanBeBrowsed() throws Exception {
        startWithTheSavedKeywords();
        // With the server stopped, the saved keywords come back.
        assertEquals(FIRST_MENU, getKeywords());
        press("Weather", "Next");
        assertTrue(waitFor("Option 2").startsWith("Select An Option\nOption 2: Nairobi, Mombasa\n> Weather\n"));
        press(null, "Restart");
        waitFor("Option:");
        served = OTHER_KEYWORDS;
        startServer();
        // The new first words replace the top menu and the download is written over the saved
        // file.
        assertEquals(FIRST_MENU.replace("Weather, Market", "Traffic, News"), getKeywords());
        assertEquals(OTHER_KEYWORDS, read(SAVED));
        press("Traffic", "Next");
        waitFor("Option 2: Thika, Mombasa");
        // The memory card cannot take the file: the downloaded keywords are shown, and only they.
        press(null, "Restart");
        waitFor("Option:");
        // A directory with a child now sits where the file goes, so saving fails; the menu must
        // still show the KEYWORDS just downloaded, and the next test's cleanup removes the
        // directory.
        SAVED.delete();
        new File(SAVED, "card").mkdirs();
        served = KEYWORDS;
        assertEquals(FIRST_MENU, getKeywords());
    }
}
