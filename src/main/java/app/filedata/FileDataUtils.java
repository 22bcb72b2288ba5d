/*
 * Holds app-wide device settings in static fields, copied from one FileData object, and answers
 * per-model lookups against them. loadFileData must run before the lookups; it refills the
 * scale-name whitelist and model list in place, so the final list objects other code holds keep
 * seeing current data. findModel and containsModel match on the internal model string, and
 * findModel builds a fallback model from the default fields when no stored entry matches.
 */
package app.filedata;

import android.text.TextUtils;

import com.qn.device.bean.FileData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileDataUtils {

	public static int serverType;
	public static String appId;// app唯一标识
	public static String packageNameArray;// 包名数组
	public static int connectOther;
	public static String defaultModel = "Scale";
	public static int defaultMethod = 4;
	public static long defaultIndexFlag = 7;
	public static int defaultAddedFlag = 0;
	public static long updateTimeStamp;
	public static int physiqueFlag = 0;
	public static String dockerSecretKey;

	// 设备指标配置数据
	public static final List<FileData.ModelsBean> models = new ArrayList<>();
	/**
	 * Read only through isEncryptResEnabled, where the value 1 means enabled and any other value
	 * means disabled.
	 */
	private static int encryptResFlag;
	
	// 允许连接的蓝牙名白名单
	public static final List<String> allowedScaleNames = new ArrayList<>();
	public static int followMethodFlag;

	public static void loadFileData(FileData fileData) {
		appId = fileData.getAppId();
		serverType = fileData.getServerType();
		packageNameArray = fileData.getPackageNameArray();
		connectOther = fileData.getConnectOther();
		defaultModel = fileData.getDefaultModel();
		defaultMethod = fileData.getDefaultMethod();
		defaultIndexFlag = fileData.getDefaultIndexFlag();
		defaultAddedFlag = fileData.getDefaultAddedFlag();
		updateTimeStamp = fileData.getUpdateTimeStamp();
		physiqueFlag = fileData.getPhysiqueFlag();
		dockerSecretKey = fileData.getDockerSecretKey();
		followMethodFlag = fileData.getFollowMethodFlag();
		encryptResFlag = fileData.getEncryptResFlag();

		try {
			// An empty or null name string clears the whitelist; otherwise the string is split on
			// commas, so "A,B" yields the entries "A" and "B", stored without trimming.
			if (TextUtils.isEmpty(fileData.getDefaultScaleName())) {
				QNLogger.info("QNFileDataUtils", "没有设置允许连接的蓝牙名");
				allowedScaleNames.clear();
			} else {
				String[] allowedScaleNameArray = fileData.getDefaultScaleName().split(",");
				QNLogger.info("QNFileDataUtils", "解析允许连接的蓝牙名：" + fileData.getDefaultScaleName());
				if (allowedScaleNameArray.length > 0) {
					allowedScaleNames.clear();
					Collections.addAll(allowedScaleNames, allowedScaleNameArray);
				}
			}
		} catch (Exception e) {
			// A failure here is only logged, and the model list below is still loaded.
			QNLogger.error("QNFileDataUtils", "解析允许连接的蓝牙名列表时报错！" + e);
		}

		// Cleared even when the new data has no models, after which findModel returns the default
		// model for every input.
		models.clear();
		if (fileData.getModels() != null && !fileData.getModels().isEmpty()) {
			models.addAll(fileData.getModels());
		}
	}

	public static boolean isPhysiqueEnabled() {
		return physiqueFlag == 1;
	}

	// 找不到对应型号时返回默认配置
	public static FileData.ModelsBean findModel(String internalModel) {
		FileData.ModelsBean result = null;

		for (FileData.ModelsBean model : models) {
			// The first stored entry with an equal internal model wins, in list order; a null
			// argument never matches.
			if (model.getInternalModel().equals(internalModel)) {
				QNLogger.info("QNFileDataUtils", "getTargetDeviceData--ddName:" + model.getModel() + "dd:" + model.getMethod() + "internalModel:"
						+ model.getInternalModel() + "bodyFlag:" + model.getBodyIndexFlag());
				result = model;
				break;
			}
		}

		if (result == null) {
			// A new object is built on each miss, so changing the returned model does not alter
			// the stored list or later defaults.
			result = createDefaultModel();
		}

		return result;
	}

	public static FileData.ModelsBean createDefaultModel() {
		FileData.ModelsBean model = new FileData.ModelsBean();
		model.setModel(defaultModel);
		model.setBodyIndexFlag(defaultIndexFlag);
		// The fixed internal model "0000" tells this fallback apart from stored entries.
		model.setInternalModel("0000");
		model.setMethod(defaultMethod);
		model.setAddedIndexFlag(defaultAddedFlag);
		return model;
	}

	public static boolean containsModel(String model) {
		boolean hasThisModel = false;
		QNLogger.info("now dataList length " + models.size());

		for (FileData.ModelsBean tmpModel : models) {
			if (tmpModel.getInternalModel().equals(model)) {
				QNLogger.info("QNFileDataUtils",
						"getTargetDeviceData--ddName:" + tmpModel.getModel() + "dd:" + tmpModel.getMethod() + "internalModel:"
								+ tmpModel.getInternalModel() + "bodyFlag:" + tmpModel.getBodyIndexFlag());
				hasThisModel = true;
				break;
			}
		}

		return hasThisModel;
	}

	public static boolean isEncryptResEnabled() {

		return encryptResFlag == 1;
	}
}
