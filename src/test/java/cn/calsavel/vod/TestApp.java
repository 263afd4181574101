/*
 * The application of the tests (Robolectric takes Test<App> in App's package in its place): the
 * backend stand-in is up before App starts, since App asks the backend for its config at start
 * and the HTTP layer keeps the API root it first sees. StartApp uses the real App.
 */
package cn.calsavel.vod;

import stubserver.StubServer;

public class TestApp extends App {
    @Override
    public void onCreate() {
        StubServer.start();
        super.onCreate();
    }
}
