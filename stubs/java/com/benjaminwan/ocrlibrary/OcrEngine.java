/*
 * Stands in for RapidOCR's OcrEngine (com.benjaminwan.ocrlibrary), which no registry serves.
 * It has no text model, so detect finds no text: an empty result with the time it took. The
 * tuning setters have nothing to tune.
 */
package com.benjaminwan.ocrlibrary;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.Collections;

public class OcrEngine {

    public OcrEngine(Context context) {
    }

    public void setPadding(int padding) {
    }

    public void setBoxScoreThresh(float boxScoreThresh) {
    }

    public void setBoxThresh(float boxThresh) {
    }

    public void setUnClipRatio(float unClipRatio) {
    }

    public void setDoAngle(boolean doAngle) {
    }

    public void setMostAngle(boolean mostAngle) {
    }

    public OcrResult detect(Bitmap input, Bitmap output, int maxSideLen) {
        long start = System.nanoTime();
        return new OcrResult("", Collections.emptyList(), (System.nanoTime() - start) / 1e6);
    }
}
