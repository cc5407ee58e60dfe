package com.sinovoice.hcicloudsdk.common.ocr;

/** Stand-in for the HCI cloud SDK: a region of the image for recognition. */
public class OcrRecogRegion {
}
