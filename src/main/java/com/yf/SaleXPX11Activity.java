package com.yf;

import com.yf.ocr.BaseActivity;

/**
 * The sales screen that the index, login, "my" and WeChat pages open.
 */
public class SaleXPX11Activity extends BaseActivity {
}
