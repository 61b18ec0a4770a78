/*
 * A Swing window receives plain-text messages over TCP and shows the latest one. Selecting the
 * toggle button starts a background thread that listens on the port typed in the field. Each
 * connection is read line by line until a line holding only "." or the end of the stream, and the
 * text replaces the text area. The client then gets a one-line reply and is disconnected.
 * Deselecting the button calls shutDown, which closes the sockets and ends the thread's loop. The
 * local address is looked up once at startup, shown in the IP label, and reused in console
 * messages.
 */
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.WindowConstants;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * VAinfo.java - an unincrypted plaintext data reciever
 * 
 */
public class VAinfo extends JFrame {

    /** Creates new form VAinfo */
    public VAinfo() {
        // initComponents must run first, because initCode writes into labelIP, which is created
        // there.
        initComponents();
        initCode();
    }

    
    private void initComponents() {

        jScrollPane1 = new JScrollPane();
        taData = new JTextArea();
        labelIP = new JLabel();
        tfPort = new JTextField();
        btnToggle = new JToggleButton();
        labelPort = new JLabel();

        // Closing the window exits the JVM, which also ends any listener thread still running.
        setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        setResizable(false);

        taData.setColumns(20);
        taData.setRows(5);
        jScrollPane1.setViewportView(taData);

        labelIP.setText("IP:");

        tfPort.setColumns(4);
        tfPort.setText("12345");
        tfPort.setAutoscrolls(false);

        // The button text holds the port only as a string and is refreshed on each toggle, so
        // editing the field alone does not change it.
        btnToggle.setText("Listen for data on 12345");
        btnToggle.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                toggleHandler(evt);
            }
        });

        labelPort.setText("Port:");

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The text area spans the full width, with the button, port field and IP label in one row
        // below it.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(GroupLayout.TRAILING, jScrollPane1, GroupLayout.DEFAULT_SIZE, 427, Short.MAX_VALUE)
                    .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                        .add(btnToggle, GroupLayout.DEFAULT_SIZE, 211, Short.MAX_VALUE)
                        .add(18, 18, 18)
                        .add(labelPort)
                        .add(1, 1, 1)
                        .add(tfPort, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(labelIP, GroupLayout.PREFERRED_SIZE, 104, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        // The text area is fixed at 362 pixels high, and the bottom row is aligned on the text
        // baseline.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                .addContainerGap(20, Short.MAX_VALUE)
                .add(jScrollPane1, GroupLayout.PREFERRED_SIZE, 362, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(btnToggle)
                    .add(labelPort)
                    .add(tfPort, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(labelIP))
                .add(13, 13, 13))
        );

        // pack sizes the frame from these preferred sizes, and setResizable(false) keeps that
        // size.
        pack();
    }

    private void toggleHandler(ActionEvent evt) {
        if (btnToggle.isSelected()){
            // Text such as "12a" makes parseInt throw before any thread exists, so serverThread
            // and the button text stay unchanged.
            serverThread = new VAinfoServer(Integer.parseInt(tfPort.getText()));
            // start runs the blocking accept loop on its own thread, so the event-dispatch thread
            // keeps handling the window.
            serverThread.start();
            btnToggle.setText("Stop listening on " + tfPort.getText());
        }
        else {
            // Stop the thread started by the previous toggle
            if (serverThread != null) {
                // Closing the sockets from this thread makes the server thread's pending accept or
                // read throw, which ends its loop.
                serverThread.shutDown();
                serverThread = null;
            }
            // This uses the field's current text, so the shown port may differ from the one the
            // stopped thread used.
            btnToggle.setText("Listen for data on " + tfPort.getText());
        }
        
    }
    
    private void initCode(){
        //We'll get the IP and display in in our IP field
        InetAddress addr;
        try {
            // This fails before the window is shown, so an unresolvable host name exits with
            // status 1 and no window appears.
            addr = InetAddress.getLocalHost();
            String ipAddr = addr.getHostAddress();
            labelIP.setText("IP:  " + ipAddr);
        } catch (UnknownHostException e) {
            System.err.println("Couldn't get local IP.");
            System.exit(1);
        }
    }
    

    public static void main(String[] args) throws IOException {
        // The frame is built and shown on the event-dispatch thread.
        EventQueue.invokeLater(new Runnable() {

            public void run() {
                new VAinfo().setVisible(true);
            }
        });
    }
    // Variables declaration - do not modify
    private JToggleButton btnToggle;
    private JScrollPane jScrollPane1;
    private JLabel labelIP;
    private JLabel labelPort;
    private JTextArea taData;
    private JTextField tfPort;
    // End of variables declaration

    private VAinfoServer serverThread;

    private class VAinfoServer extends Thread {

        protected ServerSocket listener;
        /**
         * server holds only the most recent accepted connection, and that is the one shutDown
         * closes.
         */
        protected Socket server;
        int port;

        VAinfoServer(int port) {
            this.port = port;
        }

        /**
         * The open connection is closed first, then the listening socket, so no further accept can
         * succeed.
         */
        public void shutDown() {


            if (server != null) {
                try {
                    server.close();
                } catch (IOException ioe) {
                    System.out.println("IOException on server close: " + ioe);
                    ioe.printStackTrace();
                }

            }

            if (listener != null) {
                try {
                    listener.close();
                } catch (IOException ioe) {
                    System.out.println("IOException on listener close: " + ioe);
                    ioe.printStackTrace();
                }
            }

            // labelIP's text already starts with "IP:  ", so the message repeats that prefix
            // before the address.
            System.out.println("Stopped listening on " + labelIP.getText() + ":" + port);

        }

        public void run() {

            try {
                // Create the listening socket...
                listener = new ServerSocket(port);
                System.out.println("Started listening on " + labelIP.getText() + ":" + port);
                // Clients are served one at a time, and the next accept waits until the current
                // connection is finished.
                while (true) {
                    // Get a connection from a client
                    server = listener.accept();
                    String input = "";
                    String line;

                    try {
                        DataInputStream in = new DataInputStream(server.getInputStream());
                        PrintStream out = new PrintStream(server.getOutputStream());

                        // For example, a client sending "a", "b", ".", "c" yields "a\nb\n", and
                        // "c" is never read.
                        while ((line = in.readLine()) != null) {
                            if (line.equals(".")) {
                                break;
                            } else {
                                input += line + "\n";
                            }
                        }

                        // Each connection replaces the earlier text, so only the latest message
                        // stays visible.
                        taData.setText(input);
                        System.out.println("Recieved Data :" + input);
                        // The reply is sent only after reading stops, then the connection is
                        // closed.
                        out.println("Got your data , thanks.");
                        server.close();

                    } catch (IOException ioe) {
                        // A failure on one connection is reported, and the loop goes on to accept
                        // the next client.
                        System.out.println("IOException on server: " + ioe);
                        ioe.printStackTrace();
                    }
                }
            } catch (IOException ioe) {
                // This is reached when the port cannot be bound, or when shutDown closes the
                // listener, and the thread then ends.
                System.out.println("IOException on listener: " + ioe);
                ioe.printStackTrace();
            }
        }
    }
}
