/*
 * Gson target named by ApiService (a response or request body no job reads field by field yet);
 * the fields come with the screen that reads them.
 */
package cn.calsavel.vod.bean;

import java.io.Serializable;

public class TaskChestBean implements Serializable {
}
