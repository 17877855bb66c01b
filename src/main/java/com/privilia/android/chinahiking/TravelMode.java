/*
 * Numeric codes for each travel mode. ALL is 99, not 4, so getValue and ordinal() give different
 * numbers for it.
 */
package com.privilia.android.chinahiking;

/** All the mode of transportation.
 */
public enum TravelMode {
    NONE(0), WALKING(1), RIDING(2),	DRIVING(3),	ALL(99);
    private int value;
    TravelMode(int value){
        this.value = value;
    }
    public int getValue(){
        return this.value;
    }
}
