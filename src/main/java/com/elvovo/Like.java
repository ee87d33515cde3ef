/*
 * Holds one liked product's index in good_index.
 */
package com.elvovo;

class Like {
    int good_index=0;
}
