package com.zalrafen.driviantasks;

/**
 * Boolean that can be changed after it is handed over, e.g. by Utils.hideViewTimer once the view
 * is hidden.
 */
public class BooleanObject {

    private boolean value;

    public BooleanObject(boolean value) {
        this.value = value;
    }

    /**
     * Every holder of this instance sees the change, which a plain boolean passed by value would
     * not give.
     */
    public void setValue(boolean value) {
        this.value = value;
    }
}
