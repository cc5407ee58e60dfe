package com.sinovoice.hcicloudsdk.common.ocr;

import java.util.ArrayList;

/** Stand-in for the HCI cloud SDK: the regions that layout analysis found. */
public class OcrRecogLayoutAnalysisResult {

	private final ArrayList<OcrRecogRegion> regions = new ArrayList<OcrRecogRegion>();

	public ArrayList<OcrRecogRegion> getRecogRegionList() {
		return regions;
	}
}
