/*
 * A plain holder for one school entry and its class count.
 */
package com.elvovo;

class School {
    String name = "";
    String des = "";
    int kindex = 0;
    int class_count = 0;
}
