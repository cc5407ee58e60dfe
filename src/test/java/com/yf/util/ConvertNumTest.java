package com.yf.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ConvertNumTest {

	@Test
	public void amountsReadAsOnAReceipt() {
		assertEquals("壹元壹角", ConvertNum.NumToChinese(1.1));
		assertEquals("壹拾贰元整", ConvertNum.NumToChinese(12));
		assertEquals("壹佰元零伍分", ConvertNum.NumToChinese(100.05));
		assertEquals("叁元肆角伍分", ConvertNum.NumToChinese(3.45));
		assertEquals("伍角", ConvertNum.NumToChinese(0.5));
		assertEquals("捌分", ConvertNum.NumToChinese(0.08));
		assertEquals("壹仟零壹元整", ConvertNum.NumToChinese(1001));
		assertEquals("壹拾万零壹佰元整", ConvertNum.NumToChinese(100100));
		assertEquals("壹仟万零壹仟元整", ConvertNum.NumToChinese(10001000));
		assertEquals("壹亿零壹元整", ConvertNum.NumToChinese(100000001));
		assertEquals("贰万元整", ConvertNum.NumToChinese(20000));
		assertEquals("零元整", ConvertNum.NumToChinese(0));
	}
}
