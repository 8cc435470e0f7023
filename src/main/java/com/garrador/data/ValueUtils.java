/*
 * Holds the liveness-check settings and results for the whole process in static fields, each read
 * and written through a getter and setter pair, plus a group of compile-time constant switches at
 * the end. Some accessors are static and others are instance methods, but the instance ones read
 * and write the same static fields. A throwaway `new ValueUtils()`, as the XML loader creates,
 * therefore changes the values every other caller sees. Defaults come from the field initializers
 * and stay until a setter runs. No method here resets them, and no setter checks its argument.
 */
package com.garrador.data;

public class ValueUtils {

	/**
	 * The static field has the same name as the accessor below it; setDebug qualifies it with the
	 * class name because its parameter shadows it.
	 */
	private static boolean isDebug = false;
	public static boolean isDebug() {
		return isDebug;
	}

	public static void setDebug(boolean isDebug) {
		ValueUtils.isDebug = isDebug;
	}
	/**
	 * Reads action_single, which is declared further down the class. A method may refer to a field
	 * declared later, so the order is legal.
	 */
	public static boolean isAction_single() {
		return action_single;
	}

	public static void setAction_single(boolean action_single) {
		ValueUtils.action_single = action_single;
	}

	// 是否需要新手引导
	private static boolean needGuide = true;

	/**
	 * Defaults to true, so the guide is on unless something calls the setter.
	 */
	public static boolean isNeedGuide() {
		return needGuide;
	}

	/**
	 * This instance method writes a static field, so calling it on any ValueUtils object changes
	 * the guide flag for every caller. There is no static way to set this flag.
	 */
	public void setNeedGuide(boolean isNeedGuide) {
		needGuide = isNeedGuide;
	}

	// 是否进行活体检测
	private static boolean needCheck = false;

	/**
	 * Defaults to false, unlike the guide flag above.
	 */
	public static boolean isNeedCheck() {
		return needCheck;
	}

	public void setNeedCheck(boolean isNeedCheck) {
		needCheck = isNeedCheck;
	}

	// 测活时间是否可设
	private static boolean isLiveTimeSettable = true;

	public static boolean isLiveTimeSettable() {
		return isLiveTimeSettable;
	}

	public void setLiveTimeSettable(boolean isLiveTimeSettable) {
		ValueUtils.isLiveTimeSettable = isLiveTimeSettable;
	}

	// 动作中途没人脸是否中断测活
	private static boolean isNoFaceInterrupted = true;

	public static boolean isNoFaceInterrupted() {
		return isNoFaceInterrupted;
	}

	public void setNoFaceInterrupted(boolean isNoFaceInterrupted) {
		ValueUtils.isNoFaceInterrupted = isNoFaceInterrupted;
	}

	// 动作中途多人是否中断测活
	private static boolean isMultiFaceInterrupted = true;

	public static boolean isMultiFaceInterrupted() {
		return isMultiFaceInterrupted;
	}

	public void setMultiFaceInterrupted(boolean isMultiFaceInterrupted) {
		ValueUtils.isMultiFaceInterrupted = isMultiFaceInterrupted;
	}

	// 动作是否可随机
	private static boolean isRandomable = true;

	public static boolean isRandomable() {
		return isRandomable;
	}

	public void setRandomable(boolean isRandomable) {
		ValueUtils.isRandomable = isRandomable;
	}

	// 动作编号设置
	private static String actions = "012";

	public static String getActions() {
		return actions;
	}

	/**
	 * Stores the text exactly as passed, for example the raw content of a config element. No check
	 * is made on which characters it holds.
	 */
	public void setActions(String actions) {
		ValueUtils.actions = actions;
	}

	// 动作编号 （选包所需动作，只要三个选项）
	//随机1,2个动作
	private static String selectActionsNum = "-1";

	/**
	 * Returned as the raw string, with no parsing here. The default "-1" is stored and handed back
	 * verbatim.
	 */
	public static String getSelectActionsNum() {
		return selectActionsNum;
	}

	public static void setSelectActionsNum(String selectActionsNum) {
		ValueUtils.selectActionsNum = selectActionsNum;
	}



	// 单个动作判断时间
	private static int singleActionDectTime = 8;

	/**
	 * No range check is made, so zero or negative times are stored unchanged.
	 */
	public static void setSingleActionDectTime(int singleActionDectTime) {
		ValueUtils.singleActionDectTime = singleActionDectTime;
	}

	public static int getSingleActionDectTime() {
		return singleActionDectTime;
	}

	/**
	 * This field is public, unlike the other mutable fields, so code can assign it directly as
	 * well as through setAction_single. It defaults to false.
	 */
	public static boolean action_single = false;
	// 回弹设置
	private static String types = "124";

	public static String getTypes() {
		return types;
	}

	public void setTypes(String types) {
		ValueUtils.types = types;
	}

	// 单个回弹的时间
	private static int curProcessMaxNum = 100;

	public static int getCurProcessMaxNum() {
		return curProcessMaxNum;
	}

	public void setCurProcessMaxNum(int curProcessMaxNum) {
		ValueUtils.curProcessMaxNum = curProcessMaxNum;
	}
	// 帧缩放系数/100
	private static int frameScale = 100;

	/**
	 * Defaults to 100. Under the hundredths convention in the comment above, that is a factor of
	 * 1.0, and 50 would be a factor of 0.5.
	 */
	public static int getFrameScale() {
		return frameScale;
	}

	public void setFrameScale(int frameScale) {
		ValueUtils.frameScale = frameScale;
	}

	// 头部主动运动范围 （单位：0.1度）
	private static int activeMovementScale = 100;

	/**
	 * In the 0.1-degree units noted above, the default of 100 is a range of 10 degrees.
	 */
	public static int getActiveMovementScale() {
		return activeMovementScale;
	}

	public void setActiveMovementScale(int activeMovementScale) {
		ValueUtils.activeMovementScale = activeMovementScale;
	}

	// 头部非主动运动范围 （单位：0.1度）
	private static int unActiveMovementScale = 120;

	/**
	 * The default of 120 is 12 degrees in the same units, wider than the active range above it.
	 */
	public static int getUnActiveMovementScale() {
		return unActiveMovementScale;
	}

	public void setUnActiveMovementScale(int unActiveMovementScale) {
		ValueUtils.unActiveMovementScale = unActiveMovementScale;
	}

	// FACING_FRONT单个动作允许执行时间
	private static int processMaxFrames = 60;

	public static int getProcessMaxFrames() {
		return processMaxFrames;
	}

	public void setProcessMaxFrames(int processMaxFrames) {
		ValueUtils.processMaxFrames = processMaxFrames;
	}
	// 两眼最大允许距离 像素数
	private static int maxEyeDis = 80;

	public static int getMaxEyeDis() {
		return maxEyeDis;
	}

	public void setMaxEyeDis(int maxEyeDis) {
		ValueUtils.maxEyeDis = maxEyeDis;
	}

	// FACING_DOWN时， 视线停留的最大点数
	private static int longestTimeForLook = 20;

	/**
	 * Unlike most getters here this is an instance method, so reading it needs an object, even
	 * though every object shares the value.
	 */
	public int getLongestTimeForLook() {
		return longestTimeForLook;
	}

	public void setLongestTimeForLook(int longestTimeForLook) {
		ValueUtils.longestTimeForLook = longestTimeForLook;
	}

	// 仿冒攻击无人脸帧数设定,当连续检测到这么多帧无人，则检测到无人脸仿冒攻击
	private static int noFaceNum = 10;

	public static int getNoFaceNum() {
		return noFaceNum;
	}

	public void setNoFaceNum(int noFaceNum) {
		ValueUtils.noFaceNum = noFaceNum;
	}

	// 仿冒攻击多人帧数设定,当连续检测到这么多帧多人，则检测到多人仿冒攻击
	private static int multiFaceNum = 3;

	public static int getMultiFaceNum() {
		return multiFaceNum;
	}

	public void setMultiFaceNum(int multiFaceNum) {
		ValueUtils.multiFaceNum = multiFaceNum;
	}

	// 测活时间
	private static int liveTimeCount = 20;

	public static int getLiveTimeCount() {
		return liveTimeCount;
	}

	public void setLiveTimeCount(int liveTimeCount) {
		ValueUtils.liveTimeCount = liveTimeCount;
	}

	// 是否加水印
	private static boolean isWaterable = false;

	public static boolean isWaterable() {
		return isWaterable;
	}

	public void setWaterable(boolean isWaterable) {
		ValueUtils.isWaterable = isWaterable;
	}

	// 水印标语
	private static String waterTitle = "内部专用";

	public static String getWaterTitle() {
		return waterTitle;
	}

	public void setWaterTitle(String waterTitle) {
		ValueUtils.waterTitle = waterTitle;
	}

	// 水印图标位置，0是左上角，1是右上角，2是居中，3是左下角，4是右下角
	private static String waterPositions = "4";

	/**
	 * Stored as a string rather than an int. Under the mapping in the comment above, the default
	 * "4" selects the bottom-right corner.
	 */
	public static String getWaterPositions() {
		return waterPositions;
	}

	public void setWaterPositions(String waterPositions) {
		ValueUtils.waterPositions = waterPositions;
	}

	// 是否画框
	private static boolean isAddRectable = true;
	public static boolean isAddRectable() {
		return isAddRectable;
	}

	public void setAddRectable(boolean isAddRectable) {
		ValueUtils.isAddRectable = isAddRectable;
	}

	// 缩略图
	private static boolean isSizeSetable = true;

	public boolean isSizeSetable() {
		return isSizeSetable;
	}

	public void setSizeSetable(boolean isSizeSetable) {
		// Assigning the static field through `this` compiles to the same static write; which
		// object it is called on makes no difference.
		this.isSizeSetable = isSizeSetable;
	}

	// 是否需要缩略图
	private static boolean isThumbSavable = false;

	public boolean isThumbSavable() {
		return isThumbSavable;
	}

	public void setThumbSavable(boolean isThumbSavable) {
		this.isThumbSavable = isThumbSavable;
	}

	// 是否需要剪裁图片
	private static boolean isCuttable = false;

	public static boolean isCuttable() {
		return isCuttable;
	}

	public void setCuttable(boolean isCuttable) {
		this.isCuttable = isCuttable;
	}

	// 是否需要存裁剪图到本地
	private static boolean isSaveSdcard = true;

	public static boolean isSaveSdcard() {
		return isSaveSdcard;
	}

	/**
	 * Static, unlike most setters in this class, so it can be called without an instance.
	 */
	public static void setSaveSdcard(boolean isSaveSdcard) {
		ValueUtils.isSaveSdcard = isSaveSdcard;
	}

	// 是否需要存敏感图到本地
	private static boolean isPgpSaveSdcard = true;

	public static boolean isPgpSaveSdcard() {
		return isPgpSaveSdcard;
	}

	public void setPgpSaveSdcard(boolean isPgpSaveSdcard) {
		this.isPgpSaveSdcard = isPgpSaveSdcard;
	}

	// 最大保存图像数量
	private static int maxImgNum = 5;

	public static int getMaxImgNum() {
		return maxImgNum;
	}

	public static void setMaxImgNum(int maxImgNum) {
		ValueUtils.maxImgNum = maxImgNum;
	}

	// 图像存储的间隔
	private static int intervalImgNum = 2;

	public static int getIntervalImgNum() {
		return intervalImgNum;
	}

	public void setIntervalImgNum(int intervalImgNum) {
		this.intervalImgNum = intervalImgNum;
	}

	// 最终选择图像数量
	private static int selectImgNum = 1;

	public int getSelectImgNum() {
		return selectImgNum;
	}

	public void setSelectImgNum(int selectImgNum) {
		ValueUtils.selectImgNum = selectImgNum;
	}

	// 证明图保存上限张数（按照质量降序）
	private static int savePicMax = 5;

	public static int getSavePicMax() {
		return savePicMax;
	}

	public void setSavePicMax(int savePicMax) {
		ValueUtils.savePicMax = savePicMax;
	}

	// 清晰度范围(控制图像质量)
	// 两眼距离
	private static int maxEyeDistance = 20;

	/**
	 * Both the max and min eye distance default to 20. The setters accept any pair, including a
	 * min above the max.
	 */
	public int getMaxEyeDistance() {
		return maxEyeDistance;
	}

	public void setMaxEyeDistance(int maxEyeDistance) {
		this.maxEyeDistance = maxEyeDistance;
	}

	private static int minEyeDistance = 20;

	public int getMinEyeDistance() {
		return minEyeDistance;
	}

	public void setMinEyeDistance(int minEyeDistance) {
		this.minEyeDistance = minEyeDistance;
	}

	// 照度
	private static int maxLight = 20;

	/**
	 * The light bounds, like the Euler-angle, mouth and fuzziness bounds below, start at 20 for
	 * both ends. Each end is set on its own.
	 */
	public int getMaxLight() {
		return maxLight;
	}

	public void setMaxLight(int maxLight) {
		this.maxLight = maxLight;
	}

	private static int minLight = 20;

	public int getMinLight() {
		return minLight;
	}

	public void setMinLight(int minLight) {
		this.minLight = minLight;
	}

	// 欧拉角
	private static int maxEulerAngle = 20;

	public int getMaxEulerAngle() {
		return maxEulerAngle;
	}

	public void setMaxEulerAngle(int maxEulerAngle) {
		this.maxEulerAngle = maxEulerAngle;
	}

	private static int minEulerAngle = 20;

	public int getMinEulerAngle() {
		return minEulerAngle;
	}

	public void setMinEulerAngle(int minEulerAngle) {
		this.minEulerAngle = minEulerAngle;
	}

	// 嘴部
	private static int maxMouthClose = 20;

	public int getMaxMouthClose() {
		return maxMouthClose;
	}

	public void setMaxMouthClose(int maxMouthClose) {
		this.maxMouthClose = maxMouthClose;
	}

	private static int minMouthClose = 20;

	public int getMinMouthClose() {
		return minMouthClose;
	}

	public void setMinMouthClose(int minMouthClose) {
		this.minMouthClose = minMouthClose;
	}

	// 清晰度
	private static int maxFuzzyDegree = 20;

	public int getMaxFuzzyDegree() {
		return maxFuzzyDegree;
	}

	public void setMaxFuzzyDegree(int maxFuzzyDegree) {
		this.maxFuzzyDegree = maxFuzzyDegree;
	}

	private static int minFuzzyDegree = 20;

	public int getMinFuzzyDegree() {
		return minFuzzyDegree;
	}

	public void setMinFuzzyDegree(int minFuzzyDegree) {
		this.minFuzzyDegree = minFuzzyDegree;
	}

	// 结果是否成功
	private static boolean isCheckSuccess = false;

	/**
	 * This result flag is shared like the settings: each later check overwrites the previous
	 * outcome, and it starts as false.
	 */
	public boolean isCheckSuccess() {
		return isCheckSuccess;
	}

	public void setCheckSuccess(boolean isCheckSuccess) {
		this.isCheckSuccess = isCheckSuccess;
	}

	/**
	 * This stays null until setIdNum is called. The same is true of name, the image arrays,
	 * reasonForFail, actionNumber and the version strings.
	 */
	private static String idNum;

	public String getIdNum() {
		return idNum;
	}

	public void setIdNum(String idNum) {
		this.idNum = idNum;
	}

	private static String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	// 结果图片的组，识别采用，测活一些。（加水印）
	private static byte[] imageArrForWater;

	public byte[] getImageArrForWater() {
		return imageArrForWater;
	}

	/**
	 * Keeps a reference to the caller's array rather than a copy, and the getter returns that same
	 * array. Later writes to it by either side show through.
	 */
	public void setImageArrForWater(byte[] imageArrForWater) {
		this.imageArrForWater = imageArrForWater;
	}

	// 结果图片的组(剪裁)
	private static byte[] imageArrForCut;

	public byte[] getImageArrForCut() {
		return imageArrForCut;
	}

	public void setImageArrForCut(byte[] imageArrForCut) {
		this.imageArrForCut = imageArrForCut;
	}

	// 结果图片的组(缩略)
	private static byte[] imageArrForThumb;

	public byte[] getImageArrForThumb() {
		return imageArrForThumb;
	}

	public void setImageArrForThumb(byte[] imageArrForThumb) {
		this.imageArrForThumb = imageArrForThumb;
	}

	// 失败的原因
	private static String reasonForFail;

	public String getReasonForFail() {
		return reasonForFail;
	}

	public void setReasonForFail(String reasonForFail) {
		this.reasonForFail = reasonForFail;
	}

	private static String actionNumber;

	/**
	 * Static, while the other result accessors around it are instance methods.
	 */
	public static String getActionNumber() {
		return actionNumber;
	}

	public static void setActionNumber(String actionNumber) {
		ValueUtils.actionNumber = actionNumber;
	}

	private static String version;

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	private static String versionForSdk;

	public String getVersionForSdk() {
		return versionForSdk;
	}

	public void setVersionForSdk(String versionForSdk) {
		this.versionForSdk = versionForSdk;
	}

	private static String dateForRelease;

	public String getDateForRelease() {
		return dateForRelease;
	}

	public void setDateForRelease(String dateForRelease) {
		this.dateForRelease = dateForRelease;
	}

	// 最大高光阈值
	private static float thresholdBrightMeanMax = 200.0f;

	/**
	 * The max defaults to 200.0 and the min to 30.0. Both setters accept any float, so nothing
	 * keeps the min below the max.
	 */
	public static float getThresholdBrightMeanMax() {
		return thresholdBrightMeanMax;
	}

	public static void setThresholdBrightMeanMax(float thresholdBrightMeanMax) {
		ValueUtils.thresholdBrightMeanMax = thresholdBrightMeanMax;
	}

	// 最小高光阈值
	private static float thresholdBrightMeanMin = 30.0f;

	public static float getThresholdBrightMeanMin() {
		return thresholdBrightMeanMin;
	}

	public static void setThresholdBrightMeanMin(float thresholdBrightMeanMin) {
		ValueUtils.thresholdBrightMeanMin = thresholdBrightMeanMin;
	}

	// 欠曝光帧的阈值
	private static float thresholdUnderExposure = 0.30f;

	public static float getThresholdUnderExposure() {
		return thresholdUnderExposure;
	}

	public static void setThresholdUnderExposure(float thresholdUnderExposure) {
		ValueUtils.thresholdUnderExposure = thresholdUnderExposure;
	}

	// 过曝光帧的阈值
	private static float thresholdOverExposure = 0.40f;

	public static float getThresholdOverExposure() {
		return thresholdOverExposure;
	}

	public static void setThresholdOverExposure(float thresholdOverExposure) {
		ValueUtils.thresholdOverExposure = thresholdOverExposure;
	}

	// 人脸数量密度的阈值
	private static int thresholdFacesNum = 5;

	public static int getThresholdFacesNum() {
		return thresholdFacesNum;
	}

	public static void setThresholdFacesNum(int thresholdFacesNum) {
		ValueUtils.thresholdFacesNum = thresholdFacesNum;
	}

	// 是否开启区分引起失败的原因
	private static boolean distinguishReason = false;

	/**
	 * There is no setter, so this stays at its false default for the life of the process.
	 */
	public static boolean isDistinguishReason() {
		return distinguishReason;
	}

	/**
	 * A compile-time constant: javac copies its value into each class that reads it, so changing
	 * it means recompiling those classes as well as this one.
	 */
	final public static boolean SOUND_BREAKABLE = false;

	final public static boolean OPEN_LOG = false;

	/**
	 * Mutable, unlike the final flags around it; XmlParserHelper sets it from the openSound
	 * element.
	 */
	private static boolean openSound = true;

	public static boolean isOpenSound() {
		return openSound;
	}

	public static void setOpenSound(boolean openSound) {
		ValueUtils.openSound = openSound;
	}
	/**
	 * These detection switches are final and true, so nothing can turn them off at run time. Like
	 * the constants above, they are inlined into callers when those callers are compiled.
	 */
	final public static boolean isCheckNoFace = true;

	final public static boolean isCheckMoreFace = true;

	final public static boolean isCheckBad3DStructure = true;

	final public static boolean isCheckBadColor = true;

	final public static boolean isCheckBadContinuity = true;

	final public static boolean isCheckBadMovement = true;
	final public static boolean is5ik = false;

}
