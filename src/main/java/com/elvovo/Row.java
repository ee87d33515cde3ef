/*
 * Data for one RowAdapter line; the callback fields are final and fixed at empty, null and false.
 */
package com.elvovo;

import android.graphics.Bitmap;
import android.view.View;

class Row {
    String name = "";
    String value = "";
    String des = "";

    final String callback_label = "";
    final View.OnClickListener callback_listener = null;
    Bitmap icon = null;
    int kindex = 0;
    final boolean button_second = false;

}
