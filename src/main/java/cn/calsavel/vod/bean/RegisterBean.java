/*
 * Declares an empty class with no fields or methods.
 */
package cn.calsavel.vod.bean;

public class RegisterBean {
}
