/*
 * Plain data holder whose string fields start empty and whose int starts at zero, so none is null.
 */
package com.elvovo;

class News {
    String note = "";
    String des = "";
    String smalldes = "";
    String kind = "";
    String d1 = "";
    String d2 = "";
    String d3 = "";
    String d4 = "";
    String d5 = "";
    String d6 = "";
    String d7 = "";
    String d8 = "";
    String d9 = "";
    int kindex = 0;
}
