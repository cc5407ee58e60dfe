package com.sinovoice.hcicloudsdk.common.ocr;

import java.util.ArrayList;

/** Stand-in for the HCI cloud SDK: a recognition's result text (XML) and its node tree. */
public class OcrRecogResult {

	private String resultText;
	private ArrayList<OcrRecogNode> nodes;

	public String getResultText() {
		return resultText;
	}

	public ArrayList<OcrRecogNode> getNodeList() {
		return nodes;
	}

	public void set(String text, ArrayList<OcrRecogNode> nodeList) {
		resultText = text;
		nodes = nodeList;
	}
}
