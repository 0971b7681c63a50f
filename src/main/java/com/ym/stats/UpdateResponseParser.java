/*
 * Turns the raw body from the update-check endpoint into a Result with one of three states. Errors
 * carry a message, an available update carries version, notes and a file path, and every other
 * field is an empty string, never null. parse never throws.
 */
package com.ym.stats;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 更新接口响应解析器。
 */
public final class UpdateResponseParser {

    public enum Status {
        NO_UPDATE,
        HAS_UPDATE,
        ERROR
    }

    public static final class Result {
        public final Status status;
        public final String message;
        public final String versionName;
        public final String releaseNote;
        public final String filePath;

        private Result(Status status, String message, String versionName, String releaseNote, String filePath) {
            this.status = status;
            this.message = message;
            this.versionName = versionName;
            this.releaseNote = releaseNote;
            this.filePath = filePath;
        }

        static Result noUpdate() {
            return new Result(Status.NO_UPDATE, "", "", "", "");
        }

        static Result hasUpdate(String versionName, String releaseNote, String filePath) {
            return new Result(Status.HAS_UPDATE, "", versionName, releaseNote, filePath);
        }

        static Result error(String message) {
            return new Result(Status.ERROR, message, "", "", "");
        }
    }

    private UpdateResponseParser() {
    }

    public static Result parse(String dataStr) {
        if (dataStr == null || dataStr.trim().isEmpty()) {
            return Result.error("响应数据为空");
        }
        try {
            JSONObject json = new JSONObject(dataStr);
            // A missing code becomes -1, so only an explicit 200 counts as success; any other
            // value returns the server's msg, or a default message.
            int code = json.optInt("code", -1);
            if (code != 200) {
                return Result.error(json.optString("msg", "服务器返回错误"));
            }
            JSONObject data = json.optJSONObject("data");
            // A missing data object or has_update absent or false both mean no update, not an
            // error.
            if (data == null || !data.optBoolean("has_update", false)) {
                return Result.noUpdate();
            }
            String versionName = data.optString("version_name", "");
            // isNull is checked first so an explicit JSON null gives an empty note instead of
            // whatever optString would return for it.
            String releaseNote = data.isNull("release_note") ? "" : data.optString("release_note", "");
            String filePath = extractFilePath(data);
            // An update with no usable file path is treated as no update, since nothing could be
            // downloaded.
            if (filePath.isEmpty()) {
                return Result.noUpdate();
            }
            return Result.hasUpdate(versionName, releaseNote, filePath);
        } catch (Exception e) {
            return Result.error("检查更新失败: " + e.getMessage());
        }
    }

    private static String extractFilePath(JSONObject data) {
        JSONArray files = data.optJSONArray("files");
        if (files == null || files.length() == 0) {
            return "";
        }
        // Only the first entry of files is used; if it is not an object the path is empty.
        JSONObject file = files.optJSONObject(0);
        return file != null ? file.optString("path", "") : "";
    }
}
