/*
 * Holds one basket entry's fields with package access, all defaulting to zero or an empty string.
 */
package com.elvovo;

class Basket {

    String cdate = "";
    String des = "";
    int school_index = 0;
    int school_num = 0;
    int status = 0;
    int good_index = 0;
    int price = 0;
    int kindex = 0;
    int code = 0;
    double dcount = 0;

}
