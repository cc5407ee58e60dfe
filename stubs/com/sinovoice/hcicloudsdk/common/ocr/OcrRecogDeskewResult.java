package com.sinovoice.hcicloudsdk.common.ocr;

/** Stand-in for the HCI cloud SDK: the outcome of straightening the image (nothing to read). */
public class OcrRecogDeskewResult {
}
