/*
 * The API's answer envelope {code, msg, data}: isSuccess() is true for code 0 or 200, getData()
 * is the payload read into T, getMsg()/getMessage() the server's message.
 */
package cn.calsavel.vod.bean;

import java.io.Serializable;

public class BaseResult<T> implements Serializable {
    private int code;
    private String msg;
    private T data;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public String getMessage() {
        return msg;
    }

    public T getData() {
        return data;
    }

    public boolean isSuccess() {
        return code == 0 || code == 200;
    }
}
