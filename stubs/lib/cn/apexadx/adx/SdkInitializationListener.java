/*
 * Stand-in for the ApexAdX SDK's init listener (cn.apexadx.adx, not served): the two callbacks
 * ContentAccessAdHelper's ApexRewardLoader implements.
 */
package cn.apexadx.adx;

public interface SdkInitializationListener {
    void onInitializationComplete();

    void onInitializationFailed(String errorCode, String message);
}
