/*
 * Holds a single good index, defaulting to 0.
 */
package com.elvovo;

class Bookmark {
    int good_index = 0;
}
