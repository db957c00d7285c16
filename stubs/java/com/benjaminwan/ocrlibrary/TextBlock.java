/*
 * Stands in for RapidOCR's TextBlock (com.benjaminwan.ocrlibrary), which no registry serves: one
 * recognised text box and its score.
 */
package com.benjaminwan.ocrlibrary;

public class TextBlock {

    private final float boxScore;

    public TextBlock(float boxScore) {
        this.boxScore = boxScore;
    }

    public float getBoxScore() {
        return boxScore;
    }
}
