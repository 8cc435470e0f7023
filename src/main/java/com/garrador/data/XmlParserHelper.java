/*
 * Reads an XML settings file from the Android app's assets and copies the values of six recognised
 * elements into the static ValueUtils fields, then notifies the caller through a callback.
 * getConfigData opens the asset and passes the stream to xmlAnalysis, which walks it with an
 * XmlPull parser. The callback waits in a field between those two calls. All work runs
 * synchronously on the calling thread, and failures are printed rather than thrown. A missing file
 * or a bad value therefore shows up only as the callback not firing.
 */
package com.garrador.data;

import android.content.Context;
import android.util.Log;

import com.garrador.utils.LogUtil;
import com.garrador.utils.StringUtils;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Loads garrador_config.xml from the app's assets into the shared ValueUtils settings.
 */
public class XmlParserHelper {

    private static XmlParserHelper mXmlParserHelper;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static XmlParserHelper getInstance() {
        if (mXmlParserHelper == null) {
            mXmlParserHelper = new XmlParserHelper();
        }
        return mXmlParserHelper;
    }

    private XmlParserHelperCallback mXmlParserHelperCallback;

    public interface XmlParserHelperCallback {
        void onResult();
    }


    /**
     * 设置读取信息并同步 数据
     */
    public void getConfigData(Context context, XmlParserHelperCallback callback) {
        // Stored here because xmlAnalysis reads the callback from this field; a later call
        // replaces the callback from an earlier one.
        mXmlParserHelperCallback = callback;
        // assets资源管理器
        InputStream ins = null;
        try {
            // If the asset is missing, open throws IOException, which is printed. ins then stays
            // null, so nothing is parsed and the callback never runs.
            ins = context.getAssets().open("garrador_config.xml");
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (ins != null) {
            xmlAnalysis(ins);
            // Runs after xmlAnalysis returns. xmlAnalysis catches its own exceptions, so a parse
            // failure still reaches this close.
            try {
                ins.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private String TAG = XmlParserHelper.class.getSimpleName();

    /**
     * XML文件解析
     */
    private void xmlAnalysis(InputStream ins) {
        // This object exists only to reach the instance setters; every value it writes lands in
        // static fields shared by all ValueUtils users.
        ValueUtils bean = new ValueUtils();
        try {
            // 创建一个xml解析的工厂
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // 获得xml解析类的引用
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(ins, "UTF-8");
            // 获得事件的类型
            int eventType = parser.getEventType();

            // Moves one event at a time until END_DOCUMENT. Only START_TAG does any work; the
            // other events just lead to parser.next().
            while (XmlPullParser.END_DOCUMENT != eventType) {
                switch (eventType) {
                    // 文档开始
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    // 开始标签
                    case XmlPullParser.START_TAG:
                        String tag = parser.getName();
                        // The root element has no text of its own, so leaving the switch here
                        // keeps nextText from being called on it.
                        if (StringUtils.isStrEqual(tag, "config")) {
                            break;
                        }
                        if (StringUtils.isStrEqual(tag, "isRandomable")) {// isRandomable 是否随机
                            // parseBoolean gives true only for the text "true" in any letter case.
                            // "1", "yes" and empty text all give false.
                            Boolean isRandomable = Boolean.parseBoolean(parser
                                    .nextText());
                            bean.setRandomable(isRandomable);
                            LogUtil.i(TAG,  " -- 101 -- isRandomable = " + bean.isRandomable());
                            Log.i("aaaa",  " -- 101 -- isRandomable = " + bean.isRandomable());

                        }
                        if (StringUtils.isStrEqual(tag, "actions")) {// actions动作编号设置
                            bean.setActions(parser.nextText());
                            LogUtil.i(TAG," -- 105 -- actions = " + bean.getActions());
                            Log.i("aaaa"," -- 105 -- actions = " + bean.getActions());

                        }
                        if (StringUtils.isStrEqual(tag, "selectActionsNum")) {// selectActionsNum选包所需动作
                            // The raw text, including any surrounding whitespace, is stored
                            // unchanged.
                            bean.setSelectActionsNum(parser.nextText());
                            LogUtil.i(TAG," -- 258 -- selectActionsMode = " + bean.getSelectActionsNum());
                            Log.i("aaaa"," -- 258 -- selectActionsMode = " + bean.getSelectActionsNum());

                        }
                        if (StringUtils.isStrEqual(tag, "singleActionDectTime")) {// singleActionDectTime单个动作判断时间
                            // parseInt throws NumberFormatException on whitespace or non-digits,
                            // for example " 8 ". The outer catch then ends the whole parse: values
                            // set so far stay, and the callback is skipped.
                            bean.setSingleActionDectTime(Integer.parseInt(parser.nextText()));

                        }
                        if (StringUtils.isStrEqual(tag, "isWaterable")) {// isWaterable是否加水印
                            Boolean isWaterable = Boolean.parseBoolean(parser
                                    .nextText());
                            bean.setWaterable(isWaterable);
                            LogUtil.i(TAG," -- 157 -- isWaterable = " + bean.isWaterable());
                            Log.i("aaaa"," -- 157 -- isWaterable = " + bean.isWaterable());

                        }
                        if (StringUtils.isStrEqual(tag, "openSound")) {
                            // Uses the static setter directly. If an element appears more than
                            // once, its last value wins, as with the other elements.
                            ValueUtils.setOpenSound(Boolean.parseBoolean(parser.nextText()));
                            LogUtil.i(TAG," -- 158 -- openSound = " + bean.isOpenSound());
                            Log.i("aaaa"," -- 158 -- openSound = " + bean.isOpenSound());

                        }
                        break;
                    case XmlPullParser.TEXT:
                        break;
                    // 结束标签
                    case XmlPullParser.END_TAG:
                        break;
                    default:
                        break;
                }
                // After nextText the parser already sits on that element's END_TAG, so this call
                // moves past it.
                eventType = parser.next();
            }

            //同步数据
            if (mXmlParserHelperCallback!=null){
                mXmlParserHelperCallback.onResult();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
