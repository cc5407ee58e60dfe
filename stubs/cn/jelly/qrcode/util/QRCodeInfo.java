package cn.jelly.qrcode.util;

/** Stand-in for the printer SDK's QR code helper; the app's screens only hold one. */
public class QRCodeInfo {
}
