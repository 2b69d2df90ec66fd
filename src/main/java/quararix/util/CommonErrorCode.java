/*
 * General error codes, each holding the message QuararixException reports; the HTTP tests expect
 * these constant names, spelled as they stand, in retCode.
 */
package quararix.util;

import quararix.IErrorCode;

public enum CommonErrorCode implements IErrorCode {
    METHOD_NAME_ERROR("方法不存在"),
    PARAM_COUNT_ERROR("参数个数错误"),
    PARAM_TYPE_ERROR("参数类型错误"),
    NULL_POINTER_ERROR("空指针错误"),
    HIBERNATE_EXCEPTION("数据库操作错误"),
    UNKOWN_ERROR("未知错误"),
    OBJECT_NOT_FOUND_ERROR("对象不存在");

    private final String msg;

    private CommonErrorCode(String msg) {
        this.msg = msg;
    }

    public String getMsg() {
        return msg;
    }
}
