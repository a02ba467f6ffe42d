/*
 * Mirrors the version-check answer: status, message and a nested Data. apk_version is the release
 * number, and local_version_name is the value that LotteryServer sets to the APK's download URL.
 */
package com.cylenix.lotteryshop.lotteryservicetv.bean;

public class VersionRes {
    private int status;
    private String message;
    private Data data;

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        private String local_version_name;
        private int apk_version;

        public String getLocal_version_name() {
            return local_version_name;
        }

        public int getApk_version() {
            return apk_version;
        }
    }
}
