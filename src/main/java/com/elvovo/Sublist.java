/*
 * Holds a name, image string, kindex, sort_index and an optional icon bitmap.
 */
package com.elvovo;

import android.graphics.Bitmap;

class Sublist {
    String name = "";
    String image = "";
    int kindex = 0, sort_index = 0;
    Bitmap icon = null;
}
