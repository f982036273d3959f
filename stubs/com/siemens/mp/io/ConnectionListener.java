// Stand-in for the Siemens phone API com.siemens.mp.io.ConnectionListener.
package com.siemens.mp.io;

public interface ConnectionListener {
    void receiveData(byte[] data);
}
