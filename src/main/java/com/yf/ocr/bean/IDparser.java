/*
 * Reads OCR result XML for either side of an identity card and copies selected values into a new
 * IDBean. Each parser walks the pull-parser events. On every "cell" start tag it compares the
 * cell's second attribute with a fixed label. It then steps to the next tag and, if that tag is
 * "result", stores the tag's first attribute in the matching bean field. Fields whose label never
 * appears keep IDBean's initial values.
 */
package com.yf.ocr.bean;

import android.util.Xml;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;

public class IDparser {

    public IDparser() {
        super();
    }

    /**
     * Handles the 有效期限 and 签发机关 cells; a new IDBean is returned even if neither is present, and
     * parser or stream exceptions propagate to the caller.
     */
    public static IDBean parserBack(InputStream xml) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(xml, "UTF-8");
        int eventType = parser.getEventType();
        IDBean IDBean = new IDBean();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:
                    if (parser.getName().equals("cell")) {

                        if (parser.getAttributeValue(1).equals("有效期限")) {
                            // nextTag skips whitespace to the next start or end tag, so a value is
                            // read only when a result element immediately follows the cell start
                            // tag.
                            parser.nextTag();
                            if (parser.getName().equals("result"))
                                IDBean.setTime(parser.getAttributeValue(0));
                        } else if (parser.getAttributeValue(1).equals("签发机关")) {
                            parser.nextTag();
                            if (parser.getName().equals("result"))
                                IDBean.setJiguan(parser.getAttributeValue(0));
                        }
                    }

                    break;
                case XmlPullParser.END_TAG:

                    break;

            }
            eventType = parser.next();
        }
        return IDBean;
    }

    public static IDBean parserFront(InputStream xml) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(xml, "UTF-8");
        // Declared once per call, so after one birth-date value is stored, any later 出生日期 cell
        // skips the search loop.
        boolean get = false;
        int eventType = parser.getEventType();
        IDBean IDBean = new IDBean();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:
                    if (parser.getName().equals("cell")) {
                        // Cells without exactly two attributes are ignored, so the
                        // getAttributeValue(1) calls below always have an index to read.
                        if (parser.getAttributeCount() != 2) break;
                        if (parser.getAttributeValue(1).equals("姓名")) {
                            parser.nextTag();
                            if (parser.getName().equals("result"))
                                IDBean.setName(parser.getAttributeValue(0));
                        } else if (parser.getAttributeValue(1).equals("身份证号码")) {
                            parser.nextTag();
                            if (parser.getName().equals("result"))
                                IDBean.setId(parser.getAttributeValue(0));
                        } else if (parser.getAttributeValue(1).equals("性别")) {
                            parser.nextTag();
                            if (parser.getName().equals("result"))
                                IDBean.setSex(parser.getAttributeValue(0));

                        } else if (parser.getAttributeValue(1).equals("民族")) {
                            parser.nextTag();
                            if (parser.getName().equals("result"))
                                IDBean.setNation(parser.getAttributeValue(0));

                        } else if (parser.getAttributeValue(1).equals("出生日期")) {

                            // skip results until one is long enough to hold a full date, within this cell
                            while (!get) {

                                // The search stops at this cell's closing tag, so results from
                                // later cells are never taken; a result such as "19900101" (8
                                // characters) is accepted, while "1990" is passed over.
                                parser.nextTag();
                                if (parser.getEventType() == XmlPullParser.END_TAG && parser.getName().equals("cell"))
                                    break;
                                if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("result"))
                                    if (parser.getAttributeValue(0).length() >= 8) {
                                        IDBean.setBri(parser.getAttributeValue(0));
                                        get = true;
                                    }
                            }
                            // After a successful search the parser still sits on that result, so
                            // the same value is stored again; if the loop ended at the cell end
                            // tag, the name is "cell" and nothing is written.
                            if (parser.getName().equals("result"))
                                IDBean.setBri(parser.getAttributeValue(0));

                        } else if (parser.getAttributeValue(1).equals("地址")) {
                            parser.nextTag();
                            if (parser.getName().equals("result"))
                                IDBean.setAddress(parser.getAttributeValue(0));

                        } else if (parser.getAttributeValue(1).equals("头像")) {
                            // Attributes 1 to 4 of the portrait result are joined with
                            // underscores, so 10, 20, 300, 400 becomes "10_20_300_400".
                            parser.nextTag();
                            if (parser.getName().equals("result"))
                                IDBean.setIcon(parser.getAttributeValue(1) + "_"
                                        + parser.getAttributeValue(2) + "_"
                                        + parser.getAttributeValue(3) + "_"
                                        + parser.getAttributeValue(4));
                        }

                    }
                    break;


                case XmlPullParser.END_TAG:
                    break;

            }
            eventType = parser.next();
        }
        return IDBean;
    }
}
