/*
 * Stands in for RapidOCR's OcrResult (com.benjaminwan.ocrlibrary), which no registry serves: the
 * recognised text, its text blocks and the detection time in milliseconds.
 */
package com.benjaminwan.ocrlibrary;

import java.util.List;

public class OcrResult {

    private final String strRes;
    private final List<TextBlock> textBlocks;
    private final double detectTime;

    public OcrResult(String strRes, List<TextBlock> textBlocks, double detectTime) {
        this.strRes = strRes;
        this.textBlocks = textBlocks;
        this.detectTime = detectTime;
    }

    public String getStrRes() {
        return strRes;
    }

    public List<TextBlock> getTextBlocks() {
        return textBlocks;
    }

    public double getDetectTime() {
        return detectTime;
    }
}
