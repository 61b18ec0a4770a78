/*
 * JUnit tests that open the VAinfo window on the Swing event thread, find its toggle button, port
 * field and text area by type, and act as a TCP client on localhost. Each test types a free port
 * into the field and clicks the toggle to start listening. The send helper then connects, writes
 * text, half-closes its output and reads one reply line, and areaText reads the area on the event
 * thread. closeWindow clicks the toggle off if it is still selected, then disposes the frame.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * VAinfoTest.java - drives the real window: its toggle button, port field
 * and text area, with a socket on localhost as the client.
 */
public class VAinfoTest {

    private VAinfo frame;
    private JToggleButton btnToggle;
    private JTextField tfPort;
    private JTextArea taData;
    private int port;

    @Before
    public void openWindow() throws Exception {
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                frame = new VAinfo();
                frame.setVisible(true);
            }
        });
        // find returns the first depth-first match, so each field holds the first component of
        // that type in the content pane.
        btnToggle = find(frame.getContentPane(), JToggleButton.class);
        tfPort = find(frame.getContentPane(), JTextField.class);
        taData = find(frame.getContentPane(), JTextArea.class);
        // Binding port 0 makes the system pick a free port, which is released at once so the
        // window can bind it.
        ServerSocket probe = new ServerSocket(0);
        port = probe.getLocalPort();
        probe.close();
    }

    @After
    public void closeWindow() throws Exception {
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                // A test that leaves the listener running gets it stopped here before the frame
                // goes away.
                if (btnToggle.isSelected()) {
                    btnToggle.doClick();
                }
                frame.dispose();
            }
        });
    }

    @Test
    public void windowOpensWithLocalAddressAndDefaultPort() throws Exception {
        JLabel labelIP = null;
        for (Component c : frame.getContentPane().getComponents()) {
            // The label is matched by its text prefix; if none matches, labelIP stays null and the
            // assertion below fails with a NullPointerException.
            if (c instanceof JLabel && ((JLabel) c).getText().startsWith("IP:")) {
                labelIP = (JLabel) c;
            }
        }
        assertEquals("IP:  " + InetAddress.getLocalHost().getHostAddress(), labelIP.getText());
        assertEquals("12345", tfPort.getText());
        assertEquals("Listen for data on 12345", btnToggle.getText());
    }

    @Test
    public void listensAndShowsEachClientsLines() throws Exception {
        clickWithPort();
        assertEquals("Stop listening on " + port, btnToggle.getText());

        // Only this first send retries, since the listener may not accept yet right after the
        // click.
        assertEquals("Got your data , thanks.", send("first\nsecond\n.\n", true));
        // The area holds only the current client's lines, without the lone "." line.
        assertEquals("first\nsecond\n", areaText());

        assertEquals("Got your data , thanks.", send("third\n.\n", false));
        assertEquals("third\n", areaText());

        // With no "." line, the shutdown of the client's output still ends the input, and a reply
        // still comes.
        assertEquals("Got your data , thanks.", send("fourth\nfifth\n", false));
        assertEquals("fourth\nfifth\n", areaText());
    }

    @Test
    public void secondClickStopsListening() throws Exception {
        clickWithPort();
        // Waiting for one reply proves the listener is up before it is stopped.
        send(".\n", true);
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                btnToggle.doClick();
            }
        });
        assertEquals("Listen for data on " + port, btnToggle.getText());
        // A connect racing the close can still reach the closing listener: retry, bounded
        for (int tries = 0; ; tries++) {
            try {
                new Socket("localhost", port).close();
            } catch (ConnectException expected) {
                break;
            }
            // Gives up after 21 connect attempts, about two seconds in all.
            if (tries == 20) {
                fail("port " + port + " still accepts connections");
            }
            Thread.sleep(100);
        }
    }

    private void clickWithPort() throws Exception {
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                tfPort.setText(String.valueOf(port));
                btnToggle.doClick();
            }
        });
    }

    /** Sends the text, shutting output when it ends, and returns the reply line. */
    private String send(String text, boolean retry) throws Exception {
        Socket client = null;
        for (int tries = 0; client == null; tries++) {
            try {
                client = new Socket("localhost", port);
            } catch (ConnectException e) {
                // Without retry the first refusal is thrown; with it, up to 51 attempts 100 ms
                // apart.
                if (!retry || tries == 50) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        // A missing reply fails the test after five seconds instead of hanging it.
        client.setSoTimeout(5000);
        PrintStream out = new PrintStream(client.getOutputStream());
        out.print(text);
        out.flush();
        // Half-closing sends end-of-stream to the server while keeping the input open for the
        // reply.
        client.shutdownOutput();
        String reply = new BufferedReader(new InputStreamReader(client.getInputStream())).readLine();
        client.close();
        return reply;
    }

    private String areaText() throws Exception {
        // A one-element array lets the anonymous Runnable hand back the text, and invokeAndWait
        // ensures it is set before the return.
        final String[] text = new String[1];
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                text[0] = taData.getText();
            }
        });
        return text[0];
    }

    /**
     * Searches nested containers recursively and returns null when no component of the type
     * exists.
     */
    private static <T> T find(Container parent, Class<T> type) {
        for (Component c : parent.getComponents()) {
            if (type.isInstance(c)) {
                return type.cast(c);
            }
            if (c instanceof Container) {
                T found = find((Container) c, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
