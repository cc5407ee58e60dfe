package com.sinovoice.hcicloudsdk.common.ocr;

/** Stand-in for the HCI cloud SDK: the id of a loaded template, valid until it is unloaded. */
public class OcrTemplateId {

	private int id;

	public void setTemplateId(int id) {
		this.id = id;
	}

	public int getTemplateId() {
		return id;
	}

	public boolean isValid() {
		return id > 0;
	}

	@Override
	public String toString() {
		return String.valueOf(id);
	}
}
