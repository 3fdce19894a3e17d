/*
 * Callback that delivers the list of objects once restoring finishes.
 */
package com.eldarex.alofokeplay.utilities;

import java.util.ArrayList;

public interface EldaRexInstanceEventListener {
    void OnRestoreComplete(ArrayList<Object> objectArray);
}
