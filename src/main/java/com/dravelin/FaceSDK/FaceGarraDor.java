package com.dravelin.FaceSDK;

import com.dravelin.facedetectv1small.GarraDor;

/**
 * 用于提供活体检测的服务
 */
public class FaceGarraDor {

    public static final String[] noteInfos_CN = new String[]{"请靠近", "请远离", "检测通过",
            "检测未通过", "检测失败", "没有找到人脸", "没有找到眼睛", "请点头", "请保证仅一人使用",
            "请摇头","请看屏幕"};
    public static final String[] noteInfos_EN = new String[]{"move closer", "move farther",
            "live", "not live", "failure", "no face", "no eye", "wait...", "not single face",
            "Shake Head", "Open/Close Mouth"};

    private static boolean isSoLoaded = false;
    private static boolean isInited = false;

    /**
     * 动作数目
     */
    public final static int THID_METHOD_NUM = 5;

    /**
     * 注视拓展
     */
    public final static int THID_METHOD_GAZE_EXTEND = 0;

    /**
     * 摇头
     */
    public final static int THID_METHOD_SHAKE = 1;

    /**
     * 点头
     */
    public final static int THID_METHOD_NOD = 2;

    /**
     * 左转头
     */
    public final static int THID_METHOD_LeftHead = 3;

    /**
     * 右转头
     */
    public final static int THID_METHOD_RightHead = 4;

    static {
        try {
            System.loadLibrary("FaceGarraDor");
            isSoLoaded = true;
            System.out.println("FaceGarraDor isSoLoaded = " + isSoLoaded);
        } catch (Throwable e) {
            isSoLoaded = false;
            e.printStackTrace();
        }
    }

    /**
     * 初始化SDK
     *
     * @param width  介质分辨率宽度
     * @param height 介质分辨率高度
     * @return 0:成功，非0：失败
     */
    public static int InitGarraDor(int width, int height) {
        // Defaults for the native init call; only slots 2 and 3 are touched here, and only when
        // the size is at least 320x240, so a smaller size keeps 640x480.
        int faceLiveParamInfo[] = {1, 120, 640, 480, 80, 60, 70, 6, 2, 5, 60, 100};
        int nRet = 0;

        if (width >= 320 && height >= 240) {
            faceLiveParamInfo[2] = width;
            faceLiveParamInfo[3] = height;
        }
        // The isInited check runs after the size is patched but before any native call, so a
        // second call returns 0 and the new width and height never reach the library.
        if (isInited) {
            return 0;
        }
        nRet = jniInitGarraDor(faceLiveParamInfo);
        if (nRet == 0) {
            isInited = true;
        }
        // This runs even when jniInitGarraDor fails, unlike THIDInitGarraDor, which starts 3D
        // work only on success.
        GarraDor.THIDStart3DWorking();
        return nRet;
    }

    private static synchronized native int jniInitGarraDor(int[] LiveParamInfo);

    /**
     * 反初始化SDK
     *
     * @return 0:成功，非0：失败
     */
    public static synchronized native int jniUninitGarraDor();

    /**
     * 处理数据
     *
     * @param ImageData 人脸数据
     * @param ReultData 处理结果
     * @return int
     */
    public static native int jniGarraDorProcess(byte[] ImageData, int[] ReultData);


    /**
     * 处理数据
     *
     * @param ImageData 人脸数据
     * @param ReultData 处理结果
     * @return int
     */
    public static int THIDGarraDorProcess(byte[] ImageData, int[] ReultData) {
        int nRet = 0;
        // Returns 18 without calling native code when the library did not load or no init has
        // succeeded; ReultData is left untouched then.
        if (!isSoLoaded || !isInited) {
            return 18;
        }
        nRet = jniGarraDorProcess(ImageData, ReultData);
        //中心SDK，复位活体3D处理状态，准备接收新的3D坐标
        GarraDor.THIDWeakUp3DWorking();
        return nRet;
    }

    /***
     * 初始化SDK,带算法过滤机制
     * @param nAlgType  检测类型
     * @param nMiniFace  最小人脸
     * @param LiveParamInfo 设置参数0，1：正常视频，2：快速，3：14帧/秒，4：低功耗，8：距离高度(cm，),9：距离左右(cm),10：超时相应时间（s）,
     *                      11：置信度阀值(接近0为正常视频, 70为红外， 98为口罩),0~100（1000）
     * @return 0:成功，非0：失败
     */
    public static int THIDInitGarraDor(int nAlgType, int nMiniFace, int[] LiveParamInfo) {
        int nRet = 0;
        int faceLiveParamInfo[] = {1, 120, 640, 480, 80, 60, 70, 6, 2, 5, 60, 100};

        // Returns 8 when the library failed to load; once init has succeeded, later calls return 0
        // and ignore all their arguments.
        if (!isSoLoaded) {
            return 8;
        }
        if (isInited) {
            return 0;
        }
        faceLiveParamInfo[0] = nAlgType;
        faceLiveParamInfo[1] = nMiniFace;
        // Caller values overwrite from slot 2 onward, so LiveParamInfo[0] lands in slot 2. The
        // buffer has 12 slots, so more than 10 entries make arraycopy throw
        // IndexOutOfBoundsException; fewer keep the remaining defaults.
        if (LiveParamInfo != null) {
            System.arraycopy(LiveParamInfo, 0, faceLiveParamInfo, 2, LiveParamInfo.length);
        }
        nRet = jniInitGarraDor(faceLiveParamInfo);
        if (nRet == 0) {
            isInited = true;
            //中心SDK，控制活体3D处理状态，启动3D停留
            GarraDor.THIDStart3DWorking();
        }
        return nRet;
    }

    /***
     * 反初始化SDK
     * @return 0:成功，非0：失败
     */
    public static int THIDUninitGarraDor() {
        int nRet = 0;
        if (!isSoLoaded) {
            return 8;
        }
        //中心SDK，控制活体3D处理状态，启动3D停留
        GarraDor.THIDStart3DWorking();
        nRet = jniUninitGarraDor();
        if (nRet == 0) {
            isInited = false;
        }
        return nRet;
    }

    /**
     * 初始化一个通道
     *
     * @param nChannelID 通道ID：0～15
     * @param pLiveParam 参数微调
     * @return 0：成功，非0：错误码
     */
    public static synchronized native int THIDInitGarraDorChannel(int nChannelID, int[] pLiveParam);

    /**
     * 反初始化一个通道
     *
     * @param nChannelID 通道ID：0～15
     * @return 0：成功，非0：错误码
     */
    public static synchronized native int THIDUninitGarraDorChannel(int nChannelID);

    /**
     * 设置参数，设置后立即生效
     *
     * @param nChannelID 通道ID：0～15
     * @param pLiveParam 参数微调
     * @return 0：成功，非0：错误码
     */
    public synchronized native int THIDSetLiveParam(int nChannelID, int[] pLiveParam);

    /**
     * 获取参数
     *
     * @param nChannelID 通道ID：0～15
     * @param pLiveParam 参数微调
     * @return 0：成功，非0：错误码
     */
    public synchronized native int THIDGetLiveParam(int nChannelID, int[] pLiveParam);


    /**
     * 设置动作方法
     *
     * @param nChannelID    通道ID：0～15
     * @param pActionMethod 设置的方法
     * @param nActionMethod 方法长度
     * @return 0：成功，非0：错误码
     */
    public static synchronized native int THIDSetMethod(int nChannelID, int[] pActionMethod, int nActionMethod);

    /**
     * 设置下一个目标
     *
     * @param nChannelID    通道ID：0～15
     * @param pObjPositionX X坐标，范围[-10000, 10000], 建议使用[-2000, 2000]
     * @param pObjPositionY Y坐标，范围[-10000, 10000], 建议使用[-2000, 2000]
     * @return 0：成功，非0：错误码
     */
    public static synchronized native int THIDSetNextObjPositionEx(int nChannelID, int pObjPositionX, int pObjPositionY);


    /**
     * @param source：输入数据
     * @param sourcelen ：输入数据长度
     * @param pubkey：公钥(使用时：TLB2_pub(512B)+'\0'+TLB3_pub(512B)+'\0')
     * @param outsource： 密文(sourcelen*2)
     * @return 实际生成密文大小。如果结果等于0，表示秘钥校验未通过，其余为秘钥校验通过。建议输入数据小于等于1024
     */
    public static synchronized native int EncData(byte[] source, int sourcelen, byte[] pubkey, byte[] outsource);


    /**
     * 获取产品特征信息（例如是否是加密锁设备等）
     *
     * @return 返回产品特征信息，错误时返回 null
     */
    public static String THIDGetHardwardInfo() {
        String hardwareinfo = null;
        int nRet = 0;
        if (!isSoLoaded) {
            return null;
        }
        try {
            // Fixed 100-byte buffer. ISO-8859-1 maps each byte to one char, and trim() strips the
            // padding when it is zeros or spaces.
            byte[] hdinfo = new byte[100];
            nRet = jniGetHardwardInfo(hdinfo);
            if (nRet == 0) {
                hardwareinfo = new String(hdinfo, "ISO-8859-1");
            }
        } catch (Throwable e) {
            return null;
        }
        return hardwareinfo == null ? null : hardwareinfo.trim();
    }

    public static synchronized native int jniGetHardwardInfo(byte[] msg);

    /**
     * SDK版本信息获取
     *
     * @param times 返回信息
     * @return 版本信息， Unicode编码
     */
    public static synchronized native String jniGetSDKVersionInfo(long[] times);

    /**
     * sdk版本信息
     *
     * @param times sdk 限制次数
     * @return sdk版本
     */
    public static String GetSDKVersionInfo(long[] times) {
        String versioninfo = null;
        if (!isSoLoaded) {
            return null;
        }
        try {
            versioninfo = jniGetSDKVersionInfo(times);
        } catch (Throwable e) {
            return null;
        }
        // A null from the native call throws NullPointerException here; it is outside the try, so
        // it is not turned into a null return.
        return versioninfo.trim();
    }


    /**
     * rbg转YUV
     *
     * @param RgbByteArray rgb数据
     * @param w            宽
     * @param h            高
     * @return byte[]
     */
    public static byte[] RGBtoYUV(byte[] RgbByteArray, int w, int h) {
        // Output is sized for 4:2:0 YUV, full-size Y plus quarter-size U and V, e.g. 640x480 gives
        // 460800 bytes. The native return code is dropped.
        byte[] ycbcr = new byte[w * h * 3 / 2];
        jniRGBtoYUV(RgbByteArray, ycbcr, w, h);
        return ycbcr;
    }

    //将RGB转换为YUV
    public static native int jniRGBtoYUV(byte[] RgbByteArray,
                                         byte[] ycbcr, int w, int h);


}
