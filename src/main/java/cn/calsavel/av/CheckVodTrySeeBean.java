/*
 * The try-see check (JSON code, msg, status, trysee, user_video): whether and how long the user
 * may watch before unlocking. VodAccess builds it on the client; ApiService can fetch it.
 */
package cn.calsavel.av;

import java.io.Serializable;

public class CheckVodTrySeeBean implements Serializable {
    public int code;
    public String msg;
    public int status;
    public int trysee;
    public int user_video;
}
