/*
 * The request gate the short-drama feed asks before it loads: the service is unavailable when
 * there is none or while the platform is down for maintenance (the "maintenance" config that
 * MaintenanceModeActivity reads). A gated request is simply not sent, so the caller may try again
 * later.
 */
package util;

import cn.calsavel.vod.ui.maintenance.MaintenanceModeActivity;

public final class ApiGuard {
    private ApiGuard() {
    }

    public static boolean isUnavailable(Object service) {
        return service == null || MaintenanceModeActivity.isMaintenanceMode();
    }
}
