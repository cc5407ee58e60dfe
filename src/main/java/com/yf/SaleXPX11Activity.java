package com.yf;

import com.yf.ocr.IDCardActivity;

/**
 * The sales screen that the index, login, "my" and WeChat pages open: it reads the customer's ID
 * card from a photo, as the camera screen treats it (its pictures come as "outphoto").
 */
public class SaleXPX11Activity extends IDCardActivity {
}
