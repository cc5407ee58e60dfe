/*
 * Turns image bytes into recognized text through the HciCloud OCR SDK, with Recognize as the entry
 * point. Recognize initializes the engine with a data directory built from Contracts.path and
 * caller_id, and may load a local template. It then runs Recog, and for some capkeys also
 * AdvanceRecog, before unloading the template and releasing the engine, so every session opens
 * between init and release. Recog and AdvanceRecog each start their own session, set the image
 * buffer, recognize, and stop the session on each path that follows a successful start. Each
 * Recognize call rewrites the static fields string and pathData. Bitmap2Bytes produces PNG bytes
 * that callers can pass as mPicData.
 */
package com.yf.ocr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.sinovoice.hcicloudsdk.api.HciCloudSys;
import com.sinovoice.hcicloudsdk.api.ocr.HciCloudOcr;
import com.sinovoice.hcicloudsdk.common.Session;
import com.sinovoice.hcicloudsdk.common.ocr.OcrConfig;
import com.sinovoice.hcicloudsdk.common.ocr.OcrInitParam;
import com.sinovoice.hcicloudsdk.common.ocr.OcrRecogDeskewResult;
import com.sinovoice.hcicloudsdk.common.ocr.OcrRecogLayoutAnalysisResult;
import com.sinovoice.hcicloudsdk.common.ocr.OcrRecogNode;
import com.sinovoice.hcicloudsdk.common.ocr.OcrRecogRegion;
import com.sinovoice.hcicloudsdk.common.ocr.OcrRecogResult;
import com.sinovoice.hcicloudsdk.common.ocr.OcrTemplateId;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;

/**
 * Summary:
 * 文字识别的辅助类
 */
public class HciCloudFuncHelper {
    // log flag
    private final static String TAG = HciCloudFuncHelper.class.getSimpleName();
    /**
     * Holds the last result returned by Recognize and is shared by all calls.
     */
    private static String string;
    /**
     * Indexed directly by OcrRecogRegion type values in outPutRecogResult, so only values 0 to 4
     * map to a name; any other value throws ArrayIndexOutOfBoundsException.
     */
    private static final String mRegionType[] = {"HORZ", "VERT", "TABLE", "GRAPH", "AUTOTEXT"};
    /**
     * Indexed by node type 0 to 4 in outPutRecogResult, matching the page, region, cell, line and
     * char branches there.
     */
    private static final String mNodeType[] = {"PAGE", "RGN ", "CELL", "LINE", "CHAR"};
    /**
     * outPutRecogResult indexes this array with the same getRegionType value it uses for
     * mRegionType.
     */
    private static final String mLangType[] = {"default", "zh-cn", "zh-hk", "zh-tw", "english"};

    /**
     * Each Recognize call sets this to Contracts.path plus caller_id plus the separator; for
     * example, caller_id "vlc" gives Contracts.path + "vlc/" on Android.
     */
    static String pathData = null;

    /**
     * 高级识别：先矫正、版面分析，再识别
     *
     * @param capkey   能力参数，表示要具有的能力，详见授权文件
     * @param Config   识别配置项，如需配置更多参数，请参考API文档
     * @param mPicData 要识别的原始图片
     * @return 识别结果文本，识别失败返回 "error"，其他错误返回 null
     */

    public static String AdvanceRecog(String capkey, OcrConfig Config, byte[] mPicData) {

        // A null image only logs, with "null" concatenated into the message, and falls through to
        // return null without opening a session.
        if (mPicData == null) {
            ShowMessage("Open image file" + mPicData + "error!");
        } else {

            // 默认参数
            OcrConfig sessionConfig = new OcrConfig();
            // The session config carries only capKey; the caller's Config is applied later, at
            // hciOcrRecog.
            sessionConfig.addParam("capKey", capkey);
            ShowMessage("HciCloudOcr hciOcrSessionStart config: " + sessionConfig.getStringConfig());
            Session session = new Session();
            // 启动识别
            int ret = HciCloudOcr.hciOcrSessionStart(sessionConfig.getStringConfig(), session);
            // A nonzero code means failure, and no stop call follows because no session was
            // started.
            if (ret != 0) {
                ShowMessage("hciOcrSessionStart error:" + HciCloudSys.hciGetErrorInfo(ret));
            } else {
                ShowMessage("hciOcrSessionStart Success");
                // 设置图片
                ret = HciCloudOcr.hciOcrSetImageBuffer(session, mPicData);
                if (ret != 0) {
                    ShowMessage("hciOcrSetImageBuffer error:" + HciCloudSys.hciGetErrorInfo(ret));
                    // 结束识别，调用 OcrSessionStop() 方法
                    HciCloudOcr.hciOcrSessionStop(session);
                } else {
                    ShowMessage("hciOcrSetImageBuffer Success");
                    //矫正
                    OcrRecogDeskewResult ocrDeskewResult = new OcrRecogDeskewResult();

                    // A null config lets deskew use the SDK's defaults; deskew and layout analysis
                    // both run on the buffer set just above.
                    ret = HciCloudOcr.hciOcrDeskew(session, null, ocrDeskewResult);
                    if (ret != 0) {
                        ShowMessage("hciOcrDeskew error:" + HciCloudSys.hciGetErrorInfo(ret));
                        // 结束识别，调用 OcrSessionStop() 方法
                        HciCloudOcr.hciOcrSessionStop(session);
                    } else {
                        ShowMessage("hciOcrDeskew success");
                        // 分析
                        ShowMessage("analysis start...");
                        OcrRecogLayoutAnalysisResult ocrLayoutResult = new OcrRecogLayoutAnalysisResult();
                        // Fills ocrLayoutResult with the regions that the recognition step below
                        // reads.
                        ret = HciCloudOcr.hciOcrLayoutAnalysis(session, null, ocrLayoutResult);
                        if (ret != 0) {
                            ShowMessage("hciOcrLayoutAnalysis error:" + HciCloudSys.hciGetErrorInfo(ret));
                            // 结束识别，调用 OcrSessionStop() 方法
                            HciCloudOcr.hciOcrSessionStop(session);
                        } else {
                            ShowMessage("hciOcrLayoutAnalysis Success");
                            // 识别
                            ShowMessage("recog start...");
                            // The regions found by layout analysis limit hciOcrRecog to those
                            // areas. Recog passes null here instead and recognizes the whole
                            // image.
                            ArrayList<OcrRecogRegion> ocrlayoutResultList = ocrLayoutResult.getRecogRegionList();

                            // 用来获取识别结果
                            OcrRecogResult recogResult = new OcrRecogResult();

                            ShowMessage("HciCloudOcr hciOcrRecog config: " + Config.getStringConfig());
                            // Runs with the caller's config on the layout regions, so text outside
                            // those regions is not recognized.
                            ret = HciCloudOcr.hciOcrRecog(session, Config.getStringConfig(), ocrlayoutResultList, recogResult);
                            if (ret != 0) {
                                ShowMessage("hciOcrRecog error:" + HciCloudSys.hciGetErrorInfo(ret));
                                // 结束识别，调用 OcrSessionStop() 方法
                                HciCloudOcr.hciOcrSessionStop(session);
                                // Returns "error", unlike the null returned for failures before
                                // this step, so callers can tell a recognition failure from a
                                // setup failure.
                                return "error";
                            } else {
                                ShowMessage("hciOcrRecog success");
                                ShowMessage("RecogResult: ");
                                // Appending "" makes a null result text log as "null" instead of
                                // being passed to Log.e as null.
                                Log.e("nodeType", recogResult.getResultText() + "");
                                System.out.println("打印了吗");
                                ShowMessage(recogResult.getResultText());
                                System.out.println(recogResult.getResultText().toString() );
                                System.out.println("为什么不打印呢");
                                // 结束识别，调用 OcrSessionStop() 方法
                                HciCloudOcr.hciOcrSessionStop(session);
                                ShowMessage("hciOcrSessionStop");
                                // The session is stopped first; the text is then read from the
                                // recogResult object filled by hciOcrRecog.
                                return recogResult.getResultText();
                            }
                        }
                    }
                }
            }
        }
        // Reached when the image is null or when session start, image set, deskew or layout
        // analysis fails.
        return null;
    }

    /**
     * 直接识别整张图片
     *
     * @param capkey   能力参数，表示要具有的能力，详见授权文件
     * @param Config   识别配置项，如需配置更多参数，请参考API文档
     * @param mPicData 要识别的原始图片
     * @return 识别结果文本，识别失败返回 "error"，其他错误返回 null
     */
    public static String Recog(String capkey, OcrConfig Config, byte[] mPicData) {
        // Follows the same session steps as AdvanceRecog but skips deskew and layout analysis.
        ShowMessage(".....Recog...");
        if (mPicData == null) {

            ShowMessage("Open image file " + mPicData + "error!");
        } else {

            OcrConfig sessionConfig = new OcrConfig();
            sessionConfig.addParam("capKey", capkey);
            ShowMessage("HciCloudOcr hciOcrSessionStart config: " + sessionConfig.getStringConfig());
            Session session = new Session();
            // 启动识别
            int ret = HciCloudOcr.hciOcrSessionStart(sessionConfig.getStringConfig(), session);
            if (ret != 0) {
                ShowMessage("hciOcrSessionStart error:" + HciCloudSys.hciGetErrorInfo(ret));
            } else {
                ShowMessage("hciOcrSessionStart Success");

                // 设置图片
                ret = HciCloudOcr.hciOcrSetImageBuffer(session, mPicData);
                if (ret != 0) {
                    ShowMessage("hciOcrSetImageBuffer error:" + HciCloudSys.hciGetErrorInfo(ret));
                    HciCloudOcr.hciOcrSessionStop(session);
                } else {
                    ShowMessage("hciOcrSetImageBuffer Success");
                    OcrRecogResult recogResult = new OcrRecogResult();

                    ShowMessage("HciCloudOcr hciOcrRecog config: " + Config.getStringConfig());
                    // A null region list makes hciOcrRecog cover the whole image.
                    ret = HciCloudOcr.hciOcrRecog(session, Config.getStringConfig(), null, recogResult);
                    if (ret != 0) {
                        // Unlike AdvanceRecog, this message includes the raw error code as well as
                        // its text.
                        ShowMessage("hciOcrRecog error:" + "errCode=" + ret + ", " + HciCloudSys.hciGetErrorInfo(ret));
                        HciCloudOcr.hciOcrSessionStop(session);
                        ShowMessage("hciOcrSessionStop");
                        return "error";
                    } else {
                        ShowMessage("hciOcrRecog success");
                        System.out.println("is this?");
                        System.out.println(recogResult.getResultText());
                        Log.e("xxxxxxx", recogResult.getResultText());
                        // Dumps the node tree while the session is still open, before
                        // hciOcrSessionStop.
                        outPutRecogResult(recogResult);
                        System.out.println("yes! it is");
                        // 结束识别，调用 OcrSessionStop() 方法
                        HciCloudOcr.hciOcrSessionStop(session);
                        ShowMessage("hciOcrSessionStop");

                        return recogResult.getResultText();
                    }
                }
            }
        }
        // Reached when the image is null or when session start or image set fails; both cases
        // return null rather than "error".
        return null;
    }


    /**
     * 打印识别结果
     *
     * @param recogResult 识别结果
     */
    private static void outPutRecogResult(OcrRecogResult recogResult) {
        // Walks the flat node list that hciOcrRecog placed in recogResult; a null list only logs a
        // message.
        ArrayList<OcrRecogNode> list = recogResult.getNodeList();
        if (list == null) {
            ShowMessage("OcrRecogNodeList is null.");
        } else {
            System.out.println("===========================");
            // 根据节点遍历识别结果树
            for (int i = 0; i < list.size(); ++i) {
                OcrRecogNode node = list.get(i);
                int nodeType = node.getNodeType();
                // The node type indexes mNodeType directly, so a type above 4 throws here before
                // any branch runs.
                Log.i(TAG, mNodeType[nodeType] + ": ");

                // 节点类型：0 页，1 区域，2 单元格，3 行，4 字符
                if (nodeType == 0) {
                    // A page node logs its width by height and the deskew angle the SDK reports.
                    ShowMessage("(" + node.getPageNode().getWidth() + " x " + node.getPageNode().getHeight() + ") Skew: " + node.getPageNode().getDeskewAngle());
                } else if (1 == nodeType) {
                    // Region nodes log their type name and rectangle in left, top, right, bottom
                    // order.
                    Log.i(TAG, mRegionType[node.getRegionNode().getRegionType()]);
                    ShowMessage(" (" + node.getRegionNode().getRegionRect().left + ", " +
                            node.getRegionNode().getRegionRect().top + ", " +
                            node.getRegionNode().getRegionRect().right + ", " +
                            node.getRegionNode().getRegionRect().bottom + ")");
                    ShowMessage(" Lang: " + mLangType[node.getRegionNode().getRegionType()]);

                } else if (2 == nodeType) {
                    ShowMessage("(" + node.getCellNode().getCellRect().left + ", " + node.getCellNode().getCellRect().top + ", " + node.getCellNode().getCellRect().right + ", " + node.getCellNode().getCellRect().bottom + ")");

                } else if (3 == nodeType) {
                    // A line node logs its baseline, line size and average char size as x by y.
                    ShowMessage("baseline: " + node.getLineNode().getBaseLine() + " height:" + node.getLineNode().getLineSize() + " avgCharSize: " + node.getLineNode().getXChar() + " x " + node.getLineNode().getYChar());

                } else if (4 == nodeType) {
                    // An accepted char logs a space and a rejected one logs "*", before the char
                    // itself.
                    Log.i(TAG, (node.getCharNode().isAccept() ? " " : "*"));
                    if (node.getCharNode().getChar() != null) {
                        Log.i(TAG, node.getCharNode().getChar());
                    }

                    ShowMessage("[");
                    // Reads at most the first five candidates of every char node.
                    for (int j = 0; j < 5 && j < node.getCharNode().getCandidateWords().size(); j++) {
                        // Each candidate is cast to String, so the list must hold only strings at
                        // these indexes.
                        Log.i(TAG, (String) node.getCharNode().getCandidateWords().get(j));
                    }

                    ShowMessage("]");
                    // The char rectangle is printed in left, top, bottom, right order, unlike the
                    // region and cell rectangles.
                    ShowMessage(" (" + node.getCharNode().getImageRect().left + ", " + node.getCharNode().getImageRect().top + ", " + node.getCharNode().getImageRect().bottom + ", " + node.getCharNode().getImageRect().right + ")");

                    if (node.getCharNode().getSpaceBefore() != 0) {
                        // Any nonzero leading space is logged as an int, with its fraction dropped
                        // by the cast.
                        ShowMessage("LeadingSpace: " + (int) node.getCharNode().getSpaceBefore());
                    }

                }

                // An empty message separates nodes in the log.
                ShowMessage("");
            }
        }
    }

    /**
     * 调用的入口
     *
     * @param context   上下文
     * @param capkey    能力参数，表示要具有的能力，详见授权文件
     * @param mPicData  要识别的原始图片
     * @param caller_id 识别类型，同时是数据目录名，"vlc" 时加载行驶证模板
     * @param id_type   模板页索引
     * @return 识别结果文本，初始化或加载模板失败返回 null
     */
    public static String Recognize(Context context, String capkey, byte[] mPicData, String caller_id, int id_type) {

        // caller_id picks the data subdirectory, and the template branch below reads its template
        // file from the same directory.
        pathData = Contracts.path + caller_id + File.separator;
        System.out.println("pathData=" + pathData);
        // init ocr
        OcrInitParam ocrInitParam = new OcrInitParam();
        ocrInitParam.addParam("dataPath", pathData);
        ocrInitParam.addParam("initCapKeys", capkey);
        ShowMessage("hciOcrInit config :" + ocrInitParam.getStringConfig());

        // Init has to succeed before any session; on failure nothing is loaded yet, so the method
        // returns null without a release call.
        int initResult = HciCloudOcr.hciOcrInit(ocrInitParam.getStringConfig());
        if (initResult != 0) {
            ShowMessage("hciOcrInit error:" + HciCloudSys.hciGetErrorInfo(initResult));
            return null;
        } else {
            ShowMessage("hciOcrInit Success");
        }
        OcrConfig config = new OcrConfig();
        OcrTemplateId templateId = new OcrTemplateId();

        // Plain substring checks pick the mode: a capkey containing "template" and "local" loads
        // an offline template, "template" without "local" asks for the idcard property, and any
        // other capkey leaves config empty.
        if (capkey.contains("template")) {
            // 访问离线证件识别
            if (capkey.contains("local")) {
                ShowMessage(pathData);
                OcrConfig tplConfig = new OcrConfig();
                int ret;
                // caller_id must not be null here, since equals is called on it; "vlc" picks the
                // VLC template file and any other id picks the IDCard one.
                if (!caller_id.equals("vlc")) {
                    ShowMessage("!type.equals(\"vlc\")");
                    ret = HciCloudOcr.hciOcrLoadTemplate(tplConfig.getStringConfig(), pathData + "iRead_IDCard_encode.xml", templateId);
                } else {
                    ShowMessage("type.equals(\"vlc\")");
                    ret = HciCloudOcr.hciOcrLoadTemplate(tplConfig.getStringConfig(), pathData + "iRead_VLC_encode.xml", templateId);
                    ShowMessage(pathData + "iRead_VLC_encode.xml");
                }
                // On a load failure the engine is released and null is returned, so no recognition
                // runs.
                if (ret != 0) {
                    ShowMessage("hciOcrLoadTemplate error:" + HciCloudSys.hciGetErrorInfo(ret));
                    // 释放资源，调用 HciCloudOcr.hciOcrRelease() 方法
                    HciCloudOcr.hciOcrRelease();
                    return null;
                }
                ShowMessage("hciOcrLoadTemplate Success");
                // The loaded template is passed by its id string, with template index 0 and a page
                // index taken from id_type; for example, id_type 1 gives templatePageIndex "1".
                config.addParam("templateId", templateId.toString());
                config.addParam("templateIndex", "0");
                // 第几页模板
                config.addParam("templatePageIndex", id_type + "");
            } else {
                config.addParam("property", "idcard");
            }
        }
        //是否进行高级识别:
        string = Recog(capkey, config, mPicData);
        // Recog always runs first. For any capkey without "template", "bizcard" or "bankcard",
        // AdvanceRecog then runs on the same image and its return value replaces Recog's, so
        // Recog's text is only logged.
        if (!(capkey.contains("template") || capkey.contains("bizcard") || capkey.contains("bankcard")))
            string = AdvanceRecog(capkey, config, mPicData);

        // Unloads only when a template was loaded and the id is valid, so the idcard and plain
        // cases skip this step.
        if (templateId.isValid()) {
            HciCloudOcr.hciOcrUnloadTemplate(templateId);
        }

        // Release runs after both recognition passes, so each Recognize call fully pairs
        // hciOcrInit with hciOcrRelease once init has succeeded.
        HciCloudOcr.hciOcrRelease();
        ShowMessage("hciOcrRelease");

        // The result may be recognized text, "error" from a failed recognition step, or null from
        // an earlier failure.
        return string;
    }

    private static void ShowMessage(String message) {
        // Every trace in this class goes to Log.e under one fixed tag, whatever its severity.
        Log.e("messagemessage", message);
    }

    public static byte[] Bitmap2Bytes(String bmp) {
        // Returns null when the path cannot be decoded as an image, for example a missing file.
        Bitmap bm = BitmapFactory.decodeFile(bmp);
        if (bm == null) {
            return null;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Re-encodes as PNG whatever the source format was; the quality value 100 is ignored
        // because PNG is lossless.
        bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return baos.toByteArray();
    }


}
