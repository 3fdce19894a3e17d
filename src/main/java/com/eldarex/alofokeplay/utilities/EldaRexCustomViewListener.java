/*
 * Callback that passes on a click on a custom view.
 */
package com.eldarex.alofokeplay.utilities;

import android.view.View;

public interface EldaRexCustomViewListener {
    void OnClickListener(View v);
}
