package com.yf.ocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sinovoice.hcicloudsdk.api.HciCloudSys;
import com.sinovoice.hcicloudsdk.api.ocr.HciCloudOcr;
import com.yf.ocr.bean.IDBean;
import com.yf.ocr.bean.IDparser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

/** How recognition results are read, and how recognition fails. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OcrRulesTest {

	@After
	public void release() {
		HciCloudOcr.placeCard(null);
		HciCloudSys.hciRelease();
	}

	private static ByteArrayInputStream xml(String cells) {
		return new ByteArrayInputStream(("<doc>" + cells + "</doc>").getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void frontCellsAreReadByTheirLabels() throws Exception {
		IDBean front = IDparser.parserFront(xml("<cell i=\"0\" n=\"姓名\"><result v=\"王五\"/></cell>"
				+ "<cell i=\"1\" n=\"身份证号码\" extra=\"x\"><result v=\"skipped\"/></cell>"
				+ "<cell i=\"2\" n=\"出生日期\"><result v=\"1990\"/><result v=\"03\"/><result v=\"19900315\"/></cell>"
				+ "<cell i=\"3\" n=\"头像\"><result v=\"\" l=\"1\" t=\"2\" r=\"30\" b=\"40\"/></cell>"));
		assertEquals("王五", front.getName());
		assertNull(front.getId());
		assertEquals("19900315", front.getBri());
		assertEquals("1_2_30_40", front.getIcon());
		assertNull(front.getAddress());

		IDBean shortDate = IDparser.parserFront(xml("<cell i=\"0\" n=\"出生日期\"><result v=\"1990\"></result></cell>"
				+ "<cell i=\"1\" n=\"地址\"><result v=\"江苏省南京市鼓楼区\"/></cell>"));
		assertNull(shortDate.getBri());
		assertEquals("江苏省南京市鼓楼区", shortDate.getAddress());
	}

	@Test
	public void backCellsAreReadByTheirLabels() throws Exception {
		IDBean back = IDparser.parserBack(xml("<cell i=\"0\" n=\"有效期限\"><result v=\"2010.01.01-长期\"/></cell>"
				+ "<cell i=\"1\" n=\"姓名\"><result v=\"ignored\"/></cell>"));
		assertEquals("2010.01.01-长期", back.getTime());
		assertNull(back.getJiguan());
		assertNull(back.getName());
	}

	@Test
	public void recognitionFailsCleanly() {
		HciCloudSys.hciInit("", RuntimeEnvironment.getApplication());
		byte[] picture = IdCardOcrTest.cardPicture();
		String capkey = "ocr.local.template.v6";

		assertNull(HciCloudFuncHelper.Recognize(RuntimeEnvironment.getApplication(), capkey, picture, "vlc", 0));
		assertEquals("error", HciCloudFuncHelper.Recognize(RuntimeEnvironment.getApplication(), capkey, picture, "template", 0));
		HciCloudOcr.placeCard(IdCardOcrTest.CARD);
		assertEquals("error", HciCloudFuncHelper.Recognize(RuntimeEnvironment.getApplication(), capkey, new byte[] { 1, 2 }, "template", 0));

		String front = HciCloudFuncHelper.Recognize(RuntimeEnvironment.getApplication(), capkey, picture, "template", 0);
		assertTrue(front.contains("<![CDATA["));
	}
}
