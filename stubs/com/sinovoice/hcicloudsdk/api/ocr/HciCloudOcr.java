package com.sinovoice.hcicloudsdk.api.ocr;

import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.Base64;

import com.sinovoice.hcicloudsdk.api.HciCloudSys;
import com.sinovoice.hcicloudsdk.common.Session;
import com.sinovoice.hcicloudsdk.common.ocr.OcrRecogDeskewResult;
import com.sinovoice.hcicloudsdk.common.ocr.OcrRecogLayoutAnalysisResult;
import com.sinovoice.hcicloudsdk.common.ocr.OcrRecogNode;
import com.sinovoice.hcicloudsdk.common.ocr.OcrRecogRegion;
import com.sinovoice.hcicloudsdk.common.ocr.OcrRecogResult;
import com.sinovoice.hcicloudsdk.common.ocr.OcrTemplateId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the HCI cloud SDK's OCR part: template recognition of an ID card, which no served
 * package does. The engine needs the SDK initialised (HciCloudSys) before hciOcrInit, a started
 * session with an image, and for the ID card template (iRead_IDCard_encode.xml, pages 0 front
 * and 1 back) a loaded template. Recognition returns the card that the try has placed (placeCard)
 * for any picture Android can read, without reading the picture's content: a picture Android
 * can't read, or no card, fails. The result is the template's cells with their labels and values,
 * the portrait's place scaled to the picture, and the picture itself as Base64 in a CDATA section.
 */
public class HciCloudOcr {

	public static final int HCI_ERR_NONE = 0;
	public static final int HCI_ERR_OCR_NOT_INIT = 200;
	public static final int HCI_ERR_OCR_ALREADY_INIT = 201;
	public static final int HCI_ERR_SESSION_INVALID = 202;
	public static final int HCI_ERR_TEMPLATE_LOAD_FAILED = 203;
	public static final int HCI_ERR_OCR_RECOG_FAILED = 204;

	private static final String ID_CARD_TEMPLATE = "iRead_IDCard_encode.xml";
	private static final String[] FRONT = { "姓名", "性别", "民族", "出生日期", "地址", "身份证号码" };
	private static final String[] BACK = { "签发机关", "有效期限" };

	private static boolean initialised;
	private static int lastId;
	private static final Map<Integer, String> templates = new HashMap<Integer, String>();
	private static String[] card;

	/**
	 * Places an ID card in front of the camera: name, sex, nation, birth date, address, number,
	 * issuing office, validity. Null takes it away.
	 */
	public static synchronized void placeCard(String[] fields) {
		card = fields;
	}

	public static synchronized int hciOcrInit(String config) {
		if (!HciCloudSys.isInitialised()) {
			return HciCloudSys.HCI_ERR_SYS_NOT_INIT;
		}
		if (initialised) {
			return HCI_ERR_OCR_ALREADY_INIT;
		}
		initialised = true;
		return HCI_ERR_NONE;
	}

	public static synchronized int hciOcrRelease() {
		if (!initialised) {
			return HCI_ERR_OCR_NOT_INIT;
		}
		initialised = false;
		templates.clear();
		return HCI_ERR_NONE;
	}

	public static synchronized int hciOcrLoadTemplate(String config, String path, OcrTemplateId templateId) {
		if (!initialised) {
			return HCI_ERR_OCR_NOT_INIT;
		}
		if (!path.endsWith(ID_CARD_TEMPLATE)) {
			return HCI_ERR_TEMPLATE_LOAD_FAILED;
		}
		templates.put(++lastId, path);
		templateId.setTemplateId(lastId);
		return HCI_ERR_NONE;
	}

	public static synchronized int hciOcrUnloadTemplate(OcrTemplateId templateId) {
		if (templates.remove(templateId.getTemplateId()) == null) {
			return HCI_ERR_TEMPLATE_LOAD_FAILED;
		}
		templateId.setTemplateId(0);
		return HCI_ERR_NONE;
	}

	public static synchronized int hciOcrSessionStart(String config, Session session) {
		if (!initialised) {
			return HCI_ERR_OCR_NOT_INIT;
		}
		session.setId(++lastId);
		return HCI_ERR_NONE;
	}

	public static synchronized int hciOcrSessionStop(Session session) {
		if (session.getId() == 0) {
			return HCI_ERR_SESSION_INVALID;
		}
		session.setId(0);
		session.setImage(null);
		return HCI_ERR_NONE;
	}

	public static synchronized int hciOcrSetImageBuffer(Session session, byte[] image) {
		if (session.getId() == 0) {
			return HCI_ERR_SESSION_INVALID;
		}
		session.setImage(image);
		return HCI_ERR_NONE;
	}

	public static synchronized int hciOcrDeskew(Session session, String config, OcrRecogDeskewResult result) {
		return session.getImage() == null ? HCI_ERR_SESSION_INVALID : HCI_ERR_NONE;
	}

	public static synchronized int hciOcrLayoutAnalysis(Session session, String config, OcrRecogLayoutAnalysisResult result) {
		if (session.getImage() == null) {
			return HCI_ERR_SESSION_INVALID;
		}
		result.getRecogRegionList().add(new OcrRecogRegion());
		return HCI_ERR_NONE;
	}

	public static synchronized int hciOcrRecog(Session session, String config, ArrayList<OcrRecogRegion> regions,
			OcrRecogResult result) {
		byte[] image = session.getImage();
		if (image == null) {
			return HCI_ERR_SESSION_INVALID;
		}
		Map<String, String> settings = new HashMap<String, String>();
		for (String pair : config.split(",")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				settings.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		String template = settings.get("templateId");
		if (template == null || !templates.containsKey(Integer.valueOf(template))) {
			return HCI_ERR_OCR_RECOG_FAILED;
		}
		BitmapFactory.Options size = new BitmapFactory.Options();
		size.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(image, 0, image.length, size);
		if (card == null || size.outWidth <= 0) {
			return HCI_ERR_OCR_RECOG_FAILED;
		}
		boolean front = "0".equals(settings.get("templatePageIndex"));
		String[] labels = front ? FRONT : BACK;
		ArrayList<OcrRecogNode> nodes = new ArrayList<OcrRecogNode>();
		nodes.add(new OcrRecogNode(0, new OcrRecogNode.PageNode(size.outWidth, size.outHeight)));
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<document>\n");
		for (int i = 0; i < labels.length; i++) {
			String value = card[front ? i : FRONT.length + i];
			xml.append("<cell index=\"").append(i).append("\" name=\"").append(labels[i]).append("\">")
					.append("<result value=\"").append(escape(value)).append("\"/></cell>\n");
			nodes.add(new OcrRecogNode(2, new OcrRecogNode.CellNode(new Rect())));
		}
		if (front) {
			// the portrait's place on the card: the right third, from a tenth to four fifths down
			Rect portrait = new Rect(size.outWidth * 62 / 100, size.outHeight / 10, size.outWidth * 92 / 100,
					size.outHeight * 8 / 10);
			xml.append("<cell index=\"").append(FRONT.length).append("\" name=\"头像\"><result value=\"\" left=\"")
					.append(portrait.left).append("\" top=\"").append(portrait.top).append("\" right=\"")
					.append(portrait.right).append("\" bottom=\"").append(portrait.bottom).append("\"/></cell>\n");
			nodes.add(new OcrRecogNode(2, new OcrRecogNode.CellNode(portrait)));
		}
		xml.append("<image><![CDATA[").append(Base64.encodeToString(image, Base64.NO_WRAP)).append("]]></image>\n</document>");
		result.set(xml.toString(), nodes);
		return HCI_ERR_NONE;
	}

	private static String escape(String value) {
		return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
	}
}
