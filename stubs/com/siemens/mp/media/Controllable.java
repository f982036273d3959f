// Stand-in for the Siemens phone API com.siemens.mp.media.Controllable.
package com.siemens.mp.media;

public interface Controllable {
    Object getControl(String controlType);
}
