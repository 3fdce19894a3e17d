/*
 * Callback through which an adapter reports an action, a reference and an identity.
 */
package com.eldarex.alofokeplay.utilities;

public interface EldaRexAdapterEventListener {
    void OnTriggerAction(String action, String reference, int identity);
}
