/*
 * A plain holder for one received message and its optional bitmaps.
 */
package com.elvovo;

import android.graphics.Bitmap;

class Message {
    String des = "";
    String cdate = "";
    String image = "";
    int kindex = 0;
    int status = 0;

    Bitmap icon = null;
    Bitmap bitmap = null;
}
