// Stand-in for the Siemens phone API com.siemens.mp.io.Connection: an SMS sent to "SMS:number:port"
// reaches the listeners of the connections open on that port in this program.
package com.siemens.mp.io;

import java.util.Vector;

public class Connection {
    private static final Vector open = new Vector();
    private final String url;
    private ConnectionListener listener;

    public Connection(String url) {
        this.url = url;
    }

    public void setListener(ConnectionListener listener) {
        this.listener = listener;
        open.removeElement(this);
        if (listener != null) {
            open.addElement(this);
        }
    }

    public void send(byte[] data) {
        System.out.println("SMS: " + data.length + " bytes to " + url);
        for (int i = 0; i < open.size(); i++) {
            Connection c = (Connection) open.elementAt(i);
            if (c.url.startsWith("SMS:") && port(c.url).equals(port(url))) {
                c.listener.receiveData(data);
            }
        }
    }

    private static String port(String url) {
        return url.substring(url.lastIndexOf(':') + 1);
    }
}
