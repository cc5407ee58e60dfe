package com.sinovoice.hcicloudsdk.common.ocr;

import com.sinovoice.hcicloudsdk.common.InitParam;

/** Stand-in for the HCI cloud SDK: the settings of a recognition, as "key=value" pairs. */
public class OcrConfig extends InitParam {
}
