package com.sinovoice.hcicloudsdk.common.ocr;

import com.sinovoice.hcicloudsdk.common.InitParam;

/** Stand-in for the HCI cloud SDK: the OCR engine's init settings, as "key=value" pairs. */
public class OcrInitParam extends InitParam {
}
