package com.talderia.fdmsys;

// request codes of the screens MainActivity starts
public enum ActivityJumpResult {
    /**
     * The request code is getValue, here 1, not the ordinal 0.
     */
    SoundOff(1);

    private final int value;

    ActivityJumpResult(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
