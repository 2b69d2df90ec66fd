/*
 * Error codes of the index service, each holding the message QuararixException reports for it.
 */
package quararix.index;

import quararix.IErrorCode;

public enum IndexServerErrorCode implements IErrorCode {
    PARAMETER_VALUE_INVALID("参数值无效"),
    INDEX_DIRECTORY_INIT_FAILED("索引目录初始化失败"),
    INDEX_DIRECTORY_INVALID("索引目录无效"),
    /**
     * Searches answer this code while a rebuild runs.
     */
    REBUILD_INDEX_IS_RUNNING("正在重建索引，暂时不能搜索");

    private final String msg;

    private IndexServerErrorCode(String msg) {
        this.msg = msg;
    }

    public String getMsg() {
        return msg;
    }
}
