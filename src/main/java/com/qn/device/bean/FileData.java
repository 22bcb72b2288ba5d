/*
 * Holds the licence settings as a mutable bean with one getter and setter per top-level field,
 * plus a nested ModelsBean for each licensed device model. The model list starts as an empty
 * ArrayList, and getModels hands out that same list, so changes made through it alter this object.
 * toString lists every top-level field except dockerSecretKey and prints each model through
 * ModelsBean.toString.
 */
package com.qn.device.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * Contents of the licence file, as read by {@code app.filedata.FileDataParser} and loaded by
 * {@code app.filedata.FileDataUtils.loadFileData}. A plain bean: a test or app may build one with
 * the setters.
 */
public class FileData {

    private String appId;
    /**
     * Defaults to 0 when never set, which by the getter's rule means the licence is refreshed from
     * the server.
     */
    private int serverType;
    /**
     * Starts null rather than empty until set.
     */
    private String packageNameArray;
    /**
     * Defaults to 0, which is not the value 1 that admits unlisted models.
     */
    private int connectOther;
    private String defaultModel;
    private int defaultMethod;
    /**
     * A long like ModelsBean.bodyIndexFlag, while defaultAddedFlag is an int like
     * ModelsBean.addedIndexFlag.
     */
    private long defaultIndexFlag;
    private int defaultAddedFlag;
    private long updateTimeStamp;
    private int physiqueFlag;
    /**
     * Has a getter and setter but is left out of toString.
     */
    private String dockerSecretKey;
    private int followMethodFlag;
    private int encryptResFlag;
    private String defaultScaleName;
    /**
     * Initialised here so a bean built with setters alone has an empty, not null, model list.
     */
    private List<ModelsBean> models = new ArrayList<>();

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /** 0 = the licence is refreshed from the server after init; anything else = offline only. */
    public int getServerType() {
        return serverType;
    }

    /**
     * No validation: under the getter's rule, any int other than 0 counts as offline only.
     */
    public void setServerType(int serverType) {
        this.serverType = serverType;
    }

    /** Allowed package names, comma-separated; empty = any package. */
    public String getPackageNameArray() {
        return packageNameArray;
    }

    public void setPackageNameArray(String packageNameArray) {
        this.packageNameArray = packageNameArray;
    }

    /** 1 = devices whose model is not in {@link #getModels()} may be used too. */
    public int getConnectOther() {
        return connectOther;
    }

    public void setConnectOther(int connectOther) {
        this.connectOther = connectOther;
    }

    public String getDefaultModel() {
        return defaultModel;
    }

    public void setDefaultModel(String defaultModel) {
        this.defaultModel = defaultModel;
    }

    public int getDefaultMethod() {
        return defaultMethod;
    }

    public void setDefaultMethod(int defaultMethod) {
        this.defaultMethod = defaultMethod;
    }

    public long getDefaultIndexFlag() {
        return defaultIndexFlag;
    }

    public void setDefaultIndexFlag(long defaultIndexFlag) {
        this.defaultIndexFlag = defaultIndexFlag;
    }

    public int getDefaultAddedFlag() {
        return defaultAddedFlag;
    }

    public void setDefaultAddedFlag(int defaultAddedFlag) {
        this.defaultAddedFlag = defaultAddedFlag;
    }

    public long getUpdateTimeStamp() {
        return updateTimeStamp;
    }

    public void setUpdateTimeStamp(long updateTimeStamp) {
        this.updateTimeStamp = updateTimeStamp;
    }

    public int getPhysiqueFlag() {
        return physiqueFlag;
    }

    public void setPhysiqueFlag(int physiqueFlag) {
        this.physiqueFlag = physiqueFlag;
    }

    public String getDockerSecretKey() {
        return dockerSecretKey;
    }

    public void setDockerSecretKey(String dockerSecretKey) {
        this.dockerSecretKey = dockerSecretKey;
    }

    public int getFollowMethodFlag() {
        return followMethodFlag;
    }

    public void setFollowMethodFlag(int followMethodFlag) {
        this.followMethodFlag = followMethodFlag;
    }

    public int getEncryptResFlag() {
        return encryptResFlag;
    }

    public void setEncryptResFlag(int encryptResFlag) {
        this.encryptResFlag = encryptResFlag;
    }

    /** Allowed Bluetooth names, comma-separated; empty = any name. */
    public String getDefaultScaleName() {
        return defaultScaleName;
    }

    public void setDefaultScaleName(String defaultScaleName) {
        this.defaultScaleName = defaultScaleName;
    }

    public List<ModelsBean> getModels() {
        return models;
    }

    /**
     * Replaces the reference without copying; passing null makes getModels return null from then
     * on.
     */
    public void setModels(List<ModelsBean> models) {
        this.models = models;
    }

    @Override
    public String toString() {
        // String fields are wrapped in single quotes, so a null appId prints as appId='null';
        // models uses List.toString, which calls ModelsBean.toString on each entry.
        return "FileData{appId='" + appId + "', serverType=" + serverType
                + ", packageNameArray='" + packageNameArray + "', connectOther=" + connectOther
                + ", defaultModel='" + defaultModel + "', defaultMethod=" + defaultMethod
                + ", defaultIndexFlag=" + defaultIndexFlag + ", defaultAddedFlag=" + defaultAddedFlag
                + ", updateTimeStamp=" + updateTimeStamp + ", physiqueFlag=" + physiqueFlag
                + ", followMethodFlag=" + followMethodFlag + ", encryptResFlag=" + encryptResFlag
                + ", defaultScaleName='" + defaultScaleName + "', models=" + models + '}';
    }

    /**
     * One licensed device model: its name, its internal model id (the 4 hex digits of the
     * advertisement), its algorithm ({@code method}) and the indicator bits it may show.
     */
    public static class ModelsBean {
        private String model;
        private String internalModel;
        private int method;
        /**
         * A long, so bits 0 to 63 cover indicator types 1 to 64; for example, 5 (bits 0 and 2)
         * enables types 1 and 3.
         */
        private long bodyIndexFlag;
        /**
         * Has a setter but no getter; within this class only toString reads it.
         */
        private int addedIndexFlag;

        public String getModel() {
            return model;
        }

        public void setModel(String model) {
            this.model = model;
        }

        public String getInternalModel() {
            return internalModel;
        }

        public void setInternalModel(String internalModel) {
            this.internalModel = internalModel;
        }

        public int getMethod() {
            return method;
        }

        /**
         * No range check; any int is stored.
         */
        public void setMethod(int method) {
            this.method = method;
        }

        /** Bit n enables the indicator whose type is n + 1 (weight is always shown). */
        public long getBodyIndexFlag() {
            return bodyIndexFlag;
        }

        public void setBodyIndexFlag(long bodyIndexFlag) {
            this.bodyIndexFlag = bodyIndexFlag;
        }

        public void setAddedIndexFlag(int addedIndexFlag) {
            this.addedIndexFlag = addedIndexFlag;
        }

        @Override
        public String toString() {
            // Quotes the two string fields the same way as FileData.toString, so a null model
            // prints as model='null'.
            return "ModelsBean{model='" + model + "', internalModel='" + internalModel
                    + "', method=" + method + ", bodyIndexFlag=" + bodyIndexFlag
                    + ", addedIndexFlag=" + addedIndexFlag + '}';
        }
    }
}
