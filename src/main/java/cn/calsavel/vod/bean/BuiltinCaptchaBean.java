/*
 * The built-in captcha that ApiService's getBuiltinCaptcha (POST base/captcha) answers: its id and
 * its picture (a PNG, base64, optionally as a data: URL). BuiltinCaptchaActivity shows the picture
 * and hands the id back with the user's answer.
 */
package cn.calsavel.vod.bean;

import java.io.Serializable;

public class BuiltinCaptchaBean implements Serializable {
    private String captchaId;
    private String image;

    public String getCaptchaId() {
        return captchaId;
    }

    public String getImage() {
        return image;
    }
}
